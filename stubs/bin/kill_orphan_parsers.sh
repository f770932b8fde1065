#!/bin/bash
# Stand-in for the BLLIP / Charniak-McClosky kill_orphan_parsers.sh, which kills parser processes left
# over after a timed-out parse.sh. The stand-in parse.sh runs as one process (exec java), which the
# caller's Executor.destroyProcess() already ends, so there is nothing to kill: it does nothing.
exit 0

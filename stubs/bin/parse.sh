#!/bin/bash
# Stand-in for the BLLIP / Charniak-McClosky parser script parse.sh (no registry serves the parser or
# its models). Called as "parse.sh <file>" with one "<s> sentence </s>" line per sentence; prints one
# bracketed Penn Treebank tree per line on stdout, parsed by the Java stand-in bllip.standin.ParseShStandIn
# (Stanford's English PCFG parser from the CoreNLP models jar), with the classes and dependencies of
# the build (target/classes, target/lib). Its stderr (model loading messages, errors) goes to
# <file>.log, because the caller (dorvefen.util.Executor) takes any stderr output as a failure;
# a sentence that cannot be parsed ends the run with exit code 1.
D="$(cd "$(dirname "$(readlink -f "$0")")/../.." && pwd)"
LOG=/dev/null
[ -n "${1:-}" ] && LOG="$1.log"
exec java -cp "$D/target/classes:$D/target/lib/*" bllip.standin.ParseShStandIn "$@" 2>"$LOG"

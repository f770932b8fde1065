#!/bin/bash
# Runs the Stanford CoreNLP parse of dorvefen.util.nif.StanfordParser over a one-sentence-per-line
# text file: stanford_parser.sh -i <text-file> -o <corenlp-xml-file>
# Started by dorvefen.util.nif.StanfordParserManager and SyntacticParsingPipeline from
# ${home}/dev/java/dorvefen/bin, with BUILD_DIR naming a classes directory to put first on the class
# path; the checkout's target/classes and target/lib (mvn package) follow, then $CLASSPATH.
# Exit code 0 means the XML file was written. JVM options: $STANFORD_PARSER_JAVA_OPTS (default -Xmx3g).
D="$(cd "$(dirname "$(readlink -f "$0")")/.." && pwd)"
CP="$D/target/classes:$D/target/lib/*"
[ -n "${BUILD_DIR:-}" ] && CP="$BUILD_DIR:$CP"
[ -n "${CLASSPATH:-}" ] && CP="$CP:$CLASSPATH"
exec java ${STANFORD_PARSER_JAVA_OPTS:--Xmx3g} -cp "$CP" dorvefen.util.nif.StanfordParser "$@"

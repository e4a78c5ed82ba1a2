#!/bin/bash
# Writes the start rows of setup/postgres.sh (seed.sql) into an HBase namespace for DATA_SOURCE=hbase,
# through the program's own HBase classes (setup/HBaseStartRows.java). HBase must run (stubs/hbase);
# compiles the program first when target/ has no build. Safe to run again: existing rows are kept.
# Usage: setup/hbase.sh [NAMESPACE] [SERVER]   (DB and DATA_SERVER of the program; default dm localhost)
set -euo pipefail
cd "$(dirname "$0")/.."
if [ ! -f target/cp.txt ] || [ ! -d target/classes/datamaster ]; then
  mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
fi
# logging of the HBase client at WARN (the configuration of the tests)
java --add-opens=java.base/java.nio=ALL-UNNAMED -Dlogback.configurationFile=src/test/resources/logback-test.xml -cp "target/classes:$(cat target/cp.txt)" \
  setup/HBaseStartRows.java "${1:-dm}" "${2:-localhost}"

#!/bin/bash
# Starts the packing station with its stand-ins: the packing API (stubs/api.py), the scale (stubs/scale.py) and
# the dr_schmidt_alibi library cloned from its local origin (stubs/alibi_origin.sh).
# usage: ./start.sh [RUN_DIR]   (default: run/). The program runs in RUN_DIR/app, so RUN_DIR holds log/ and the library.
# Type a weight in kg and Enter at this terminal to put it on the scale.
set -e
cd "$(dirname "$0")"
root=$(pwd) run=$(mkdir -p "${1:-run}/app" "${1:-run}/log" && cd "${1:-run}" && pwd)
mvn -q package -DskipTests dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath.txt
[ -d "$run/dr_schmidt_alibi_storage" ] || stubs/alibi_origin.sh "$run" target/packing-station-1.0.8.6-alibi_storage.jar 1.0.2

python3 stubs/api.py "${API_PORT:-8090}" > "$run/api.txt" &
api=$!
exec 3< <(exec python3 stubs/scale.py "${SCALE:-kern}" 0<&0)
scale=$!
read -r pty <&3
trap "kill $api $scale 2>/dev/null" EXIT
sleep 1
grep -q '^api_endpoint=' "$run/log/property.dat" 2>/dev/null || echo "api_endpoint=$(cat "$run/api.txt")" >> "$run/log/property.dat"
echo "API $(cat "$run/api.txt"), scale on $pty: type a weight in kg and Enter"
cd "$run/app"
java -Dgnu.io.rxtx.SerialPorts="$pty" -cp "$root/target/packing-station-1.0.8.6.jar:$(cat "$root/target/classpath.txt"):../dr_schmidt_alibi_storage/alibi_storage.jar" taldelio.Application

#!/bin/sh
# STAND-IN for the git origin of the dr_schmidt_alibi library (a server that cannot be had here): a local bare repository.
# usage: stubs/alibi_origin.sh RUN_DIR JAR VERSION
# Publishes JAR as alibi_storage.jar and VERSION in version.txt to RUN_DIR/alibi_origin.git, creating the origin and
# the program's clone RUN_DIR/dr_schmidt_alibi_storage on first use, installed as by a pull (with its FETCH_HEAD, which
# AlibiUpdater.checkUpdate reads). Published again, the clone is behind: an update.
set -e
run=$(cd "$1" && pwd) origin="$1/alibi_origin.git" work=$(mktemp -d)
[ -d "$origin" ] || git init -q --bare "$origin"
git clone -q "$origin" "$work" 2>/dev/null
cp "$2" "$work/alibi_storage.jar"
echo "$3" > "$work/version.txt"
git -C "$work" add -A
git -C "$work" -c user.name=alibi -c user.email=alibi@localhost commit -qm "alibi_storage $3"
git -C "$work" push -q origin HEAD
rm -rf "$work"
if [ ! -d "$run/dr_schmidt_alibi_storage" ]; then
    git clone -q "$origin" "$run/dr_schmidt_alibi_storage"
    git -C "$run/dr_schmidt_alibi_storage" fetch -q
fi

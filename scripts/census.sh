#!/usr/bin/env bash
# mvn -Pall compile: compiles every .java file of src/main/java (the A.2.java files too) with the
# generated R classes, prints every error (uncapped) and then the count of errors per file.
target=$1
base=$(dirname "$target")
out=$target/census-classes
mkdir -p "$out"
find "$base/src/main/java" "$target/generated-sources/r" -name '*.java' > "$target/census-files.txt"
javac -nowarn -encoding UTF-8 -Xmaxerrs 100000 -XDshould-stop.ifError=FLOW -d "$out" \
    -cp "$target/classes:$(cat "$target/census-classpath.txt")" @"$target/census-files.txt" \
    > "$target/census.log" 2>&1
cat "$target/census.log"
echo "== Census: errors per file"
grep -oE '^[^ ]+\.java:[0-9]+: error' "$target/census.log" | sed -E "s|^$base/||; s|:[0-9]+: error||" \
    | sort | uniq -c | sort -rn
echo "== Census: $(grep -cE '\.java:[0-9]+: error' "$target/census.log") errors in" \
    "$(grep -oE '^[^ ]+\.java:[0-9]+: error' "$target/census.log" | sed -E 's|:[0-9]+: error||' | sort -u | wc -l)" \
    "of $(find "$base/src/main/java" -name '*.java' | wc -l) files"
exit 0

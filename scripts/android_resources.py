#!/usr/bin/env python3
"""Build step for the Android parts Maven cannot handle (run by exec-maven-plugin, generate-sources).

Unzips each AAR that maven-dependency-plugin copied to target/aars/<scope>/, makes its resources
readable by Debian's aapt, runs aapt over the app's and the AARs' resources (R.java for the app,
target/resources.ap_ for Robolectric), writes an R class for each AAR package with the ids aapt
gave, and unpacks the AARs' classes into target/classes (test-scope AARs into target/test-classes).
Usage: android_resources.py <target dir> <framework-res.apk>
"""
import os, re, subprocess, sys, zipfile

target, framework = sys.argv[1], sys.argv[2]
base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
gen = os.path.join(target, "generated-sources", "r")
symbols = os.path.join(target, "r-symbols")


def rewrite_res(res):
    """Rewrites the aapt2-only syntax of an AAR's res folder into what aapt v1 reads."""
    for folder in os.listdir(res):
        for name in os.listdir(os.path.join(res, folder)):
            path = os.path.join(res, folder, name)
            if not name.endswith(".xml"):
                continue
            with open(path, encoding="utf-8") as fh:
                text = fh.read()
            new = text
            if folder.startswith("values"):
                new = re.sub(r"<id name=(\"[^\"]*\")\s*/>", r'<item type="id" name=\1/>', new)
                new = re.sub(r"<id name=(\"[^\"]*\")\s*>(.*?)</id>", r'<item type="id" name=\1>\2</item>', new)
                new = re.sub(r'<attr format="[^"]*" (name="android:[^"]*")', r"<attr \1", new)
                new = re.sub(r'(<attr name="android:[^"]*")\s+format="[^"]*"', r"\1", new)
            else:
                new = new.replace('"@id/', '"@+id/')
            if new != text:
                with open(path, "w", encoding="utf-8") as fh:
                    fh.write(new)


def unzip_into(archive, dest, members=None):
    with zipfile.ZipFile(archive) as zf:
        for info in zf.infolist():
            if members is None or info.filename in members or any(info.filename.startswith(m) for m in members if m.endswith("/")):
                zf.extract(info, dest)


def unpack_classes(jar, dest):
    with zipfile.ZipFile(jar) as zf:
        for info in zf.infolist():
            if info.filename.endswith(".class") or not (info.filename.startswith("META-INF/") or info.is_dir()):
                zf.extract(info, dest)


libraries = []  # (package, unpacked folder)
for scope in sorted(os.listdir(os.path.join(target, "aars"))):
    classes = os.path.join(target, "test-classes" if scope == "test" else "classes")
    for aar in sorted(os.listdir(os.path.join(target, "aars", scope))):
        folder = os.path.join(target, "aar", aar[:-4])
        if not os.path.isdir(folder):
            unzip_into(os.path.join(target, "aars", scope, aar), folder)
            if os.path.isdir(os.path.join(folder, "res")):
                rewrite_res(os.path.join(folder, "res"))
        os.makedirs(classes, exist_ok=True)
        jars = [os.path.join(folder, "classes.jar")]
        if os.path.isdir(os.path.join(folder, "libs")):
            jars += [os.path.join(folder, "libs", j) for j in os.listdir(os.path.join(folder, "libs")) if j.endswith(".jar")]
        for jar in jars:
            if os.path.isfile(jar):
                unpack_classes(jar, classes)
        if scope != "test":
            with open(os.path.join(folder, "AndroidManifest.xml"), encoding="utf-8") as fh:
                package = re.search(r'package="([^"]+)"', fh.read()).group(1)
            libraries.append((package, folder))

os.makedirs(gen, exist_ok=True)
os.makedirs(symbols, exist_ok=True)
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
           "-M", os.path.join(base, "src", "main", "AndroidManifest.xml"),
           "-S", os.path.join(base, "src", "main", "res")]
for _, folder in libraries:
    if os.path.isdir(os.path.join(folder, "res")):
        command += ["-S", os.path.join(folder, "res")]
if os.path.isdir(os.path.join(base, "src", "main", "assets")):
    command += ["-A", os.path.join(base, "src", "main", "assets")]
command += ["-I", framework, "-J", gen, "--output-text-symbols", symbols,
            "-F", os.path.join(target, "resources.ap_")]
subprocess.run(command, check=True)

# The ids aapt gave, by (type, name); each AAR's R class lists its own symbols with those ids.
ids = {}
for line in open(os.path.join(symbols, "R.txt"), encoding="utf-8"):
    kind, rtype, name, value = line.rstrip("\n").split(" ", 3)
    ids[(rtype, name)] = (kind, value)

packages = {}
for package, folder in libraries:
    rtxt = os.path.join(folder, "R.txt")
    if os.path.isfile(rtxt):
        for line in open(rtxt, encoding="utf-8"):
            parts = line.split(" ", 3)
            if len(parts) == 4 and (parts[1], parts[2]) in ids:
                packages.setdefault(package, set()).add((parts[1], parts[2]))

for package, names in packages.items():
    types = {}
    for rtype, name in sorted(names):
        types.setdefault(rtype, []).append(name)
    lines = ["package %s;" % package, "", "public final class R {"]
    for rtype, entries in types.items():
        lines.append("    public static final class %s {" % rtype)
        for name in entries:
            kind, value = ids[(rtype, name)]
            if kind == "int[]":
                lines.append("        public static final int[] %s = %s;" % (name, value))
            else:
                lines.append("        public static final int %s = %s;" % (name, value))
        lines.append("    }")
    lines.append("}")
    path = os.path.join(gen, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w", encoding="utf-8") as fh:
        fh.write("\n".join(lines) + "\n")

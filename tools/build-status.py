#!/usr/bin/env python3
"""Compiles every file of src/main/java with build-excludes.txt ignored and prints what still fails, grouped by file.

    python3 tools/build-status.py            # print the failing files and their errors
    python3 tools/build-status.py --update   # also rewrite build-excludes.txt to the files that still fail

A file fails when it has errors of its own, or when it needs a file that fails; both are repeated until
what is left compiles. R fields that no resource holds yet count as present here (they are listed at the
end, for the files that compile, so that their resources can be written). Run `mvn -q generate-sources`
first, so that the AARs are unpacked and the libraries' R exists.
"""
import collections, glob, os, re, subprocess, sys, tempfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SRC = os.path.join(ROOT, "src/main/java")
T = os.path.join(ROOT, "target")
APP_R = "com/teltetix/ezcastpro/R.java"
R_REF = re.compile(r"(?<![\w.])R\.([a-z]+)\.([A-Za-z0-9_]+)")
ERR = re.compile(r"^(.*?\.(?:java|kt)):(\d+)(?::\d+)?: (?:error|e): (.*)$")


def classpath():
    out = os.path.join(T, "classpath.txt")
    subprocess.run(["mvn", "-q", "-B", "dependency:build-classpath", "-Dmdep.outputFile=" + out],
                   cwd=ROOT, check=True, stdout=subprocess.DEVNULL)
    # the AARs' own jars, not target/classes: that folder also holds the app's classes of earlier builds
    jars = sorted(glob.glob(os.path.join(T, "aar-res", "*", "classes.jar")) + glob.glob(os.path.join(T, "aar-res", "*", "libs", "*.jar")))
    return os.pathsep.join([open(out).read().strip()] + jars)


def sources():
    out = []
    for d, _, fs in os.walk(SRC):
        for f in fs:
            if f.endswith((".java", ".kt")):
                out.append(os.path.relpath(os.path.join(d, f), SRC))
    return sorted(out)


def real_r_fields():
    fields = collections.defaultdict(set)
    path = os.path.join(T, "generated-sources/r", APP_R)
    cur = None
    if os.path.exists(path):
        for line in open(path):
            m = re.match(r"\s*public static final class (\w+)", line)
            if m:
                cur = m.group(1)
            m = re.match(r"\s*public static (?:final )?int(?:\[\])? (\w+)", line)
            if m and cur:
                fields[cur].add(m.group(1))
    return fields


def wanted_r_fields(files):
    fields = collections.defaultdict(set)
    for f in files:
        for kind, name in R_REF.findall(open(os.path.join(SRC, f), encoding="utf-8", errors="replace").read()):
            fields[kind].add(name)
    return fields


def write_full_r(dest, files):
    """The app's R with every field that any file names, for this check only."""
    real, wanted = real_r_fields(), wanted_r_fields(files)
    n = 0x7f990000
    lines = ["package com.teltetix.ezcastpro;", "public final class R {"]
    for kind in sorted(set(real) | set(wanted)):
        lines.append(f"  public static final class {kind} {{")
        for name in sorted(real[kind] | wanted[kind]):
            n += 1
            if kind == "styleable" and name not in real[kind]:
                lines.append(f"    public static final int[] {name} = {{}};")
            else:
                lines.append(f"    public static final int {name} = {n};")
        lines.append("  }")
    lines.append("}")
    os.makedirs(os.path.dirname(dest), exist_ok=True)
    open(dest, "w").write("\n".join(lines) + "\n")


def lib_r_sources():
    """The libraries' R classes, and the library stand-ins of stubs/src (always in the build)."""
    base = os.path.join(T, "generated-sources/r")
    out = []
    for d, _, fs in os.walk(os.path.join(ROOT, "stubs/src")):
        out += [os.path.join(d, f) for f in fs if f.endswith(".java")]
    for d, _, fs in os.walk(base):
        for f in fs:
            p = os.path.join(d, f)
            if f == "R.java" and not p.endswith(APP_R):
                out.append(p)
    return out


def kotlin_classes(dest, kotlin):
    """The classes that `mvn compile` makes of the Kotlin files in the build, copied to dest (Java files
    of the build call them). Kotlin is compiled here first, so that no class of an earlier build counts."""
    subprocess.run(["mvn", "-q", "-B", "-o", "kotlin:compile@compile"], cwd=ROOT, stdout=subprocess.DEVNULL)
    names = {("%s.kt" % os.path.splitext(os.path.basename(f))[0]).encode() for f in kotlin if update_keeps(f)}
    base = os.path.join(T, "classes")
    for d, _, fs in os.walk(base):
        for f in fs:
            p = os.path.join(d, f)
            if f.endswith(".class") and b"kotlin/Metadata" in open(p, "rb").read() and \
                    any(n in open(p, "rb").read() for n in names):
                q = os.path.join(dest, os.path.relpath(p, base))
                os.makedirs(os.path.dirname(q), exist_ok=True)
                open(q, "wb").write(open(p, "rb").read())
    return dest


def javac(files, cp, extra, outdir):
    args = ["javac", "-nowarn", "-proc:none", "-Xmaxerrs", "100000", "-XDshould-stop.ifError=FLOW",
            "-encoding", "UTF-8", "--release", "17", "-cp", cp, "-d", outdir]
    argfile = os.path.join(outdir, "files.txt")
    with open(argfile, "w") as fh:
        fh.write("\n".join([os.path.join(SRC, f) for f in files] + extra))
    r = subprocess.run(args + ["@" + argfile], capture_output=True, text=True)
    return r.stdout + r.stderr


def errors_by_file(output):
    errs = collections.defaultdict(list)
    last = None
    for line in output.splitlines():
        m = ERR.match(line)
        if m:
            path = os.path.relpath(os.path.abspath(m.group(1)), SRC)
            errs[path].append(f"{m.group(2)}: {m.group(3)}")
            last = path
        elif last and line.strip().startswith(("symbol:", "location:")):
            errs[last][-1] += " | " + " ".join(line.split())
    return errs


def main():
    update = "--update" in sys.argv
    cp = classpath()
    files = sources()
    java = [f for f in files if f.endswith(".java")]
    kotlin = [f for f in files if f.endswith(".kt")]
    failed = collections.OrderedDict()
    for f in [f for f in java if f[:-5] + ".kt" in kotlin and update_keeps(f[:-5] + ".kt")]:
        failed[f] = ["its class is the Kotlin file of the same name, which is in the build"]
        java.remove(f)
    with tempfile.TemporaryDirectory() as tmp:
        r_path = os.path.join(tmp, "r", APP_R)
        write_full_r(r_path, files)
        extra = [r_path] + lib_r_sources()
        cp = cp + os.pathsep + kotlin_classes(os.path.join(tmp, "kotlin"), kotlin)
        live = list(java)
        rounds = 0
        while True:
            rounds += 1
            out = os.path.join(tmp, "out%d" % rounds)
            os.makedirs(out)
            errs = errors_by_file(javac(live, cp, extra, out))
            bad = [f for f in live if f in errs]
            if not bad:
                if any(errs.values()):
                    print("errors outside the sources:", dict(errs), file=sys.stderr)
                break
            for f in bad:
                failed[f] = errs[f] if rounds == 1 else ["(needs a file that fails) " + e for e in errs[f]]
            live = [f for f in live if f not in errs]
    # Kotlin files are compiled by the Maven build; here they count as out until they are checked in by hand
    for f in kotlin:
        if f not in failed and not update_keeps(f):
            failed[f] = ["Kotlin: compiled by `mvn compile` only; listed until it compiles there"]
    for f, es in failed.items():
        print(f"== {f} ({len(es)} errors)")
        for e in es[:12]:
            print("   " + e)
        if len(es) > 12:
            print(f"   ... {len(es) - 12} more")
    in_build = [f for f in files if f not in failed]
    print(f"\n{len(in_build)} of {len(files)} files compile; {len(failed)} fail")
    real, wanted = real_r_fields(), wanted_r_fields(in_build)
    missing = {k: sorted(v - real[k]) for k, v in wanted.items() if v - real[k]}
    if missing:
        print("resources the compiling files name that src/main/res lacks:")
        for k, v in sorted(missing.items()):
            print(f"  R.{k}: {' '.join(v)}")
    if update:
        with open(os.path.join(ROOT, "build-excludes.txt"), "w") as fh:
            fh.write("# First-commit files not in the build yet, a path a line (under src/main/java).\n"
                     "# A file leaves this list as soon as it compiles: python3 tools/build-status.py --update\n")
            for f in sorted(failed):
                fh.write(f"{f}  # {reason(failed[f])}\n")


def reason(errs):
    """The first missing name a file's errors give, as the reason it is out."""
    for e in errs:
        m = re.search(r"symbol: (?:class|variable|method) (\S+)(?: \| location: (?:package|class|interface|variable \S+ of type) (\S+))?", e)
        if m:
            return "needs " + (m.group(2) + "." if m.group(2) and e.find("location: package") >= 0 else "") + m.group(1) + \
                (" of " + m.group(2) if m.group(2) and e.find("location: package") < 0 else "")
        m = re.search(r"package (\S+) does not exist", e)
        if m:
            return "needs package " + m.group(1)
    return errs[0].split(": ", 1)[-1] if errs else "fails"


def update_keeps(f):
    """A Kotlin file stays in the build once it is off the list."""
    path = os.path.join(ROOT, "build-excludes.txt")
    if not os.path.exists(path):
        return False
    listed = {l.split("#")[0].strip() for l in open(path) if l.strip() and not l.startswith("#")}
    return f not in listed


if __name__ == "__main__":
    main()

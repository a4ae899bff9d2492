#!/usr/bin/env python3
"""Finds the source files of src/main/java that compile today with everything they use, and
writes them to staged.txt (one path a line, relative to src/main/java).

Each round compiles the candidates (Kotlin first, then Java against Kotlin's classes, with stubs/
and the generated R), drops every file with an error together with every candidate that names a
dropped file's class, and repeats until a round has no error.
Run from the project's root after `mvn generate-sources` and ../shared/compile-report (which
leaves the class path and kotlinc in target/compile-report):  python3 build/find-staged.py
"""
import os, re, subprocess, sys, glob

ROOT = os.getcwd()
SRC = 'src/main/java'
OUT = 'target/find-staged'
CR = 'target/compile-report'
os.makedirs(OUT, exist_ok=True)

cp = ':'.join(sorted(set(p for p in open(f'{CR}/cp.txt').read().replace('\n', ':').split(':') if p)))
kdir = sorted(glob.glob(f'{CR}/kotlinc-*'))[-1]
kcp = open(f'{kdir}/cp.txt').read().strip()
extra_roots = [d for d in ['stubs', 'build/app/target/generated-sources/r'] if os.path.isdir(d)]

files = sorted(os.path.relpath(os.path.join(d, f), SRC)
               for d, _, fs in os.walk(SRC) for f in fs if f.endswith(('.java', '.kt')))
if len(sys.argv) > 1:
    files = [f for f in files if any(f.startswith(p) for p in sys.argv[1:])]


def package_of(text):
    m = re.search(r'^\s*package\s+([\w.]+)', text, re.M)
    return m.group(1) if m else ''


text = {f: open(os.path.join(SRC, f), encoding='utf-8', errors='replace').read() for f in files}
info = {}
for f in files:
    name = os.path.splitext(os.path.basename(f))[0].split('.')[0]
    info[f] = (package_of(text[f]), name)
by_name = {}
for f, (pkg, name) in info.items():
    by_name.setdefault(name, []).append(f)
words = {f: set(re.findall(r'\b[A-Za-z_]\w*\b', text[f])) for f in files}
imports = {f: set(re.findall(r'^\s*import\s+(?:static\s+)?([\w.]+)', text[f], re.M)) for f in files}


def users_of(dropped, cand):
    """Candidates that name a dropped file's class (same package, an import of it, or its package)."""
    res = set()
    for d in dropped:
        pkg, name = info[d]
        for f in cand:
            if f in dropped or name not in words[f]:
                continue
            fpkg = info[f][0]
            if fpkg == pkg or any(i == f'{pkg}.{name}' or i.startswith(f'{pkg}.{name}.') or i == pkg for i in imports[f]) \
                    or re.search(r'\b' + re.escape(f'{pkg}.{name}') + r'\b', text[f]) \
                    or re.search(r'^\s*import\s+' + re.escape(pkg) + r'\.\*', text[f], re.M):
                res.add(f)
    return res


def compile_round(cand):
    kts = [os.path.join(SRC, f) for f in cand if f.endswith('.kt')]
    javas = [os.path.join(SRC, f) for f in cand if f.endswith('.java')]
    for r in extra_roots:
        javas += glob.glob(f'{r}/**/*.java', recursive=True)
    kts_stub = glob.glob('stubs/**/*.kt', recursive=True)
    subprocess.run(['rm', '-rf', f'{OUT}/k', f'{OUT}/j'])
    errs = set()
    klog = ''
    if kts or kts_stub:
        r = subprocess.run(['java', '-Xmx8g', '-cp', kcp, 'org.jetbrains.kotlin.cli.jvm.K2JVMCompiler', '-no-stdlib',
                            '-no-reflect', '-nowarn', '-jvm-target', '17', '-Xnullability-annotations=@android.annotation:ignore', '-cp', cp, '-d', f'{OUT}/k'] + kts + kts_stub + javas,
                           capture_output=True, text=True)
        klog = r.stdout + r.stderr
        for m in re.finditer(r'^(\S+?\.kt):\d+:\d+: error', klog, re.M):
            errs.add(m.group(1))
    open(f'{OUT}/kotlin.log', 'w').write(klog)
    jcp = f'{OUT}/k:{cp}' if os.path.isdir(f'{OUT}/k') else cp
    open(f'{OUT}/java-files.txt', 'w').write('\n'.join(javas))
    r = subprocess.run(['javac', '-J-Xmx8g', '-proc:none', '-nowarn', '-encoding', 'UTF-8', '-Xmaxerrs', '100000',
                        '-XDshould-stop.ifError=FLOW', '-cp', jcp, '-d', f'{OUT}/j', f'@{OUT}/java-files.txt'],
                       capture_output=True, text=True)
    jlog = r.stdout + r.stderr
    open(f'{OUT}/javac.log', 'w').write(jlog)
    for m in re.finditer(r'^(\S+?\.java):\d+: error', jlog, re.M):
        errs.add(m.group(1))
    bad = set()
    for e in errs:
        rel = os.path.relpath(os.path.abspath(e), os.path.join(ROOT, SRC))
        if rel.startswith('..'):
            sys.exit(f'an error outside src/main/java (stubs or R): {e}; see {OUT}/*.log')
        bad.add(rel)
    if (kts and not os.path.isdir(f'{OUT}/k')) and not bad:
        sys.exit(f'Kotlin failed with no file named: see {OUT}/kotlin.log')
    return bad


cand = set(files)
rnd = 0
while cand:
    rnd += 1
    bad = compile_round(sorted(cand))
    print(f'round {rnd}: {len(cand)} files, {len(bad)} with errors', flush=True)
    if not bad:
        break
    dropped = set(bad)
    frontier = set(bad)
    while frontier:
        frontier = users_of(frontier, cand - dropped)
        dropped |= frontier
    cand -= dropped
with open('staged.txt', 'w') as out:
    for f in sorted(cand):
        out.write(f + '\n')
print(f'staged.txt: {len(cand)} files')

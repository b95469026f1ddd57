"""Writes an R class for each library (AAR) package: the names in the AAR's own R.txt, with the values that the
one aapt2 link gave (merged R.txt). Arguments: merged R.txt, output source dir, unpacked AAR dirs."""
import os
import re
import sys


def read_symbols(path):
    symbols = {}
    with open(path) as f:
        for line in f:
            parts = line.rstrip('\n').split(' ', 3)
            if len(parts) == 4:
                kind, res_type, name, value = parts
                symbols[(res_type, name)] = (kind, value)
    return symbols


def main():
    merged = read_symbols(sys.argv[1])
    out_dir = sys.argv[2]
    done = set()
    for lib in sys.argv[3:]:
        r_txt = os.path.join(lib, 'R.txt')
        manifest = os.path.join(lib, 'AndroidManifest.xml')
        if not (os.path.isfile(r_txt) and os.path.isfile(manifest)):
            continue
        package = re.search(r'package="([^"]+)"', open(manifest).read()).group(1)
        if package in done:
            continue
        done.add(package)
        by_type = {}
        for (res_type, name) in read_symbols(r_txt):
            if (res_type, name) in merged:
                by_type.setdefault(res_type, []).append(name)
        if not by_type:
            continue
        lines = ['package %s;' % package, '', 'public final class R {']
        for res_type in sorted(by_type):
            lines.append('  public static final class %s {' % res_type)
            for name in sorted(by_type[res_type]):
                kind, value = merged[(res_type, name)]
                if kind == 'int[]':
                    lines.append('    public static final int[] %s = %s;' % (name, value))
                else:
                    lines.append('    public static final int %s = %s;' % (name, value))
            lines.append('  }')
        lines.append('}')
        path = os.path.join(out_dir, *package.split('.'))
        os.makedirs(path, exist_ok=True)
        with open(os.path.join(path, 'R.java'), 'w') as f:
            f.write('\n'.join(lines) + '\n')


main()

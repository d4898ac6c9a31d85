#!/usr/bin/env python3
"""The Android part of the Maven build (generate-sources), with Debian's aapt v1.

1. Copies src/main/java, less the excluded files, to target/generated-sources/app (the compilers' root).
2. Unzips each AAR's classes.jar and libs/*.jar into target/classes (androidx.test's into
   target/test-classes), keeping META-INF/*.kotlin_module, and takes its res/, R.txt and package.
3. Links src/main/res with every AAR's res/ into target/resources.apk. The committed R.java keeps its
   ids: a first aapt run finds which of its entries res/ defines, a generated public.xml pins them.
4. Writes each library's R class from its own R.txt with the merged table's values.
5. Points Robolectric at the resource apk (com/android/tools/test_config.properties).

Usage: android.py <project dir> "<excluded paths relative to src/main/java>"
"""
import os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

BASE = os.path.abspath(sys.argv[1])
EXCLUDE = set(sys.argv[2].split()) if len(sys.argv) > 2 else set()
T = os.path.join(BASE, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.brametra.wanflow"
APPLICATION_ID = "com.brametra.osdwan"
ANDROID_NS = "{http://schemas.android.com/apk/res/android}"
# Material before appcompat and the rest, so that its overrides win (leftmost -S wins).
FIRST = ("com.google.android.material", "androidx.appcompat")


def copy_sources():
    src, dst = os.path.join(BASE, "src/main/java"), os.path.join(T, "generated-sources/app")
    shutil.rmtree(dst, ignore_errors=True)
    for root, _, files in os.walk(src):
        for f in files:
            rel = os.path.relpath(os.path.join(root, f), src)
            if rel in EXCLUDE:
                continue
            os.makedirs(os.path.join(dst, os.path.dirname(rel)), exist_ok=True)
            shutil.copy2(os.path.join(root, f), os.path.join(dst, rel))


def unpack_aars():
    """Returns [(name, res dir or None, R.txt path or None, package)] in -S order."""
    aar_dir, out = os.path.join(T, "aar"), []
    stamp = os.path.join(T, "aar-unpacked.stamp")
    names = sorted(f for f in os.listdir(aar_dir) if f.endswith(".aar"))
    fresh = not os.path.exists(stamp) or open(stamp).read() != "\n".join(names)
    for f in names:
        name = f[:-4]
        dest = os.path.join(T, "aar-res", name)
        if fresh:
            shutil.rmtree(dest, ignore_errors=True)
            os.makedirs(dest)
            classes = os.path.join(T, "test-classes" if f.startswith("androidx.test.") else "classes")
            with zipfile.ZipFile(os.path.join(aar_dir, f)) as z:
                for entry in z.namelist():
                    if entry == "classes.jar" or re.match(r"libs/[^/]+\.jar$", entry):
                        with z.open(entry) as jar_file, zipfile.ZipFile(jar_file) as jar:
                            for member in jar.namelist():
                                if member != "META-INF/MANIFEST.MF" and not member.endswith("/"):
                                    jar.extract(member, classes)
                    elif entry.startswith("res/") or entry in ("R.txt", "AndroidManifest.xml"):
                        z.extract(entry, dest)
        res = os.path.join(dest, "res")
        rtxt = os.path.join(dest, "R.txt")
        package = ET.parse(os.path.join(dest, "AndroidManifest.xml")).getroot().get("package")
        out.append((name, res if os.path.isdir(res) else None,
                    rtxt if os.path.exists(rtxt) else None, package))
    if fresh:
        open(stamp, "w").write("\n".join(names))
    out.sort(key=lambda a: next((i for i, p in enumerate(FIRST) if a[0].startswith(p)), len(FIRST)))
    return out


def read_rtxt(path):
    """{(type, name): value string} of an R.txt."""
    table = {}
    for line in open(path):
        m = re.match(r"(int\[\]|int) (\w+) (\w+) (.*)", line.strip())
        if m:
            table[(m.group(2), m.group(3))] = (m.group(1), m.group(4))
    return table


def read_committed_r():
    src = open(os.path.join(BASE, "src/main/java/com/brametra/wanflow/R.java"), encoding="utf-8").read()
    entries = []
    for m in re.finditer(r"class (\w+) \{(.*?)\n  \}", src, re.S):
        for name, value in re.findall(r"int (\w+) = (\d+);", m.group(2)):
            entries.append((m.group(1), name, int(value)))
    return entries


def aapt(res_dirs, symbols_dir, apk=None):
    os.makedirs(symbols_dir, exist_ok=True)
    cmd = ["aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(BASE, "src/main/AndroidManifest.xml"), "-I", FRAMEWORK,
           "--rename-manifest-package", APPLICATION_ID, "--output-text-symbols", symbols_dir, "-J", symbols_dir]
    for d in res_dirs:
        cmd += ["-S", d]
    if apk:
        cmd += ["-F", apk]
    subprocess.run(cmd, check=True)
    return read_rtxt(os.path.join(symbols_dir, "R.txt"))


def style_names(res):
    """R field name -> resource name (Theme_X_Y -> Theme.X.Y) for the app's styles."""
    names = {}
    for root, _, files in os.walk(res):
        for f in files:
            if f.endswith(".xml") and os.path.basename(root).startswith("values"):
                for el in ET.parse(os.path.join(root, f)).getroot():
                    if el.tag == "style":
                        names[el.get("name").replace(".", "_")] = el.get("name")
    return names


def link_resources(aars):
    app_res = os.path.join(T, "aapt/res")
    shutil.rmtree(app_res, ignore_errors=True)
    shutil.copytree(os.path.join(BASE, "src/main/res"), app_res)
    lib_res = [a[1] for a in aars if a[1]]
    first = aapt([app_res] + lib_res, os.path.join(T, "aapt/pass1"))
    styles = style_names(app_res)
    public, ids = [], []
    for rtype, name, value in read_committed_r():
        if (rtype, name) not in first:
            continue
        res_name = styles.get(name, name) if rtype == "style" else name
        public.append(f'  <public type="{rtype}" name="{res_name}" id="0x{value:08x}"/>')
        if rtype == "id":
            ids.append(f'  <item type="id" name="{name}"/>')
    os.makedirs(os.path.join(app_res, "values"), exist_ok=True)
    with open(os.path.join(app_res, "values/zz_public.xml"), "w") as f:
        f.write("<resources>\n" + "\n".join(public + ids) + "\n</resources>\n")
    return aapt([app_res] + lib_res, os.path.join(T, "aapt"), os.path.join(T, "resources.apk"))


def write_library_r(aars, merged):
    out_dir = os.path.join(T, "generated-sources/r")
    shutil.rmtree(out_dir, ignore_errors=True)
    done = set()
    for _, _, rtxt, package in aars:
        if not rtxt or package in done or package == APP_PACKAGE:
            continue
        done.add(package)
        classes = {}
        for (rtype, name), (kind, value) in read_rtxt(rtxt).items():
            kind, value = merged.get((rtype, name), (kind, value))
            if kind == "int[]":
                line = f"    public static final int[] {name} = {value};"
            else:
                line = f"    public static final int {name} = {value};"
            classes.setdefault(rtype, []).append(line)
        path = os.path.join(out_dir, package.replace(".", "/"))
        os.makedirs(path, exist_ok=True)
        with open(os.path.join(path, "R.java"), "w") as f:
            f.write(f"package {package};\n\npublic final class R {{\n")
            for rtype in sorted(classes):
                f.write(f"  public static final class {rtype} {{\n" + "\n".join(sorted(classes[rtype]))
                        + "\n  }\n")
            f.write("}\n")


def point_robolectric():
    path = os.path.join(T, "test-classes/com/android/tools")
    os.makedirs(path, exist_ok=True)
    with open(os.path.join(path, "test_config.properties"), "w") as f:
        f.write(f"android_resource_apk={os.path.join(T, 'resources.apk')}\n"
                f"android_custom_package={APP_PACKAGE}\n")


if __name__ == "__main__":
    copy_sources()
    aars = unpack_aars()
    merged = link_resources(aars)
    write_library_r(aars, merged)
    point_robolectric()

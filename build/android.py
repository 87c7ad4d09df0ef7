#!/usr/bin/env python3
"""What the Android Gradle plugin would do, for Maven: unpack the AARs, link the resources with
Debian's aapt, write the libraries' R classes and point Robolectric at the linked resources.

Usage (run by Maven in generate-sources, from the project root): android.py <framework-res.apk>
"""
import glob, os, re, subprocess, sys, zipfile

FRAMEWORK = sys.argv[1]
T = os.path.abspath("target")


def unpack(aar_dir, classes_dir):
    """Puts each AAR's jars into classes_dir and its res into target/aar-res; returns (name, package)."""
    libs = []
    for aar in sorted(glob.glob(os.path.join(aar_dir, "*.aar"))):
        name = os.path.basename(aar)[:-4]
        out = os.path.join(T, "aar-res", name)
        with zipfile.ZipFile(aar) as z:
            for entry in z.namelist():
                if entry == "classes.jar" or re.match(r"libs/[^/]+\.jar$", entry):
                    jar_path = os.path.join(T, "aar-jars", name + "-" + os.path.basename(entry))
                    os.makedirs(os.path.dirname(jar_path), exist_ok=True)
                    with open(jar_path, "wb") as f:
                        f.write(z.read(entry))
                    with zipfile.ZipFile(jar_path) as jar:
                        for member in jar.namelist():
                            if member.endswith("/") or member.endswith("module-info.class") \
                                    or member.startswith("META-INF/versions/"):
                                continue
                            jar.extract(member, classes_dir)
                elif entry.startswith("res/") and not entry.endswith("/"):
                    data = z.read(entry)
                    if "/values" in entry and entry.endswith(".xml"):
                        data = fix_values(data.decode("utf-8")).encode("utf-8")
                    elif "/layout" in entry and entry.endswith(".xml"):
                        # aapt v1 also rejects an @id/ that a later view of the layout declares.
                        data = data.replace(b'"@id/', b'"@+id/')
                    path = os.path.join(out, entry)
                    os.makedirs(os.path.dirname(path), exist_ok=True)
                    with open(path, "wb") as f:
                        f.write(data)
                elif entry in ("R.txt", "AndroidManifest.xml"):
                    os.makedirs(out, exist_ok=True)
                    with open(os.path.join(out, entry), "wb") as f:
                        f.write(z.read(entry))
        manifest = os.path.join(out, "AndroidManifest.xml")
        package = None
        if os.path.exists(manifest):
            m = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read())
            package = m.group(1) if m else None
        libs.append((name, package))
    return libs


def fix_values(text):
    """aapt v1 rejects <id name="x"/>, and format= on android: attributes inside styleables."""
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    return re.sub(r'<attr [^>]*name="android:[^>]*>', lambda m: re.sub(r'\s*format="[^"]*"', "", m.group(0)), text)


def symbols(path):
    table = {}
    for line in open(path, encoding="utf-8"):
        parts = line.split(None, 3)
        if len(parts) == 4:
            table[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return table


def write_r(package, entries, full):
    by_type = {}
    for (rtype, name) in sorted(entries):
        if (rtype, name) in full:
            by_type.setdefault(rtype, []).append((name,) + full[(rtype, name)])
    path = os.path.join(T, "generated-sources", "r", *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w", encoding="utf-8") as f:
        f.write("package %s;\n\npublic final class R {\n" % package)
        for rtype, fields in sorted(by_type.items()):
            f.write("    public static final class %s {\n" % rtype)
            for name, jtype, value in fields:
                if jtype == "int[]":
                    value = "new int[] " + value
                f.write("        public static final %s %s = %s;\n" % (jtype, name, value))
            f.write("    }\n")
        f.write("}\n")


def main():
    stamp = os.path.join(T, "android.stamp")
    inputs = glob.glob("src/main/res/**/*", recursive=True) + ["src/main/AndroidManifest.xml", "build/android.py"] \
        + glob.glob(os.path.join(T, "aars", "*.aar")) + glob.glob("src/main/assets/*")
    if os.path.exists(stamp) and all(os.path.getmtime(p) <= os.path.getmtime(stamp) for p in inputs):
        return
    classes = os.path.join(T, "classes")
    test_classes = os.path.join(T, "test-classes")
    libs = unpack(os.path.join(T, "aars"), classes)
    unpack(os.path.join(T, "test-aars"), test_classes)

    r_dir = os.path.join(T, "aapt-r")
    os.makedirs(r_dir, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"]
    for name, _ in libs:
        res = os.path.join(T, "aar-res", name, "res")
        if os.path.isdir(res) and os.listdir(res):
            cmd += ["-S", res]
    cmd += ["-A", "src/main/assets", "-I", FRAMEWORK, "-J", r_dir, "--output-text-symbols", r_dir,
            "-F", os.path.join(T, "resources.ap_")]
    subprocess.run(cmd, check=True)

    full = symbols(os.path.join(r_dir, "R.txt"))
    packages = {}
    for name, package in libs:
        r_txt = os.path.join(T, "aar-res", name, "R.txt")
        if package and package != "it.alsanor.qromo" and os.path.exists(r_txt):
            packages.setdefault(package, set()).update(symbols(r_txt).keys())
    for package, entries in packages.items():
        write_r(package, entries, full)

    config = os.path.join(test_classes, "com", "android", "tools", "test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, "w") as f:
        f.write("android_resource_apk=%s\n" % os.path.join(T, "resources.ap_"))
    open(stamp, "w").close()


main()

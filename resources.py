#!/usr/bin/env python3
"""Resource step of the Maven build (generate-sources).

Unpacks the AARs that maven-dependency-plugin copied into target/aar/{main,test}: their classes go
to target/classes (test-only AARs to target/test-classes). Then Debian's aapt links
src/main/res, src/main/assets and the AARs' resources against framework-res.apk, writing R for the
app and for every library package, and Robolectric's test_config.properties is written.
"""
import os
import subprocess
import sys
import zipfile

BASE = os.path.dirname(os.path.abspath(__file__))
TARGET = os.path.join(BASE, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
PACKAGE = "com.alnolor.abuchaarwitutnnet"


def unpack_classes(jar, out_dir):
    with zipfile.ZipFile(jar) as z:
        for name in z.namelist():
            if name.startswith("META-INF/") or name.endswith("/"):
                continue
            z.extract(name, out_dir)


def unpack_aar(aar, classes_dir, res_dirs, packages):
    name = os.path.basename(aar)[:-len(".aar")]
    dest = os.path.join(TARGET, "aar", "unpacked", name)
    with zipfile.ZipFile(aar) as z:
        z.extractall(dest)
    jars = [os.path.join(dest, "classes.jar")]
    libs = os.path.join(dest, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
    for jar in jars:
        if os.path.exists(jar):
            unpack_classes(jar, classes_dir)
    res = os.path.join(dest, "res")
    if os.path.isdir(res) and any(os.scandir(res)):
        res_dirs.append(res)
    r_txt = os.path.join(dest, "R.txt")
    if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
        with open(os.path.join(dest, "AndroidManifest.xml"), encoding="utf-8") as f:
            manifest = f.read()
        start = manifest.index('package="') + len('package="')
        packages.append(manifest[start:manifest.index('"', start)])


def main():
    classes = os.path.join(TARGET, "classes")
    test_classes = os.path.join(TARGET, "test-classes")
    res_dirs, packages = [], []
    main_dir = os.path.join(TARGET, "aar", "main")
    main_aars = sorted(os.listdir(main_dir)) if os.path.isdir(main_dir) else []
    for aar in main_aars:
        unpack_aar(os.path.join(main_dir, aar), classes, res_dirs, packages)
    test_dir = os.path.join(TARGET, "aar", "test")
    for aar in sorted(os.listdir(test_dir)) if os.path.isdir(test_dir) else []:
        if aar not in main_aars:
            unpack_aar(os.path.join(test_dir, aar), test_classes, [], [])

    r_dir = os.path.join(TARGET, "generated-sources", "r")
    os.makedirs(r_dir, exist_ok=True)
    apk = os.path.join(TARGET, "resources.ap_")
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", os.path.join(BASE, "src/main/AndroidManifest.xml"),
               "-S", os.path.join(BASE, "src/main/res")]
    for res in res_dirs:
        command += ["-S", res]
    command += ["-A", os.path.join(BASE, "src/main/assets"), "-0", "wav", "-I", FRAMEWORK,
                "-J", r_dir, "-F", apk]
    if packages:
        command += ["--extra-packages", ":".join(sorted(set(packages)))]
    subprocess.run(command, check=True)

    config_dir = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(config_dir, exist_ok=True)
    with open(os.path.join(config_dir, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write("android_resource_apk=%s\n" % apk)
        f.write("android_merged_manifest=%s\n" % os.path.join(BASE, "src/main/AndroidManifest.xml"))
        f.write("android_merged_assets=%s\n" % os.path.join(BASE, "src/main/assets"))
        f.write("android_custom_package=%s\n" % PACKAGE)


if __name__ == "__main__":
    sys.exit(main())

#!/usr/bin/env python3
"""Android steps of the Maven build (run by antrun in generate-sources, from the project dir).

Arg: selfUpdate. Reads the AARs that dependency:copy-dependencies put in
target/aars/{main,test}; unzips their classes.jar + libs/*.jar into target/classes or
target/test-classes; unpacks main AAR res/ (patched for aapt v1) to target/aar-res; runs aapt for
R.java (target/generated-sources/aapt) + target/app-resources.ap_, and again with a test manifest
(main manifest + androidx.activity.ComponentActivity) into target/test-resources.ap_; writes
com/android/tools/test_config.properties for Robolectric and BuildConfig.kt. The packaged manifests
carry the libraries' components as Gradle's manifest merger would add them; the source manifest
is not changed. SELF_UPDATE comes from the arg, VERSION_CODE/NAME from the manifest.
"""
import io, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

self_update = sys.argv[1]
T = os.path.abspath("target")
FW = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = "src/main/AndroidManifest.xml"


def aars(scope):
    d = f"{T}/aars/{scope}"
    return sorted(f"{d}/{f}" for f in os.listdir(d) if f.endswith(".aar")) if os.path.isdir(d) else []


def unzip_jar(data, dest):
    with zipfile.ZipFile(io.BytesIO(data)) as z:
        for n in z.namelist():
            if not n.endswith("/") and not n.endswith("module-info.class") and n != "META-INF/MANIFEST.MF":
                z.extract(n, dest)


# Public android:attr names of the framework aapt compiles against (API 29); newer ones get dropped.
dump = subprocess.run(["aapt", "dump", "resources", FW], capture_output=True, text=True, check=True).stdout
known = {m[1] for m in re.finditer(r"spec resource 0x\w+ android:attr/(\w+): flags=(0x\w+)", dump)
         if int(m[2], 16) & 0x40000000}


def fix_xml(text):
    """aapt v1: <id> -> <item type="id">; android:X unknown to API 29 dropped, except that a styleable
    entry becomes a local attr android_X so R.styleable.<S>_android_X (read by library code) exists."""
    text = re.sub(r"<id\s+name=", '<item type="id" name=', text)
    text = re.sub(r'\s+android:(\w+)="[^"]*"', lambda m: m[0] if m[1] in known else "", text)
    text = re.sub(r'<item\s+name="android:(\w+)"[^>]*?(/>|>.*?</item>)',
                  lambda m: m[0] if m[1] in known else "", text, flags=re.S)
    local = set()
    def attr(m):
        if m[1] in known:
            return m[0]
        local.add(m[1])
        return f'<attr name="android_{m[1]}"/>'
    text = re.sub(r'<attr\s+name="android:(\w+)"\s*/>', attr, text)
    return re.sub(r"(<resources[^>]*>)", lambda m: m[1] + "".join(f'<attr name="android_{a}"/>' for a in sorted(local)),
                  text, count=1)


# Unpacking is skipped when the AAR set is unchanged (the stamps vanish with target/classes, test-classes).
stamps = [f"{T}/classes/.aars", f"{T}/test-classes/.aars"]
todo = "\n".join(f"{p} {os.path.getsize(p)}" for p in aars("main") + aars("test"))
res_dirs, packages = [], []
if not all(os.path.exists(s) and open(s).read() == todo for s in stamps):
    shutil.rmtree(f"{T}/aar-res", ignore_errors=True)
    for scope, dest in (("main", f"{T}/classes"), ("test", f"{T}/test-classes")):
        for aar in aars(scope):
            with zipfile.ZipFile(aar) as z:
                for n in z.namelist():
                    if n == "classes.jar" or re.fullmatch(r"libs/[^/]+\.jar", n):
                        unzip_jar(z.read(n), dest)
                if scope != "main":
                    continue  # test AARs' res (androidx.test themes) are not needed under Robolectric
                out = f"{T}/aar-res/{os.path.basename(aar)[:-4]}"
                for n in z.namelist():
                    if n.startswith("res/") and not n.endswith("/"):
                        os.makedirs(os.path.dirname(f"{out}/{n}"), exist_ok=True)
                        data = z.read(n)
                        if n.endswith(".xml"):
                            data = fix_xml(data.decode("utf-8")).encode("utf-8")
                        open(f"{out}/{n}", "wb").write(data)
                pkg = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode("utf-8"))[1]
                has_r = "R.txt" in z.namelist() and z.read("R.txt").strip()
                os.makedirs(out, exist_ok=True)
                open(f"{out}/package", "w").write(pkg if has_r else "")
    for s in stamps:
        open(s, "w").write(todo)

for aar in aars("main"):
    out = f"{T}/aar-res/{os.path.basename(aar)[:-4]}"
    if os.path.isdir(f"{out}/res"):
        res_dirs += ["-S", f"{out}/res"]
    pkg = open(f"{out}/package").read()
    if pkg and pkg not in packages:
        packages.append(pkg)

A = "{http://schemas.android.com/apk/res/android}name"
ET.register_namespace("android", "http://schemas.android.com/apk/res/android")
ET.register_namespace("tools", "http://schemas.android.com/tools")


def merge_libs(text, pkg):
    """What Gradle's manifest merger does for the libraries: their permissions and application
    components (providers, services, receivers, meta-data) join the app's, and one component
    declared by several libraries gets all their meta-data."""
    have = set(re.findall(r'<uses-permission\s+android:name="([^"]+)"', text))
    tops, comps = [], {}
    for aar in aars("main"):
        with zipfile.ZipFile(aar) as z:
            root = ET.fromstring(z.read("AndroidManifest.xml").decode("utf-8").replace("${applicationId}", pkg))
        for e in root:
            if e.tag in ("uses-permission", "permission") and e.get(A) not in have:
                have.add(e.get(A)); tops.append(e)
        for e in root.findall("application/*"):
            key = (e.tag, e.get(A))
            if key not in comps:
                comps[key] = e
            else:
                names = {c.get(A) for c in comps[key]}
                comps[key].extend(c for c in e if c.get(A) not in names)
    def xml(e):
        for x in e.iter():
            for k in [k for k in x.attrib if k.startswith("{http://schemas.android.com/tools}")]:
                del x.attrib[k]
        return ET.tostring(e, encoding="unicode")
    text = re.sub(r"(<application\b)", lambda m: "".join(xml(e) for e in tops) + m[1], text, count=1)
    return text.replace("</application>", "".join(xml(e) for e in comps.values()) + "</application>", 1)


main_manifest = open(MANIFEST, encoding="utf-8").read()
app_pkg = re.search(r'package="([^"]+)"', main_manifest)[1]
main_manifest = fix_xml(merge_libs(main_manifest, app_pkg))
packages = [p for p in packages if p != app_pkg]


def aapt(manifest_text, name, *extra):
    """Packages res with manifest_text (written to target/<name>/AndroidManifest.xml) into target/<name>.ap_.
    Manifest attribute values aapt v1 (API 29) rejects, e.g. foregroundServiceType="shortService", are
    dropped from that copy only."""
    manifest = f"{T}/{name}/AndroidManifest.xml"
    os.makedirs(os.path.dirname(manifest), exist_ok=True)
    for _ in range(20):
        open(manifest, "w", encoding="utf-8").write(manifest_text)
        r = subprocess.run(["aapt", "package", "-f", "--auto-add-overlay", "-M", manifest, "-I", FW,
                            "-F", f"{T}/{name}.ap_", "-S", "src/main/res", *res_dirs, *extra],
                           capture_output=True, text=True)
        if not r.returncode:
            return manifest
        bad = re.findall(re.escape(manifest) + r":(\d+): error: .*\(at '(\w+)' with value '([^']*)'", r.stderr)
        if not bad:
            break
        for n, a, v in bad:  # n is the element's line; drop the first android:a="v" from there on
            at = sum(len(l) + 1 for l in manifest_text.split("\n")[:int(n) - 1])
            manifest_text = manifest_text[:at] + manifest_text[at:].replace(f' android:{a}="{v}"', "", 1)
    sys.exit("aapt failed:\n" + r.stderr)


R = f"{T}/generated-sources/aapt"
shutil.rmtree(R, ignore_errors=True)
os.makedirs(R)
aapt(main_manifest, "app-resources", "-m", "-J", R, "--extra-packages", ":".join(packages))

# Test manifest: the main one plus the activity createComposeRule() launches (and a uses-sdk if none).
test_manifest = main_manifest
if "androidx.activity.ComponentActivity" not in test_manifest:
    test_manifest = re.sub(r"(<application\b[^>]*?)(/>)", r"\1></application>", test_manifest, count=1)
    test_manifest = test_manifest.replace(
        "</application>", '    <activity android:name="androidx.activity.ComponentActivity" '
        'android:exported="false"/>\n    </application>', 1)
if "<uses-sdk" not in test_manifest:
    test_manifest = re.sub(r"(<manifest\b[^>]*>)", r'\1\n    <uses-sdk android:minSdkVersion="24" '
                           r'android:targetSdkVersion="35"/>', test_manifest, count=1)
test_manifest = aapt(test_manifest, "test-resources")

os.makedirs(f"{T}/test-classes/com/android/tools", exist_ok=True)
open(f"{T}/test-classes/com/android/tools/test_config.properties", "w").write(
    f"android_merged_manifest={test_manifest}\n"
    f"android_resource_apk={T}/test-resources.ap_\n"
    f"android_custom_package={app_pkg}\n")

def version(kind, default):
    m = re.search(rf'android:version{kind}="([^"]*)"', main_manifest)
    return m[1] if m else default


bc = f"{T}/generated-sources/buildconfig/{app_pkg.replace('.', '/')}"
os.makedirs(bc, exist_ok=True)
open(f"{bc}/BuildConfig.kt", "w").write(f"""package {app_pkg}

object BuildConfig {{
    const val DEBUG: Boolean = true
    const val APPLICATION_ID: String = "{app_pkg}"
    const val SELF_UPDATE: Boolean = {str(self_update.lower() == "true").lower()}
    const val VERSION_CODE: Int = {version("Code", "1")}
    const val VERSION_NAME: String = "{version("Name", "1.0")}"
}}
""")

#!/usr/bin/env python3
"""Build step run by pom.xml (initialize): does what Android's Gradle plugin would do here.

- unpacks the AARs that maven-dependency-plugin copied to target/aar/files, merges their
  classes.jar and libs/*.jar into target/aar/aar-classes.jar (Maven puts no AAR on a class path);
- links the app's and the libraries' resources with Debian's aapt against framework-res.apk
  (API 29), giving R for the app and each library package, and target/aar/app.ap_, which
  Robolectric reads through com/android/tools/test_config.properties;
- writes the BuildConfig classes that the npm libraries' Gradle builds would generate;
- builds the project's JNI libraries (src/main/c) with gcc into target/native.

Usage: prepare.py TARGET_DIR VERSION_CODE VERSION_NAME UMENG_APPKEY UMENG_CHANNEL
"""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.abspath(sys.argv[1])
version_code, version_name = sys.argv[2], sys.argv[3]
umeng_key = sys.argv[4] if len(sys.argv) > 4 else ''
umeng_channel = sys.argv[5] if len(sys.argv) > 5 else 'official'
aar_dir = os.path.join(target, 'aar')
gen = os.path.join(target, 'generated-sources', 'r')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
FRAMEWORK_API = 29
NPM_LIBS = {  # namespace from each library's build.gradle -> its res folder
    'com.zoontek.rnbootsplash': 'node_modules/react-native-bootsplash/android/src/main/res',
}


def unpack_aars():
    libs = []  # (package, res dir)
    merged = os.path.join(aar_dir, 'aar-classes.jar')
    seen = set()
    with zipfile.ZipFile(merged + '.tmp', 'w', zipfile.ZIP_DEFLATED) as out:
        for name in sorted(os.listdir(os.path.join(aar_dir, 'files'))):
            with zipfile.ZipFile(os.path.join(aar_dir, 'files', name)) as aar:
                jars = [n for n in aar.namelist()
                        if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar'))]
                for jar in jars:
                    with zipfile.ZipFile(aar.open(jar)) as classes:
                        for entry in classes.infolist():
                            if entry.is_dir() or entry.filename in seen:
                                continue
                            seen.add(entry.filename)
                            out.writestr(entry, classes.read(entry))
                manifest = aar.read('AndroidManifest.xml').decode('utf-8')
                package = re.search(r'package="([^"]+)"', manifest).group(1)
                res = [n for n in aar.namelist() if n.startswith('res/') and not n.endswith('/')]
                if res:
                    res_dir = os.path.join(aar_dir, 'res', name[:-4])
                    for n in res:
                        dest = os.path.join(res_dir, n[4:])
                        os.makedirs(os.path.dirname(dest), exist_ok=True)
                        with open(dest, 'wb') as f:
                            f.write(aar.read(n))
                    libs.append((package, res_dir))
    os.replace(merged + '.tmp', merged)
    return libs


def linkable(res_dir, dest):
    """Copies a res folder in the form Debian's aapt reads: qualifiers above the framework's API
    dropped, public.xml dropped, `<id name="x"/>` written as `<item type="id" .../>`, android:lStar declarations dropped."""
    shutil.rmtree(dest, ignore_errors=True)
    for folder in os.listdir(res_dir):
        api = re.search(r'-v(\d+)$', folder)
        if api and int(api.group(1)) > FRAMEWORK_API:
            continue
        shutil.copytree(os.path.join(res_dir, folder), os.path.join(dest, folder))
        if folder.startswith('values'):
            for xml in os.listdir(os.path.join(dest, folder)):
                path = os.path.join(dest, folder, xml)
                if xml == 'public.xml':  # public ids without values: nothing to link
                    os.remove(path)
                    continue
                with open(path, encoding='utf-8') as f:
                    text = f.read()
                text = re.sub(r'<id name=', '<item type="id" name=', text)
                text = re.sub(r'(<item type="id" name="[^"]*")\s*/>', r'\1></item>', text)
                text = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', text)
                with open(path, 'w', encoding='utf-8') as f:
                    f.write(text)
    return dest


def link_resources(libs):
    libs = libs + [(pkg, os.path.join(ROOT, res)) for pkg, res in NPM_LIBS.items()]
    with open(os.path.join(ROOT, 'src/main/AndroidManifest.xml'), encoding='utf-8') as f:
        manifest = f.read()
    manifest = manifest.replace('${UMENG_APPKEY}', umeng_key).replace('${UMENG_CHANNEL}', umeng_channel)
    manifest_path = os.path.join(aar_dir, 'AndroidManifest.xml')
    with open(manifest_path, 'w', encoding='utf-8') as f:
        f.write(manifest)
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', manifest_path, '-I', FRAMEWORK, '-J', gen, '-F', os.path.join(aar_dir, 'app.ap_'),
           '--version-code', version_code, '--version-name', version_name,
           '--extra-packages', ':'.join(sorted({pkg for pkg, _ in libs})),
           '-S', os.path.join(ROOT, 'src/main/res')]
    if os.path.isdir(os.path.join(ROOT, 'src/main/assets')):
        cmd += ['-A', os.path.join(ROOT, 'src/main/assets')]
    for i, (_, res) in enumerate(libs):
        cmd += ['-S', linkable(res, os.path.join(aar_dir, 'linkable', str(i)))]
    subprocess.run(cmd, check=True)
    config = os.path.join(target, 'generated-test-resources', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write(f'android_resource_apk={aar_dir}/app.ap_\n'
                f'android_merged_manifest={manifest_path}\n'
                'android_custom_package=com.syvinix.maiababywork\n')


def build_config(package, fields):
    folder = os.path.join(gen, *package.split('.'))
    os.makedirs(folder, exist_ok=True)
    body = ''.join(f'  public static final {t} {n} = {v};\n' for t, n, v in fields)
    with open(os.path.join(folder, 'BuildConfig.java'), 'w') as f:
        f.write(f'package {package};\n\npublic final class BuildConfig {{\n'
                f'  public static final String LIBRARY_PACKAGE_NAME = "{package}";\n{body}}}\n')


def build_native():
    native = os.path.join(target, 'native')
    os.makedirs(native, exist_ok=True)
    script = os.path.join(ROOT, 'src/main/c/build.sh')
    if os.path.exists(script):
        subprocess.run(['bash', script, native], check=True)


link_resources(unpack_aars())
build_config('com.zoontek.rnbootsplash', [('boolean', 'IS_NEW_ARCHITECTURE_ENABLED', 'false')])
build_config('com.swmansion.rnscreens', [('boolean', 'RNS_GAMMA_ENABLED', 'false'),
                                         ('boolean', 'RNS_DEBUG_LOGGING', 'false')])
build_native()

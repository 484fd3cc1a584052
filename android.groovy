// android.groovy: run by gmavenplus-plugin in generate-sources (see pom.xml). Three steps:
//
// 1. AARs. Maven cannot use Android libraries by itself: their POMs often name AAR dependencies
//    without <type>aar</type> (so Maven asks for a .jar that does not exist), pin exact version
//    ranges that conflict, and an AAR is not a class path entry. So this script resolves the
//    AARs listed in ${android.aars} (+ ${android.extraAars}) and ${android.testAars} itself,
//    through Maven's own resolver (same repositories, mirrors, proxies and local repository as the
//    build): it walks their POMs, takes the highest version asked for (as Gradle does) unless
//    <dependencyManagement> pins one, picks .aar or .jar from each POM's <packaging>, unpacks every
//    AAR under target/android/aar/ and adds its classes.jar (and libs/*.jar) to this project's
//    resolved artifacts, so that kotlinc, javac and surefire see them like any other dependency.
//    AARs that Maven resolved itself (androidx.test:monitor via Robolectric) get the same.
//
// 2. Sources. The build compiles a copy of src/main/java without the files listed in
//    ${build.exclude} (files the build leaves out), under target/main-src, plus stubs/.
//
// 3. Resources. Debian's aapt compiles our res/ together with every AAR's res/ (ours win) into
//    target/android/resources.ap_, the binary resources that Robolectric loads through
//    com/android/tools/test_config.properties (the file the Android Gradle plugin writes), and
//    into R.java for the manifest package and the extra packages in ${android.rPackages}
//    (aapt --extra-packages). Each library package gets an R class with the names of its own
//    R.txt and the ids of that same aapt run. Everything lands in target/generated-sources/r.

import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.manager.ArtifactHandlerManager
import org.apache.maven.artifact.versioning.ComparableVersion
import org.apache.maven.artifact.versioning.VersionRange
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest
import org.eclipse.aether.resolution.ArtifactResolutionException
import org.eclipse.aether.resolution.VersionRangeRequest

def t0 = System.currentTimeMillis()
def system = session.container.lookup(RepositorySystem)
def jarHandler = session.container.lookup(ArtifactHandlerManager).getArtifactHandler('jar')
def rs = session.repositorySession
def repos = project.remoteProjectRepositories
def ver = { String v -> new ComparableVersion(v) }
def props = project.properties
def words = { String key, String dflt = '' -> (session.userProperties[key] ?: props[key] ?: dflt).trim().split(/\s+/).findAll() }
def out = new File(project.build.directory, 'android')
def info = { String s -> log.info("[android] $s") }

// ---------------------------------------------------------------- 1. dependency graph
def managed = (project.dependencyManagement?.dependencies ?: []).collectEntries { ["$it.groupId:$it.artifactId", it.version] }
def exclude = words('android.exclude', 'org.jetbrains.kotlin:kotlin-stdlib-common ' +
        'org.jetbrains.kotlin:kotlin-test-common org.jetbrains.kotlin:kotlin-test-annotations-common') as Set
def coords = { String key -> words(key).collect { def p = it.split(':'); [g: p[0], a: p[1], v: p[2]] } }
def mainRoots = coords('android.aars') + coords('android.extraAars')
def testRoots = coords('android.testAars')
// AARs that Maven resolved on its own (typed aar in some POM): replace them by their classes.jar
def mavenAars = project.artifacts.findAll { it.type == 'aar' }
mavenAars.each { (it.scope == 'test' ? testRoots : mainRoots) << [g: it.groupId, a: it.artifactId, v: it.version] }

def pick = { String g, String a, String v ->   // "[1.7.6]" -> 1.7.6; "[3.20,4.0)" -> highest one served
    if (!v || !(v[0] in ['[', '('])) return v
    def r = VersionRange.createFromVersionSpec(v).restrictions
    if (r.size() == 1 && r[0].lowerBound != null && r[0].lowerBound == r[0].upperBound) return r[0].lowerBound.toString()
    def res = system.resolveVersionRange(rs, new VersionRangeRequest(new DefaultArtifact(g, a, 'pom', v), repos, null))
    (res.highestVersion ?: r[0].lowerBound).toString()
}
def descriptors = [:]
def describe = { String g, String a, String v ->
    def key = "$g:$a:$v".toString()
    if (!descriptors.containsKey(key)) {
        def pomArtifact = new DefaultArtifact(g, a, 'pom', v)
        def res = system.readArtifactDescriptor(rs, new ArtifactDescriptorRequest(pomArtifact, repos, null))
        def pom = system.resolveArtifact(rs, new ArtifactRequest(pomArtifact, repos, null)).artifact.file
        def m = pom.text =~ /<packaging>\s*([^<\s]+)\s*<\/packaging>/
        def deps = res.dependencies
                .findAll { !it.optional && (it.scope ?: 'compile') in ['compile', 'runtime'] }
                .collect { [g: it.artifact.groupId, a: it.artifact.artifactId, v: it.artifact.version] }
        descriptors[key] = [packaging: m.find() ? m.group(1) : 'jar', deps: deps]
    }
    descriptors[key]
}

def chosen = [:]                        // groupId:artifactId -> version; highest wins, pins win
def walk = { Map pins ->
    chosen.clear()
    def queue = new ArrayDeque(mainRoots + testRoots)
    while (queue) {
        def n = queue.poll()
        def ga = "$n.g:$n.a".toString()
        if (ga in exclude) continue
        def v = pins[ga] ?: pick(n.g, n.a, n.v)
        if (chosen[ga] && ver(chosen[ga]) >= ver(v)) continue
        chosen[ga] = v
        try { describe(n.g, n.a, v).deps.each { queue << (it + [from: "$ga:$v"]) } }
        catch (Exception e) { throw new RuntimeException("cannot resolve $ga:$v (needed by ${n.from ?: 'the pom'}): $e.message", e) }
    }
}
// Gradle aligns whole groups (androidx.lifecycle etc.) through module-metadata constraints that
// POMs lack: give every module of a group in ${android.alignGroups} the group's highest version.
def align = words('android.alignGroups') as Set
def pins = new HashMap(managed)
while (true) {
    walk(pins)
    def bump = [:]
    chosen.groupBy { ga, v -> ga.split(':')[0] }.findAll { g, m -> g in align }.each { g, m ->
        def max = m.values().max { ver(it) }
        m.each { ga, v -> if (ver(v) < ver(max) && !managed[ga]) bump[ga] = max }
    }
    if (!bump) break
    pins += bump
}
def reach = { List roots ->              // nodes reachable with the final versions
    def seen = new LinkedHashSet<String>()
    def q = new ArrayDeque<String>(roots.collect { "$it.g:$it.a".toString() })
    while (q) {
        def ga = q.poll()
        if (ga in exclude || !seen.add(ga)) continue
        def (g, a) = ga.split(':')
        describe(g, a, chosen[ga]).deps.each { q << "$it.g:$it.a".toString() }
    }
    seen
}
def mainSet = reach(mainRoots)
def testSet = reach(testRoots) - mainSet

// ---------------------------------------------------------------- files, class path
def resolve = { String g, String a, String v, String ext ->
    system.resolveArtifact(rs, new ArtifactRequest(new DefaultArtifact(g, a, ext, v), repos, null)).artifact.file
}
def unpack = { File aar, File dir ->
    if (!new File(dir, '.unpacked').exists()) {
        dir.deleteDir()
        new ZipFile(aar).withCloseable { zip ->
            zip.entries().findAll { !it.directory && !it.name.contains('..') }.each { e ->
                def f = new File(dir, e.name)
                f.parentFile.mkdirs()
                f.withOutputStream { os -> zip.getInputStream(e).withCloseable { os << it } }
            }
        }
        new File(dir, '.unpacked').text = ''
    }
    dir
}
def artifacts = new LinkedHashSet(project.artifacts)
artifacts.removeAll(mavenAars)
def aarDirs = []                        // unpacked AARs, in graph order (closest first)
def added = 0
[[mainSet, 'compile'], [testSet, 'test']].each { set, scope ->
    set.each { String ga ->
        def (g, a) = ga.split(':')
        def v = chosen[ga]
        def d = describe(g, a, v)
        // Kotlin multiplatform root module (e.g. ui -> ui-android): nothing of its own on Android
        if (d.packaging == 'pom' || d.deps.any { it.g == g && it.a in ["$a-android", "$a-jvm"]*.toString() }) return
        def existing = artifacts.find { "$it.groupId:$it.artifactId" == ga }
        if (existing) {                  // resolved by Maven too: keep the higher version
            if (!managed[ga] && ver(existing.version) >= ver(v)) {
                if (scope == 'compile' && existing.scope == 'test') existing.scope = 'compile'
                return
            }
            artifacts.remove(existing)
        }
        def jars = []
        def ext = d.packaging == 'aar' ? 'aar' : 'jar'
        File file
        try { file = resolve(g, a, v, ext) }
        catch (ArtifactResolutionException e) { ext = ext == 'aar' ? 'jar' : 'aar'; file = resolve(g, a, v, ext) }
        if (ext == 'aar') {
            def dir = unpack(file, new File(out, "aar/$g/$a-$v"))
            aarDirs << dir
            jars << [null, new File(dir, 'classes.jar')]
            new File(dir, 'libs').listFiles()?.sort()?.each { jars << [it.name - '.jar', it] }
        } else {
            jars << [null, file]
        }
        jars.findAll { it[1].exists() }.each { cls, f ->
            def art = new org.apache.maven.artifact.DefaultArtifact(g, a, v, scope, 'jar', cls, jarHandler)
            art.file = f
            art.resolved = true
            artifacts << art
            added++
        }
    }
}
project.setResolvedArtifacts(artifacts)
info "${mainSet.size()} main + ${testSet.size()} test modules in the AAR graph, ${aarDirs.size()} AARs unpacked, " +
        "$added class path entries added (${System.currentTimeMillis() - t0} ms)"
new File(out, 'aars.txt').text = aarDirs.join('\n') + '\n'
new File(out, 'classpath.txt').text = artifacts.collect { "$it.groupId:$it.artifactId:$it.version:$it.scope ${it.file}" }.sort().join('\n') + '\n'

// ---------------------------------------------------------------- 2. sources
def mainJava = new File(project.basedir, 'src/main/java')
def excluded = words('build.exclude') as Set
def copy = new File(project.build.directory, 'main-src')
copy.deleteDir()
def unknown = excluded.findAll { !new File(mainJava, it).isFile() }
if (unknown) throw new IllegalStateException("build.exclude names files that are not in src/main/java: $unknown")
mainJava.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    def rel = mainJava.toPath().relativize(f.toPath()).toString().replace('\\', '/')
    if (rel in excluded) return
    def to = new File(copy, rel)
    to.parentFile.mkdirs()
    to.bytes = f.bytes
}
project.compileSourceRoots.remove(mainJava.path)
project.compileSourceRoots.remove(mainJava.absolutePath)
project.addCompileSourceRoot(copy.path)
def stubs = new File(project.basedir, 'stubs')
if (stubs.isDirectory()) project.addCompileSourceRoot(stubs.path)
info "sources: ${excluded.size()} files excluded, compiling $copy and $stubs"

// ---------------------------------------------------------------- 3. resources
def manifest = new File(project.basedir, 'src/main/AndroidManifest.xml')
if (!manifest.exists()) return
def pkgOf = { File m -> (m.text =~ /package\s*=\s*"([^"]+)"/).with { it.find() ? it.group(1) : null } }
def appPkg = pkgOf(manifest)
def libDirs = aarDirs.findAll { new File(it, 'res').isDirectory() || new File(it, 'R.txt').size() > 0 }
def rPackages = words('android.rPackages') - appPkg
def gen = new File(project.build.directory, 'generated-sources/r')
gen.deleteDir(); gen.mkdirs()
def apk = new File(out, 'resources.ap_')
def framework = words('android.frameworkRes', '/usr/share/android-framework-res/framework-res.apk')[0]
def maxRes = words('android.maxResVersion', '29')[0]   // Debian's framework-res.apk is Android 10 (API 29)
def appRes = words('android.resDirs', 'src/main/res').collect { new File(project.basedir, it) }   // ours: first wins
def resDirs = (appRes + libDirs.collect { new File(it, 'res') }).findAll { it.isDirectory() }

// Library res/ is written for aapt2 and a newer framework. Make it digestible for aapt (v1) against
// API 29, once per unpacked AAR: <id> -> <item type="id">; expand <macro>s; <dimen>30%</dimen> ->
// <item type="dimen">; no format= on android: attrs; drop android: attrs that API 29 lacks (only
// android:lStar so far); @id/x -> @+id/x in layouts. Dirs qualified above -v29 are skipped
// (--max-res-version). Our own res/ is left as it is.
if (!new File(framework).exists()) throw new IllegalStateException("$framework missing: apt-get install aapt android-framework-res")
def fwAttrs = ['aapt', 'dump', 'resources', framework].execute().text
        .findAll(/spec resource 0x0101\p{XDigit}{4} android:attr\/(\w+)/) { all, n -> n } as Set
def macros = [:]
resDirs.findAll { !(it in appRes) }.each { res -> res.eachFileMatch(~/values.*/) { dir -> dir.eachFileMatch(~/.*\.xml/) { f ->
    f.getText('UTF-8').findAll(/<macro name="([^"]+)">([^<]*)<\/macro>/) { all, n, v -> macros[n] = v.trim() } } } }
def expand = { String t -> t.replaceAll(/@macro\/([\w.]+)/) { all, n -> macros.containsKey(n) ? macros[n] : all } }
resDirs.findAll { !(it in appRes) }.each { res ->
    def marker = new File(res.parentFile, '.aapt1-ready')
    if (marker.exists()) return
    res.eachFileRecurse(groovy.io.FileType.FILES) { f ->
        if (!f.name.endsWith('.xml')) return
        def t = f.getText('UTF-8'), o = t
        if (f.parentFile.name.startsWith('values')) {
            t = t.replaceAll(/<id name="([^"]+)"\s*(\/>|>\s*<\/id>)/, '<item type="id" name="$1"/>')
            t = t.replaceAll(/\s*<macro name="[^"]*">[^<]*<\/macro>/, '')
            t = t.replaceAll(/<dimen name="([^"]+)">([^<]*%)<\/dimen>/, '<item name="$1" type="dimen">$2</item>')
            t = t.replaceAll(/<attr\s[^>]*name="android:[^"]+"[^>]*>/) { String a -> a.replaceAll(/\s+format="[^"]*"/, '') }
            t = t.replaceAll(/\s*<attr name="android:(\w+)"\s*\/>/) { all, n -> n in fwAttrs ? all : '' }
            t = t.replaceAll(/\s*<item name="android:(\w+)"[^>]*>[^<]*<\/item>/) { all, n -> n in fwAttrs ? all : '' }
        } else {
            t = t.replaceAll(/\s+android:(\w+)\s*=\s*"[^"]*"/) { all, n -> n in fwAttrs ? all : '' }
            t = t.replace('"@id/', '"@+id/')   // aapt2 accepts forward references to ids, aapt does not
        }
        t = expand(expand(t))
        if (t != o) f.write(t, 'UTF-8')
    }
    marker.text = ''
}

def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--max-res-version', maxRes,
           '-M', manifest.path, '-I', framework,
           '-J', gen.path, '-F', apk.path, '--output-text-symbols', out.path] +
        (rPackages ? ['--extra-packages', rPackages.join(':')] : []) +
        resDirs.collectMany { ['-S', it.path] }
new File(out, 'aapt-command.txt').text = cmd.join(' \\\n  ') + '\n'
def proc = cmd.execute()
def err = new StringBuilder()
proc.waitForProcessOutput(System.out, err)
if (proc.exitValue() != 0) throw new RuntimeException("aapt failed (command in ${out}/aapt-command.txt):\n$err")

// R classes of the libraries: aapt --extra-packages would write the full R (6700 fields, 2.3 MB of
// source) once per package, 72 times here. Like the Android Gradle plugin, give each library package
// only the names in its own R.txt, with the ids that aapt assigned (target/android/R.txt).
def ids = [:]
new File(out, 'R.txt').eachLine { l -> def m = l =~ /^(int(?:\[\])?) (\w+) (\w+) (.*)$/; if (m) ids["${m.group(2)} ${m.group(3)}"] = [m.group(1), m.group(4)] }
def libSymbols = [:].withDefault { new TreeMap<String, List>() }   // package -> "type name" -> [kind, value]
def missing = 0
libDirs.each { dir ->
    def pkg = pkgOf(new File(dir, 'AndroidManifest.xml'))
    def rtxt = new File(dir, 'R.txt')
    if (!pkg || pkg == appPkg || pkg in rPackages || !rtxt.exists()) return
    rtxt.eachLine { l ->
        def m = l =~ /^(int(?:\[\])?) (\w+) (\w+) /
        if (!m) return
        def key = "${m.group(2)} ${m.group(3)}".toString()
        def id = ids[key] ?: ids[key.replace('_android_', '_')]   // android:lStar -> the app attr lStar
        if (!id) { missing++; id = [m.group(1), m.group(1) == 'int' ? '0' : '{ }'] }  // only in skipped -v30+ dirs
        libSymbols[pkg][key] = id
    }
}
libSymbols.each { pkg, symbols ->
    def f = new File(gen, pkg.replace('.', '/') + '/R.java')
    f.parentFile.mkdirs()
    f.withWriter('UTF-8') { w ->
        w << "package $pkg;\n\npublic final class R {\n"
        symbols.groupBy { k, v -> k.split(' ')[0] }.each { type, entries ->
            w << "  public static final class $type {\n"
            entries.each { k, v -> w << "    public static final ${v[0]} ${k.split(' ')[1]} = ${v[1]};\n" }
            w << "  }\n"
        }
        w << "}\n"
    }
}
project.addCompileSourceRoot(gen.path)

def assets = new File(project.basedir, 'src/main/assets')
def cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = """\
android_merged_manifest=${manifest.absolutePath}
android_merged_assets=${assets.absolutePath}
android_resource_apk=${apk.absolutePath}
android_custom_package=${appPkg}
"""
info "aapt: ${resDirs.size()} res dirs -> $apk; R for ${appPkg} ${rPackages.join(' ')} + ${libSymbols.size()} library packages in $gen ($missing library R.txt names exist only in skipped -v30+ dirs: id 0) (${System.currentTimeMillis() - t0} ms)"

// Maven puts no AAR on a class path: this unpacks every resolved AAR, puts its classes where kotlinc, javac and
// Surefire see them, links the app's and the libraries' resources with Debian's aapt, compiles R and writes the
// config that Robolectric reads (GUIDE §2).
import com.android.tools.build.jetifier.core.config.ConfigParser
import com.android.tools.build.jetifier.processor.FileMapping
import com.android.tools.build.jetifier.processor.Processor
import java.util.zip.ZipFile
import groovy.xml.XmlSlurper
import javax.tools.ToolProvider

def base = project.basedir
def target = new File(project.build.directory)
def classes = new File(project.build.outputDirectory)
def testClasses = new File(project.build.testOutputDirectory)
def aarRoot = new File(target, 'aars')
// Built on the old support library: their classes and resources are moved to androidx first.
def supportLibraryGroups = ['com.afollestad.material-dialogs', 'me.zhanghai.android.materialprogressbar']

def unzip = { File zip, File dir ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            def out = new File(dir, e.name)
            if (e.isDirectory()) { out.mkdirs(); return }
            out.parentFile.mkdirs()
            out.withOutputStream { it << z.getInputStream(e) }
        }
    }
}
def extractClasses = { File jar, File dir ->
    new ZipFile(jar).withCloseable { z ->
        z.entries().findAll { !it.isDirectory() && !(it.name ==~ /META-INF\/(MANIFEST\.MF|.*\.(SF|RSA|DSA))/) }.each { e ->
            def out = new File(dir, e.name)
            out.parentFile.mkdirs()
            out.withOutputStream { it << z.getInputStream(e) }
        }
    }
}

def libraries = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(aarRoot, "${a.groupId}-${a.artifactId}-${a.version}")
    if (!new File(dir, '.done').exists()) {
        dir.deleteDir()
        def aar = a.file
        if (a.groupId in supportLibraryGroups) {
            def jetified = new File(aarRoot, "${a.artifactId}-jetified.aar")
            def processor = Processor.getField('Companion').get(null).createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                    false, false, true, false, false, null)
            processor.transform2([new FileMapping(aar, jetified)] as Set, true, false)
            aar = jetified
        }
        unzip(aar, dir)
        fixResources(new File(dir, 'res'))
        new File(dir, '.done').text = ''
    }
    def into = a.scope == 'test' ? testClasses : classes
    def jars = [new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') } ?: [])
    jars.findAll { it.exists() }.each { extractClasses(it, into) }
    def res = new File(dir, 'res')
    if (res.isDirectory() && res.list().length > 0) {
        libraries << [res: res, pkg: new XmlSlurper().parse(new File(dir, 'AndroidManifest.xml')).@package.text()]
    }
}

// What Debian's aapt v1 cannot read in library res/.
def fixResources(File res) {
    if (!res.isDirectory()) return
    res.listFiles().findAll { it.name =~ /-v(\d+)/ && (it.name =~ /-v(\d+)/)[0][1].toInteger() > 29 }.each { it.deleteDir() }
    def macros = [:]
    res.eachFileRecurse { f ->
        if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values')) {
            (f.text =~ /<macro name="([^"]+)">([^<]*)<\/macro>/).each { macros[it[1]] = it[2] }
        }
    }
    res.eachFileRecurse { f ->
        if (!f.name.endsWith('.xml')) return
        def text = f.text
        def fixed = text
        macros.each { k, v -> fixed = fixed.replace("@macro/$k", v) }
        if (f.parentFile.name.startsWith('values')) {
            fixed = fixed.replaceAll(/<macro name="[^"]+">[^<]*<\/macro>/, '')
            fixed = fixed.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
            fixed = fixed.replaceAll(/<id name="([^"]+)"\s*>([^<]*)<\/id>/, '<item type="id" name="$1">$2</item>')
            fixed = fixed.replaceAll(/<dimen name="([^"]+)">([^<]*%)<\/dimen>/, '<item type="dimen" format="fraction" name="$1">$2</item>')
            fixed = fixed.replaceAll(/(?s)<declare-styleable(.*?)<\/declare-styleable>/) { all, body ->
                def seen = [] as Set
                '<declare-styleable' + body.replaceAll(/<attr ([^>]*?)name="(android:[^"]+)"([^>]*?)(\/>|>)/) { m, before, name, after, end ->
                    def line = ('<attr ' + before + 'name="' + name + '"' + after).replaceAll(/\s*format="[^"]*"/, '') + end
                    seen.add(name) ? line : (end == '/>' ? '' : line)
                } + '</declare-styleable>'
            }
        } else {
            fixed = fixed.replace('"@id/', '"@+id/')
        }
        if (fixed != text) f.text = fixed
    }
}

// aapt: the app's resources first, then each library's, with an R class for every library package.
def rDir = new File(target, 'generated-sources/r')
rDir.deleteDir()
rDir.mkdirs()
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def apk = new File(target, 'resources.ap_')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest.path, '-S', new File(base, 'src/main/res').path]
libraries.each { cmd += ['-S', it.res.path] }
def extra = libraries.collect { it.pkg }.unique()
if (extra) cmd += ['--extra-packages', extra.join(':')]
cmd += ['-I', '/usr/share/android-framework-res/framework-res.apk', '-J', rDir.path, '-F', apk.path]
def proc = cmd.execute()
def err = new StringBuilder()
proc.waitForProcessOutput(new StringBuilder(), err)
if (proc.exitValue() != 0) throw new RuntimeException("aapt failed:\n$err")

def rFiles = []
rDir.eachFileRecurse { if (it.name == 'R.java') rFiles << it.path }
classes.mkdirs()
if (ToolProvider.systemJavaCompiler.run(null, null, null, *(['-d', classes.path, '--release', '8', '-nowarn'] + rFiles)) != 0) {
    throw new RuntimeException('javac failed on R.java')
}

def config = new File(testClasses, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${manifest.path}\nandroid_resource_apk=${apk.path}\nandroid_custom_package=com.mirivia.lessines\n"

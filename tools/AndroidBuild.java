import java.io.*;
import java.lang.reflect.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.*;

/**
 * The Android half of the Maven build, run by exec-maven-plugin before Kotlin compiles:
 * expands the androidx AARs that maven-dependency-plugin copied into target/aars/{main,test}
 * (classes into target/classes or target/test-classes, res/ and manifest kept for aapt),
 * runs Debian's aapt over the app's manifest, res and assets with the libraries' res,
 * checks the hand-written R.java against aapt's ids, compiles the libraries' R classes,
 * and tells Robolectric where the resource apk and merged manifest are.
 * Args: project dir, android-all jar. Skips all of it when no input changed.
 */
public class AndroidBuild {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static Path base, target, out;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        Path androidAll = Paths.get(args[1]);
        target = base.resolve("target");
        out = target.resolve("android");
        Path app = base.resolve("src/main");
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");

        String stamp = fingerprint(base.resolve("tools"), app.resolve("AndroidManifest.xml"),
                app.resolve("res"), app.resolve("assets"), base.resolve("src/main/java/com/daldano/mobile/R.java"),
                target.resolve("aars"));
        Path stampFile = out.resolve("stamp");
        if (Files.exists(stampFile) && Files.readString(stampFile).equals(stamp) && Files.exists(config)) {
            System.out.println("[android] up to date");
            return;
        }
        delete(out);
        Files.createDirectories(out);

        List<String> packages = new ArrayList<>();
        List<String> activities = new ArrayList<>();
        List<Path> libRes = new ArrayList<>();
        expand(target.resolve("aars/main"), target.resolve("classes"), packages, activities, libRes);
        expand(target.resolve("aars/test"), target.resolve("test-classes"), packages, activities, libRes);

        Path manifest = mergeManifest(app.resolve("AndroidManifest.xml"), activities);
        Path extra = missingFrameworkAttrs(androidAll);

        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "-m",
                "-M", manifest.toString(), "-I", extra.toString(), "-I", FRAMEWORK, "-S", app.resolve("res").toString()));
        for (Path res : libRes) { cmd.add("-S"); cmd.add(res.toString()); }
        if (Files.isDirectory(app.resolve("assets"))) { cmd.add("-A"); cmd.add(app.resolve("assets").toString()); }
        Path rDir = out.resolve("r");
        Files.createDirectories(rDir);
        cmd.addAll(List.of("--extra-packages", String.join(":", packages), "-J", rDir.toString(),
                "-F", out.resolve("resources.ap_").toString()));
        // aapt warns once per lookup past Debian's attr table (the second -I answers those): not shown.
        String log = capture(cmd);
        log.lines().filter(l -> !l.startsWith("ResourceType W")).forEach(System.out::println);

        checkR(base.resolve("src/main/java/com/daldano/mobile/R.java"), rDir.resolve("com/daldano/mobile/R.java"));
        compileLibraryR(rDir, target.resolve("classes"));

        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + out.resolve("resources.ap_") + "\n"
                + "android_merged_manifest=" + manifest + "\n");
        Files.writeString(stampFile, stamp);
        System.out.println("[android] " + packages.size() + " libraries, resources.ap_ written");
    }

    /** Classes and jars of each AAR into classes; res/ rewritten for aapt1; package and activities noted. */
    static void expand(Path aars, Path classes, List<String> packages, List<String> activities, List<Path> libRes)
            throws IOException {
        if (!Files.isDirectory(aars)) return;
        List<Path> files;
        try (Stream<Path> s = Files.list(aars)) { files = s.filter(p -> p.toString().endsWith(".aar")).sorted().toList(); }
        for (Path aar : files) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path res = out.resolve("libres").resolve(name).resolve("res");
            boolean hasRes = false;
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unjar(zip.getInputStream(e), classes);
                    } else if (n.startsWith("res/")) {
                        Path dest = res.resolve(n.substring(4));
                        Files.createDirectories(dest.getParent());
                        byte[] bytes = zip.getInputStream(e).readAllBytes();
                        if (n.startsWith("res/values") && n.endsWith(".xml")) {
                            // aapt1 does not know aapt2's short form of an id.
                            String text = new String(bytes, StandardCharsets.UTF_8)
                                    .replaceAll("<id name=\"([^\"]*)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                            bytes = text.getBytes(StandardCharsets.UTF_8);
                        }
                        Files.write(dest, bytes);
                        hasRes = true;
                    } else if (n.equals("AndroidManifest.xml")) {
                        String text = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(text);
                        String pkg = m.find() ? m.group(1) : null;
                        if (pkg != null && !packages.contains(pkg)) packages.add(pkg);
                        Matcher a = Pattern.compile("<activity\\b[^>]*?/>|<activity\\b.*?</activity>", Pattern.DOTALL).matcher(text);
                        while (a.find()) activities.add(a.group().replace("android:name=\".", "android:name=\"" + pkg + "."));
                    }
                }
            }
            if (hasRes) libRes.add(res);
        }
    }

    static void unjar(InputStream in, Path classes) throws IOException {
        try (ZipInputStream jar = new ZipInputStream(in)) {
            for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                String n = e.getName();
                if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.startsWith("META-INF/versions/")) continue;
                Path dest = classes.resolve(n);
                Files.createDirectories(dest.getParent());
                if (n.startsWith("META-INF/services/") && Files.exists(dest)) {
                    Files.write(dest, jar.readAllBytes(), StandardOpenOption.APPEND);
                } else {
                    Files.copy(jar, dest, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** The app's manifest with the libraries' activities (ui-test-manifest's host activity) added. */
    static Path mergeManifest(Path appManifest, List<String> activities) throws IOException {
        String text = Files.readString(appManifest);
        StringBuilder add = new StringBuilder();
        for (String a : activities) {
            Matcher m = Pattern.compile("android:name=\"([^\"]+)\"").matcher(a);
            if (m.find() && !text.contains("\"" + m.group(1) + "\"")) add.append("        ").append(a).append("\n");
        }
        Path merged = out.resolve("AndroidManifest.xml");
        Files.writeString(merged, text.replace("</application>", add + "    </application>"));
        return merged;
    }

    /**
     * Debian's framework-res.apk is API 29: the public attrs of android-all's android.R.attr that it
     * lacks go into a second framework apk at their real ids (built with aapt -x), cached in target/.
     */
    static Path missingFrameworkAttrs(Path androidAll) throws Exception {
        Path apk = target.resolve("framework-extra.apk");
        if (Files.exists(apk)) return apk;
        Set<String> known = new HashSet<>();
        Matcher m = Pattern.compile("android:attr/(\\w+):").matcher(capture(List.of("aapt", "dump", "resources", FRAMEWORK)));
        while (m.find()) known.add(m.group(1));
        StringBuilder attrs = new StringBuilder("<resources>\n"), pub = new StringBuilder("<resources>\n");
        try (URLClassLoader loader = new URLClassLoader(new URL[]{androidAll.toUri().toURL()}, null)) {
            for (Field f : loader.loadClass("android.R$attr").getFields()) {
                if (!Modifier.isStatic(f.getModifiers()) || f.getType() != int.class || known.contains(f.getName())
                        || (f.getInt(null) >>> 16) != 0x0101) continue; // staged attrs of other types stay out
                attrs.append("<attr name=\"").append(f.getName()).append("\"/>\n");
                pub.append(String.format("<public type=\"attr\" name=\"%s\" id=\"0x%08x\"/>\n", f.getName(), f.getInt(null)));
            }
        }
        Path dir = target.resolve("framework-extra");
        Files.createDirectories(dir.resolve("res/values"));
        Files.writeString(dir.resolve("res/values/attrs.xml"), attrs + "</resources>\n");
        Files.writeString(dir.resolve("res/values/public.xml"), pub + "</resources>\n");
        Files.writeString(dir.resolve("AndroidManifest.xml"), "<manifest package=\"android\"/>\n");
        run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-F", apk.toString()));
        return apk;
    }

    /** Every id the hand-written R.java names must be the id aapt gave that resource. */
    static void checkR(Path handWritten, Path generated) throws IOException {
        Map<String, String> want = ids(Files.readString(handWritten)), got = ids(Files.readString(generated));
        List<String> bad = new ArrayList<>();
        want.forEach((k, v) -> { if (!v.equalsIgnoreCase(got.getOrDefault(k, "missing"))) bad.add(k + " R.java " + v + ", aapt " + got.getOrDefault(k, "missing")); });
        if (!bad.isEmpty()) throw new IllegalStateException("R.java ids differ from aapt's (pin them in res/values/public.xml):\n  " + String.join("\n  ", bad));
        System.out.println("[android] R.java: " + want.size() + " ids match aapt");
    }

    static Map<String, String> ids(String java) {
        Map<String, String> ids = new TreeMap<>();
        String type = "";
        Matcher m = Pattern.compile("class (\\w+)|int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+)").matcher(java);
        while (m.find()) {
            if (m.group(1) != null) type = m.group(1);
            else ids.put(type + "." + m.group(2), m.group(3));
        }
        return ids;
    }

    /** The libraries' R classes, needed at run time (the app's own R.java is the hand-written one). */
    static void compileLibraryR(Path rDir, Path classes) throws IOException {
        List<File> files;
        try (Stream<Path> s = Files.walk(rDir)) {
            files = s.filter(p -> p.toString().endsWith(".java") && !p.startsWith(rDir.resolve("com/daldano/mobile")))
                    .map(Path::toFile).toList();
        }
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager fm = javac.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
            boolean ok = javac.getTask(null, fm, null, List.of("-nowarn", "-implicit:none", "-d", classes.toString()), null,
                    fm.getJavaFileObjectsFromFiles(files)).call();
            if (!ok) throw new IllegalStateException("javac failed on the libraries' R classes");
        }
    }

    static void run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd));
    }

    static String capture(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd) + "\n" + text);
        return text;
    }

    static String fingerprint(Path... roots) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Path root : roots) {
            if (!Files.exists(root)) continue;
            try (Stream<Path> s = Files.walk(root)) {
                for (Path p : s.filter(Files::isRegularFile).sorted().toList()) {
                    sb.append(p).append(' ').append(Files.size(p)).append(' ').append(Files.getLastModifiedTime(p).toMillis()).append('\n');
                }
            }
        }
        return sb.toString();
    }

    static void delete(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }
}

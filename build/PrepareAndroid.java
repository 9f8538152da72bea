// Build step (run by exec-maven-plugin in generate-sources): unpacks the AARs that
// maven-dependency-plugin copied to target/aars, puts their classes on the class path
// (target/classes), rewrites the forms of their res/ that Debian's aapt v1 rejects, runs
// aapt to make com.fentafen.R and target/resources.ap_, and gives each library an R class
// whose nested classes extend the app's (same ids).
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

public class PrepareAndroid {
    static final String AAPT_NS = "http://schemas.android.com/aapt";
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]);
        Path aars = target.resolve("aars"), unpacked = target.resolve("aar"), classes = target.resolve("classes");
        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(classes);
        Map<String, Path> libs = new TreeMap<>();   // package -> unpacked dir
        List<Path> files;
        try (Stream<Path> s = Files.list(aars)) { files = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
        Path stamp = unpacked.resolve(".done");
        String names = files.toString();
        boolean fresh = !Files.exists(stamp) || !Files.readString(stamp).equals(names);
        for (Path aar : files) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = unpacked.resolve(name);
            if (fresh) {
                unzip(aar, dir, null);
                List<Path> jars = new ArrayList<>();
                if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
                if (Files.isDirectory(dir.resolve("libs")))
                    try (Stream<Path> s = Files.list(dir.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add); }
                for (Path jar : jars) unzip(jar, classes, n -> n.endsWith(".class") && !n.contains("module-info") && !n.startsWith("META-INF/"));
                if (Files.isDirectory(dir.resolve("res"))) fixRes(dir.resolve("res"));
            }
            String manifest = Files.readString(dir.resolve("AndroidManifest.xml"));
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
            if (m.find() && Files.isDirectory(dir.resolve("res"))) libs.put(m.group(1), dir);
        }
        if (fresh) Files.writeString(stamp, names);

        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-J", gen.toString(), "-M", "src/main/AndroidManifest.xml", "-I", FRAMEWORK,
                "-F", target.resolve("resources.ap_").toString(), "-S", "src/main/res"));
        for (Path dir : libs.values()) { cmd.add("-S"); cmd.add(dir.resolve("res").toString()); }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Robolectric reads the manifest and resources apk from this file on the test class path
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + Paths.get("src/main/AndroidManifest.xml").toAbsolutePath()
                + "\nandroid_resource_apk=" + target.resolve("resources.ap_").toAbsolutePath() + "\nandroid_custom_package=com.fentafen\n");

        Path appR = gen.resolve("com/fentafen/R.java");
        String r = Files.readString(appR).replace("public static final class", "public static class");
        Files.writeString(appR, r);
        Set<String> kinds = new LinkedHashSet<>();
        Matcher k = Pattern.compile("public static class (\\w+)").matcher(r);
        while (k.find()) kinds.add(k.group(1));
        for (String pkg : libs.keySet()) {
            if (pkg.equals("com.fentafen")) continue;
            StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
            for (String kind : kinds) sb.append("    public static class ").append(kind).append(" extends com.fentafen.R.").append(kind).append(" {}\n");
            sb.append("}\n");
            Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, sb.toString());
        }
    }

    interface NameFilter { boolean accept(String name); }

    static void unzip(Path zip, Path dest, NameFilter filter) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || (filter != null && !filter.accept(e.getName()))) continue;
                Path out = dest.resolve(e.getName()).normalize();
                if (!out.startsWith(dest)) continue;
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** The mechanical rewrites aapt v1 needs (see ../shared/NOTES.md). */
    static void fixRes(Path res) throws Exception {
        try (Stream<Path> s = Files.list(res)) {
            for (Path d : s.collect(Collectors.toList()))
                if (d.getFileName().toString().matches("color-v31|.*-v3[1-9]|.*-v[4-9]\\d")) deleteTree(d);
        }
        Map<String, String> macros = new HashMap<>();
        List<Path> xmls;
        try (Stream<Path> s = Files.walk(res)) { xmls = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList()); }
        Pattern macro = Pattern.compile("\\s*<macro name=\"([^\"]+)\">([^<]*)</macro>");
        for (Path f : xmls) {
            String t = Files.readString(f, StandardCharsets.UTF_8);
            Matcher m = macro.matcher(t);
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        for (Path f : new ArrayList<>(xmls)) {
            String t = Files.readString(f, StandardCharsets.UTF_8), o = t;
            t = macro.matcher(t).replaceAll("");
            for (Map.Entry<String, String> e : macros.entrySet()) t = t.replace("@macro/" + e.getKey() + "\"", e.getValue() + "\"").replace(">@macro/" + e.getKey() + "<", ">" + e.getValue() + "<");
            t = t.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            t = t.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" name=\"$1\">$2</item>");
            t = t.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1").replaceAll("<attr format=\"[^\"]*\"\\s+(name=\"android:)", "<attr $1");
            // android:lStar (API 31) is not in framework-res: an app attr of the same R field name, never set
            t = t.replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
            if (f.getParent().getFileName().toString().startsWith("layout")) t = t.replace("\"@id/", "\"@+id/");
            if (!t.equals(o)) Files.writeString(f, t, StandardCharsets.UTF_8);
            if (t.contains(AAPT_NS)) inlineAaptAttrs(f);
        }
    }

    static void inlineAaptAttrs(Path f) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(f.toFile());
        String base = f.getFileName().toString().replace(".xml", "");
        String type = f.getParent().getFileName().toString().replaceAll("-.*", "");
        int n = 0;
        while (true) {
            NodeList list = doc.getElementsByTagNameNS(AAPT_NS, "attr");
            if (list.getLength() == 0) break;
            Element deepest = null;   // innermost first, so each extracted file is plain
            for (int i = 0; i < list.getLength(); i++) {
                Element e = (Element) list.item(i);
                if (e.getElementsByTagNameNS(AAPT_NS, "attr").getLength() == 0) { deepest = e; break; }
            }
            String attr = deepest.getAttribute("name");
            String kind = attr.equals("android:animation") ? "animator" : attr.equals("android:interpolator") ? "interpolator" : type;
            String name = base + "__" + (n++);
            Element child = null;
            for (Node c = deepest.getFirstChild(); c != null; c = c.getNextSibling()) if (c instanceof Element) { child = (Element) c; break; }
            Document out = dbf.newDocumentBuilder().newDocument();
            Element copy = (Element) out.importNode(child, true);
            copy.setAttribute("xmlns:android", "http://schemas.android.com/apk/res/android");
            out.appendChild(copy);
            Path file = f.getParent().getParent().resolve(kind).resolve(name + ".xml");
            Files.createDirectories(file.getParent());
            write(out, file);
            Element parent = (Element) deepest.getParentNode();
            parent.setAttributeNS("http://schemas.android.com/apk/res/android", attr, "@" + kind + "/" + name);
            parent.removeChild(deepest);
        }
        write(doc, f);
    }

    static void write(Document doc, Path file) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        try (OutputStream os = Files.newOutputStream(file)) { t.transform(new DOMSource(doc), new StreamResult(os)); }
    }

    static void deleteTree(Path d) throws IOException {
        try (Stream<Path> s = Files.walk(d)) { for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p); }
    }
}

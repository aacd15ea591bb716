/*
 * Unpacks Android library archives (AARs) for a plain Java build and links their resources with
 * the app's own. main reads two path lists and sends each AAR's class jars through unjar. For main
 * AARs only, it copies res/ files into a folder under the work dir and collects the manifest
 * package names. aapt2 compiles each such folder, and the app's res, into a .flata archive, and
 * one aapt2 link writes the R sources and the resource apk. Each external step goes through run,
 * which stops the build at the first failing command.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step: Maven puts no AAR on a class path. This unpacks the classes of every AAR into the
 * class output (test-only AARs into the test output), then links the AARs' resources with the
 * app's own through aapt2 into R.java files and the resource apk that Robolectric loads.
 * Arguments: work dir (holding main-aars.txt and test-aars.txt), classes dir, test classes dir,
 * generated R sources dir, resource apk, src/main dir.
 */
public class PrepareAars {
    /**
     * Passed to aapt2 link with -I, as the base package that android: resource references resolve
     * against.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path work = Path.of(args[0]);
        Path classes = Path.of(args[1]);
        Path testClasses = Path.of(args[2]);
        Path gen = Path.of(args[3]);
        Path apk = Path.of(args[4]);
        Path main = Path.of(args[5]);
        Set<String> mainAars = readList(work.resolve("main-aars.txt"));
        Set<String> allAars = readList(work.resolve("test-aars.txt"));
        // The test list comes first and main AARs not already in it are appended. An AAR in both
        // lists keeps its test-list position but still counts as main below.
        allAars.addAll(mainAars);

        List<String> flats = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        for (String aar : allAars) {
            boolean isMain = mainAars.contains(aar);
            Path into = isMain ? classes : testClasses;
            Path unpacked = work.resolve(new File(aar).getName());
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                    String name = e.getName();
                    // Class jars go to the output that matches the AAR's kind. Any other entry of
                    // a test-only AAR is skipped, so its resources never reach the link.
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        unjar(zip.getInputStream(e), into);
                    } else if (isMain && name.startsWith("res/") && !e.isDirectory()) {
                        Path out = unpacked.resolve(name);
                        Files.createDirectories(out.getParent());
                        try (InputStream in = zip.getInputStream(e)) {
                            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                        }
                    } else if (isMain && name.equals("AndroidManifest.xml")) {
                        // AAR manifests are plain XML text, so a regex finds the package
                        // attribute. Its first match becomes an extra R package, and a manifest
                        // without one adds nothing.
                        String manifest = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                        if (m.find()) packages.add(m.group(1));
                    }
                }
            }
            // Only AARs that had at least one res file get a compiled archive, named after their
            // folder (e.g. work/foo.aar.flata), and an -R entry.
            if (Files.isDirectory(unpacked.resolve("res"))) {
                String flat = unpacked + ".flata";
                run("aapt2", "compile", "--dir", unpacked.resolve("res").toString(), "-o", flat);
                flats.add(flat);
            }
        }

        String appFlat = work.resolve("app.flata").toString();
        run("aapt2", "compile", "--dir", main.resolve("res").toString(), "-o", appFlat);
        Files.createDirectories(gen);
        // --auto-add-overlay lets the -R archives add resources the base does not declare.
        // --extra-packages makes aapt2 also write an R class for each library package, next to the
        // app's.
        List<String> link = new ArrayList<>(Arrays.asList("aapt2", "link", "--auto-add-overlay",
                "--manifest", main.resolve("AndroidManifest.xml").toString(), "-I", FRAMEWORK,
                "--java", gen.toString(), "-o", apk.toString(),
                "--extra-packages", String.join(":", packages)));
        // Later -R inputs win: the most basic library last, the app's own after all of them.
        for (String flat : flats) {
            link.add("-R");
            link.add(flat);
        }
        link.add("-R");
        link.add(appFlat);
        run(link.toArray(new String[0]));
    }

    /**
     * Splits one File.pathSeparator-separated line into an ordered set without repeats. For
     * example, "a.aar:b.aar:a.aar" plus a newline on Unix gives {a.aar, b.aar}. A blank file gives
     * an empty set, and a missing file throws IOException.
     */
    static Set<String> readList(Path list) throws IOException {
        Set<String> aars = new LinkedHashSet<>();
        for (String s : Files.readString(list).trim().split(File.pathSeparator)) {
            if (!s.isBlank()) aars.add(s.trim());
        }
        return aars;
    }

    static void unjar(InputStream jar, Path into) throws IOException {
        ZipInputStream zin = new ZipInputStream(jar);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            Path out = into.resolve(e.getName());
            Files.createDirectories(out.getParent());
            // Reading zin stops at the end of the current entry, so each copy writes exactly one
            // file, replacing any same-named class from an earlier jar.
            Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void run(String... command) throws IOException, InterruptedException {
        // inheritIO shows aapt2's own output in the build log. A non-zero exit aborts the build
        // with the full command line.
        Process p = new ProcessBuilder(command).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", command));
    }
}

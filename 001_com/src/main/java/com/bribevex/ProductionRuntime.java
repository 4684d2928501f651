/*
 * Makes sure the client runs on a 64-bit Java 17 or 21 runtime, relaunching itself in a child JVM
 * when the current one does not qualify. relaunchIfNeeded checks the current JVM with supported.
 * If that fails, it asks findInstalled for a qualifying java executable and, on Windows only,
 * falls back to installWindowsRuntime, which unpacks a bundled runtime under the user's home. The
 * child gets selected system properties, a 2 GB heap and the same jar and arguments, and the
 * parent waits for it to end.
 */
package com.bribevex;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JOptionPane;

public final class ProductionRuntime {
  /**
   * Returns false only when the current JVM qualifies and no probe was requested, so the caller
   * keeps running in this process. True means the work is done: the probe line was printed, the
   * child ran to a zero exit, or a failure was printed and, when a display exists, shown in a
   * dialog.
   */
  public static boolean relaunchIfNeeded(String[] args) {
    try {
      if (supported(System.getProperty("java.specification.version"), System.getProperty("sun.arch.data.model"))) {
        // Probe mode prints a marker with the running version and stops without starting the
        // client.
        if (Boolean.getBoolean("dravatra.runtime.probe")) {
          System.out.println("PP_RUNTIME_OK " + System.getProperty("java.version"));
          return true;
        }
        return false;
      }
      Path java = findInstalled();
      if (java == null && System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows")) java = installWindowsRuntime();
      if (java == null) throw new IOException("Planet Progress HD needs 64-bit Java 17 or 21. Install one of those runtimes and open the client again.");

      List<String> command = new ArrayList<>();
      command.add(java.toString());
      command.add("-Xmx2g");
      // Forwards every property whose name starts with "dravatra.", plus the home, temp and
      // preferences-root settings, so the child sees the same directories and options as this
      // launch.
      for (String name : System.getProperties().stringPropertyNames()) {
        if (name.startsWith("dravatra.") || name.equals("user.home") || name.equals("java.io.tmpdir") || name.equals("java.util.prefs.userRoot")) {
          command.add("-D" + name + "=" + System.getProperty(name));
        }
      }
      command.add("-Djava.net.preferIPv4Stack=true");
      command.add("-jar");
      // Resolves the jar this class was loaded from, so the child starts the same code with -jar.
      command.add(new File(ProductionRuntime.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getAbsolutePath());
      Collections.addAll(command, args);

      // inheritIO lets the child share this console, and waitFor blocks until it ends.
      int exit = new ProcessBuilder(command).inheritIO().start().waitFor();
      if (exit != 0) throw new IOException("Client exited with code " + exit);
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      if (!GraphicsEnvironment.isHeadless()) JOptionPane.showMessageDialog(null, e.getMessage(), "Planet Progress startup", JOptionPane.ERROR_MESSAGE);
      return true;
    }
  }

  /**
   * Takes the major number before the first dot, so "17.0.9" gives 17 and "21" gives 21, while
   * "1.8" gives 1 and a null or non-numeric spec returns false. Only 17 or 21 together with a
   * model of exactly "64" pass.
   */
  private static boolean supported(String spec, String model) {
    int major;
    try { major = Integer.parseInt(spec.split("\\.")[0]); } catch (Exception e) { return false; }
    return (major == 17 || major == 21) && "64".equals(model);
  }

  /**
   * Collects candidate java executables in insertion order without duplicates: JAVA_HOME first,
   * then each PATH entry, then every subdirectory of the known install roots. The first candidate
   * that runs and reports a supported version is returned; otherwise the result is null.
   */
  static Path findInstalled() {
    LinkedHashSet<Path> candidates = new LinkedHashSet<>();
    boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    String exe = windows ? "java.exe" : "java";
    String home = System.getenv("JAVA_HOME");
    if (home != null) candidates.add(Paths.get(home, "bin", exe));
    String path = System.getenv("PATH");
    if (path != null) for (String part : path.split(Pattern.quote(File.pathSeparator))) candidates.add(Paths.get(part, exe));

    List<Path> roots = new ArrayList<>();
    if (windows) {
      for (String var : new String[] {"ProgramFiles", "LOCALAPPDATA"}) {
        String base = System.getenv(var);
        if (base != null) for (String vendor : new String[] {"Eclipse Adoptium", "Java", "Microsoft", "Amazon Corretto", "Programs/Eclipse Adoptium"}) roots.add(Paths.get(base, vendor));
      }
    } else {
      roots.add(Paths.get("/usr/lib/jvm"));
      roots.add(Paths.get("/Library/Java/JavaVirtualMachines"));
    }
    for (Path root : roots) if (Files.isDirectory(root)) try (DirectoryStream<Path> stream = Files.newDirectoryStream(root)) {
      // Tries both the plain bin layout and the Contents/Home/bin layout for each subdirectory.
      for (Path entry : stream) { candidates.add(entry.resolve("bin").resolve(exe)); candidates.add(entry.resolve("Contents/Home/bin").resolve(exe)); }
    } catch (IOException ignored) {}

    Pattern versionPattern = Pattern.compile("(?:java|openjdk) version \"([^\"]+)");
    for (Path candidate : candidates) {
      if (!Files.isRegularFile(candidate)) continue;
      try {
        // Running with -XshowSettings:properties and -version prints the version line and the
        // property list, including sun.arch.data.model. Merging stderr keeps both in one stream.
        Process process = new ProcessBuilder(candidate.toString(), "-XshowSettings:properties", "-version").redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // A daemon thread drains the output while this thread waits, so a full pipe cannot stall
        // the child. A candidate still running after four seconds is killed and skipped.
        Thread reader = new Thread(() -> { try { copy(process.getInputStream(), output); } catch (IOException ignored) {} });
        reader.setDaemon(true); reader.start();
        if (!process.waitFor(4, TimeUnit.SECONDS)) { process.destroyForcibly(); continue; }
        reader.join();
        String info = output.toString("UTF-8");
        Matcher matcher = versionPattern.matcher(info);
        // For output containing openjdk version "17.0.9" and "sun.arch.data.model = 64", the group
        // is 17.0.9 and the candidate is returned. A missing model line counts as 32-bit and is
        // rejected.
        if (process.exitValue() == 0 && matcher.find() && supported(matcher.group(1), info.contains("sun.arch.data.model = 64") ? "64" : "32")) return candidate;
      } catch (Exception ignored) {}
    }
    return null;
  }

  /**
   * Installs the bundled runtime zip once per checksum. The directory name carries the first 16
   * hex digits of the expected SHA-256, and a verified.sha256 marker holding the full value lets
   * later calls return the existing java.exe without extracting again.
   */
  static Path installWindowsRuntime() throws Exception {
    Properties metadata = new Properties();
    try (InputStream in = ProductionRuntime.class.getResourceAsStream("/runtime/windows-x64.properties")) {
      if (in == null) throw new IOException("Bundled Java runtime metadata is missing.");
      metadata.load(in);
    }
    String expected = metadata.getProperty("sha256", "");
    // The metadata must give exactly 64 lowercase hex digits; anything else, including a missing
    // value, stops the install.
    if (!expected.matches("[0-9a-f]{64}")) throw new IOException("Invalid runtime metadata");

    Path root = Paths.get(System.getProperty("user.home"), ".planet-progress", "runtime");
    Files.createDirectories(root);
    Path destination = root.resolve("temurin17-" + expected.substring(0, 16));
    // An exclusive lock on install.lock serializes installs across processes, so one process can't
    // extract while another checks or replaces the same directory.
    try (FileChannel channel = FileChannel.open(root.resolve("install.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE); FileLock lock = channel.lock()) {
      Path java = destination.resolve("bin/java.exe");
      Path marker = destination.resolve("verified.sha256");
      if (Files.isRegularFile(java) && Files.isRegularFile(marker) && expected.equals(new String(Files.readAllBytes(marker), "UTF-8"))) return java;

      Path zip = Files.createTempFile(root, "runtime-", ".zip");
      Path staging = Files.createTempDirectory(root, "install-");
      try {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = ProductionRuntime.class.getResourceAsStream("/runtime/windows-x64.zip"); OutputStream out = Files.newOutputStream(zip)) {
          if (in == null) throw new IOException("Bundled Java runtime is missing.");
          byte[] buffer = new byte[65536]; int read;
          // Hashes the bytes while copying them to the temp zip, so the checksum covers exactly
          // the file that is then extracted.
          while ((read = in.read(buffer)) != -1) { digest.update(buffer, 0, read); out.write(buffer, 0, read); }
        }
        StringBuilder actual = new StringBuilder();
        // value & 255 turns each signed byte into 0..255 before formatting it as two lowercase
        // digits, matching the metadata format.
        for (byte value : digest.digest()) actual.append(String.format("%02x", value & 255));
        if (!expected.equals(actual.toString())) throw new IOException("Bundled runtime checksum mismatch");

        long total = 0; int entries = 0; byte[] buffer = new byte[65536];
        try (ZipInputStream archive = new ZipInputStream(Files.newInputStream(zip))) {
          ZipEntry entry;
          while ((entry = archive.getNextEntry()) != null) {
            // Caps the archive at 20000 entries and, further down, at 500,000,000 uncompressed
            // bytes in total.
            if (++entries > 20000) throw new IOException("Too many runtime files");
            // Entries are extracted without the archive's top-level directory.
            String name = entry.getName().replace('\\', '/');
            int slash = name.indexOf('/');
            if (slash < 0) continue;
            // After the first component is stripped, an entry such as jdk/bin/java.exe becomes
            // bin/java.exe. Names that normalize outside staging, for example through "..", are
            // rejected.
            Path output = staging.resolve(name.substring(slash + 1)).normalize();
            if (!output.startsWith(staging)) throw new IOException("Invalid runtime path");
            if (entry.isDirectory()) { Files.createDirectories(output); continue; }
            Files.createDirectories(output.getParent());
            try (OutputStream out = Files.newOutputStream(output)) {
              int read; while ((read = archive.read(buffer)) != -1) { total += read; if (total > 500_000_000L) throw new IOException("Runtime expansion exceeds limit"); out.write(buffer, 0, read); }
            }
          }
        }
        if (!Files.isRegularFile(staging.resolve("bin/java.exe"))) throw new IOException("Java is missing from runtime archive");
        // Replaces a destination left without a valid marker, then writes the marker into staging
        // so the directory only appears under its final name already marked.
        if (Files.exists(destination)) deleteTree(destination);
        Files.write(staging.resolve("verified.sha256"), expected.getBytes("UTF-8"));
        Files.move(staging, destination);
        return java;
      } finally {
        Files.deleteIfExists(zip);
        // After a successful move, staging no longer exists; on any failure, the temp zip and the
        // partial staging directory are removed.
        if (Files.exists(staging)) deleteTree(staging);
      }
    }
  }

  private static void copy(InputStream in, OutputStream out) throws IOException { byte[] buffer = new byte[8192]; int read; while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read); }
  /**
   * Sorting the walk in reverse order deletes children before their parent directories.
   */
  private static void deleteTree(Path root) throws IOException { try (Stream<Path> walk = Files.walk(root)) { for (Path path : walk.sorted(Comparator.reverseOrder()).toArray(Path[]::new)) Files.deleteIfExists(path); } }

  private ProductionRuntime() {}
}

package com.st.stlinkupgrade;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import com.st.stlinkinterface.StlinkDeviceAccess;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * A copy of the default probes file for one test, and runs of the program in a child JVM that
 * reads it.
 */
public final class Probes {
    private final Path file;
    private int exitCode = -1;

    public Probes(Path dir) throws IOException {
        file = dir.resolve("probes.properties");
        // Each test starts from the bundled default probes file; Files.copy fails if the target
        // already exists.
        try (InputStream in = StlinkDeviceAccess.class.getResourceAsStream("probes.properties")) {
            Files.copy(in, file);
        }
    }

    public Path file() {
        return file;
    }

    /** The value of ID.key, as the probes file holds it now. */
    public String get(String id, String key) throws IOException {
        Properties probes = new Properties();
        // ISO-8859-1 is the encoding Properties uses for properties files.
        try (Reader in = Files.newBufferedReader(file, ISO_8859_1)) {
            probes.load(in);
        }
        // Returns null when the key is absent.
        return probes.getProperty(id + "." + key);
    }

    /** Sets a key; a later line of a properties file wins over an earlier one. */
    public void set(String key, String value) throws IOException {
        // The leading newline keeps the entry off a last line that has no line break.
        Files.writeString(file, "\n" + key + "=" + value + "\n", ISO_8859_1, StandardOpenOption.APPEND);
    }

    /** Runs main in a child JVM with this probes file and returns what it printed in a minute. */
    public String run(Class<?> main, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dprobes.file=" + file, "-cp", System.getProperty("java.class.path"), main.getName()));
        command.addAll(List.of(args));
        Path output = file.resolveSibling("output.txt");
        // Output and errors go to one file, so the child never blocks on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output.toFile()).start();
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            // A forcibly ended child can still be alive just after this call, and then -1 is
            // recorded.
            process.destroyForcibly();
        }
        exitCode = process.isAlive() ? -1 : process.exitValue();
        return Files.readString(output, ISO_8859_1);
    }

    /** The exit code of the last run, -1 if it did not end in time. */
    public int exitCode() {
        return exitCode;
    }
}

package de.valsalio.ggBackup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import standin.StandInServer;

/**
 * The stand-in server with ggBackup, in the working directory that surefire gives the tests
 * (target/test-server), and what it prints.
 */
final class TestServer implements AutoCloseable {

    static final Path FOLDER = Paths.get("").toAbsolutePath();

    final List<String> output = new CopyOnWriteArrayList<>();
    final StandInServer server = new StandInServer(output::add);
    final GgBackup plugin;

    private TestServer() throws Exception {
        ClassLoader loader = GgBackup.class.getClassLoader();
        plugin = (GgBackup) server.loadPlugin(loader.getResource("plugin.yml"), loader);
        server.start();
    }

    /**
     * Starts on the folder as it is.
     */
    static TestServer start() throws Exception {
        return new TestServer();
    }

    /**
     * Empties the folder, turns bStats off as an owner can, writes the files given as path and content
     * pairs, then starts.
     */
    static TestServer fresh(String... files) throws Exception {
        clearFolder();
        write("plugins/bStats/config.yml", "enabled: false\nserverUuid: 00000000-0000-0000-0000-000000000000\n");
        for (int i = 0; i < files.length; i += 2) {
            write(files[i], files[i + 1]);
        }
        return start();
    }

    static void clearFolder() throws IOException {
        assertEquals("test-server", FOLDER.getFileName().toString(), "tests must run in target/test-server");
        try (Stream<Path> paths = Files.walk(FOLDER)) {
            paths.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(FOLDER)).forEach(p -> p.toFile().delete());
        }
    }

    static void write(String path, String content) throws IOException {
        Path file = FOLDER.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    static String read(String path) throws IOException {
        return Files.readString(FOLDER.resolve(path));
    }

    /**
     * The files and folders in backups/ whose names start with prefix, sorted by name.
     */
    static List<Path> backups(String prefix) throws IOException {
        try (Stream<Path> files = Files.list(FOLDER.resolve("backups"))) {
            return files.filter(p -> p.getFileName().toString().startsWith(prefix)).sorted().toList();
        }
    }

    static List<String> entries(Path zip) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipFile file = new ZipFile(zip.toFile())) {
            file.stream().forEach(entry -> names.add(entry.getName()));
        }
        return names;
    }

    void command(String... lines) {
        server.command(lines);
    }

    /**
     * The first printed line that contains fragment, waiting for it up to a minute.
     */
    String await(String fragment) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            for (String line : output) {
                if (line.contains(fragment)) {
                    return line;
                }
            }
            Thread.sleep(100);
        }
        return fail("No line with '" + fragment + "' in:\n" + String.join("\n", output));
    }

    long count(String fragment) {
        return output.stream().filter(line -> line.contains(fragment)).count();
    }

    @Override
    public void close() {
        server.stop();
    }
}

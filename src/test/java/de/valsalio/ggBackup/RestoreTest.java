/*
 * Runs backups on a fresh test server. It then checks that backup list shows them and that backup
 * restore puts files back, fully or for one world, and reports its errors.
 */
package de.valsalio.ggBackup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * Listing the archives and putting their files back.
 */
class RestoreTest {

    @Test
    void listShowsArchivesNewestFirstAllOrOfOneProfile() throws Exception {
        // Two profiles with no target in common, so each archive's profile can be told apart in
        // the list.
        String config = """
                profiles:
                  alpha:
                    targets:
                      worlds: [world]
                  beta:
                    targets:
                      custom: [notes.txt]
                """;
        try (TestServer server = TestServer.fresh("plugins/ggBackup/config.yml", config, "notes.txt", "hello")) {
            server.command("backup list");
            server.await("No backups found.");

            server.command("backup start alpha");
            server.await("Backup completed successfully.");
            server.command("backup start beta");
            // beta's one file is notes.txt, five bytes of hello.
            server.await("Files: 1 | Size: 5 B");
            // A file named like an archive that is not a zip; the listing must skip it.
            TestServer.write("backups/junk.zip", "not a zip");
            // Cleared so indexOf compares only lines of the next listing.
            server.output.clear();

            server.command("backup list");
            String beta = server.await("beta_");
            String alpha = server.await("alpha_");
            // beta ran after alpha, so it comes first.
            assertTrue(server.output.indexOf(beta) < server.output.indexOf(alpha), "newest first");
            // Each line gives the file, its profile, a day-first date and time, and the size.
            assertTrue(alpha.matches("alpha_.*\\.zip - alpha, \\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d, \\d+ B"), alpha);
            server.await("------ Stored backups ------");
            assertFalse(server.output.stream().anyMatch(line -> line.startsWith("junk.zip")));

            server.output.clear();
            // A profile argument keeps only that profile's archives.
            server.command("backup list beta");
            server.await("------ Stored backups ------");
            server.await("beta_");
            server.await("----------------------");
            assertEquals(0, server.count("alpha_"));
        }
    }

    @Test
    void restorePutsEverythingOrOneWorldBack() throws Exception {
        String config = """
                profiles:
                  main:
                    targets:
                      worlds: [world]
                      plugins: [ggBackup]
                      custom: [notes.txt, customdir]
                """;
        try (TestServer server = TestServer.fresh("plugins/ggBackup/config.yml", config, "world/level.dat", "level",
                "world/region/r.0.0.mca", "chunk", "notes.txt", "hello", "customdir/sub/b.txt", "b")) {
            server.command("backup start main");
            server.await("Backup completed successfully.");
            String name = TestServer.backups("main_").get(0).getFileName().toString();

            // Changes or deletes one file of each target so the full restore has something to put
            // back, including the plugin's own config.
            TestServer.write("world/level.dat", "changed");
            Files.delete(TestServer.FOLDER.resolve("world/region/r.0.0.mca"));
            TestServer.write("plugins/ggBackup/config.yml", "profiles: {}\n");
            TestServer.write("notes.txt", "changed");
            Files.delete(TestServer.FOLDER.resolve("customdir/sub/b.txt"));
            server.command("backup restore " + name);
            server.await("Backup restored.");
            server.await("Restart the server to load the restored files.");
            assertEquals("level", TestServer.read("world/level.dat"));
            assertEquals("chunk", TestServer.read("world/region/r.0.0.mca"));
            // The config comes back through the plugin target, which is relative to the plugins
            // folder.
            assertEquals(config, TestServer.read("plugins/ggBackup/config.yml"));
            assertEquals("hello", TestServer.read("notes.txt"));
            assertEquals("b", TestServer.read("customdir/sub/b.txt"));

            TestServer.write("world/level.dat", "changed");
            TestServer.write("notes.txt", "changed");
            // The archive is named without .zip, and only world is restored, so notes.txt keeps
            // its change.
            server.command("backup restore " + name.replace(".zip", "") + " world");
            server.await("World world restored.");
            assertEquals("level", TestServer.read("world/level.dat"));
            assertEquals("changed", TestServer.read("notes.txt"));

            // Completing the file argument offers the archive's name.
            server.command("backup restore m\t");
            server.await("[" + name + "]");
        }
    }

    @Test
    void restoreErrorsAreReported() throws Exception {
        try (TestServer server = TestServer.fresh()) {
            // backup start without a profile writes a default_ archive.
            server.command("backup start");
            server.await("Backup completed successfully.");
            String name = TestServer.backups("default_").get(0).getFileName().toString();

            // No file, a missing file, and a world the archive lacks each get their own reply; the
            // last carries RestoreManager's error text.
            server.command("backup restore", "backup restore nope.zip", "backup restore " + name + " nether");
            server.await("Usage: /backup restore <file> [world|all]");
            server.await("Backup not found: nope.zip");
            server.await("Restore failed: World 'nether' is not in " + name);
        }
    }
}

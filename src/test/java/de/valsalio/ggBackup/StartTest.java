package de.valsalio.ggBackup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * Enabling the plugin on the stand-in server.
 */
class StartTest {

    @Test
    void freshFolderWritesFilesRegistersCommandAndLoadsProfiles() throws Exception {
        // Unlike fresh, clearFolder writes no bStats config, so the serverUuid checked below must
        // have been written during start.
        TestServer.clearFolder();
        try (TestServer server = TestServer.start()) {
            server.await("Loaded 1 profile(s) | 0 schedule(s)");
            assertTrue(Files.exists(TestServer.FOLDER.resolve("plugins/ggBackup/config.yml")));
            assertTrue(Files.exists(TestServer.FOLDER.resolve("plugins/ggBackup/messages.yml")));
            assertTrue(TestServer.read("plugins/bStats/config.yml").contains("serverUuid"));
            server.command("backup profiles");
            server.await("default - 1 target(s), ZIP");
        }
    }

    @Test
    void brokenProfileAndScheduleEntriesAreSkipped() throws Exception {
        // Of the three schedules, SOMEDAY names no day, and SnakeYAML reads the unquoted 12:30 as
        // the base-60 integer 750 rather than a time; expecting 1 loaded and 2 failed means the
        // lowercase friday is accepted.
        String config = """
                profiles:
                  main:
                    targets:
                      worlds: true
                  broken:
                    targets:
                      worlds: [no-such-world]
                schedules:
                  - profile: main
                    days: [MONDAY, friday]
                    time: "03:00"
                  - profile: main
                    days: [SOMEDAY]
                    time: "03:00"
                  - profile: main
                    days: [MONDAY]
                    time: 12:30
                """;
        try (TestServer server = TestServer.fresh("plugins/ggBackup/config.yml", config)) {
            server.await("Loaded 1 profile(s) | 1 schedule(s)");
            assertEquals(1, server.count("Failed to load profile: broken"));
            assertEquals(2, server.count("Failed to load schedule"));
        }
    }

    @Test
    void missingProfilesSectionGivesDefaultProfileOfAllWorlds() throws Exception {
        // The empty nether/level.dat is what raises the default profile's expected count from the
        // 1 target of the first test to 2.
        try (TestServer server = TestServer.fresh("plugins/ggBackup/config.yml", "storage:\n  max-backups: 3\n",
                "nether/level.dat", "")) {
            server.await("Loaded 1 profile(s) | 0 schedule(s)");
            server.command("backup profiles");
            server.await("default - 2 target(s), ZIP");
        }
    }
}

/*
 * Checks the /backup subcommands that report, reload or complete on a fresh test server. Replies
 * are matched by text, and the checks count how often a line appears. Configs are written as YAML
 * strings, mostly TWO_PROFILES.
 */
package de.valsalio.ggBackup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The /backup subcommands that only report, reload and complete.
 */
class CommandTest {

    /**
     * main lists its world by name; flat takes every world with worlds: true and turns compression
     * off. Each counts as one target.
     */
    private static final String TWO_PROFILES = """
            profiles:
              main:
                targets:
                  worlds: [world]
              flat:
                targets:
                  worlds: true
                compression: NONE
            """;

    @Test
    void helpUnknownSubcommandAndNoSchedule() throws Exception {
        try (TestServer server = TestServer.fresh()) {
            // Bare backup and backup help both print the help, hence two headers; next with no
            // schedule prints its own line.
            server.command("backup", "backup help", "backup frobnicate", "backup next");
            assertEquals(2, server.count("ggBackup ------"));
            assertEquals(2, server.count("/backup restore <file> [world|all] - Restore a backup"));
            assertEquals(1, server.count("Unknown subcommand. Type /backup help."));
            assertEquals(1, server.count("No backup is scheduled."));
        }
    }

    @Test
    void profilesListedWithTargetsAndCompression() throws Exception {
        try (TestServer server = TestServer.fresh("plugins/ggBackup/config.yml", TWO_PROFILES)) {
            server.command("backup profiles");
            // main sets no compression and shows as ZIP.
            server.await("main - 1 target(s), ZIP");
            server.await("flat - 1 target(s), NONE");
        }
        // An empty profiles map gives its own reply.
        try (TestServer server = TestServer.fresh("plugins/ggBackup/config.yml", "profiles: {}\n")) {
            server.command("backup profiles");
            server.await("No backup profiles configured.");
        }
    }

    @Test
    void statusAndNextShowTheNextScheduledRun() throws Exception {
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        // A schedule for tomorrow's weekday at 03:00, so the next run is tomorrow whatever the
        // current time.
        String config = TWO_PROFILES + "schedules:\n  - profile: main\n    days: [" + tomorrow.getDayOfWeek()
                + "]\n    time: \"03:00\"\n";
        try (TestServer server = TestServer.fresh("plugins/ggBackup/config.yml", config)) {
            // Day first, as BackupInfo formats times.
            String next = tomorrow.format(DateTimeFormatter.ofPattern("dd-MM-yyyy")) + " 03:00";
            server.command("backup status", "backup next");
            for (String line : List.of("Active backups: 0", "Schedules: 1", "Stored backups: 0")) {
                server.await(line);
            }
            // Both status and next print the next run.
            assertEquals(2, server.count("Next backup: " + next));
        }
    }

    @Test
    void reloadRereadsConfigAndMessages() throws Exception {
        try (TestServer server = TestServer.fresh()) {
            TestServer.write("plugins/ggBackup/config.yml", TWO_PROFILES);
            TestServer.write("plugins/ggBackup/messages.yml",
                    TestServer.read("plugins/ggBackup/messages.yml").replace("Configuration reloaded.", "Fresh texts."));
            server.command("backup reload", "backup profiles");
            server.await("Fresh texts.");
            server.await("flat - 1 target(s), NONE");
            // The default profile from the first start is gone after the reload.
            assertEquals(0, server.count("default - "));

            // A reload sent while main is running is refused.
            server.command("backup start main", "backup reload");
            server.await("Reload failed: A backup is running");
            server.await("Backup completed successfully.");
            server.command("backup reload");
            // After a reload with no backup running, any thread still named ggBackup-Worker must
            // end within ten seconds.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().equals("ggBackup-Worker")) {
                    thread.join(10000);
                    assertFalse(thread.isAlive(), "the replaced manager's worker still runs");
                }
            }
        }
    }

    @Test
    void tabCompletesSubcommandsProfilesAndWorlds() throws Exception {
        try (TestServer server = TestServer.fresh("plugins/ggBackup/config.yml", TWO_PROFILES,
                "nether/level.dat", "")) {
            // A trailing tab asks for completions, printed as a bracketed list; the last one
            // completes the world argument of restore.
            server.command("backup st\t", "backup start f\t", "backup list m\t", "backup restore any.zip n\t");
            for (String completions : List.of("[start, status]", "[flat]", "[main]", "[nether]")) {
                assertEquals(1, server.count(completions), String.join("\n", server.output));
            }
        }
    }

    @Test
    void senderWithoutPermissionIsRefused() throws Exception {
        try (TestServer server = TestServer.fresh()) {
            // bob joins without op and alice as op. bob's three backup commands are refused, and
            // alice's status goes through.
            server.command("join bob", "join alice op", "as bob backup", "as bob backup status",
                    "as bob backup start", "as alice backup status");
            assertEquals(3, server.count("[to bob] You do not have permission to do that."));
            server.await("[to alice] Active backups: 0");
        }
    }
}

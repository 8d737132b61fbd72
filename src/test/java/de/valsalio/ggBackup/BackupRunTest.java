/*
 * Starts backups by command, by schedule and at server shutdown on a fresh test server. It then
 * checks the archives left in the backups folder, along with the events, replies and broadcasts
 * each run produced. Most servers are built from files(), whose config is MAIN_PROFILE with
 * top-level sections appended. Archives are checked by entry name and by parsing the metadata
 * entry with Gson, as RestoreManager reads it back. Schedule tests take a weekday and time from
 * the clock, so their expectations shift with the current minute.
 */
package de.valsalio.ggBackup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import de.valsalio.ggBackup.core.BackupResult;
import de.valsalio.ggBackup.event.BackupEvent;
import de.valsalio.ggBackup.model.BackupMetadata;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

/**
 * Backups started by command, by a schedule and at shutdown, and their events.
 */
class BackupRunTest {

    /**
     * Profile main keeps at most two archives and has one target of each kind the metadata
     * records: a world, the plugin's own folder, a custom file and a custom folder. It ends in a
     * newline at column zero, so tests can append further top-level sections.
     */
    private static final String MAIN_PROFILE = """
            profiles:
              main:
                max-backups: 2
                targets:
                  worlds: [world]
                  plugins: [ggBackup]
                  custom: [notes.txt, customdir]
            """;

    /**
     * Path and content alternate, so even indexes are files to create and odd ones their text. The
     * given config lands in plugins/ggBackup/config.yml, and world/session.lock is there so tests
     * can check it stays out of the archive.
     */
    private static String[] files(String config) {
        return new String[]{"plugins/ggBackup/config.yml", config, "world/level.dat", "level",
                "world/region/r.0.0.mca", "chunk", "world/session.lock", "lock", "notes.txt", "hello",
                "customdir/a.txt", "a", "customdir/sub/b.txt", "b"};
    }

    @Test
    void startWritesArchiveWithMetadataFirstAndPostEventOnMainThread() throws Exception {
        try (TestServer server = TestServer.fresh(files(MAIN_PROFILE))) {
            CompletableFuture<BackupResult> post = new CompletableFuture<>();
            Bukkit.getPluginManager().registerEvents(new Listener() {
                @EventHandler
                public void onPost(BackupEvent.Post event) {
                    // Completes with null when Post arrives off the main thread, so
                    // result.isSuccess() below fails rather than passing.
                    post.complete(Bukkit.isPrimaryThread() ? event.getResult() : null);
                }
            }, server.plugin);

            server.command("backup start main");
            server.await("Backup completed successfully.");
            server.await("Files: ");
            BackupResult result = post.get(60, TimeUnit.SECONDS);
            assertTrue(result.isSuccess());
            assertTrue(Bukkit.getWorld("world").isAutoSave());

            // The server is fresh, so the only main_ archive is the one this run wrote.
            Path archive = TestServer.backups("main_").get(0);
            assertEquals(archive.getFileName(), result.getArchivePath().getFileName());
            List<String> entries = TestServer.entries(archive);
            assertEquals("backup-metadata.json", entries.get(0));
            // Each entry starts with its target's identifier. Plugin entries are relative to the
            // plugins folder, hence ggBackup/ggBackup/config.yml, and the custom file is stored
            // under its own name, as notes.txt/notes.txt. The custom folder keeps the paths inside
            // it.
            assertTrue(entries.containsAll(List.of("world/level.dat", "world/region/r.0.0.mca",
                    "ggBackup/ggBackup/config.yml", "notes.txt/notes.txt", "customdir/a.txt", "customdir/sub/b.txt")));
            assertFalse(entries.contains("world/session.lock"));
            assertTrue(entries.stream().anyMatch(name -> name.startsWith("ggBackup/") && name.endsWith("/GgBackup.class")));

            BackupMetadata metadata;
            try (ZipFile zip = new ZipFile(archive.toFile())) {
                metadata = new Gson().fromJson(new String(zip.getInputStream(zip.getEntry("backup-metadata.json"))
                        .readAllBytes()), BackupMetadata.class);
            }
            assertEquals("main", metadata.getProfileName());
            // parse throws unless the timestamp is an ISO local date-time, so this call is itself
            // the check.
            LocalDateTime.parse(metadata.getTimestamp());
            // Targets come back in config order as identifier, type and original path; the
            // plugin's path is the relative plugins/ggBackup.
            assertEquals(List.of("world world world", "ggBackup plugin plugins/ggBackup", "notes.txt custom notes.txt",
                    "customdir custom customdir"), metadata.getTargets().stream()
                    .map(t -> t.getIdentifier() + " " + t.getType() + " " + t.getOriginalPath()).toList());
        }
    }

    @Test
    void refusedStartsReplyTheirReason() throws Exception {
        try (TestServer server = TestServer.fresh(files(MAIN_PROFILE + "performance:\n  max-players: 1\n"))) {
            server.command("backup start nope");
            server.await("Profile not found: nope");

            // Two starts sent together: the second is refused while the first still runs, and the
            // first still completes.
            server.command("backup start main", "backup start main");
            server.await("A backup of profile main is already running.");
            server.await("Backup completed successfully.");

            // An array so the listener can read a flag the test later switches. Cancelling only on
            // the main thread means the cancel reply also shows that Pre fired there.
            boolean[] cancel = {true};
            Bukkit.getPluginManager().registerEvents(new Listener() {
                @EventHandler
                public void onPre(BackupEvent.Pre event) {
                    event.setCancelled(cancel[0] && Bukkit.isPrimaryThread());
                }
            }, server.plugin);
            server.command("backup start main");
            server.await("Backup failed: Backup cancelled by event");
            // Lets later starts pass the event, so the remaining refusals come from the
            // performance checks.
            cancel[0] = false;

            // Two players against max-players 1 gives the reply 2 > 1.
            server.command("join a", "join b", "backup start main");
            server.await("Backup failed: Too many players online for backup: 2 > 1");

            // The minimum TPS is raised to 25, above the 20.0 the test server reports, and the
            // reload makes it apply.
            TestServer.write("plugins/ggBackup/config.yml", MAIN_PROFILE + "performance:\n  min-tps: 25\n");
            server.command("backup reload", "backup start main");
            server.await("Backup failed: TPS too low for backup: 20.0 < 25.0");
            // Of all the starts, only the first of the pair sent together wrote an archive.
            assertEquals(1, TestServer.backups("main_").size());
        }
    }

    @Test
    void failedArchiveWriteStillTurnsAutoSaveBackOn() throws Exception {
        try (TestServer server = TestServer.fresh(files(MAIN_PROFILE))) {
            LocalDateTime now = LocalDateTime.now();
            // Directories named with the yyyy-MM-dd_HH-mm stamp of this minute and the next take
            // the path the run would write to, whichever of the two minutes it falls in, so
            // writing the archive fails.
            for (LocalDateTime time : List.of(now, now.plusMinutes(1))) {
                Files.createDirectories(TestServer.FOLDER.resolve("backups/main_"
                        + time.format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm")) + ".zip"));
            }
            server.command("backup start main");
            server.await("Backup failed: ");
            assertTrue(Bukkit.getWorld("world").isAutoSave());
        }
    }

    @Test
    void retentionKeepsNewestArchivesOfTheProfileAndNoneCopiesIntoAFolder() throws Exception {
        // Adds profile flat with compression NONE, whose run writes a folder rather than a zip.
        String config = MAIN_PROFILE + """
                  flat:
                    compression: NONE
                    targets:
                      worlds: [world]
                      custom: [customdir]
                """;
        try (TestServer server = TestServer.fresh(files(config))) {
            // Three old main archives, one of another profile, and one whose name only starts with
            // main_; each holds the text old.
            for (String old : List.of("main_2020-01-02_00-00.zip", "main_2020-01-01_00-00.zip",
                    "main_2020-01-03_00-00.zip", "other_2020-01-01_00-00.zip", "main_old_2020-01-01_00-00.zip")) {
                TestServer.write("backups/" + old, "old");
            }
            server.command("backup start main");
            server.await("Backup completed successfully.");
            // The main_ prefix also matches main_old_. The three kept are therefore the new
            // archive, the newest seeded main archive and main_old_, with the two older main
            // archives removed to keep two of main.
            List<Path> kept = TestServer.backups("main_");
            assertEquals(3, kept.size());
            // Positions follow name order: the seeded stamp sorts before the new run's, and 'o'
            // sorts after every digit, so main_old_ is last.
            assertEquals("main_2020-01-03_00-00.zip", kept.get(0).getFileName().toString());
            assertEquals("main_old_2020-01-01_00-00.zip", kept.get(2).getFileName().toString());
            assertEquals(1, TestServer.backups("other_").size());

            server.command("backup start flat");
            // Four files of 12 bytes: level.dat 5, r.0.0.mca 5, a.txt 1 and b.txt 1, with
            // session.lock left out.
            server.await("Files: 4 | Size: 12 B |");
            // The folder uses the zip's layout, so files sit under their target identifier.
            Path folder = TestServer.backups("flat_").get(0);
            assertEquals("level", Files.readString(folder.resolve("world/level.dat")));
            assertEquals("b", Files.readString(folder.resolve("customdir/sub/b.txt")));
        }
    }

    /**
     * A config whose one schedule is on the day and at the time the given number of minutes from now, with
     * the broadcast settings given; waits for a new minute first when this one is nearly over.
     */
    private static String[] scheduledFiles(int minutesAhead, String broadcast) throws InterruptedException {
        // Past second 55 the minute could turn over between computing the schedule and the server
        // starting, so the helper waits into the next minute first.
        if (LocalDateTime.now().getSecond() > 55) {
            Thread.sleep(5000);
        }
        LocalDateTime time = LocalDateTime.now().plusMinutes(minutesAhead);
        // The broadcast lines go under notifications.broadcast as given, so callers pass them
        // indented. The day is the uppercase DayOfWeek name and the time is HH:mm.
        return files(MAIN_PROFILE + "notifications:\n  broadcast:\n" + broadcast + "schedules:\n  - profile: main\n"
                + "    days: [" + time.getDayOfWeek() + "]\n"
                + "    time: \"" + time.format(DateTimeFormatter.ofPattern("HH:mm")) + "\"\n");
    }

    @Test
    void scheduleFiresEarlyByItsLongestWarningAndBroadcasts() throws Exception {
        // Due this minute with a 2-second warning: the warning, start and completion broadcasts
        // all arrive, and one archive is written.
        try (TestServer server = TestServer.fresh(scheduledFiles(0, "    warnings: [2]\n"))) {
            server.await("[Broadcast] [ggBackup] A backup starts in 2 second(s).");
            server.await("[Broadcast] [ggBackup] Backup starting...");
            server.await("[Broadcast] [ggBackup] Backup completed.");
            assertEquals(1, TestServer.backups("main_").size());
        }
        try (TestServer server = TestServer.fresh(scheduledFiles(1, "    warnings: [60]\n"))) {
            server.await("[Broadcast] [ggBackup] A backup starts in 1 minute(s).");
        }
        // Due at this time tomorrow with a warning of 86400 seconds, which is 1440 minutes, so the
        // warning is due at once.
        try (TestServer server = TestServer.fresh(scheduledFiles(24 * 60, "    warnings: [86400]\n"))) {
            server.await("[Broadcast] [ggBackup] A backup starts in 1440 minute(s).");
        }
        // With broadcasts disabled the run still happens, but nothing is broadcast.
        try (TestServer server = TestServer.fresh(scheduledFiles(0, "    enabled: false\n    warnings: [2]\n"))) {
            server.await("Scheduled backup completed");
            assertEquals(0, server.count("[Broadcast]"));
            assertEquals(1, TestServer.backups("main_").size());
        }
    }

    @Test
    void scheduleStillRunsWhenTheCheckOfItsMinuteComesLate() throws Exception {
        String[] files = scheduledFiles(1, "    enabled: false\n    warnings: [2]\n");
        // Falls after the schedule's minute: at 10:15:30 the schedule is 10:16 and lateCheck is
        // 10:17:02.
        LocalDateTime lateCheck = LocalDateTime.now().plusMinutes(2).truncatedTo(ChronoUnit.MINUTES).plusSeconds(2);
        try (TestServer server = TestServer.fresh(files)) {
            // Keeps every worker of the server busy past the schedule's minute, so the check due in it waits.
            for (int i = 0; i < 16; i++) {
                Bukkit.getScheduler().runTaskAsynchronously(server.plugin, () -> sleepUntil(lateCheck));
            }
            // The test waits too, then expects the run to be reported although its minute has
            // passed.
            sleepUntil(lateCheck);
            server.await("Scheduled backup completed");
        }
    }

    private static void sleepUntil(LocalDateTime time) {
        try {
            // Clamped at zero because Thread.sleep rejects a negative time once the moment has
            // passed.
            Thread.sleep(Math.max(0, Duration.between(LocalDateTime.now(), time).toMillis()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Test
    void shutdownBackupIsCompleteWhenTheServerStops() throws Exception {
        // Not in try-with-resources, because closing the server is the step under test and the
        // archive is checked after it.
        TestServer server = TestServer.fresh(files(MAIN_PROFILE + "backup:\n  on-shutdown: true\n  shutdown-profile: main\n"));
        server.await("Enabled successfully");
        server.close();
        // Exactly one shutdown backup, and its archive already holds the expected entries once
        // close returns.
        assertEquals(1, server.count("Shutdown backup completed"));
        List<String> entries = TestServer.entries(TestServer.backups("main_").get(0));
        assertTrue(entries.containsAll(List.of("backup-metadata.json", "world/level.dat", "notes.txt/notes.txt")));
    }
}

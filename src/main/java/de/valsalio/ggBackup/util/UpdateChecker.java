/*
 * Checks, off the server thread, whether a newer plugin version is published, and tells the
 * console and joining operators about it. The constructor registers the instance for join events;
 * checkAsync then runs performCheck asynchronously. performCheck fetches a small JSON document,
 * pulls out the version, download and changelog strings by plain substring search, and compares
 * the version numerically with the running one. If it is newer, the result goes into volatile
 * fields and a console banner is printed on the server thread, while onPlayerJoin reads the same
 * fields to send each operator a clickable download link.
 */
package de.valsalio.ggBackup.util;

import de.valsalio.ggBackup.GgBackup;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.logging.Level;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Führt einen asynchronen Update-Check durch.
 * Zeigt eine Konsolenanzeige und (für OPs) eine anklickbare Nachricht beim Join.
 *
 * JSON-Format auf der Update-Website:
 * {
 *   "version": "x.y.z",
 *   "download": "https://www.spigotmc.org/resources/132635/",
 *   "changelog": "Neu: ..."
 * }
 */
public class UpdateChecker implements Listener {

    private static final String UPDATE_URL   = "https://updates.example/plugins/updater.json";
    private static final String FALLBACK_URL = "https://www.spigotmc.org/resources/132635/";

    private final GgBackup plugin;

    /**
     * Written by the asynchronous check and read on the server thread by the join handler, hence
     * volatile; downloadUrl starts at the fallback, so it is never null.
     */
    private volatile boolean updateAvailable  = false;
    private volatile String  latestVersion    = null;
    private volatile String  downloadUrl      = FALLBACK_URL;

    public UpdateChecker(GgBackup plugin) {
        this.plugin = plugin;
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    // ─── Async Check ──────────────────────────────────────────────────────────

    public void checkAsync() {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, this::performCheck);
    }

    private void performCheck() {
        try {
            // When the JVM system property ggbackup.update-url is set, it replaces the built-in
            // address.
            var conn = (HttpURLConnection)
                    URI.create(System.getProperty("ggbackup.update-url", UPDATE_URL)).toURL().openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestProperty("User-Agent",
                    "ggBackup-UpdateChecker/" + plugin.getDescription().getVersion());

            // Any status other than 200 ends the check silently and flags no update.
            if (conn.getResponseCode() != 200) {
                conn.disconnect();
                return;
            }

            // Lines are joined without separators, which does not matter here because the parser
            // only looks for quotes and colons.
            StringBuilder raw = new StringBuilder();
            try (var reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) raw.append(line);
            }
            conn.disconnect();

            String json      = raw.toString();
            String latest    = parseJsonString(json, "version");
            String dlUrl     = parseJsonString(json, "download");
            String changelog = parseJsonString(json, "changelog");

            // Without a version field there is nothing to compare, so nothing is flagged or
            // printed.
            if (latest == null) return;

            String current = plugin.getDescription().getVersion();

            if (isNewer(latest, current)) {
                updateAvailable = true;
                latestVersion   = latest;
                // A missing or blank download value falls back to the fixed resource page.
                downloadUrl     = (dlUrl != null && !dlUrl.isBlank()) ? dlUrl : FALLBACK_URL;

                // Konsolenanzeige auf dem Server-Thread ausgeben
                final String dl = downloadUrl;
                // The console banner is sent from the server thread on its next tick; dl captures
                // the address now instead of reading the field later.
                Bukkit.getScheduler().runTask(plugin, () ->
                        printUpdateBanner(current, latest, dl, changelog));
            }

        } catch (Exception e) {
            // Any failure, including the 5-second connect or read timeout, only logs a warning,
            // and the fields keep their previous values.
            plugin.getLogger().log(Level.WARNING,
                    "[UpdateChecker] Update server offline:" + e.getMessage());
        }
    }

    // ─── Konsolenanzeige ──────────────────────────────────────────────────────

    private void printUpdateBanner(String current, String latest, String download, String changelog) {
        String gold = ChatColor.GOLD.toString();
        String yellow = ChatColor.YELLOW.toString();
        String red = ChatColor.RED.toString();
        String green = ChatColor.GREEN.toString();
        String aqua = ChatColor.AQUA.toString();
        String gray = ChatColor.GRAY.toString();

        String shortUrl = download.replaceFirst("https?://", "");
        String bar = gold + "\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501";

        Bukkit.getConsoleSender().sendMessage(bar);
        Bukkit.getConsoleSender().sendMessage(gold + "  ★ " + yellow + "ggBackup Update: " + red + current + gold + " → " + green + latest);
        if (changelog != null && !changelog.isBlank())
            Bukkit.getConsoleSender().sendMessage(gray + "  " + changelog);
        Bukkit.getConsoleSender().sendMessage(aqua + "  ↳ " + shortUrl);
        Bukkit.getConsoleSender().sendMessage(bar);
    }

    // ─── Join-Nachricht für OPs ───────────────────────────────────────────────

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (!updateAvailable) return;

        Player player = event.getPlayer();
        // Only operators get the update message.
        if (!player.isOp()) return;

        // The message is sent 40 ticks (about 2 seconds) after joining; latestVersion and
        // downloadUrl are read when the task runs, not at join time.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            String current = plugin.getDescription().getVersion();

            TextComponent message = new TextComponent(
                    ChatColor.GOLD + "[ggBackup] " +
                    ChatColor.YELLOW + "★ Update: " +
                    ChatColor.RED + current +
                    ChatColor.GRAY + " → " +
                    ChatColor.GREEN + latestVersion +
                    "  "
            );

            TextComponent link = new TextComponent(
                    ChatColor.AQUA + "" + ChatColor.UNDERLINE + "[Download]"
            );
            // Clicking opens downloadUrl in the player's client; hovering shows a fixed German
            // prompt to click for the download.
            link.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, downloadUrl));
            link.setHoverEvent(new HoverEvent(
                    HoverEvent.Action.SHOW_TEXT,
                    new Content[]{
                        new Text(
                            ChatColor.GRAY + "Klicke zum Herunterladen")
                    }
            ));

            message.addExtra(link);
            player.spigot().sendMessage(message);

        }, 40L);
    }

    // ─── Semantic Version Vergleich ───────────────────────────────────────────

    private boolean isNewer(String candidate, String current) {
        // Compares numbers position by position and treats missing parts as 0. For example, 1.10.0
        // against 1.9.5 is newer because 10 > 9, while 1.2 against 1.2.0 is equal and so not
        // newer.
        try {
            int[] c = toInts(candidate);
            int[] r = toInts(current);
            int len = Math.max(c.length, r.length);
            for (int i = 0; i < len; i++) {
                int cv = i < c.length ? c[i] : 0;
                int rv = i < r.length ? r[i] : 0;
                if (cv > rv) return true;
                if (cv < rv) return false;
            }
            return false;
        } catch (NumberFormatException ignored) {
            // If either side has a non-numeric part, as 1.2.0-beta does after splitting into 1, 2,
            // 0 and beta, any case-insensitive difference between the two strings counts as newer.
            return !candidate.equalsIgnoreCase(current);
        }
    }

    private int[] toInts(String version) {
        // Splits on dots and hyphens, so 2.0-1 becomes 2, 0 and 1; an empty part, as in 1..2,
        // makes parseInt throw.
        String[] parts = version.split("[.\\-]");
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++)
            result[i] = Integer.parseInt(parts[i].trim());
        return result;
    }

    // ─── Minimaler JSON-String-Parser (ohne externe Lib) ─────────────────────

    private String parseJsonString(String json, String key) {
        // Finds the first quoted key anywhere in the text, then the next colon, and returns what
        // lies between the next two double quotes; for "version": "1.4.0" it gives 1.4.0. If any
        // of these markers is missing, the result is null.
        String search = "\"" + key + "\"";
        int ki = json.indexOf(search);
        if (ki < 0) return null;
        int ci = json.indexOf(':', ki + search.length());
        if (ci < 0) return null;
        int qs = json.indexOf('"', ci + 1);
        if (qs < 0) return null;
        int qe = json.indexOf('"', qs + 1);
        if (qe < 0) return null;
        return json.substring(qs + 1, qe);
    }
}

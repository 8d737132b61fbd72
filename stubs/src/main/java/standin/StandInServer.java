// Stand-in for a Bukkit server, which no registry here serves: a console program, started in a server
// folder, that loads the plugin jars in plugins/, runs their tasks and events, and prints what they send.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * The server works in the process's working directory, as a real one does: worlds are its sub-folders
 * that hold a level.dat, and plugins keep their data in plugins/NAME/. Console lines:
 * a command line runs as the console, which holds every permission; "join NAME [op]" adds an online
 * player; "as NAME LINE" runs a command as that player (an op holds every permission, others none);
 * a line that ends in a tab prints the completions; "stop" disables the plugins and exits.
 */
public final class StandInServer implements Server, PluginManager, BukkitScheduler {

    private static final long TICK_MILLIS = 50;

    private final Consumer<String> out;
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final List<OnlinePlayer> players = new CopyOnWriteArrayList<>();
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();
    private final List<Task> syncTasks = new ArrayList<>();
    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "Server-Worker");
        thread.setDaemon(true);
        return thread;
    });
    private final Thread mainThread = new Thread(this::tickLoop, "Server thread");
    private final ConsoleCommandSender console = new Console();
    private volatile long currentTick;
    private volatile boolean running = true;

    private record Registration(Plugin plugin, Listener listener, Method method) {
    }

    /**
     * @param out receives each line that the server prints, colour codes removed
     */
    public StandInServer(Consumer<String> out) {
        this.out = out;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(System.out::println);
        File[] jars = new File("plugins").listFiles((folder, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            try {
                URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, StandInServer.class.getClassLoader());
                server.loadPlugin(loader.findResource("plugin.yml"), loader);
            } catch (Exception e) {
                server.log(Level.SEVERE, "Server", "Could not load " + jar, e);
            }
        }
        server.start();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null && !line.equals("stop")) {
            if (!line.isBlank()) {
                server.command(line);
            }
        }
        server.stop();
    }

    /**
     * Creates the plugin that the plugin.yml at descriptor names, from loader; start enables it.
     */
    public JavaPlugin loadPlugin(URL descriptor, ClassLoader loader) throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = descriptor.openStream()) {
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File("plugins", description.getName()), logger(description.getName()));
        plugins.add(plugin);
        return plugin;
    }

    /**
     * Loads the worlds (creating world/ when there is none), starts the main thread and enables the
     * loaded plugins on it.
     */
    public void start() throws IOException {
        File defaultWorld = new File("world", "level.dat");
        if (!defaultWorld.exists()) {
            defaultWorld.getParentFile().mkdirs();
            defaultWorld.createNewFile();
        }
        File[] folders = new File(".").listFiles(folder -> new File(folder, "level.dat").isFile());
        Arrays.sort(folders, Comparator.comparing((File folder) -> !folder.getName().equals("world"))
                .thenComparing(File::getName));
        for (File folder : folders) {
            worlds.add(new StandInWorld(folder.getName()));
        }
        mainThread.start();
        runOnMain(() -> plugins.forEach(plugin -> plugin.setEnabled(true)));
    }

    /**
     * Runs console lines, one after another in one main-thread task, and returns when they have run.
     */
    public void command(String... lines) {
        runOnMain(() -> {
            for (String line : lines) {
                String[] words = line.split(" ", 3);
                if (words[0].equals("join") && words.length > 1) {
                    OnlinePlayer player = new OnlinePlayer(words[1], words.length > 2 && words[2].equals("op"));
                    players.add(player);
                    print(player.getName() + " joined the game");
                    callEvent(new PlayerJoinEvent(player));
                } else if (words[0].equals("as") && words.length > 2) {
                    players.stream().filter(player -> player.getName().equals(words[1])).findFirst()
                            .ifPresentOrElse(player -> dispatch(player, words[2]), () -> print("No player " + words[1]));
                } else {
                    dispatch(console, line);
                }
            }
        });
    }

    /**
     * Disables the plugins, last loaded first, then ends the main thread and the task pool.
     */
    public void stop() {
        if (!running) {
            return;
        }
        runOnMain(() -> {
            List<JavaPlugin> reversed = new ArrayList<>(plugins);
            Collections.reverse(reversed);
            reversed.forEach(this::disablePlugin);
            running = false;
        });
        try {
            mainThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        pool.shutdownNow();
    }

    private void dispatch(CommandSender sender, String line) {
        boolean complete = line.endsWith("\t");
        String[] words = line.replace("\t", "").replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = plugins.stream().filter(JavaPlugin::isEnabled)
                .map(plugin -> plugin.getCommand(words[0].toLowerCase())).filter(found -> found != null)
                .findFirst().orElse(null);
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return;
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (complete) {
            sender.sendMessage(command.tabComplete(sender, words[0], args).toString());
        } else {
            command.execute(sender, words[0], args);
        }
    }

    private void runOnMain(Runnable action) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        schedule(() -> {
            try {
                action.run();
            } finally {
                done.complete(null);
            }
        }, 0);
        done.join();
    }

    private void tickLoop() {
        while (running) {
            List<Task> due = new ArrayList<>();
            synchronized (syncTasks) {
                syncTasks.removeIf(task -> task.dueTick <= currentTick && due.add(task));
            }
            for (Task task : due) {
                if (!task.cancelled) {
                    runLogged(task.runnable);
                }
            }
            currentTick++;
            try {
                Thread.sleep(TICK_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void runLogged(Runnable runnable) {
        try {
            runnable.run();
        } catch (Throwable t) {
            log(Level.SEVERE, "Server", "A task threw", t);
        }
    }

    private Task schedule(Runnable runnable, long delay) {
        Task task = new Task(runnable, currentTick + Math.max(0, delay), null);
        synchronized (syncTasks) {
            syncTasks.add(task);
        }
        return task;
    }

    private void print(String text) {
        out.accept(text.replaceAll("(?i)\u00A7[0-9a-fk-orx]", ""));
    }

    private void log(Level level, String source, String message, Throwable thrown) {
        StringWriter trace = new StringWriter();
        if (thrown != null) {
            thrown.printStackTrace(new PrintWriter(trace));
        }
        print("[" + level + "] [" + source + "] " + message + (thrown == null ? "" : "\n" + trace));
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new java.util.logging.Handler() {
            @Override
            public void publish(LogRecord record) {
                log(record.getLevel(), name, record.getMessage(), record.getThrown());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    // Server

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public List<World> getWorlds() {
        return new ArrayList<>(worlds);
    }

    @Override
    public World getWorld(String name) {
        // Names must match exactly here, while Bukkit's getWorld looks the name up
        // case-insensitively.
        return worlds.stream().filter(world -> world.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players);
    }

    @Override
    public int broadcastMessage(String message) {
        print("[Broadcast] " + message);
        return players.size();
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public boolean getOnlineMode() {
        // Always false here, whereas Bukkit reports the server's online-mode setting.
        return false;
    }

    @Override
    public String getVersion() {
        // A fixed string, where Bukkit returns the running server's version text.
        return "stand-in";
    }

    @Override
    public String getName() {
        return "StandInServer";
    }

    // PluginManager

    @Override
    public Plugin getPlugin(String name) {
        return plugins.stream().filter(plugin -> plugin.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // getMethods finds only public handlers, inherited ones included; Bukkit also registers
        // the non-public handler methods declared in the listener's own class.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                registrations.add(new Registration(plugin, listener, method));
            }
        }
    }

    @Override
    public void callEvent(Event event) {
        // Handlers run in registration order and each matching one is called. Bukkit instead
        // orders them by EventPriority and skips handlers marked ignoreCancelled once the event is
        // cancelled. It also throws IllegalStateException when a synchronous event is fired from a
        // thread other than the main one.
        for (Registration registration : registrations) {
            if (registration.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    registration.method().invoke(registration.listener(), event);
                } catch (InvocationTargetException | IllegalAccessException e) {
                    Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                    log(Level.SEVERE, registration.plugin().getName(), "Could not pass event " + event.getClass().getSimpleName(), cause);
                }
            }
        }
    }

    /**
     * Disables the plugin and drops its listeners.
     */
    @Override
    public void disablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(false);
        // Bukkit's disablePlugin also cancels the plugin's scheduled tasks. Here its main-thread
        // and pool tasks stay scheduled.
        registrations.removeIf(registration -> registration.plugin() == plugin);
    }

    // BukkitScheduler

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        // The plugin argument is ignored here and in the other three scheduling methods. Bukkit
        // rejects a null plugin with IllegalArgumentException and a disabled one with
        // IllegalPluginAccessException.
        return schedule(task, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(task, delay);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return new Task(task, 0, pool.submit(() -> runLogged(task)));
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        // Delay and period are turned into wall-clock milliseconds rather than counted in server
        // ticks. scheduleAtFixedRate throws IllegalArgumentException for a period of zero or less,
        // while Bukkit treats a period of 0 as 1 tick and a negative one as a single run.
        return new Task(task, 0, pool.scheduleAtFixedRate(() -> runLogged(task),
                delay * TICK_MILLIS, period * TICK_MILLIS, TimeUnit.MILLISECONDS));
    }

    /**
     * A main-thread task due at a tick, or a task of the pool when future is set.
     */
    private static final class Task implements BukkitTask {

        private final Runnable runnable;
        private final long dueTick;
        private final Future<?> future;
        private volatile boolean cancelled;

        private Task(Runnable runnable, long dueTick, Future<?> future) {
            this.runnable = runnable;
            this.dueTick = dueTick;
            this.future = future;
        }

        @Override
        public void cancel() {
            cancelled = true;
            if (future != null) {
                future.cancel(false);
            }
        }
    }

    private final class Console implements ConsoleCommandSender {

        @Override
        public void sendMessage(String message) {
            print(message);
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    }

    private final class OnlinePlayer implements Player {

        private final String name;
        private final boolean op;
        private final Spigot spigot = new Spigot() {
            @Override
            public void sendMessage(BaseComponent component) {
                // Only the plain text reaches the output, with each click action and its value
                // appended in angle brackets. Bukkit sends the whole formatted, clickable
                // component to the client.
                StringBuilder text = new StringBuilder(component.toPlainText());
                appendClickActions(component, text);
                OnlinePlayer.this.sendMessage(text.toString());
            }
        };

        private OnlinePlayer(String name, boolean op) {
            this.name = name;
            this.op = op;
        }

        private void appendClickActions(BaseComponent component, StringBuilder text) {
            if (component.getClickEvent() != null) {
                text.append(" <").append(component.getClickEvent().getAction()).append(' ')
                        .append(component.getClickEvent().getValue()).append('>');
            }
            if (component.getExtra() != null) {
                component.getExtra().forEach(extra -> appendClickActions(extra, text));
            }
        }

        @Override
        public void sendMessage(String message) {
            print("[to " + name + "] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            // Bukkit decides instead by each permission's default (true, false, op or not op) and
            // by any attachments. So there a non-op may hold some permissions and an op may lack
            // one that defaults to false.
            return op;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isOp() {
            return op;
        }

        @Override
        public Spigot spigot() {
            return spigot;
        }
    }

    private static final class StandInWorld implements World {

        private final String name;
        private volatile boolean autoSave = true;

        private StandInWorld(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public File getWorldFolder() {
            return new File(name);
        }

        /**
         * The stand-in holds no chunks in memory, so the folder is already all there is to save.
         */
        @Override
        public void save() {
        }

        @Override
        public boolean isAutoSave() {
            return autoSave;
        }

        @Override
        public void setAutoSave(boolean value) {
            autoSave = value;
        }
    }
}

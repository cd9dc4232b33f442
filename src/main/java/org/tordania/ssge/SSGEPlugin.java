/*
 * Enforces that each connected client reports a shader setup matching ssge.yml, and kicks players
 * whose setup does not match. Clients send a binary report on the inbound channel.
 * onPluginMessageReceived decodes it into a PlayerShaderInfo and stores it by player UUID in
 * concurrent collections that the scheduled checks, the reload command and the quit listener also
 * use. On join, or on enable, the server sends the configured download link and schedules a
 * delayed check that compares the stored report with the config through matchesConfig. Players who
 * pass join the verified set, and later reports and reloads re-check them; exempt names are not
 * kicked on any of these paths.
 */
package org.tordania.ssge;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * SSGE — Server-side enforcement with player exclusion support.
 *
 * Exemptions are stored under config key "exempt_players" (list of names).
 */
public class SSGEPlugin extends JavaPlugin implements PluginMessageListener {

    /**
     * Points at ssge.yml in the server-level config folder, not the plugin's own data folder;
     * onEnable sets it before anything loads.
     */
    private File cfgFile;
    /**
     * Replaced as a whole by loadCfg; matchesConfig and the link and kick helpers read it on every
     * call, so reloaded values take effect at once.
     */
    private FileConfiguration cfg;

    /**
     * Outbound only; carries the download link as raw UTF-8 bytes.
     */
    private static final String LINK_CHANNEL = "ssge:shader_link";
    private static final String CHANNEL = "ssge:shader_info"; // inbound client info
    /**
     * Exact, case-sensitive value a client must report; both checkClientVersion and matchesConfig
     * compare against it.
     */
    private static final String REQUIRED_CLIENT_VERSION = "1.0-release";

    /**
     * Arrival time of each player's latest report; the handshake check tests whether an entry
     * exists, not its value.
     */
    private final Map<UUID, Long> lastReceived = new ConcurrentHashMap<>();
    /**
     * Latest decoded report per player; each new message overwrites it.
     */
    private final Map<UUID, PlayerShaderInfo> lastInfo = new ConcurrentHashMap<>();
    /**
     * Players who passed a check; while a player is in this set, every new report is re-validated
     * and can lead to a kick.
     */
    private final Set<UUID> verifiedPlayers = Collections.newSetFromMap(new ConcurrentHashMap<>());

    // exempt list stored lowercased for case-insensitive comparisons
    private final Set<String> exemptPlayers = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private static final String EXEMPT_CONFIG_KEY = "exempt_players";

    private static final String COMMAND_NAME = "ssge";

    /**
     * Seconds before the handshake check, converted at 20 ticks per second, so the default 1 waits
     * 20 ticks. The config overrides it only when it contains handshake_delay_seconds.
     */
    private int handshakeDelaySeconds = 1;

    private final SSGEListener ssgeListener = new SSGEListener();

    @Override public void onEnable() {
        // Determine plugin config folder (try to prefer server/config/ssge.yml)
        File pluginsDir = getDataFolder().getParentFile(); // e.g. .../Server/plugins
        // For example, <server>/plugins/<data folder> resolves to <server>, so the file becomes
        // <server>/config/ssge.yml; with no grandparent folder it falls back to the working
        // directory.
        File serverRoot = pluginsDir != null ? pluginsDir.getParentFile() : null;
        if (serverRoot == null) serverRoot = new File(".");
        File configDir = new File(serverRoot, "config");
        if (!configDir.exists()) configDir.mkdirs();

        // Ensure ssge.yml exists in config dir
        this.cfgFile = new File(configDir, "ssge.yml");
        // Defaults are written only when the file is absent, so an edited file is not overwritten.
        if (!cfgFile.exists()) {
            writeDefaultConfig(); // writes a config file with default values
        }

        // Must run before the loop below, which reads cfg and handshakeDelaySeconds.
        loadCfg();

        // register plugin channels
        getServer().getMessenger().registerOutgoingPluginChannel(this, LINK_CHANNEL);
        // Reports arriving on the inbound channel are handled by onPluginMessageReceived on this
        // instance.
        getServer().getMessenger().registerIncomingPluginChannel(this, CHANNEL, this);
        getServer().getMessenger().registerOutgoingPluginChannel(this, CHANNEL);

        getServer().getPluginManager().registerEvents(ssgeListener, this);

        // Send current link to any players already online (in case of plugin reload)
        String link = cfg.getString("link", "");
        // Players who are already online when the plugin enables (for example after a plugin
        // reload) get no join event, so they receive the link and a check here, as onJoin would
        // do.
        for (Player p : Bukkit.getOnlinePlayers()) {
            sendLinkToClient(p, link);
            // also schedule a handshake check for those already online
            scheduleHandshakeCheck(p, handshakeDelaySeconds);
        }

        getLogger().info("SSGE enabled, using channel " + CHANNEL);
    }

    /**
     * Errors while unregistering are swallowed so the in-memory state is still cleared; exemptions
     * are rebuilt from the file on the next enable.
     */
    @Override public void onDisable() {
        try {
            getServer().getMessenger().unregisterIncomingPluginChannel(this, CHANNEL, this);
            getServer().getMessenger().unregisterOutgoingPluginChannel(this, CHANNEL);
            getServer().getMessenger().unregisterOutgoingPluginChannel(this, LINK_CHANNEL);
        } catch (Exception ignored) {}
        lastReceived.clear();
        lastInfo.clear();
        verifiedPlayers.clear();
        exemptPlayers.clear();
        getLogger().info("SSGE disabled.");
    }

    /**
     * The default shader_hash is empty, and an empty hash makes matchesConfig fail for every
     * player until a hash is filled in.
     */
    private void writeDefaultConfig() {
        try {
            // create a default config file in config dir
            if (!cfgFile.exists()) {
                cfgFile.getParentFile().mkdirs();
                cfgFile.createNewFile();
                YamlConfiguration defaultCfg = new YamlConfiguration();
                // All three require_* flags default to true, so the enabled state, file name,
                // options and both sizes are compared.
                defaultCfg.set("require_enabled", true);
                defaultCfg.set("shader_file", "");
                defaultCfg.set("shader_options", "");
                defaultCfg.set("size_shader", 0);
                defaultCfg.set("size_options", 0);
                defaultCfg.set("shader_hash", "");
                defaultCfg.set("require_shader", true);
                defaultCfg.set("require_options", true);
                defaultCfg.set("link", "https://example.com/download-shader-with-config");
                defaultCfg.set(EXEMPT_CONFIG_KEY, Collections.emptyList());
                defaultCfg.save(cfgFile);
            }
        } catch (IOException e) {
            // Failure is only logged; enabling continues.
            getLogger().severe("Failed to create default config: " + e.getMessage());
        }
    }

    /**
     * Clears the exempt set before refilling it, so names removed from the file stop being exempt.
     */
    private void loadCfg() {
        cfg = YamlConfiguration.loadConfiguration(cfgFile);
        exemptPlayers.clear();
        List<String> list = cfg.getStringList(EXEMPT_CONFIG_KEY);
        if (list != null) {
            for (String n : list) {
                // Entries are stored lowercased and trimmed, so " PlayerOne " becomes "playerone",
                // the same form isExempt produces; null entries are skipped.
                if (n != null) exemptPlayers.add(n.toLowerCase(Locale.ROOT).trim());
            }
        }
        // If the key is missing, the previous delay stays in effect, including across reloads.
        if (cfg.contains("handshake_delay_seconds")) {
            handshakeDelaySeconds = cfg.getInt("handshake_delay_seconds", handshakeDelaySeconds);
        }
    }

    /**
     * Re-reads the file and re-judges every online player against the new config using their last
     * stored report, without asking clients to resend. synchronized serialises concurrent reloads;
     * any Throwable is logged and turned into false.
     */
    public synchronized boolean reloadConfigFromFile() {
        try {
            loadCfg();
            for (Player pl : Bukkit.getOnlinePlayers()) {
                UUID uuid = pl.getUniqueId();
                String nameLower = pl.getName().toLowerCase(Locale.ROOT);

                // Exempt players are marked verified outright. A later mismatching report removes
                // them from the set, but isExempt still prevents the kick.
                if (exemptPlayers.contains(nameLower)) {
                    verifiedPlayers.add(uuid);
                    getLogger().info("Player " + pl.getName() + " is exempt after reload.");
                    continue;
                }

                PlayerShaderInfo info = lastInfo.get(uuid);
                boolean hasInfo = info != null;

                // Verified players with a report are checked again. The version is tested first so
                // that its specific message wins, because matchesConfig would also fail on a
                // version mismatch.
                if (verifiedPlayers.contains(uuid)) {
                    if (hasInfo) {
                        if (!checkClientVersion(info)) {
                            verifiedPlayers.remove(uuid);
                            kickVersionMismatchMessage(pl);
                        } else if (!matchesConfig(info)) {
                            verifiedPlayers.remove(uuid);
                            kickWithConfigMessage(pl);
                        }
                    } else {
                        // There is no report to judge, so a fresh delayed check is scheduled; it
                        // will either verify or kick the player.
                        scheduleHandshakeCheck(pl, handshakeDelaySeconds);
                    }
                } else {
                    // Unverified players with a stored report can be promoted here, without a new
                    // handshake, if the new config accepts their report.
                    if (hasInfo) {
                        if (!checkClientVersion(info)) {
                            kickVersionMismatchMessage(pl);
                            continue;
                        }
                        if (matchesConfig(info)) {
                            verifiedPlayers.add(uuid);
                            getLogger().info("Player " + pl.getName() + " now passes shader check (after reload).");
                        } else {
                            kickWithConfigMessage(pl);
                        }
                    } else {
                        scheduleHandshakeCheck(pl, handshakeDelaySeconds);
                    }
                }
            }
            getLogger().info("SSGE config reloaded successfully.");
            return true;
        } catch (Throwable t) {
            getLogger().warning("Failed to reload SSGE config: " + t.getMessage());
            return false;
        }
    }

    /**
     * Only "/ssge reload" is handled; returning false for anything else makes Bukkit show the
     * command's usage.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!command.getName().equalsIgnoreCase(COMMAND_NAME)) return false;

        if (args.length < 1 || !args[0].equalsIgnoreCase("reload")) return false;

        // Either the permission node or operator status is enough.
        if (!(sender.hasPermission("ssge.reload") || sender.isOp())) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to perform this command.");
            return true;
        }

        boolean ok = reloadConfigFromFile();
        if (ok) sender.sendMessage(ChatColor.GREEN + "SSGE config reloaded.");
        else sender.sendMessage(ChatColor.RED + "Failed to reload SSGE config. Check server logs.");
        return true;
    }

    /**
     * Exact comparison with the required version; a report without a version fails.
     */
    private boolean checkClientVersion(PlayerShaderInfo info) {
        // if the requirement is empty -> always allow
        if (REQUIRED_CLIENT_VERSION == null || REQUIRED_CLIENT_VERSION.isEmpty()) return true;
        if (info.clientVersion == null) return false;
        return info.clientVersion.equals(REQUIRED_CLIENT_VERSION);
    }

    /**
     * Normalises the name the same way loadCfg does, so letter case does not matter.
     */
    private boolean isExempt(Player player) {
        if (player == null) return false;
        String name = player.getName();
        if (name == null) return false;
        return exemptPlayers.contains(name.toLowerCase(Locale.ROOT).trim());
    }

    /**
     * The payload has no length prefix or framing; a null link is sent as an empty payload rather
     * than skipped.
     */
    private void sendLinkToClient(Player player, String link) {
        if (player == null) return;
        if (link == null) link = "";
        byte[] payload = link.getBytes(StandardCharsets.UTF_8);
        player.sendPluginMessage(this, LINK_CHANNEL, payload);
    }

    /**
     * The report must be written by the client in this exact order: boolean, two strings, two
     * longs, two strings. Each string uses DataOutput's 2-byte length prefix plus modified UTF-8,
     * and each long is 8 bytes big-endian.
     */
    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        if (!CHANNEL.equals(channel)) return;
        if (player == null) return;

        // A short or malformed payload throws EOFException or UTFDataFormatException, both
        // IOExceptions, so nothing is stored for it.
        try (DataInputStream dis = new DataInputStream(new ByteArrayInputStream(message))) {
            boolean enableShaders = dis.readBoolean();
            String shaderFile = dis.readUTF();
            String shaderOptions = dis.readUTF();
            long sizeShader = dis.readLong();
            long sizeOptions = dis.readLong();
            String shaderHash = dis.readUTF();
            String clientVersion = dis.readUTF();

            UUID uuid = player.getUniqueId();
            PlayerShaderInfo info = new PlayerShaderInfo(enableShaders, shaderFile, shaderOptions, sizeShader, sizeOptions, shaderHash, clientVersion);
            // For unverified players the report is only stored; the scheduled handshake check
            // judges it later.
            lastInfo.put(uuid, info);
            lastReceived.put(uuid, System.currentTimeMillis());

            getLogger().info("Received shader info from " + player.getName() + ": " + info);

            // Verified players are re-checked on every report, so a client that changes settings
            // mid-session is kicked.
            if (verifiedPlayers.contains(uuid)) {
                if (!matchesConfig(info)) {
                    verifiedPlayers.remove(uuid);
                    getLogger().info("Verified player " + player.getName() + " no longer matches config -> kicking.");
                    // The player leaves the verified set even when exempt. A version mismatch gets
                    // its own message, tested after the config mismatch because matchesConfig
                    // includes the version.
                    if (isExempt(player)) getLogger().info("Player " + player.getName() + " is exempted; skipping kick.");
                    else if (!checkClientVersion(info)) kickVersionMismatchMessage(player);
                    else kickWithConfigMessage(player);
                } else {
                    getLogger().fine("Verified player " + player.getName() + " remains valid.");
                }
            }

        } catch (IOException e) {
            getLogger().warning("Error parsing plugin message from " + (player != null ? player.getName() : "unknown") + ": " + e.getMessage());
            // Raw bytes are logged only at fine level.
            getLogger().fine("raw message bytes: " + Arrays.toString(message));
        }
    }

    /**
     * Returns true only when every enabled requirement holds. Each call reads the current config,
     * so there is no cached state to refresh after a reload.
     */
    private boolean matchesConfig(PlayerShaderInfo info) {
        String cfgShader = cfg.getString("shader_file", "");
        String cfgOptions = cfg.getString("shader_options", "");
        long cfgSizeShader = cfg.getLong("size_shader", 0L);
        long cfgSizeOptions = cfg.getLong("size_options", 0L);
        String cfgShaderHash = cfg.getString("shader_hash", "");
        boolean requireShader = cfg.getBoolean("require_shader", true);
        boolean requireOptions = cfg.getBoolean("require_options", true);
        boolean requireEnabled = cfg.getBoolean("require_enabled", true);

        if (requireEnabled && !info.enableShaders) return false;
        if (requireShader && (info.shaderFile == null || !info.shaderFile.equals(cfgShader))) return false;
        if (requireOptions && (info.shaderOptions == null || !info.shaderOptions.equals(cfgOptions))) return false;
        if (requireShader) {
            // A positive configured size must match exactly: 5120 needs a reported 5120. A
            // configured 0 accepts only a reported size of 0 or below, so a reported 5120 fails.
            if (cfgSizeShader > 0 && info.sizeShader != cfgSizeShader) return false;
            if (cfgSizeShader == 0 && info.sizeShader > 0) return false;
        }
        if (requireOptions) {
            if (cfgSizeOptions > 0 && info.sizeOptions != cfgSizeOptions) return false;
            if (cfgSizeOptions == 0 && info.sizeOptions > 0) return false;
        }
        // An empty configured hash fails every report, whatever the require flags say. The
        // comparison ignores case, so a reported "ABC" matches a configured "abc".
        if (cfgShaderHash == null || cfgShaderHash.isEmpty()) return false;
        if (info.shaderHash == null || !info.shaderHash.equalsIgnoreCase(cfgShaderHash)) return false;
        // Because the version is enforced here too, a version mismatch always makes this method
        // fail; callers test checkClientVersion afterwards to choose the message.
        if (REQUIRED_CLIENT_VERSION != null && !REQUIRED_CLIENT_VERSION.isEmpty()) {
            if (info.clientVersion == null || !info.clientVersion.equals(REQUIRED_CLIENT_VERSION)) return false;
        }

        return true;
    }

    /**
     * Sends the link on its channel first so the client gets it before disconnecting, then kicks
     * 20 ticks, about one second, later.
     */
    private void kickWithConfigMessage(Player player) {
        if (player == null) return;
        String link = cfg.getString("link", "");

        // send plugin message with link to client
        sendLinkToClient(player, link);

        // build the kick message
        StringBuilder sb = new StringBuilder();
        sb.append("Your shader/shader settings do not meet the server requirements.");
        // The download line and the trust warning are added only when a link is configured.
        if (link != null && !link.isEmpty()) {
            sb.append(" ");
            sb.append("Download the required shader and settings: ");
            sb.append(ChatColor.YELLOW).append(link).append(ChatColor.RESET);
            sb.append("\n");
            sb.append(ChatColor.DARK_GRAY)
                    .append("Open it ONLY if you fully trust this Minecraft server and the linked website")
                    .append(ChatColor.RESET);
        }
        String kickMsg = sb.toString();

        // kick after a one-second delay
        new BukkitRunnable() {
            @Override public void run() {
                // The kick is skipped if the player left during the delay.
                if (player.isOnline()) player.kickPlayer(kickMsg);
                getLogger().info("Kicked " + player.getName() + " due to shader mismatch.");
            }
        }.runTaskLater(SSGEPlugin.this, 20L);
    }

    /**
     * Unlike the other two kick helpers, this one kicks at once, with a fixed download link and
     * the required client version in the text.
     */
    private void kickMissingModMessage(Player player) {
        if (player == null) return;

        String link = "https://modrinth.com/plugin/server-shader-gate-enforcer";
        StringBuilder sb = new StringBuilder();
        sb.append("Client SSGE mod (")
                .append(ChatColor.GREEN).append("v").append(REQUIRED_CLIENT_VERSION).append(ChatColor.RESET)
                .append(") not detected.");
        sb.append("\nPlease install the client mod to use shaders on this server:");
        sb.append("\n").append(ChatColor.AQUA).append(link);

        String msg = sb.toString();
        player.kickPlayer(msg);
        getLogger().info("Kicked " + player.getName() + " because client mod is missing (no plugin channel).");
    }

    /**
     * The kick is delayed by 20 ticks, as in kickWithConfigMessage, and skipped if the player has
     * already left.
     */
    private void kickVersionMismatchMessage(Player player) {
        if (player == null) return;
        String link = "https://modrinth.com/plugin/server-shader-gate-enforcer";
        StringBuilder sb = new StringBuilder();
        sb.append("SSGE client version mismatch.\n");
        sb.append("Server requires client version: ")
                .append(ChatColor.GREEN).append(REQUIRED_CLIENT_VERSION).append(ChatColor.RESET)
                .append("\n");
        sb.append("Please update your SSGE client mod to the server's required version:\n");
        if (link != null && !link.isEmpty()) {
            sb.append(ChatColor.AQUA).append(link).append(ChatColor.RESET);
        }
        String msg = sb.toString();

        new BukkitRunnable() {
            @Override public void run() {
                if (player.isOnline()) player.kickPlayer(msg);
                getLogger().info("Kicked " + player.getName() + " due to SSGE client version mismatch.");
            }
        }.runTaskLater(SSGEPlugin.this, 20L);
    }

    /**
     * Runs once, after seconds times 20 ticks. The outcome depends on two facts: whether the
     * client listens on the inbound channel, and whether any report has arrived.
     */
    private void scheduleHandshakeCheck(final Player p, int seconds) {
        if (p == null) return;
        new BukkitRunnable() {
            @Override public void run() {
                if (!p.isOnline()) return;
                UUID uuid = p.getUniqueId();
                Long t = lastReceived.get(uuid);

                // If the player does not have our plugin channel registered -> missing mod. Prefer checking channel list
                boolean listensChannel = false;
                try {
                    // The listening-channel set comes from the channels the client registered; any
                    // Throwable here counts as not listening.
                    Set<String> channels = p.getListeningPluginChannels();
                    listensChannel = channels != null && channels.contains(CHANNEL);
                } catch (Throwable ignored) {
                    // fall back to the lastReceived check
                    listensChannel = false;
                }

                // Not listening and no report means the mod is treated as missing. Not listening
                // but with a report received falls through to the normal evaluation.
                if (!listensChannel) {
                    if (t == null) {
                        if (isExempt(p)) {
                            getLogger().info("Player " + p.getName() + " is exempted from checks; skipping missing-mod kick.");
                        } else {
                            kickMissingModMessage(p);
                        }
                        return;
                    }
                    // if we have received info previously, fall through and evaluate
                }

                // normal evaluation
                if (t != null) {
                    PlayerShaderInfo info = lastInfo.get(uuid);
                    // A timestamp without a stored report is treated like a mismatch.
                    if (info == null) {
                        if (isExempt(p)) {
                            getLogger().info("Player " + p.getName() + " is exempted from checks; skipping config kick (no info).");
                        } else {
                            kickWithConfigMessage(p);
                        }
                    } else {
                        if (!matchesConfig(info)) {
                            if (isExempt(p)) {
                                getLogger().info("Player " + p.getName() + " is exempted; skipping config/version kick.");
                            } else if (!checkClientVersion(info)) {
                                kickVersionMismatchMessage(p);
                            } else {
                                kickWithConfigMessage(p);
                            }
                        } else {
                            // Passing adds the player to the verified set, which turns on
                            // re-checks for later reports.
                            verifiedPlayers.add(uuid);
                            getLogger().info("Player " + p.getName() + " passed shader check.");
                        }
                    }
                } else if (isExempt(p)) {
                    getLogger().info("Player " + p.getName() + " is exempted from checks; skipping config kick (no info).");
                } else {
                    // The client listens on CHANNEL but sent no info before this check.
                    kickWithConfigMessage(p);
                }
            }
        }.runTaskLater(SSGEPlugin.this, seconds * 20L);
    }

    /**
     * Immutable snapshot of one report; its fields follow the order in which they are decoded.
     */
    private static class PlayerShaderInfo {
        final boolean enableShaders;
        final String shaderFile;
        final String shaderOptions;
        final long sizeShader;
        final long sizeOptions;
        final String shaderHash;
        final String clientVersion;

        PlayerShaderInfo(boolean enableShaders, String shaderFile, String shaderOptions, long sizeShader, long sizeOptions, String shaderHash, String clientVersion) {
            this.enableShaders = enableShaders;
            this.shaderFile = shaderFile;
            this.shaderOptions = shaderOptions;
            this.sizeShader = sizeShader;
            this.sizeOptions = sizeOptions;
            this.shaderHash = shaderHash;
            this.clientVersion = clientVersion;
        }

        /**
         * Used for the log line written when a report arrives.
         */
        @Override public String toString() {
            return (enableShaders ? "[ON]" : "[OFF]") + " " + shaderFile + " | " + shaderOptions + " | " + sizeShader + " | " + sizeOptions + " | hash=" + shaderHash + " | ver=" + clientVersion;
        }
    }

    /**
     * Registered once in onEnable; it shares the plugin's maps and config.
     */
    private class SSGEListener implements Listener {
        /**
         * Clears all per-session state, so a rejoin starts unverified with no report. Exemption is
         * name-based and is not affected.
         */
        @EventHandler public void onQuit(PlayerQuitEvent e) {
            UUID id = e.getPlayer().getUniqueId();
            lastReceived.remove(id);
            lastInfo.remove(id);
            verifiedPlayers.remove(id);
        }

        /**
         * The link goes out first; the check runs after the configured delay, which gives the
         * client time to send its report.
         */
        @EventHandler public void onJoin(PlayerJoinEvent e) {
            Player pl = e.getPlayer();
            // send the current link so client can prepare/show it if it wants
            sendLinkToClient(pl, cfg.getString("link", ""));
            scheduleHandshakeCheck(pl, handshakeDelaySeconds);
        }
    }
}

/*
 * Drives the SSGE plug-in end to end: each test builds a fresh Server in a temporary root, may
 * write config/ssge.yml first, then loads the plug-in from the test classpath's plugin.yml so that
 * it is enabled at once. Players join listening on the channels their client would. The client's
 * reports are encoded and dispatched on the info channel, and server.tick moves the clock that
 * runs scheduled tasks. Every line the server shows, whether chat, plug-in messages, kicks or the
 * plug-in's log, lands in out, and the tests assert on those lines and on isOnline.
 */
package org.tordania.ssge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Runs SSGE as the stand-in server loads it from plugin.yml, in a temporary server root. */
class SSGEPluginTest {
    /**
     * Channel the client reports on; send dispatches every report here, and join makes a player
     * listen on it.
     */
    static final String INFO = "ssge:shader_info";
    static final String LINK = "ssge:shader_link";
    /**
     * Reference values that sendMatching reports exactly, with Carol on the exempt list.
     */
    static final String MATCHING = "shader_file: a.zip\nshader_options: a.txt\nsize_shader: 10\nsize_options: 20\n"
            + "shader_hash: ABC\nlink: https://l\nexempt_players: [Carol]\n";
    static final String MISSING_MOD = "kicked: Client SSGE mod";
    /**
     * The kick text ends with the yellow colour code and then the link from MATCHING.
     */
    static final String DOWNLOAD = "kicked: Your shader/shader settings do not meet the server requirements. "
            + "Download the required shader and settings: \u00a7ehttps://l";

    /**
     * A fresh root for each test, so no config file carries over between tests.
     */
    @TempDir File root;
    final List<String> out = new ArrayList<>();
    Server server;

    /**
     * A null config leaves any existing config/ssge.yml as it is; each call builds a new Server,
     * which also becomes the one Bukkit returns.
     */
    void start(String config) throws Exception {
        if (config != null) writeConfig(config);
        server = new Server(root, out::add);
        enable();
    }

    void enable() throws Exception {
        // Uses the test's own class loader, so the plug-in's classes come from the build, and
        // PluginManager enables it at once.
        server.getPluginManager().loadPlugin(getClass().getResource("/plugin.yml"), getClass().getClassLoader());
    }

    void writeConfig(String config) throws IOException {
        // Files.writeString does not create parent folders, so the config folder must exist first.
        new File(root, "config").mkdirs();
        Files.writeString(new File(root, "config/ssge.yml").toPath(), config);
    }

    Player join(String name) {
        // Listens on both channels like a client with the mod; server.join(name) with no channels
        // stands for a client without it, whose shader_link messages are not shown.
        return server.join(name, INFO, LINK);
    }

    /** Sends the fields as the client mod writes them: boolean, UTF, UTF, long, long, UTF, UTF. */
    void send(Player player, Object... fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        for (Object f : fields) {
            // Only Boolean, Long and String are accepted; an Integer would fail the String cast,
            // which is why sizes are written as 10L.
            if (f instanceof Boolean b) data.writeBoolean(b);
            else if (f instanceof Long l) data.writeLong(l);
            else data.writeUTF((String) f);
        }
        server.getMessenger().dispatchIncomingMessage(player, INFO, bytes.toByteArray());
    }

    void sendMatching(Player player) throws IOException {
        // Every value equals MATCHING, with client version 1.0-release.
        send(player, true, "a.zip", "a.txt", 10L, 20L, "ABC", "1.0-release");
    }

    long count(String text) {
        // Counts matching lines, so a message shown twice counts twice.
        return out.stream().filter(line -> line.contains(text)).count();
    }

    @Test void enableWritesTheDefaultConfigAndKeepsAnExistingOne() throws Exception {
        start(null);
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(new File(root, "config/ssge.yml"));
        assertEquals("https://example.com/download-shader-with-config", cfg.getString("link", null));
        assertEquals("", cfg.getString("shader_hash", null));
        assertEquals(0, cfg.getInt("size_shader", -1));
        assertTrue(cfg.getBoolean("require_enabled", false) && cfg.getBoolean("require_shader", false)
                && cfg.getBoolean("require_options", false));
        assertEquals(List.of(), cfg.getStringList("exempt_players"));
        assertTrue(out.contains("[SSGE] SSGE enabled, using channel ssge:shader_info"));

        // A second start over the same root must leave an existing file untouched, even when it
        // holds a single key.
        writeConfig("link: kept\n");
        start(null);
        assertEquals("link: kept\n", Files.readString(new File(root, "config/ssge.yml").toPath()));
    }

    @Test void joinSendsTheLinkThenKicksAClientWithoutTheModUnlessExempt() throws Exception {
        start(MATCHING);
        // Bob listens only for the link and carol on no channel; neither ever reports.
        Player bob = server.join("Bob", LINK);
        Player carol = server.join("carol");
        assertTrue(out.contains("Bob <- ssge:shader_link: https://l"));
        // Default delay: Bob is still online after 19 ticks and kicked on the 20th, one second at
        // 20 ticks per second.
        server.tick(19);
        assertTrue(bob.isOnline());
        server.tick(1);
        assertFalse(bob.isOnline());
        assertEquals(1, count("Bob " + MISSING_MOD));
        // carol stays although the exempt list spells Carol, so the name match is expected to
        // ignore case.
        assertTrue(carol.isOnline());
    }

    @Test void handshakeDelayComesFromTheConfig() throws Exception {
        // Two seconds is 40 ticks: online after 39, kicked on the 40th.
        start(MATCHING + "handshake_delay_seconds: 2\n");
        Player bob = server.join("Bob");
        server.tick(39);
        assertTrue(bob.isOnline());
        server.tick(1);
        assertFalse(bob.isOnline());
    }

    @Test void matchingInfoVerifiesAndALaterMismatchKicks() throws Exception {
        start(MATCHING);
        Player bob = join("Bob");
        Player carol = join("Carol");
        sendMatching(bob);
        sendMatching(carol);
        server.tick(100);
        assertTrue(bob.isOnline() && carol.isOnline());

        // After both were verified, a report differing only in shader file sends the link again
        // and kicks 20 ticks later unless the player is exempt.
        send(bob, true, "b.zip", "a.txt", 10L, 20L, "ABC", "1.0-release");
        send(carol, true, "b.zip", "a.txt", 10L, 20L, "ABC", "1.0-release");
        // Two link lines: one on join and one for the mismatch.
        assertEquals(2, count("Bob <- ssge:shader_link"));
        server.tick(19);
        assertTrue(bob.isOnline());
        server.tick(1);
        assertEquals(1, count("Bob " + DOWNLOAD));
        assertTrue(carol.isOnline());
        assertTrue(out.contains("[SSGE] Player Carol is exempted; skipping kick."));
    }

    @Test void handshakeJudgesTheStoredInfo() throws Exception {
        start(MATCHING);
        Player bob = join("Bob");
        Player dan = join("Dan");
        Player eve = server.join("Eve");
        join("Fay");
        // Bob's options differ, Dan's client version differs, Eve sends a truncated report with no
        // channels, and Fay sends nothing.
        send(bob, true, "a.zip", "b.txt", 10L, 20L, "ABC", "1.0-release");
        send(dan, true, "a.zip", "a.txt", 10L, 20L, "ABC", "0.9");
        send(eve, true, "a.zip", "a.txt", 10L);
        // After 20 ticks only Eve is gone, as a client without the mod, while Bob has had the link
        // again.
        server.tick(20);
        assertEquals(2, count("Bob <- ssge:shader_link"));
        assertTrue(bob.isOnline() && dan.isOnline());
        assertEquals(1, count("Eve " + MISSING_MOD));
        // Twenty ticks later Bob and Fay get the download kick and Dan the version kick.
        server.tick(20);
        assertEquals(1, count("Bob " + DOWNLOAD));
        assertEquals(1, count("Dan kicked: SSGE client version mismatch."));
        assertEquals(1, count("Fay " + DOWNLOAD));
    }

    /**
     * Each row gives an extra config line, a report and whether the player stays: the hash abc
     * passes against ABC but ABD fails, a require_ flag set false waives its part (a wrong file of
     * size 99 passes), size_shader 0 against 10 fails, size_options 0 against 0 passes, and an
     * empty hash against an empty report fails.
     */
    @ParameterizedTest
    @CsvSource({
        "'',                        true,  a.zip, a.txt, 10, 20, abc, true",
        "'',                        false, a.zip, a.txt, 10, 20, ABC, false",
        "'require_enabled: false',  false, a.zip, a.txt, 10, 20, ABC, true",
        "'require_shader: false',   true,  b.zip, a.txt, 99, 20, ABC, true",
        "'',                        true,  b.zip, a.txt, 10, 20, ABC, false",
        "'',                        true,  a.zip, a.txt, 11, 20, ABC, false",
        "'require_options: false',  true,  a.zip, b.txt, 10, 99, ABC, true",
        "'size_shader: 0',          true,  a.zip, a.txt, 10, 20, ABC, false",
        "'size_options: 0',         true,  a.zip, a.txt, 10, 0,  ABC, true",
        "'shader_hash: \"\"',       true,  a.zip, a.txt, 10, 20, '', false",
        "'',                        true,  a.zip, a.txt, 10, 20, ABD, false",
    })
    void matchRules(String extra, boolean enabled, String file, String options, long size, long sizeOptions,
            String hash, boolean passes) throws Exception {
        // Drops the MATCHING line whose key the extra line sets, then appends it: for size_shader:
        // 0 the line size_shader: 10 goes, while an empty extra gives the pattern ^: and removes
        // nothing.
        start(MATCHING.replaceAll("(?m)^" + extra.split(":")[0] + ":.*\n", "") + extra + "\n");
        Player bob = join("Bob");
        send(bob, enabled, file, options, size, sizeOptions, hash, "1.0-release");
        server.tick(40);
        assertEquals(passes, bob.isOnline());
    }

    @Test void reloadCommandChecksPermissionAndUsage() throws Exception {
        start(MATCHING);
        Player bob = join("Bob");
        server.dispatchCommand(bob, "ssge reload");
        // Player.hasPermission is true only for ops, so Bob is refused.
        assertTrue(out.contains("Bob chat: \u00a7cYou don't have permission to perform this command."));
        // Both are answered with the usage from plugin.yml, which Command.execute sends when
        // onCommand returns false.
        server.dispatchCommand(bob, "ssge");
        server.dispatchCommand(bob, "ssge other");
        assertEquals(2, count("Bob chat: /ssge reload"));
        assertFalse(out.contains("[SSGE] SSGE config reloaded successfully."));

        bob.setOp(true);
        server.dispatchCommand(bob, "ssge reload");
        assertTrue(out.contains("Bob chat: \u00a7aSSGE config reloaded."));
        // The console holds every permission, and its messages show without a name prefix.
        server.dispatchCommand(server.console, "ssge reload");
        assertTrue(out.contains("\u00a7aSSGE config reloaded."));
    }

    @Test void reloadJudgesOnlinePlayersAgainstTheEditedConfig() throws Exception {
        start(MATCHING);
        Player bob = join("Bob");
        Player eve = join("Eve");
        sendMatching(bob);
        sendMatching(eve);
        server.tick(40);
        Player dan = join("Dan");
        // Dan reports the hash NEW before the config has it, so he fails for now.
        send(dan, true, "a.zip", "a.txt", 10L, 20L, "NEW", "1.0-release");

        // Editing the file changes nothing until the reload; the new exempt list spells eve in
        // lower case.
        writeConfig(MATCHING.replace("ABC", "NEW").replace("[Carol]", "[eve]"));
        server.dispatchCommand(server.console, "ssge reload");
        assertTrue(out.contains("[SSGE] Player Dan now passes shader check (after reload)."));
        assertTrue(out.contains("[SSGE] Player Eve is exempt after reload."));
        // Eve's mismatching report logs the kick line, yet she stays online as exempt.
        send(eve, false, "a.zip", "a.txt", 10L, 20L, "NEW", "1.0-release");
        assertTrue(out.contains("[SSGE] Verified player Eve no longer matches config -> kicking."));
        server.tick(20);
        // Bob was verified against ABC, so after the reload he is kicked 20 ticks later.
        assertEquals(1, count("Bob kicked: Your shader"));
        assertTrue(dan.isOnline() && eve.isOnline());
    }

    @Test void aPlayerWhoRejoinsIsJudgedAfresh() throws Exception {
        start(MATCHING);
        Player bob = join("Bob");
        sendMatching(bob);
        server.tick(40);
        // Joining again gives a new Player with no channels and no report, so the earlier
        // verification must not carry over.
        server.quit(bob);
        Player again = server.join("Bob");
        server.tick(20);
        assertFalse(again.isOnline());
        assertEquals(1, count("Bob " + MISSING_MOD));
    }

    @Test void serverReloadChecksThePlayersOnlineAndDisableDropsChannels() throws Exception {
        start(MATCHING);
        Player bob = server.join("Bob", LINK);
        // Drops the plug-in's channels, listeners, commands and pending tasks, so the one-field
        // report below reaches no listener and logs no parse error.
        server.getPluginManager().disablePlugins();
        assertTrue(out.contains("[SSGE] SSGE disabled."));
        send(bob, true);
        assertEquals(0, count("Error parsing plugin message"));

        // Enabling again with Bob online sends him the link a second time, and since he never
        // reports he is kicked 20 ticks later.
        enable();
        assertEquals(2, count("Bob <- ssge:shader_link"));
        server.tick(20);
        assertEquals(1, count("Bob " + MISSING_MOD));
    }
}

/*
 * Drives the TPSTab plugin end to end through the Server stub. Before each test, a fresh server
 * over a temporary folder loads the plugin from the build output and has Alice and Bob join.
 * Console lines go through run, and one second of server time goes through second. Both return and
 * clear what the server and its players printed since the last call, so each assertion sees only
 * its own step's output.
 */
package com.example.tpstab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.Server;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// TPSTab as the server stand-in loads it; Alice is a player, Bob an operator.
class TPSTabPluginTest {

    /**
     * Alice's line at 30 ms and 20 TPS: the labels are §f (white) and the values §a (green), and
     * MSPT is 1000 / 20 = 50.00.
     */
    private static final String ALICE_LINE = "§fPing: §a30 ms §fTPS: §a20.00 §fMSPT: §a50.00 ms\n";
    @TempDir
    File folder;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Server server;

    @BeforeEach
    void start() throws Exception {
        // Autoflush and UTF-8 keep each § code intact when output() decodes the bytes.
        server = new Server(folder, new PrintStream(out, true, StandardCharsets.UTF_8));
        // Reads plugin.yml and the plugin classes from the build output, so the main sources must
        // be compiled first.
        server.load(new File("target/classes"));
        server.console("join Alice 30");
        server.console("join Bob 200 op");
    }

    private String run(String line) {
        server.console(line);
        return output();
    }

    // 20 ticks: the update task runs once, on the first.
    private String second(double tps) {
        // Only this slot is set by hand; the stub's own measuring loop runs only from its main,
        // never in these tests.
        server.recentTps[0] = tps;
        for (int tick = 0; tick < 20; tick++) {
            server.tick();
        }
        return output();
    }

    private String output() {
        String text = out.toString(StandardCharsets.UTF_8);
        // Clearing here makes the next run or second return only new output.
        out.reset();
        return text;
    }

    @Test
    void startWritesTheFilesAndShowsTheFooter() {
        assertTrue(new File(folder, "plugins/TPSTab/config.yml").isFile());
        assertTrue(new File(folder, "plugins/TPSTab/lang/messages_en.yml").isFile());
        // The first update prints Alice's footer, since the stub prints a footer only when it
        // changes.
        assertTrue(second(20).contains("[Alice footer] " + ALICE_LINE));
    }

    @Test
    void footerColoursFollowTheBands() {
        run("join Carol 100");
        String footers = second(20);
        // Ping bands from these joins: 30 ms is green, 100 ms yellow and 200 ms red.
        assertTrue(footers.contains("[Carol footer] §fPing: §e100 ms"));
        assertTrue(footers.contains("[Bob footer] §fPing: §c200 ms"));
        // MSPT follows 1000 / TPS, so 15 gives 66.67, yellow like the TPS.
        assertTrue(second(15).contains("§fTPS: §e15.00 §fMSPT: §e66.67 ms"));
        assertTrue(second(5).contains("§fTPS: §c5.00 §fMSPT: §c200.00 ms"));
        // At 0 TPS the MSPT shows as N/A, in green.
        assertTrue(second(0).contains("§fTPS: §c0.00 §fMSPT: §aN/A ms"));
    }

    @Test
    void reloadReadsTheSettingsAgain() throws Exception {
        // Only show-ping is left, set to false, so after the reload the footer starts with TPS.
        Files.writeString(new File(folder, "plugins/TPSTab/config.yml").toPath(), "settings:\n  show-ping: false");
        assertEquals("§aReloaded.\n", run("tpstab reload"));
        assertTrue(second(20).contains("[Alice footer] §fTPS: "));
        assertEquals("[Alice] §cNo permission.\n", run("as Alice tpstab reload"));
    }

    @Test
    void hotbarTogglesTheActionBar() {
        // The stub strips one leading slash, so /tpstab and tpstab reach the same command.
        assertEquals("[Alice] §aAction bar enabled.\n", run("as Alice /tpstab hotbar"));
        assertTrue(second(20).contains("[Alice action bar] " + ALICE_LINE));
        assertEquals("[Alice] §aAction bar disabled.\n", run("as Alice tpstab hotbar"));
        assertFalse(second(20).contains("action bar"));
        // The stub console holds every permission, yet hotbar still refuses it.
        assertEquals("§cNo permission.\n", run("tpstab hotbar"));
    }

    @Test
    void helpListsTheCommandsAndOtherArgumentsGetTheUsage() {
        String help = run("tpstab");
        assertEquals(help, run("tpstab help"));
        assertTrue(help.endsWith("§6/tpstab help§f - This list\n§6/tpstab reload§f - Reload settings\n"
                + "§6/tpstab hotbar§f - Toggle the action bar\n§6/tpstab cpu§f - CPU and memory use\n"));
        assertEquals("/tpstab [help|reload|hotbar|cpu]\n", run("tpstab nonsense"));
    }

    @Test
    void cpuShowsUsageAndMemoryToOperatorsOnly() {
        assertTrue(run("as Bob tpstab cpu").matches(
                "(?s).*CPU usage: -?[\\d.]+%(\n\\[Bob] §a(Total|Used|Free) memory: [\\d.]+ [KMG]?B){3}\n"));
        assertEquals("[Alice] §cNo permission.\n", run("as Alice tpstab cpu"));
    }

    @Test
    void tabCompletesTheFirstArgument() {
        // Tab lines split keeping empty strings, so "tpstab " gives args [""], which matches every
        // option.
        assertEquals("[help, reload, hotbar, cpu]\n", run("tab tpstab "));
        // The prefix h keeps help and hotbar, in list order.
        assertEquals("[help, hotbar]\n", run("tab tpstab h"));
        assertEquals("[]\n", run("tab tpstab x"));
    }
}

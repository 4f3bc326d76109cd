/*
 * Each test enables the plug-in on a new Server over an empty temporary folder, which receives the
 * default config.yml, and then types actions through run. Assertions search the joined output,
 * where a count of 3 means a message reached all three players. configure rewrites the copied file
 * and reloads it through the console, and tick actions advance the stub scheduler to reach vote
 * timeouts.
 */
package com.elnotor.dirtsleep;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.bukkit.Server;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Enables the plug-in in the stand-in server from plugin.yml and config.yml on the class path,
 * with three players in a world at night, and drives it by typed commands, completions and ticks.
 */
class DirtSleepPluginTest {

    /**
     * JUnit makes a fresh directory per test and keeps it for the whole test, so a second enable
     * in one test finds the edited config.yml.
     */
    @TempDir
    File plugins;

    private Server server;

    @BeforeEach
    void enable() throws Exception {
        // The constructor repoints the static Bukkit accessors, so after a second enable the
        // scheduler and player lookups reach the new server.
        server = new Server(getClass().getClassLoader(), plugins);
        run("world world", "join alice world", "join bob world", "join carol world", "time world 13000");
    }

    private String run(String... actions) {
        StringBuilder out = new StringBuilder();
        for (String action : actions) {
            out.append(server.run(action)).append('\n');
        }
        return out.toString();
    }

    /**
     * Sets a key in every section of the written config.yml, then reloads.
     */
    private void configure(String key, String value) throws IOException {
        Path file = plugins.toPath().resolve("DirtSleep/config.yml");
        // Multiline mode anchors the pattern at each line start, so the key is replaced in every
        // section with its indentation kept: for key enabled, "  enabled: true" becomes "
        // enabled: false".
        Files.writeString(file, Files.readString(file).replaceAll("(?m)^(\\s*" + key + ":).*$", "$1 " + value));
        run("say console /dirtsleep reload");
    }

    private static int count(String out, String text) {
        // A limit of -1 keeps trailing empty pieces, so a match at the very end still counts:
        // "ab,ab" split on "ab" gives three pieces, hence two matches.
        return out.split(Pattern.quote(text), -1).length - 1;
    }

    @Test
    void enableWritesConfigAndDisableCancelsTimeouts() {
        assertTrue(new File(plugins, "DirtSleep/config.yml").isFile());
        // 600 ticks is the default vote length, so the expiry message stays away only if disabling
        // cancelled the pending timeout.
        assertFalse(run("say alice /voteday", "disable", "tick 600").contains("expired"));
    }

    @Test
    void editedConfigSurvivesSecondEnable() throws Exception {
        configure("only-during-night", "false");
        enable();
        assertTrue(run("time world 6000", "say alice /voteday").contains("started a vote to make it day"));
    }

    @Test
    void dayVoteStartsForEveryPlayerWithClickableButtons() {
        String out = run("say alice /voteday");
        // Alice's start counts as her yes, and three eligible players need 2.
        assertEquals(3, count(out, "alice started a vote to make it day. \u00a7aYes: 1 \u00a7cNo: 0 \u00a77(needs 2)"));
        assertEquals(3, count(out, "Click to vote:"));
        // The stub player serialises components to JSON: the yes button runs "/voteday yes",
        // followed by a gray space and a red button running "/voteday no".
        assertEquals(3, count(out, "\"value\":\"/voteday yes\"},\"extra\":[{\"color\":\"gray\",\"text\":\" \"},"
                + "{\"color\":\"red\",\"clickEvent\":{\"action\":\"run_command\",\"value\":\"/voteday no\"}"));
    }

    @Test
    void dayVoteRefusals() throws IOException {
        assertTrue(run("say console /voteday").contains("console: \u00a7cOnly players can use /voteday."));
        run("say alice /voteday");
        assertTrue(run("say bob /voteday").contains("bob: \u00a78[\u00a7bDirtSleep\u00a78] \u00a77\u00a7cA vote is already running"));
        configure("worlds", "[other]");
        assertTrue(run("say alice /voteday").contains("Votes are disabled in this world."));
        // Every enabled key is rewritten, so day and night votes are both switched off.
        configure("enabled", "false");
        assertTrue(run("say alice /voteday").contains("Day votes are disabled."));
        assertTrue(run("say alice /votenight").contains("Night votes are disabled."));
    }

    @Test
    void votingAgainReplacesTheChoiceAndPassingMakesDay() {
        run("storm world", "say alice /voteday");
        // Her new choice replaces the old one, so yes 1 no 0 becomes yes 0 no 1.
        String out = run("say alice /voteday no");
        assertTrue(out.contains("alice: \u00a78[\u00a7bDirtSleep\u00a78] \u00a77\u00a7cYou voted no."));
        assertEquals(3, count(out, "Day vote: \u00a7aYes: 0 \u00a7cNo: 1"));
        // Bob's yes gives yes 1 no 1, and alice switching back gives yes 2 no 0, meeting the 2
        // needed, so time becomes 1000 and the storm is cleared.
        out = run("say bob /voteday yes", "say alice /voteday yes");
        assertTrue(out.contains("Day vote: \u00a7aYes: 2 \u00a7cNo: 0"));
        assertEquals(3, count(out, "Good morning!"));
        assertTrue(out.contains("time 1000, storm false, thundering false"));
        assertTrue(run("say bob /voteday yes").contains("No vote is running in this world."));
    }

    @Test
    void voteFailsEarlyOnNoVotesAndRefusesTheWrongCommand() {
        run("say alice /voteday");
        assertTrue(run("say bob /votenight yes").contains("A different vote is running"));
        assertFalse(run("say bob /voteday no").contains("The vote failed."));
        // After bob's no the tally is yes 1 no 1 with carol still to vote, so yes could still
        // reach 2; carol's no ends the voting at one yes and the vote fails.
        assertEquals(3, count(run("say carol /voteday no"), "The vote failed."));
    }

    @Test
    void nightVotePassesAndLeavesTheWeather() {
        String out = run("time world 6000", "storm world", "say alice /votenight");
        assertEquals(3, count(out, "alice started a vote to make it night."));
        assertEquals(3, count(out, "\"value\":\"/votenight yes\""));
        out = run("say bob /votenight yes");
        assertTrue(out.contains("Night vote: \u00a7aYes: 2"));
        assertEquals(3, count(out, "Good night!"));
        // Time becomes 13000 but the storm and thunder stay, unlike after a passed day vote.
        assertTrue(out.contains("time 13000, storm true, thundering true"));
    }

    @Test
    void voteExpiresAfterItsDurationWithAFiveSecondFloor() throws IOException {
        run("say alice /voteday");
        // The 600th tick brings the expiry, so the default length is 600 ticks, 30 seconds at 20
        // ticks a second.
        assertFalse(run("tick 599").contains("expired"));
        assertEquals(3, count(run("tick 1"), "The day vote expired."));
        // One second would be 20 ticks, yet expiry comes only at tick 100, the five-second floor.
        configure("duration-seconds", "1");
        run("time world 6000", "say alice /votenight");
        assertFalse(run("tick 99").contains("expired"));
        assertTrue(run("tick 1").contains("The night vote expired."));
    }

    @Test
    void endedVoteCancelsItsTimeout() {
        // The first vote passes at tick 0 and a second starts at tick 300; tick 600, when the
        // first timeout was due, stays quiet, and tick 900 ends the second vote's own 600.
        run("say alice /voteday", "say bob /voteday yes", "tick 300", "time world 13000", "say alice /voteday");
        assertFalse(run("tick 300").contains("expired"));
        assertTrue(run("tick 300").contains("The day vote expired."));
    }

    @Test
    void requiredVotesForms() throws IOException {
        run("join dave world", "join erin world", "join frank world", "join gina world");
        assertTrue(run("say alice /voteday").contains("(needs 4)"));
        configure("required-votes", "3");
        assertTrue(run("say alice /voteday").contains("(needs 3)"));
        // Zero, zero percent and unreadable text each give a requirement of 1, which alice's own
        // yes meets, so the vote passes at once and time is set back to night each round.
        for (String required : new String[] {"0", "0%", "abc"}) {
            configure("required-votes", required);
            assertTrue(run("time world 13000", "say alice /voteday").contains("(needs 1)"));
        }
    }

    @Test
    void spectatorsAndBypassHoldersAreNotEligible() throws IOException {
        // Carol as spectator and dave with the bypass permission leave four eligible players,
        // needing 2, and dave's yes is not counted.
        run("join dave world", "join erin world", "join frank world", "gamemode carol SPECTATOR", "permit dave dirtsleep.bypass");
        assertTrue(run("say bob /voteday").contains("(needs 2)"));
        assertTrue(run("say dave /voteday yes").contains("Day vote: \u00a7aYes: 1"));
        // With the exclusion off, five players need 3 and dave's yes makes 2.
        configure("exclude-bypass", "false");
        String out = run("say bob /voteday", "say dave /voteday yes");
        assertTrue(out.contains("(needs 3)") && out.contains("Day vote: \u00a7aYes: 2"));
    }

    @Test
    void timeWindowsAtTheirEdgesAndOnlyNormalWorlds() {
        // With alice alone any vote needs 1 and passes on her own start, so each line tests only
        // the window: day votes from 12542, night votes up to 12541.
        run("quit bob", "quit carol");
        assertTrue(run("time world 12541", "say alice /voteday").contains("You can only vote for day at night."));
        assertTrue(run("time world 12542", "say alice /voteday").contains("Good morning!"));
        assertTrue(run("time world 23999", "say alice /voteday").contains("Good morning!"));
        assertTrue(run("time world 0", "say alice /votenight").contains("Good night!"));
        assertTrue(run("time world 12541", "say alice /votenight").contains("Good night!"));
        assertTrue(run("time world 12542", "say alice /votenight").contains("You can only vote for night during the day."));
        String out = run("world nether NETHER", "move alice nether", "time nether 13000", "say alice /voteday");
        assertTrue(out.contains("You can only vote for day at night."));
    }

    @Test
    void votesOfPlayersWhoLeftAreDropped() {
        run("join dave world", "join erin world", "world nether NETHER", "say alice /voteday", "say bob /voteday yes");
        // Each step drops one earlier yes, by quitting, by changing world or by turning spectator,
        // while another player adds one, so yes stays at 2.
        assertTrue(run("quit bob", "say carol /voteday yes").contains("Day vote: \u00a7aYes: 2 \u00a7cNo: 0"));
        assertTrue(run("move carol nether", "say dave /voteday yes").contains("Day vote: \u00a7aYes: 2 \u00a7cNo: 0"));
        assertTrue(run("gamemode dave SPECTATOR", "say erin /voteday yes").contains("Day vote: \u00a7aYes: 2 \u00a7cNo: 0"));
    }

    @Test
    void reloadNeedsAdminAndDropsVotesSilently() {
        assertTrue(run("say alice /dirtsleep reload").contains("alice: \u00a78[\u00a7bDirtSleep\u00a78] \u00a77\u00a7cYou do not have permission."));
        assertTrue(run("say alice /dirtsleep").contains("Usage: /dirtsleep reload"));
        run("say alice /voteday", "permit alice dirtsleep.admin");
        String out = run("say alice /dirtsleep reload");
        // Only the reply carries the prefix; the dropped vote sends no message to anyone.
        assertEquals(1, count(out, "DirtSleep"));
        assertTrue(out.contains("Config reloaded."));
        assertFalse(run("tick 600").contains("expired"));
        assertTrue(run("say bob /voteday").contains("bob started a vote"));
    }

    @Test
    void tabCompletesTheFirstArgumentByPrefix() {
        // The upper-case prefix still matches, so case is ignored.
        assertTrue(run("tab alice /dirtsleep RE").contains("completions: [reload]"));
        // The trailing space gives an empty argument, which every option matches.
        assertTrue(run("tab alice /voteday ").contains("completions: [yes, no]"));
        assertTrue(run("tab alice /votenight N").contains("completions: [no]"));
        assertTrue(run("tab alice /voteday yes ").contains("completions: []"));
    }
}

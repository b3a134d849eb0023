/*
 * Drives the client through the Host harness to check start-up and the main menu. The shared
 * helper answers the splash's sound question, then waits through each state until the menu. The
 * tests then read fields by name to check the sound flag, the music player and the menu's index.
 */
package com.client.siege;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1 (start) and job 2 (the main menu's ring). */
public class StartTest {

    private static void startAnswering(int soundKey) throws Exception {
        Host.start();
        assertEquals("the splash comes first", 110, Host.state(Host.screen()));
        // Pressing too early could miss the question, so it waits for the screen's tick to reach
        // 10, for up to ten seconds.
        Host.until("the sound question shows", new Host.Check() {
            public boolean ok() throws Exception {
                return Host.num(Host.screen(), "tick") >= 10;
            }
        }, 10000);
        Host.press(soundKey);
        Host.untilState(111, 5000);
        Host.untilState(9, 15000);
        // State 9 only moves on after a RIGHT press, so the helper ends on the menu, state 1.
        Host.press(Host.RIGHT);
        Host.untilState(1, 5000);
    }

    @Test
    public void soundOnAtTheSplashPlaysTheLogoThenTheMenu() throws Exception {
        startAnswering(Host.LSK);
        assertTrue(((Boolean) Host.stat("com.client.siege.BaseScreen", "soundOn")).booleanValue());
        assertNotNull("music was started", Host.get(Host.stat("com.client.siege.BaseScreen", "sound"), "player"));
    }

    @Test
    public void soundOffAtTheSplashStillReachesTheMenu() throws Exception {
        startAnswering(Host.RSK);
        assertFalse(((Boolean) Host.stat("com.client.siege.BaseScreen", "soundOn")).booleanValue());
        assertNull("no music", Host.get(Host.stat("com.client.siege.BaseScreen", "sound"), "player"));
    }

    @Test
    public void theMenuRingTurnsBothWays() throws Exception {
        Host.toMenu(Host.RSK);
        Object menu = Host.screen();
        assertEquals(0, Host.num(menu, "menuIndex"));
        Host.press(Host.LEFT);
        assertEquals("back from the first item is the last", 7, Host.num(menu, "menuIndex"));
        Host.press(Host.RIGHT);
        assertEquals(0, Host.num(menu, "menuIndex"));
        // DOWN, '6' and '8' each step forward once, so 0 becomes 3.
        Host.press(Host.DOWN);
        Host.press('6');
        Host.press('8');
        assertEquals(3, Host.num(menu, "menuIndex"));
        // UP, '4' and '2' each step back once, so 3 returns to 0.
        Host.press(Host.UP);
        Host.press('4');
        Host.press('2');
        assertEquals(0, Host.num(menu, "menuIndex"));
        // From 0, eight RIGHT steps wrap past 7 back to 0, matching the eight items implied by
        // LEFT giving 7.
        for (int i = 0; i < 8; i++) {
            Host.press(Host.RIGHT);
        }
        assertEquals("eight steps go round", 0, Host.num(menu, "menuIndex"));
        assertEquals(1, Host.state(menu));
    }
}

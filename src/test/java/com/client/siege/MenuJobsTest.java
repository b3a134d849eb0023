/*
 * Tests the main menu, save slots, the challenge, the pause menu, the text pages, sound, leaving
 * the game, persistence and the packet classes, each from a fresh MIDlet started through Host.
 * setProgress writes save data directly by reflection so a test can set up slot contents before
 * pressing keys. Assertions then read state fields, saved values and static flags. Tests that end
 * the MIDlet sleep afterwards so it has stopped before the next test starts.
 */
package com.client.siege;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.PacketBuilder;
import unnamed.PacketReader;

/** Jobs 3, 4 and 9 to 15, from the game's start. */
public class MenuJobsTest {
    private static final int ST_BATTLE = 5, ST_SELECT = 6;

    private static void menuItem(int index) throws Exception {
        // The count starts from wherever the menu cursor currently stands, so the same index can
        // open different items. On a fresh menu 2 opens more games, but right after help it
        // reaches about.
        for (int i = 0; i < index; i++) {
            Host.press(Host.RIGHT);
        }
        Host.press(Host.FIRE);
    }

    private static void setProgress(int mode, int a, int b, int c) throws Exception {
        Object save = Host.stat("unnamed.GameState", "saveData");
        // The slot index times three gives the offset into SaveData.values. selectSlot(1) writes
        // values[3..5], and selectSlot(3) writes the challenge at values[9..] with its best at
        // values[12].
        Host.call(save, "selectSlot", Integer.valueOf(mode));
        Host.call(save, "setProgress", Integer.valueOf(a), Integer.valueOf(b), Integer.valueOf(c));
        // Saved at once, so the values are in the record store before the keys that read them.
        Host.call(save, "save");
    }

    private static boolean soundOn() throws Exception {
        return ((Boolean) Host.stat("com.client.siege.BaseScreen", "soundOn")).booleanValue();
    }

    private static int playerState() throws Exception {
        // Read through the sound object's player; the music test treats 400 as playing.
        return ((Integer) Host.call(Host.get(Host.stat("com.client.siege.BaseScreen", "sound"), "player"), "getState")).intValue();
    }

    private static String page() throws Exception {
        Object screen = Host.screen();
        assertEquals("com.client.siege.ExtraMenu", screen.getClass().getName());
        // Checks that the current screen really is ExtraMenu before reading its pager text.
        return (String) Host.get(Host.get(screen, "page"), "text");
    }

    private static boolean exitRequested() throws Exception {
        return ((Boolean) Host.stat("unnamed.GameCanvas", "exitRequested")).booleanValue();
    }

    @Test
    public void aNewGameTellsTheStoryThenEachSlotStartsFromItsProgress() throws Exception {
        Host.toMenu(Host.RSK);
        menuItem(0);
        Host.untilState(11, 3000);
        final Object story = Host.get(Host.screen(), "story");
        Host.until("the story reveals a line", new Host.Check() {
            public boolean ok() throws Exception {
                // Waits until at least one story line is shown before RSK skips the rest.
                return Host.num(story, "storyStep") >= 1;
            }
        }, 10000);
        Host.press(Host.RSK);
        Host.untilState(10, 3000);

        setProgress(2, 3, 2, 7);
        // UP then FIRE on the slot screen chooses reset all. Every slot then holds 1, 0, 0,
        // including slot 2, which setProgress had just filled.
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        int[] saved = Host.saved();
        for (int slot = 0; slot < 3; slot++) {
            assertEquals("reset all: slot " + slot, 1, saved[slot * 3]);
            assertEquals(0, saved[slot * 3 + 1]);
            assertEquals(0, saved[slot * 3 + 2]);
        }

        setProgress(1, 2, 3, 10);
        // Two DOWNs from reset all land on the second slot, whose values setProgress(1, 2, 3, 10)
        // just wrote. The battle starts at phase 2, step 3, row 10.
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.untilState(ST_SELECT, 20000);
        Object battle = Host.get(Host.screen(), "battle");
        assertEquals(2, Host.num(battle, "phase"));
        assertEquals(3, Host.num(battle, "step"));
        assertEquals(10, Host.num(battle, "stepRow"));
        int[][] script = (int[][]) Host.get(battle, "script");
        assertEquals("the step's head row", 2, script[10][0]);
    }

    @Test
    public void theChallengeContinuesOrRestartsFromItsRecord() throws Exception {
        Host.toMenu(Host.RSK);
        setProgress(3, 5, 0, 0);
        // The current record becomes 3, 3, 10, but the best stays at the earlier 5, as the restart
        // check below shows.
        setProgress(3, 3, 3, 10);
        menuItem(1);
        Host.untilState(10, 3000);
        // RSK goes back to the menu. The cursor is still on the challenge item, so FIRE returns to
        // its slot screen, and FIRE again continues the record.
        Host.press(Host.RSK);
        Host.untilState(1, 3000);
        Host.press(Host.FIRE);
        Host.untilState(10, 3000);
        Host.press(Host.FIRE);
        Host.untilState(ST_SELECT, 20000);
        Object screen = Host.screen();
        Object battle = Host.get(screen, "battle");
        assertEquals(1, Host.num(battle, "levelType"));
        assertEquals(3, Host.num(battle, "phase"));
        assertEquals(3, Host.num(battle, "step"));
        Object[] types = (Object[]) Host.get(battle, "plantTypes");
        for (int i = 0; i < types.length; i++) {
            assertEquals("every plant is open", 0, Host.num(types[i], "state"));
        }
        int[][] script = (int[][]) Host.get(battle, "script");
        // The row count depends on the script; the message gives it as five steps.
        assertEquals("script4 comes in five steps", 16, script.length);
        Object[] coming = (Object[]) Host.get(screen, "comingZombies");
        // The coming zombies must match stepZombies[3][3] element by element, indexed by phase and
        // step.
        int[][][] frames = (int[][][]) Host.stat("unnamed.ActorSprite", "stepZombies");
        for (int i = 0; i < coming.length; i++) {
            assertEquals(frames[3][3][i], Host.num(Host.get(coming[i], "prop"), "id"));
        }

        // RSK, UP, FIRE and LSK leave the selection screen through its menu and confirm, which
        // brings back the main menu.
        Host.press(Host.RSK);
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        Host.press(Host.LSK);
        Host.untilState(1, 3000);
        Host.press(Host.FIRE);
        Host.untilState(10, 3000);
        // DOWN on the challenge's slot screen is restart, which clears the current record to 0 but
        // leaves values[12].
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        int[] saved = Host.saved();
        assertEquals("restart zeroes the current record", 0, saved[9]);
        assertEquals(0, saved[10]);
        assertEquals("and keeps the best", 5, saved[12]);
        Host.untilState(ST_SELECT, 20000);
        // battle is the reference read before leaving, so this also shows the restarted challenge
        // reuses the same battle object.
        assertEquals(0, Host.num(battle, "phase"));
    }

    @Test
    public void thePauseMenuResumesRestartsShowsPagesSwitchesSoundAndLeaves() throws Exception {
        Object screen = BattleTest.toBattle();
        Host.press(Host.RSK);
        assertTrue(((Boolean) Host.get(screen, "menuOpen")).booleanValue());
        // Opening the pause menu sets the global paused flag, and FIRE on its first item clears it
        // again.
        assertTrue("the battle stops", ((Boolean) Host.stat("unnamed.GameState", "paused")).booleanValue());
        Host.press(Host.FIRE);
        assertFalse(((Boolean) Host.get(screen, "menuOpen")).booleanValue());
        assertFalse(((Boolean) Host.stat("unnamed.GameState", "paused")).booleanValue());

        Host.press(Host.RSK);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.untilState(ST_SELECT, 20000);
        // Restart keeps the same BattleScreen instance and takes it back to the step's selection
        // state.
        assertEquals("restart goes back to the step's selection", screen, Host.screen());

        Host.press(Host.RSK);
        // The pause menu is still open after each page returns, with its cursor left in place.
        // Each single DOWN after that moves to the next item: sound, about, then back.
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertTrue(page().startsWith("按键"));
        Host.press(Host.RSK);
        assertEquals(screen, Host.screen());
        boolean sound = soundOn();
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertEquals(!sound, soundOn());
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertTrue(page().startsWith("Siege"));
        Host.press(Host.RSK);
        assertEquals(screen, Host.screen());
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertTrue(((Boolean) Host.get(screen, "showBackPrompt")).booleanValue());
        Host.press(Host.RSK);
        // RSK on the back prompt answers no. FIRE then reopens it and LSK answers yes.
        assertFalse("no stays", ((Boolean) Host.get(screen, "showBackPrompt")).booleanValue());
        assertEquals(screen, Host.screen());
        Host.press(Host.FIRE);
        Host.press(Host.LSK);
        assertEquals(1, Host.state(Host.untilScreen("GameScreenController", 3000)));
    }

    @Test
    public void helpAboutAndExtrasScrollAndGoBack() throws Exception {
        Host.toMenu(Host.RSK);
        Object menu = Host.screen();
        menuItem(3);
        assertTrue(page().startsWith("按键"));
        Object pager = Host.get(Host.screen(), "page");
        Host.press(Host.DOWN);
        // topLine counts scrolled lines; DOWN and '8' both add one and UP takes it away.
        assertEquals("down scrolls", 1, Host.num(pager, "topLine"));
        Host.press(Host.UP);
        assertEquals(0, Host.num(pager, "topLine"));
        Host.press('8');
        assertEquals("8 scrolls down too", 1, Host.num(pager, "topLine"));
        Host.press(Host.RSK);
        // RSK returns to the exact menu instance that opened the page, still in state 1.
        assertEquals(menu, Host.screen());
        assertEquals(1, Host.state(menu));
        menuItem(2);
        assertTrue(page().startsWith("Siege"));
        Host.press(Host.RSK);
        menuItem(1);
        // Only the extras text contains "12", so this tells that page apart from the other two.
        assertTrue(page().indexOf("12") > 0);
        Host.press(Host.RSK);
        assertEquals(menu, Host.screen());
    }

    @Test
    public void theSoundSettingStartsAndStopsTheMusic() throws Exception {
        Host.toMenu(Host.RSK);
        assertFalse(soundOn());
        menuItem(4);
        Host.untilState(16, 3000);
        Host.press(Host.LSK);
        Host.untilState(1, 3000);
        assertTrue(soundOn());
        // The sound screen (state 16) turns music on with LSK and off with RSK. In both cases the
        // game returns to the main menu.
        assertEquals("the menu music plays", 400, playerState());
        Host.press(Host.FIRE);
        Host.untilState(16, 3000);
        Host.press(Host.RSK);
        Host.untilState(1, 3000);
        assertFalse(soundOn());
        assertTrue("the music stopped", playerState() != 400);
    }

    @Test
    public void moreGamesAsksTheHostForThePortalThenExits() throws Exception {
        Host.toMenu(Host.RSK);
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        // System.out is redirected because the host request shows up there. The finally block
        // restores it even if the key press fails.
        System.setOut(new PrintStream(seen, true));
        try {
            menuItem(2);
        } finally {
            System.setOut(out);
        }
        assertTrue(seen.toString().indexOf("http://portal.games.example/gamecms/go/jpgd") >= 0);
        assertTrue(exitRequested());
        Thread.sleep(1500); // the canvas ends the MIDlet a second after it stops
    }

    @Test
    public void exitAsksFirstThenOffersMoreGames() throws Exception {
        Host.toMenu(Host.RSK);
        Object menu = Host.screen();
        // LEFT from the first menu item reaches exit.
        Host.press(Host.LEFT);
        Host.press(Host.FIRE);
        assertTrue(((Boolean) Host.get(menu, "showExitPrompt")).booleanValue());
        Host.press(Host.RSK);
        assertFalse("no goes back", ((Boolean) Host.get(menu, "showExitPrompt")).booleanValue());
        assertEquals(1, Host.state(menu));
        Host.press(Host.FIRE);
        Host.press(Host.LSK);
        // Confirming exit does not end the game; it shows state 109 first, and only RSK there
        // requests the exit.
        assertEquals("the more games screen", 109, Host.state(menu));
        assertFalse(exitRequested());
        Host.press(Host.RSK);
        assertTrue("RSK quits", exitRequested());
        Thread.sleep(1500); // the canvas ends the MIDlet a second after it stops
    }

    @Test
    public void progressIsThereAfterARestart() throws Exception {
        // With file storage, progress written in one run must still be there when the second start
        // creates a new MIDlet. Host then reads its GameState through the new loader.
        Host.start("--rms", "file");
        setProgress(1, 2, 3, 10);
        setProgress(3, 4, 1, 4);
        Host.start("--rms", "file");
        int[] saved = Host.saved();
        assertEquals("slot 2", 2, saved[3]);
        assertEquals(3, saved[4]);
        assertEquals(10, saved[5]);
        assertEquals("the challenge", 4, saved[9]);
        assertEquals(1, saved[10]);
        assertEquals("its best", 4, saved[12]);
    }

    @Test
    public void oneReaderReadsPacketAfterPacket() {
        PacketReader reader = new PacketReader();
        // The same reader takes two packets, and each time flat and the written int come back
        // unchanged. This shows a reader can be reused.
        for (int i = 1; i <= 2; i++) {
            PacketBuilder pb = new PacketBuilder();
            pb.flat = 9992;
            pb.writeInt(i);
            reader.readPacket(new ByteArrayInputStream(pb.buildPacket()));
            assertEquals(9992, reader.flat);
            assertEquals(i, reader.readInt());
        }
    }

    @Test
    public void aStoreThatCannotBeWrittenLeavesTheGameOnItsDefaults() throws Exception {
        Host.toMenu(Host.RSK, "--rms", "file");
        Object rms = MIDletBridge.getRecordStoreManager();
        // A folder is made where the record store's file would be, so the game cannot write its
        // store.
        File store = new File((File) Host.call(rms, "getSuiteFolder"), (String) Host.call(rms, "recordStoreName2FileName", "siege_abcd_1234_wmapay"));
        store.delete();
        assertTrue("a folder stands where the store's file would be", store.mkdirs());
        try {
            menuItem(1);
            Host.untilState(10, 3000);
            // From the challenge's slot screen, DOWN and FIRE restart. Even though saving fails,
            // the selection screen is reached and slot 1 keeps 1, 0, 0.
            Host.press(Host.DOWN);
            Host.press(Host.FIRE);
            Host.untilState(ST_SELECT, 20000);
            assertEquals("slot 1 keeps its start", 1, Host.saved()[0]);
            assertEquals(0, Host.num(Host.get(Host.screen(), "battle"), "phase"));
        } finally {
            // Deletes the folder again, so later tests that use file storage can create the store.
            store.delete();
        }
    }

    @Test
    public void aHiddenGameWaitsForAKey() throws Exception {
        Host.toMenu(Host.RSK);
        Object canvas = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        // pauseApp is called as the platform would when hiding the app. The canvas then sets
        // paused, and any key clears it without leaving the menu.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(((Boolean) Host.get(canvas, "paused")).booleanValue());
        Thread.sleep(300);
        Host.press('3');
        assertFalse("a key goes on", ((Boolean) Host.get(canvas, "paused")).booleanValue());
        assertEquals(1, Host.state(Host.screen()));
    }
}

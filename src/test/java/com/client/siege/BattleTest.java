/*
 * End-to-end tests that drive the real MIDlet with key presses through Host and then read its
 * private fields by reflection. toSelection goes from a fresh start to the plant-selection screen;
 * toBattle builds on it to start a fight; plantPeaInLane1 then plants one card. Every key sequence
 * assumes the cursor is where the previous step left it, so the helpers must run in that order and
 * a change to the game's menu layout breaks them. Long outcomes such as a kill, a win or a loss
 * are polled with Host.until, and each poll first closes any open tip.
 */
package com.client.siege;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Jobs 5 to 8: plant selection, the battle, winning a step and losing, from the main menu. */
public class BattleTest {
    /**
     * These are values of BattleScreen.screenState, which is the field Host.state reads for that
     * class.
     */
    private static final int ST_BATTLE = 5, ST_SELECT = 6;

    /** New game, skip the story, slot 1: the selection screen of phase 1, step 0. */
    static Object toSelection() throws Exception {
        // RSK answers the sound question with "off". MenuJobsTest shows soundOn is false after
        // this call.
        Host.toMenu(Host.RSK);
        Host.press(Host.FIRE);
        // State 11 is the story that the first menu item opens; RSK skips it and state 10 is the
        // save-slot screen.
        Host.untilState(11, 3000);
        Host.press(Host.RSK);
        Host.untilState(10, 3000);
        // FIRE on the slot screen's starting position opens slot 1.
        Host.press(Host.FIRE);
        Host.untilState(ST_SELECT, 20000);
        return Host.screen();
    }

    static Vector hand(Object screen) throws Exception {
        return (Vector) Host.get(Host.get(screen, "battle"), "hand");
    }

    static int id(Object sprite) throws Exception {
        return Host.num(Host.get(sprite, "model"), "id");
    }

    /** Puts plant 0 in the hand, starts the battle and closes the opening tip. */
    static Object toBattle() throws Exception {
        Object screen = toSelection();
        // Two LEFTs and FIRE pick the card that the doc comment calls plant 0. LEFT, UP, UP and
        // FIRE then reach the start item, the same moves the selection test uses.
        Host.press(Host.LEFT);
        Host.press(Host.LEFT);
        Host.press(Host.FIRE);
        Host.press(Host.LEFT);
        Host.press(Host.UP);
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        Host.untilState(ST_BATTLE, 10000);
        // The battle opens with a tip, and it has to be closed before later key presses reach the
        // board.
        closeTips();
        return screen;
    }

    static void closeTips() throws Exception {
        // FIRE is sent only when a tip exists, so a stray FIRE never reaches the screen when there
        // is nothing to close.
        if (Host.stat("com.client.siege.PopupQueue", "instance") != null) {
            Host.press(Host.FIRE);
        }
    }

    /** Picks the first card and plants it in lane 1, column 0. */
    static void plantPeaInLane1(Object screen) throws Exception {
        Host.press(Host.LEFT);
        Host.press(Host.FIRE);
        // Planting needs a picked card first; this assertion catches a refused pick early instead
        // of leaving it to fail at the grid check.
        assertNotNull("the card is picked", Host.get(screen, "pickedPlant"));
        Host.press(Host.UP);
        // Three LEFTs move from the starting column to column 0, which the battle test then checks
        // in grid[1][0].
        for (int i = 0; i < 3; i++) {
            Host.press(Host.LEFT);
        }
        Host.press(Host.FIRE);
    }

    @Test
    public void theHandIsChosenOnTheSelectionScreen() throws Exception {
        Object screen = toSelection();
        Object battle = Host.get(screen, "battle");
        Object[] types = (Object[]) Host.get(battle, "plantTypes");
        // The cursor starts on plant 2, then LEFT moves to plant 1. The hand keeps pick order, so
        // it reads [2, 1].
        Host.press(Host.FIRE);
        Host.press(Host.LEFT);
        Host.press(Host.FIRE);
        assertEquals(2, hand(screen).size());
        assertEquals(2, id(hand(screen).elementAt(0)));
        assertEquals(1, id(hand(screen).elementAt(1)));
        // Two RIGHTs from plant 1 land on plant 3, which is still locked; picking it does nothing.
        Host.press(Host.RIGHT);
        Host.press(Host.RIGHT);
        Host.press(Host.FIRE);
        assertEquals("plant 3 is still locked", 2, hand(screen).size());

        // LSK opens the detail popup for the card under the cursor and RSK closes it. The same
        // keys on the zombie row show the first coming zombie.
        Host.press(Host.LSK);
        assertEquals(3, id(Host.get(screen, "popupCard")));
        Host.press(Host.RSK);
        assertNull(Host.get(screen, "popupCard"));
        Host.press(Host.RIGHT);
        Host.press(Host.RIGHT);
        Host.press(Host.LSK);
        Object[] coming = (Object[]) Host.get(screen, "comingZombies");
        assertEquals(Host.num(Host.get(coming[0], "prop"), "id"), Host.num(Host.get(Host.get(screen, "popupZombie"), "prop"), "id"));
        Host.press(Host.RSK);
        assertNull(Host.get(screen, "popupZombie"));

        Host.press(Host.DOWN); // selRow 1, column 5
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.press(Host.DOWN); // the hand's row
        Host.press(Host.RIGHT); // column 0
        Host.press(Host.FIRE);
        assertEquals("the first card is taken out", 1, hand(screen).size());
        // Taking a card out of the hand puts its type's state back to 0, which marks it as
        // choosable again (compare the reward test's message).
        assertEquals(0, Host.num(types[2], "state"));
        Host.press(Host.LEFT);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertEquals("clear empties the hand", 0, hand(screen).size());
        // UP and FIRE press start; with an empty hand the screen must stay on selection.
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        assertEquals("no battle with an empty hand", ST_SELECT, Host.state(screen));

        Host.press(Host.RIGHT);
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertEquals(1, hand(screen).size());
        Host.press(Host.LEFT);
        Host.press(Host.UP);
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        Host.untilState(ST_BATTLE, 10000);
    }

    @Test
    public void plantsFireAtTheZombiesThatCome() throws Exception {
        final Object screen = toBattle();
        final Object battle = Host.get(screen, "battle");
        plantPeaInLane1(screen);
        Object[][] grid = (Object[][]) Host.get(battle, "grid");
        assertEquals(0, id(grid[1][0]));
        // RulesTest shows that plant 0 costs 50 energy.
        assertEquals("the plant cost its energy", 50, Host.num(battle, "energy"));
        Host.until("a zombie is killed", new Host.Check() {
            public boolean ok() throws Exception {
                // Each poll closes any tip first, so a tip that pops up mid-fight does not stall
                // the wait.
                closeTips();
                Vector zombies = (Vector) Host.get(battle, "zombies");
                for (int i = 0; i < zombies.size(); i++) {
                    if (Host.num(zombies.elementAt(i), "hp") <= 0) {
                        return true;
                    }
                }
                return false;
            }
        }, 180000);
        // Checked after the kill: energy has grown past the 50 left after planting.
        assertTrue("energy came in over time", Host.num(battle, "energy") > 50);
    }

    @Test
    public void aWonStepUnlocksItsRewardSavesAndLoadsTheNext() throws Exception {
        final Object screen = toBattle();
        Object battle = Host.get(screen, "battle");
        plantPeaInLane1(screen);
        Host.until("the step is won", new Host.Check() {
            public boolean ok() throws Exception {
                closeTips();
                // reward stays 0 until the step is won, so any positive value marks the win.
                return Host.num(screen, "reward") > 0;
            }
        }, 180000);
        assertEquals("the reward is plant 3", 3, Host.num(screen, "reward"));
        assertEquals(0, Host.num(((Object[]) Host.get(battle, "plantTypes"))[3], "state"));
        // A slot is three ints: phase, step and script row. Slot 1 therefore sits at saved[0..2]
        // and here holds 1, 1, 6.
        int[] saved = Host.saved();
        assertEquals("slot 1 now holds phase 1, step 1", 1, saved[0]);
        assertEquals(1, saved[1]);
        assertEquals(6, saved[2]);
        // FIRE leaves the win screen. The same battle object then holds the next step, starting at
        // script row 6.
        Host.press(Host.FIRE);
        Host.untilState(ST_SELECT, 20000);
        assertEquals(1, Host.num(battle, "step"));
        assertEquals(6, Host.num(battle, "stepRow"));
        Object[] types = (Object[]) Host.get(battle, "plantTypes");
        assertEquals("plant 3 can be chosen now", 0, Host.num(types[3], "state"));
    }

    @Test
    public void twoZombiesThroughOneLaneLoseAndAKeyGoesBack() throws Exception {
        Object screen = toBattle();
        // Nothing is planted, so zombies get through. GameState.phase 3 is the lost state, as
        // RulesTest shows.
        Host.until("the battle is lost", new Host.Check() {
            public boolean ok() throws Exception {
                closeTips();
                return ((Number) Host.stat("unnamed.GameState", "phase")).intValue() == 3;
            }
        }, 180000);
        assertEquals(ST_BATTLE, Host.state(screen));
        // A single key after the loss leaves the battle; the game returns to the slot screen
        // (state 10) and GameState.phase goes back to 0.
        Host.press('7');
        Object back = Host.screen();
        assertEquals("back to the save screen", "com.client.siege.GameScreenController", back.getClass().getName());
        assertEquals(10, Host.state(back));
        assertEquals(0, ((Number) Host.stat("unnamed.GameState", "phase")).intValue());
    }
}

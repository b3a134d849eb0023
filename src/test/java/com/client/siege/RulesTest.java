/*
 * Checks the battle rules on PlantDefenseGame and MapScene objects built directly in the test
 * thread. MicroEmulator is started once only to supply images and the record store. Energy,
 * projectiles, GameState's phase and paused flag, and the tip queue are all static, so battle()
 * resets them before every test to stop one test's results from leaking into the next. plant()
 * repeats BattleScreen's steps: add the card to the hand, pick it, move the cursor, then place it.
 * zombie() puts an idle zombie at a pixel x in a lane.
 */
package com.client.siege;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ActorSprite;
import unnamed.Config;
import unnamed.GameState;
import unnamed.TileSprite;
import unnamed.WaveSpawner;

/** The battle's rules, on PlantDefenseGame itself; MicroEmulator runs underneath for the images and the record store. */
public class RulesTest {
    private static Graphics gfx;
    private PlantDefenseGame game;
    private MapScene board;

    @BeforeClass
    public static void host() throws Exception {
        Host.start();
        // The config is set to the same 240x320 as the emulated device. gfx is an off-screen
        // Graphics for the paint calls that the rules go through.
        Config.getInstance().setScreenWidth(240);
        Config.getInstance().setScreenHeight(320);
        gfx = Image.createImage(240, 320).getGraphics();
    }

    @Before
    public void battle() {
        GameState.phase = 0;
        GameState.paused = false;
        PopupQueue.instance = null;
        PlantDefenseGame.projectiles.removeAllElements();
        // Energy starts at 1000 so cost never gets in the way unless a test lowers it.
        PlantDefenseGame.energy = 1000;
        game = new PlantDefenseGame();
        board = new MapScene(game);
        board.redrawBuffer();
        // A fresh 5-lane, 9-column grid and an empty zombie list, so no plant or zombie carries
        // over from the game's own setup.
        game.grid = new TileSprite[5][9];
        game.zombies = new Vector();
    }

    /** Picks the card of plant id from the hand and plants it at the cursor, as BattleScreen does. */
    private boolean plant(int id, int row, int col) {
        // addToHand returns 0 if the card is already there; the loop still finds that existing
        // card.
        game.addToHand(id);
        for (int i = 0; i < game.hand.size(); i++) {
            TileSprite card = (TileSprite) game.hand.elementAt(i);
            if (card.model.id == id) {
                // Setting progress to 0 ends the card's cooldown. selectCard must then return the
                // id, because negative values mean refused.
                card.progress = 0;
                assertEquals(id, game.selectCard(i));
            }
        }
        board.row = row;
        board.column = col;
        TileSprite p = game.createPlant(id);
        p.initIdleFrames();
        board.paintCursor(gfx, p);
        // placePlant returns false when the cell does not accept the plant. Energy is charged only
        // when it returns true, as 1000 becoming 950 shows.
        return game.placePlant(p, row, col);
    }

    private ActorSprite zombie(int id, int posX, int lane) {
        ActorSprite z = game.createZombie(id);
        z.posX = posX;
        z.posY = WaveSpawner.rowY(lane);
        z.setIdleState();
        game.zombies.addElement(z);
        return z;
    }

    @Test
    public void landPlantsGoOnGroundAndStackOnlyAsTheRulesSay() {
        // A first argument of 1 gives a water lane in lane 2, as the next test shows. The two
        // fields are then overwritten so lane 2 is plain ground.
        game.setPhase(1, 0, 0, 0);
        game.levelType = 0;
        game.phase = 1;
        assertFalse("a lily pad needs water", plant(12, 1, 1));
        assertFalse("plant 15 needs a plant under it", plant(15, 1, 1));
        assertEquals(1000, PlantDefenseGame.energy);
        assertTrue(plant(0, 1, 1));
        assertEquals(950, PlantDefenseGame.energy);
        assertFalse("the cell is taken", plant(5, 1, 1));
        // A plant 15 placed on an existing plant is chained as that plant's nextSprite rather than
        // taking a new cell.
        assertTrue("plant 15 goes onto a plant", plant(15, 1, 1));
        assertEquals(15, game.grid[1][1].nextSprite.model.id);
        assertTrue("lane 2 is ground before phase 3", plant(0, 2, 4));
    }

    @Test
    public void theWaterLaneTakesALilyPadFirst() {
        game.setPhase(1, 0, 0, 0);
        // Lane 2 here is water: only the pad (12) can go first. A plant then sits on the pad, and
        // 15 can sit on top of that plant.
        assertFalse(plant(0, 2, 3));
        assertFalse(plant(15, 2, 3));
        assertTrue(plant(12, 2, 3));
        assertFalse(plant(15, 2, 3));
        assertTrue(plant(0, 2, 3));
        assertEquals(0, game.grid[2][3].nextSprite.model.id);
        assertTrue("plant 15 tops a pad with a plant", plant(15, 2, 3));
        assertEquals(15, game.grid[2][3].nextSprite.nextSprite.model.id);
        assertTrue("other lanes are ground", plant(0, 1, 3));

        game.setPhase(0, 3, 0, 0);
        game.grid = new TileSprite[5][9];
        // A first argument of 0 with phase 3 still turns lane 2 into water.
        assertFalse("phase 3 of the story has water too", plant(0, 2, 3));
    }

    @Test
    public void bombsGoOffWhenPlacedAndAreNotPlanted() {
        game.setPhase(1, 0, 0, 0);
        // A bomb leaves its cell empty and instead adds one projectile per cell it covers. A 3x3
        // blast at (1, 4) gives 9, but at corner (0, 0) only the 2x2 on the lawn, so 4.
        assertTrue(plant(2, 1, 4));
        assertNull(game.grid[1][4]);
        assertEquals("the 3x3 blast", 9, PlantDefenseGame.projectiles.size());
        PlantDefenseGame.projectiles.removeAllElements();
        assertTrue(plant(2, 0, 0));
        assertEquals("a corner blast stays on the lawn", 4, PlantDefenseGame.projectiles.size());
        PlantDefenseGame.projectiles.removeAllElements();
        // Plant 13 covers its whole lane, one projectile for each of the 9 columns.
        assertTrue(plant(13, 3, 2));
        assertNull(game.grid[3][2]);
        assertEquals("the whole lane", 9, PlantDefenseGame.projectiles.size());
    }

    @Test
    public void aCardIsRefusedWhenRestrictedCoolingOrTooDear() {
        game.setPhase(0, 2, 0, 0);
        game.addToHand(0);
        game.addToHand(7);
        TileSprite pea = (TileSprite) game.hand.elementAt(0);
        // selectCard returns the plant id on success, or -3 for a restricted card, -1 while
        // cooling and -2 when energy is below the cost. A restricted pick also queues a tip.
        assertEquals("plant 7 is allowed in phase 2", 7, game.selectCard(1));
        game.phase = 1;
        assertEquals(-3, game.selectCard(1));
        assertNotNull("a tip says why", PopupQueue.instance);
        pea.resetProgress();
        assertEquals("cooling down", -1, game.selectCard(0));
        pea.progress = 0;
        PlantDefenseGame.energy = 49;
        // Plant 0 costs 50, so 49 is refused and exactly 50 is enough.
        assertEquals("too dear", -2, game.selectCard(0));
        PlantDefenseGame.energy = 50;
        assertEquals(0, game.selectCard(0));
    }

    @Test
    public void theHandTakesTenUnlockedPlantsOnce() {
        game.setPhase(0, 1, 0, 0);
        // addToHand returns 1 when the card is added and 0 when it is already held or locked. In
        // the challenge every plant is unlocked.
        assertEquals(1, game.addToHand(0));
        assertEquals("already in the hand", 0, game.addToHand(0));
        assertEquals("locked", 0, game.addToHand(3));
        game.setPhase(1, 0, 0, 0);
        // clearWave empties the hand, since plant 0 can be added again right after.
        game.clearWave();
        for (int i = 0; i < 10; i++) {
            assertEquals(1, game.addToHand(i));
        }
        // Ten cards fill the hand and the eleventh gets -1. Removing one card frees a place.
        assertEquals("the hand is full", -1, game.addToHand(10));
        assertTrue(game.removeFromHand(0));
        assertEquals(1, game.addToHand(10));
    }

    /** A script of steps with one wave each: head [1, reward], then zombie 0 in lane 2. */
    private static int[][] script(int steps) {
        // Each step takes two rows, so step s starts at row 2s. For example, script(5) has 10 rows
        // and step 4's head is row 8.
        int[][] s = new int[steps * 2][];
        for (int i = 0; i < steps; i++) {
            s[i * 2] = new int[] {1, i + 1};
            s[i * 2 + 1] = new int[] {0, 2};
        }
        return s;
    }

    private void win() {
        game.reset();
        // The reward is read from column 1 of the current step's head row, and the zombies are
        // cleared so collectReward sees the step finished.
        game.rewardPlant = game.script[game.stepRow][1];
        game.zombies.removeAllElements();
        assertTrue(game.collectReward() > 0);
        game.nextStep();
    }

    @Test
    public void wonStepsRunThroughThePhasesInOrder() {
        GameState.saveData.selectSlot(1);
        game.script = script(5);
        game.setPhase(0, 0, 0, 0);
        game.reset();
        // collectReward returns 0 while rewardPlant is unset or zombies remain. Otherwise it
        // returns the reward and unlocks that plant (state 0).
        assertEquals("no reward before the last wave", 0, game.collectReward());
        game.rewardPlant = 1;
        zombie(0, 300, 2);
        assertEquals("zombies are left", 0, game.collectReward());
        game.zombies.removeAllElements();
        assertEquals(1, game.collectReward());
        assertEquals(0, game.plantTypes[1].state);
        // Story phase 0 has two steps: step 1 at row 2, and the next win moves to phase 1, step 0,
        // row 0. Phase 1 then runs steps 0 to 4 at rows 0 to 8.
        game.nextStep();
        assertEquals(0, game.phase);
        assertEquals(1, game.step);
        assertEquals(2, game.stepRow);
        win();
        assertEquals(1, game.phase);
        assertEquals(0, game.step);
        assertEquals(0, game.stepRow);
        for (int s = 1; s <= 4; s++) {
            win();
            assertEquals(s, game.step);
            assertEquals(s * 2, game.stepRow);
        }
        win();
        assertEquals(2, game.phase);
        assertEquals(0, game.step);
        // After the win the slot holds phase 2, step 0.
        int[] saved = GameState.saveData.getProgress();
        assertEquals("the slot holds the progress", 2, saved[0]);
        assertEquals(0, saved[1]);

        game.setPhase(0, 3, 4, 8);
        game.reset();
        game.rewardPlant = 5;
        // In the story, phase 3 step 4 returns 100 instead of the reward id. After that nextStep
        // leaves phase and step where they are.
        assertEquals("the last step of phase 3 is the final win", 100, game.collectReward());
        game.nextStep();
        assertEquals(3, game.phase);
        assertEquals(4, game.step);
    }

    @Test
    public void theChallengeCountsWinsAndLoopsItsFiveSteps() {
        GameState.saveData.selectSlot(3);
        GameState.saveData.setProgress(0, 0, 0);
        game.script = script(5);
        game.setPhase(1, 0, 0, 0);
        // In the challenge, phase counts wins: after s wins phase and step are both s. The fifth
        // win sets phase 5 but wraps step and row back to 0.
        for (int s = 1; s <= 4; s++) {
            win();
            assertEquals(s, game.phase);
            assertEquals(s, game.step);
        }
        win();
        assertEquals(5, game.phase);
        assertEquals("after step 4 the script starts again", 0, game.step);
        assertEquals(0, game.stepRow);
        // values[9] holds the challenge's current phase record, and values[12] the best, which a
        // later reset to 0, 0, 0 does not lower.
        assertEquals(5, GameState.saveData.values[9]);
        assertEquals("the best record", 5, GameState.saveData.values[12]);
        GameState.saveData.setProgress(0, 0, 0);
        assertEquals("a restart keeps the best", 5, GameState.saveData.values[12]);
    }

    @Test
    public void aLaneDefendsOnceAndTheSecondZombieThroughLoses() throws Exception {
        game.setPhase(1, 0, 0, 0);
        zombie(0, 60, 1);
        ActorSprite far = zombie(0, 300, 3);
        // A zombie at x 60 is through its lane. Lane 1's defence fires once: laneValue becomes 1,
        // the zombie is removed and one projectile goes to each of the 9 columns, but the game is
        // not lost.
        game.tick();
        assertEquals(1, MapScene.laneValue(1));
        assertEquals(0, MapScene.laneValue(3));
        assertEquals("the zombie through is gone", 1, game.zombies.size());
        assertSame(far, game.zombies.elementAt(0));
        assertEquals("the lane's defence fires along it", 9, PlantDefenseGame.projectiles.size());
        assertEquals(0, GameState.phase);
        // Lane 3 still has its own defence, so its first zombie through is stopped as well.
        far.posX = 60;
        Thread.sleep(600);
        game.tick();
        assertEquals("the first zombie through lane 3 is stopped too", 0, GameState.phase);
        // A second zombie through lane 1, whose defence is already spent, sets GameState.phase to
        // 3, which means lost.
        zombie(1, 60, 1);
        Thread.sleep(600);
        game.tick();
        assertEquals("lost", 3, GameState.phase);
    }

    @Test
    public void trapsKillWhatTouchesThemAndOtherPlantsGetBitten() {
        game.setPhase(1, 0, 0, 0);
        game.grid[1][3] = game.createPlant(14);
        game.grid[3][3] = game.createPlant(0);
        ActorSprite caught = zombie(0, 175, 1);
        ActorSprite biter = zombie(0, 175, 3);
        MapScene.paintGrid(gfx, game.grid);
        MapScene.paintZombies(gfx, game.zombies);
        // The zombie touching trap 14 in lane 1 dies (state 3) and the trap's cell is emptied. The
        // zombie touching plant 0 in lane 3 starts biting (state 2).
        game.resolveCombat();
        assertNull("the trap is spent", game.grid[1][3]);
        assertEquals("and its zombie dies", 3, caught.state);
        assertEquals("the other zombie bites", 2, biter.state);
        for (int i = 0; i < 10; i++) {
            biter.updateAndPaint(gfx, 0);
        }
        // Ten updates of the biting zombie bring the plant's health from 100 to 85 percent.
        assertEquals(100 - 15, game.grid[3][3].healthPercent);
    }
}

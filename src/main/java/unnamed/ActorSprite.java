/*
 * Animates and draws one board actor built from a PropData image strip whose frames all have the
 * same width. Each call to updateAndPaint advances one tick, and the integer state selects the
 * behaviour: plain animation (0), walking left (1), biting a TileSprite target (2) or blinking
 * while dying (3). setIdleState, startAttack and setDyingState change the state and set the frame
 * sequence for the prop id, so state and animation always change together. Movement, bites and
 * most frame advances run only while GameState.phase is 0 and the game is not paused.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

public final class ActorSprite extends Sprite {
    /**
     * Supplies the image, id, speed, bite strength and starting health used throughout.
     */
    public PropData prop;
    /**
     * Read by updateAndPaint: 0 plain animation, 1 walking, 2 attacking a target, 3 dying.
     */
    public int state;
    /**
     * World coordinates; the screen x is posX minus the scroll offset passed to the draw methods.
     */
    public int posX;
    public int posY;
    public int hp;
    private TileSprite target;
    private int attackTimer;
    /**
     * Used only by prop id 11 as a countdown of ticks until it relocates.
     */
    private int cooldown;
    /**
     * 1 slows walking and 2 halts it; both last until effectTimer counts down to 0.
     */
    public int effect;
    public int effectTimer;
    /**
     * Four groups, each holding five integer lists, filled in the static block below.
     */
    public static int[][][] stepZombies;

    static {
        int[][] group0 = new int[5][];
        group0[0] = new int[]{0, 1};
        group0[1] = new int[]{0, 1, 2};
        group0[2] = new int[]{0, 1, 2};
        group0[3] = new int[]{0, 1, 2, 3};
        group0[4] = new int[]{0, 1, 2, 3};
        int[][] group1 = new int[5][];
        group1[0] = new int[]{0, 4};
        group1[1] = new int[]{0, 1, 3, 4};
        group1[2] = new int[]{1, 2, 5, 0};
        group1[3] = new int[]{1, 2, 5, 6};
        group1[4] = new int[]{7, 2, 5, 6};
        int[][] group2 = new int[5][];
        group2[0] = new int[]{0, 1, 8, 9};
        group2[1] = new int[]{6, 4, 8, 7};
        group2[2] = new int[]{1, 5, 8, 9};
        group2[3] = new int[]{6, 4, 8, 7};
        group2[4] = new int[]{6, 4, 8, 11};
        int[][] group3 = new int[5][];
        group3[0] = new int[]{0, 1, 8, 9};
        group3[1] = new int[]{6, 4, 8, 7};
        group3[2] = new int[]{1, 5, 8, 9};
        group3[3] = new int[]{6, 4, 8, 7};
        group3[4] = new int[]{6, 4, 8, 11};
        stepZombies = new int[][][]{group0, group1, group2, group3};
    }

    public ActorSprite(PropData data) {
        // Frame width is the strip width divided by frameCount, so a 240-pixel image with 4 frames
        // gives 60-pixel frames at full image height.
        super(data.image, data.image.getWidth() / data.frameCount, data.image.getHeight());
        this.prop = null;
        this.state = 0;
        this.posX = 0;
        this.posY = 0;
        this.hp = 100;
        this.target = null;
        this.attackTimer = 0;
        this.cooldown = 0;
        this.effect = 0;
        this.effectTimer = 0;
        System.out.println(new StringBuffer().append("propid = ").append(data.id).toString());
        this.prop = data;
        // Replaces the default of 100 with the prop's own health.
        this.hp = data.health;
    }

    public final void drawPreview(Graphics g, int x, int y) {
        // Clips to the 50x40 box so a frame larger than the box is cut off rather than spilling
        // over.
        g.setClip(x, y, 50, 40);
        this.setFrame(0);
        int width = this.getWidth();
        int height = this.getHeight();
        // Centres the frame in the box; a 30-pixel-wide frame gets x + 10.
        this.setPosition(x + (50 - width) / 2, y + (40 - height) / 2);
        this.paint(g);
        // The full-screen clip is restored first so that the box image, drawn after the sprite, is
        // not clipped.
        g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        GfxUtil.drawImage(g, GfxUtil.loadImage("/s_wbg1.png"), x, y, 0);
    }

    public final void drawCentered(Graphics g, int x, int y) {
        int width = this.getWidth();
        int height = this.getHeight();
        // Centres the frame in a 58-pixel square; nextFrame on every call keeps the preview
        // animating.
        this.setPosition(x + (58 - width) / 2, y + (58 - height) / 2);
        this.paint(g);
        this.nextFrame();
    }

    public final void updateAndPaint(Graphics g, int scrollX) {
        // Prop id 8 is drawn 18 pixels above posY and every other id 20 pixels above.
        if (this.prop.id == 8)
            this.setPosition(-scrollX + this.posX, this.posY - 18);
        else
            this.setPosition(-scrollX + this.posX, this.posY - 20);

        switch (this.state) {
            case 0:
                // In this state the frame advances even while paused or outside phase 0.
                this.nextFrame();
                // Off-screen culling: the paint is skipped when the left edge is past the right
                // screen edge or the right edge is at or left of 0, but the frame has already
                // advanced.
                if (this.getX() > ScreenSize.screenWidth || this.getX() + this.getWidth() <= 0)
                    break;
                this.paint(g);
                break;
            case 1:
                if (GameState.phase == 0 && !GameState.paused) {
                    // With the slow effect the actor moves only on ticks where effectTimer is a
                    // multiple of 3; from 9 it moves at 6, 3 and 0, which is three steps in nine
                    // ticks, and reaching 0 clears the effect.
                    if (this.effect == 1) {
                        --this.effectTimer;
                        if (this.effectTimer % 3 == 0)
                            this.posX -= this.prop.speed;

                        if (this.effectTimer == 0)
                            this.effect = 0;
                    } else if (this.effect == 2) {
                        --this.effectTimer;
                        if (this.effectTimer == 0)
                            this.effect = 0;
                    } else
                        this.posX -= this.prop.speed;
                }

                if (GameState.phase == 0 && !GameState.paused)
                    this.nextFrame();

                // Prop id 11 jumps to a random spot once its cooldown passes 0 or it walks left of
                // x 110; for rnd 427 it lands at x 110 + 427 % 210 = 117 on row 427 % 5 = 2, then
                // waits another 51 ticks.
                if (this.prop.id == 11) {
                    --this.cooldown;
                    if (this.cooldown == -1 || this.posX < 110) {
                        int rnd = Math.abs((new Random()).nextInt());
                        this.posX = 110 + rnd % 210;
                        this.posY = WaveSpawner.rowY(rnd % 5);
                        this.cooldown = 50;
                        this.setIdleState();
                    }
                }

                if (this.getX() > ScreenSize.screenWidth || this.getX() + this.getWidth() <= 0)
                    break;
                this.paint(g);
                break;
            case 2:
                // Without a target the actor returns to walking.
                if (this.target != null) {
                    ++this.attackTimer;
                    // A bite lands every 10 ticks of contact, and the counter is reset after each
                    // bite.
                    if (this.attackTimer == 10 && GameState.phase == 0 && !GameState.paused) {
                        this.attackTimer = 0;
                        if (this.target.healthPercent > 0)
                            this.target.healthPercent -= this.prop.bite;

                        // Once the target's health reaches 0 the actor drops it and resumes
                        // walking.
                        if (this.target.healthPercent <= 0) {
                            this.setIdleState();
                            this.target = null;
                        }

                        // Prop id 9 starts dying after its first bite.
                        if (this.prop.id == 9)
                            this.setDyingState();
                    }
                } else
                    this.setIdleState();

                if (GameState.phase == 0 && !GameState.paused)
                    this.nextFrame();

                if (this.prop.id == 11) {
                    --this.cooldown;
                    if (this.cooldown == -1 || this.posX < 110) {
                        int rnd = Math.abs((new Random()).nextInt());
                        this.posX = 110 + rnd % 210;
                        this.posY = WaveSpawner.rowY(rnd % 5);
                        this.cooldown = 50;
                        this.setIdleState();
                    }
                }

                if (this.getX() > ScreenSize.screenWidth || this.getX() + this.getWidth() <= 0)
                    break;
                this.paint(g);
                break;
            case 3:
                // Blinks: the actor is painted and animated only during the later 200 ms of each
                // 400 ms cycle of the system clock.
                if (System.currentTimeMillis() % 400L > 200L) {
                    if (this.getX() <= ScreenSize.screenWidth && this.getX() + this.getWidth() > 0)
                        this.paint(g);

                    if (GameState.phase == 0 && !GameState.paused)
                        this.nextFrame();
                }
        }

    }

    public final void drawStatic(Graphics g, int scrollX) {
        // Draws frame 0 at a 15-pixel vertical offset without running any state logic.
        this.setPosition(-scrollX + this.posX, this.posY - 15);
        this.setFrame(0);
        this.paint(g);
    }

    /**
     * Switches to walking and clears the target; doubled entries in a sequence show each image for
     * two ticks.
     */
    public final void setIdleState() {
        this.state = 1;
        this.target = null;
        switch (this.prop.id) {
            case 0:
            case 1:
            case 2:
            case 9:
                this.setFrameSequence(new int[]{0, 1, 2, 3});
                break;
            case 3:
            case 10:
            case 11:
                this.setFrameSequence(new int[]{0});
                break;
            case 4:
            case 7:
            default:
                // Shared by ids 4 and 7 and by any id not listed.
                this.setFrameSequence(new int[]{0, 0, 1, 1});
                break;
            case 5:
            case 6:
                this.setFrameSequence(new int[]{0, 0, 1, 1, 2, 2});
                break;
            case 8:
                this.setFrameSequence(new int[]{1, 1, 2, 2});
        }

    }

    /**
     * Sets the blinking death state; hp is not changed here.
     */
    public final void setDyingState() {
        this.state = 3;
        if (this.prop.id == 8)
            this.setFrameSequence(new int[]{1, 1, 1});
        else if (this.prop.id == 9)
            this.setFrameSequence(new int[]{7, 7, 8, 8, 9, 9, 10, 10});
        else
            this.setFrameSequence(new int[]{0, 0, 0});
    }

    public final void startAttack(TileSprite tile) {
        // Does nothing when the tile has no health left or its animTick is above 0, so the actor
        // stays in its current state.
        if (tile.healthPercent > 0 && tile.animTick <= 0) {
            this.state = 2;
            this.target = tile;
            switch (this.prop.id) {
                case 0:
                case 1:
                case 2:
                case 9:
                    this.setFrameSequence(new int[]{4, 5, 6});
                    break;
                case 3:
                    this.setFrameSequence(new int[]{1, 1, 2, 2});
                    break;
                case 4:
                    this.setFrameSequence(new int[]{1, 1, 2, 2, 3, 3});
                    break;
                case 5:
                    this.setFrameSequence(new int[]{3, 3, 4, 4, 5, 5});
                    break;
                case 6:
                    this.setFrameSequence(new int[]{2, 2, 3, 3, 4, 4});
                    break;
                case 7:
                    this.setFrameSequence(new int[]{2, 2, 3, 3});
                    break;
                case 8:
                    this.setFrameSequence(new int[]{1, 1, 2, 2});
                    break;
                case 10:
                default:
                    this.setFrameSequence(new int[]{0, 0, 1, 1});
                    break;
                case 11:
                    this.setFrameSequence(new int[]{1, 1, 2, 2});
            }

        }
    }
}

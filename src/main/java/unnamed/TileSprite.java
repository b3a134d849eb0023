/*
 * Draws one placed unit or selection card as a MIDP Sprite whose frames are equal-width slices of
 * the model image, and turns model ids into behaviour. Cards get a cost readout and a lock or
 * cooldown shade from paintCell. Units on the board are drawn by paintChain, which follows
 * nextSprite links and picks damage frames from healthPercent. The init methods choose frame
 * sequences per id, and the static fire and explode methods push BattleEffect objects into
 * PlantDefenseGame.projectiles at world x, which is screen x plus MapScene.scrollX.
 */
package unnamed;

import com.client.siege.MapScene;
import com.client.siege.PlantDefenseGame;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TileSprite extends Sprite {
    public PropData model = null;
    /**
     * Card status read by paintCell: 2 locked, 1 fully shaded, 0 shaded in proportion to progress.
     */
    public int state = 0;
    /**
     * When positive, paintChain increments it and draws only on odd values, so the sprite blinks.
     */
    public int animTick = 0;
    /**
     * Remaining cooldown; resetProgress sets it to model.cooldown.
     */
    public int progress = 0;
    public int fireTick = 0;
    /**
     * Starts at the model's health; for ids 3 and 16, paintChain uses it to pick a damage frame.
     */
    public int healthPercent = 100;
    /**
     * 0 after initIdleFrames; 1 after initActiveFrames, except ids 0, 1, 17 and 19, which set it
     * back to 0.
     */
    public int animPhase = -1;
    /**
     * Next sprite drawn at the same spot after this one by paintChain.
     */
    public TileSprite nextSprite = null;
    // 3x3 邻格偏移（含自身），{行, 列}
    private static int[][] DIRECTIONS = new int[][] {{-1, -1}, {-1, 0}, {-1, 1}, {0, -1}, {0, 0}, {0, 1}, {1, -1}, {1, 0}, {1, 1}};

    public TileSprite(PropData prop) {
        // Frame width is image width divided by frameCount: a 120-pixel image with 4 frames gives
        // 30-pixel frames.
        super(prop.image, prop.image.getWidth() / prop.frameCount, prop.image.getHeight());
        this.model = prop;
        healthPercent = prop.health;
    }

    public final void paintCell(Graphics g, int x, int y) {
        setFrame(0);
        // The sprite is clipped to the 31 by 38 cell and drawn one pixel in; the clip is then
        // reset to the whole screen before the card background goes on top.
        setPosition(x + 1, y + 1);
        g.setClip(x, y, 31, 38);
        paint(g);
        g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        GfxUtil.drawImage(g, GfxUtil.loadImage("/s_wbg.png"), x, y, 0);

        // 数字处理
        int v1 = model.cost;
        int digitY = y + 29;
        int digitX = x + 2;

        // Digits are drawn right to left from x + 22, six pixels each, taken from number.png at
        // digit * 6. Example: cost 150 puts 0 at x + 16, 5 at x + 10 and 1 at x + 4; cost 0 draws
        // no digits.
        digitX += 20;
        while (v1 != 0) {
            int digit = v1 % 10;
            v1 /= 10;
            Image digitImage = GfxUtil.loadImage("/number.png");
            digitX -= 6;
            GfxUtil.drawRegion(g, digitImage, digit * 6, 0, 6, 7, Sprite.TRANS_NONE, digitX, digitY, 0);
        }

        if (state == 2) { // 锁
            g.setClip(x, y, 31, 40);
            GfxUtil.drawRegion(g, GfxUtil.loadImage("/tmbg.png"), 0, 0, 31, 36, Sprite.TRANS_NONE, x, y + 1, 0);
            GfxUtil.drawImage(g, GfxUtil.loadImage("/lock.png"), x + 4, y + 5, 0);
            g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
            return;
        }

        if (state == 1) {
            g.setClip(x, y, 31, 40);
            GfxUtil.drawRegion(g, GfxUtil.loadImage("/tmbg.png"), 0, 0, 31, 36, Sprite.TRANS_NONE, x, y + 1, 0);
            g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
            return;
        }

        if (state == 0) {
            // Shade height is progress * 36 / cooldown: cooldown 300 and progress 150 give 18
            // pixels.
            if (progress != 0) {
                GfxUtil.drawRegion(g, GfxUtil.loadImage("/tmbg.png"), 0, 0, 31, progress * 36 / model.cooldown, Sprite.TRANS_NONE, x, y + 1, 0);
            }
        }
    }

    /**
     * Draws only the full shade, the same overlay as state 1, without a sprite.
     */
    public static void paintFrame(Graphics g, int x, int y) {
        g.setClip(x, y, 31, 40);
        GfxUtil.drawRegion(g, GfxUtil.loadImage("/tmbg.png"), 0, 0, 31, 36, Sprite.TRANS_NONE, x, y + 1, 0);
        g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
    }

    public final void paintCentered(Graphics g, int x, int y) {
        // Centres the current frame in a 58 by 58 box: a 30-wide frame is offset 14 pixels; each
        // call advances one frame.
        setPosition(x + (58 - getWidth()) / 2, y + (58 - getHeight()) / 2);
        paint(g);
        nextFrame();
    }

    public final void paintChain(Graphics g, int x, int y) {
        // Sprites whose x lies outside -36 to the screen width are not drawn, and neither is their
        // chain.
        if (x >= -36 && x <= ScreenSize.screenWidth) {
            if (model.id == 12) {
                setPosition(x, y);
            } else {
                setPosition(x, y - 15); // 调整Y坐标
            }

            // A blinking sprite and its chain are drawn only on odd ticks.
            if (animTick > 0) {
                animTick++;
                if (animTick % 2 != 0) {
                    paint(g);
                    // Frames advance only in GameState.phase 0 while the game is not paused.
                    if (GameState.phase == 0 && !GameState.paused) {
                        nextFrame();
                    }

                    if (nextSprite != null) {
                        // The next sprite receives the original x and y, so it applies its own
                        // id-based offset.
                        nextSprite.paintChain(g, x, y);
                    }
                }
            } else {
                if (model.id == 3 || model.id == 16) {
                    // Ids 3 and 16 show frame 1 at 50 to 99, frame 2 at 0 to 49, and frame 0
                    // otherwise, including 100 and above.
                    if (healthPercent < 100 && healthPercent >= 50) {
                        setFrameSequence(new int[] {1});
                    } else if (healthPercent < 50 && healthPercent >= 0) {
                        setFrameSequence(new int[] {2});
                    } else {
                        setFrameSequence(new int[1]);
                    }
                }

                paint(g);
                if (GameState.phase == 0 && !GameState.paused) {
                    nextFrame();
                }

                if (nextSprite != null) {
                    nextSprite.paintChain(g, x, y);
                }
            }
        }
    }

    public final void paintFixed(Graphics g, int x, int y) {
        setPosition(x, y);
        paint(g);
        nextFrame();
    }

    public final void initIdleFrames() {
        animPhase = 0;

        switch (model.id) {
            case 0:
            case 2:
            case 4:
            case 5:
            case 6:
            case 8:
            case 11:
            case 14:
            case 15:
            case 18:
                // Each frame is listed three times, so a sprite advanced once per paint shows it
                // for three paints; other ids hold frame 0.
                setFrameSequence(new int[] {0, 0, 0, 1, 1, 1});
                break;
            case 1:
            case 9:
            case 17:
            case 19:
                setFrameSequence(new int[] {0, 0, 0, 1, 1, 1, 2, 2, 2});
                break;
            default:
                setFrameSequence(new int[1]); // 默认
        }
    }

    public final void initActiveFrames() {
        animPhase = 1;

        switch (model.id) {
            case 0:
            case 1:
            case 17:
            case 19:
                setFrameSequence(new int[] {0, 0, 0, 1, 1, 1, 2, 2, 2});
                animPhase = 0;
                return;
            case 2:
                setFrameSequence(new int[] {0, 0, 1, 1, 2, 2, 3, 3});
                return;
            case 3:
            case 7:
            case 10:
            case 12:
            case 13:
            case 15:
            case 16:
            default:
                setFrameSequence(new int[1]);
                return;
            case 4:
            case 5:
            case 6:
            case 14:
                setFrameSequence(new int[] {0, 0, 1, 1});
                return;
            case 8:
            case 11:
            case 18:
                // Holds frame 1 for eleven steps, then frame 2 for two.
                setFrameSequence(new int[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2});
                return;
            case 9:
                setFrameSequence(new int[] {0, 0, 0, 1, 1, 1, 2, 2, 2});
        }
    }

    public final void resetProgress() {
        progress = model.cooldown;
    }

    /**
     * Spawn positions are per-id offsets from the sprite; ids 1, 7 and 17 also add
     * BattleEffect.getValue of their id to the energy before spawning. Ids 2, 3, 4, 10, 12 to 16
     * and 19 spawn nothing here, and ids outside 0 to 19 use the default offset.
     */
    public static void fire(TileSprite source) {
        switch (source.model.id) {
            case 0:
                PlantDefenseGame.projectiles.addElement(BattleEffect.create(source.model.id, MapScene.scrollX + source.getX() + 15, source.getY() + 3));
                return;
            case 1:
                PlantDefenseGame.addEnergy(BattleEffect.getValue(source.model.id));
                PlantDefenseGame.projectiles.addElement(BattleEffect.create(source.model.id, MapScene.scrollX + source.getX() + 5, source.getY() - 10));
                return;
            case 2:
            case 3:
            case 4:
                return;
            case 5:
                PlantDefenseGame.projectiles.addElement(BattleEffect.create(source.model.id, MapScene.scrollX + source.getX() + 15, source.getY() + 10));
                return;
            case 6:
                PlantDefenseGame.projectiles.addElement(BattleEffect.create(source.model.id, MapScene.scrollX + source.getX() + 15, source.getY() + 7));
                return;
            case 7:
                PlantDefenseGame.addEnergy(BattleEffect.getValue(source.model.id));
                PlantDefenseGame.projectiles.addElement(BattleEffect.create(source.model.id, MapScene.scrollX + source.getX() + 15, source.getY() - 10));
                return;
            case 8:
                PlantDefenseGame.projectiles.addElement(BattleEffect.create(source.model.id, MapScene.scrollX + source.getX() + 15, source.getY() + 10));
                return;
            case 9:
                PlantDefenseGame.projectiles.addElement(BattleEffect.create(source.model.id, MapScene.scrollX + source.getX() + 15, source.getY() + 5));
                return;
            case 10:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                return;
            case 11:
                PlantDefenseGame.projectiles.addElement(BattleEffect.create(source.model.id, MapScene.scrollX + source.getX() + 15, source.getY() + 10));
                return;
            case 17:
                PlantDefenseGame.addEnergy(BattleEffect.getValue(source.model.id));
                PlantDefenseGame.projectiles.addElement(BattleEffect.create(source.model.id, MapScene.scrollX + source.getX() + 5, source.getY() + 10));
                return;
            case 18:
                PlantDefenseGame.projectiles.addElement(BattleEffect.create(source.model.id, MapScene.scrollX + source.getX() + 15, source.getY() + 5));
                return;
            case 19:
                return;
            default:
                PlantDefenseGame.projectiles.addElement(BattleEffect.create(source.model.id, MapScene.scrollX + source.getX() + 5, source.getY() + 8));
                return;
        }
    }

    /**
     * Returns true only for ids 2 and 13, the ones that spawn effects when placed.
     */
    public static boolean explodeOnPlace(TileSprite source) {
        switch (source.model.id) {
            case 2:
                // Row and column come from the sprite's world position, so scrollX is added to x.
                int row = GridMath.rowOf(source.getY());
                int column = GridMath.columnOf(source.getX() + MapScene.scrollX);

                for (int dir = 0; dir < DIRECTIONS.length; dir++) {
                    int nextRow = row + DIRECTIONS[dir][0];
                    int nextColumn = column + DIRECTIONS[dir][1];
                    // Only cells in rows 0 to 4 and columns 0 to 8 get an effect, placed 30 pixels
                    // per column and 36 per row away. Example: a sprite in row 0 loses the three
                    // cells above it and spawns six.
                    if (nextRow >= 0 && nextRow <= 4 && nextColumn >= 0 && nextColumn <= 8) {
                        PlantDefenseGame.projectiles.addElement(
                                BattleEffect.create(
                                        source.model.id,
                                        MapScene.scrollX + source.getX() + 30 * DIRECTIONS[dir][1],
                                        source.getY() + 36 * DIRECTIONS[dir][0] + 2));
                    } else {
                        System.out.println("ncx=" + nextRow + "/ncy" + nextColumn);
                    }
                }

                return true;
            case 13:
                // Nine effects along the sprite's row at x 80, 110 and so on up to 320, not offset
                // by scrollX.
                int x = 80;

                for (int i = 0; i < 9; i++) {
                    PlantDefenseGame.projectiles.addElement(BattleEffect.create(source.model.id, x, source.getY() + 2));
                    x += 30;
                }

                return true;
            default:
                return false;
        }
    }

    /**
     * Ids 4, 10, 14 and 19 spawn an effect at the sprite's world x and return true; all others
     * return false.
     */
    public static boolean explodeOnContact(TileSprite source) {
        switch (source.model.id) {
            case 4:
            case 10:
            case 19:
                PlantDefenseGame.projectiles.addElement(BattleEffect.create(source.model.id, MapScene.scrollX + source.getX(), source.getY() + 2));
                return true;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
            case 12:
            case 13:
            case 15:
            case 16:
            case 17:
            case 18:
            default:
                return false;
            case 14:
                System.out.println("野猪夹");
                PlantDefenseGame.projectiles.addElement(BattleEffect.create(source.model.id, MapScene.scrollX + source.getX(), source.getY() + 2));
                return true;
        }
    }

    /**
     * Passing false makes the platform test collision rectangles rather than pixels.
     */
    public final boolean collidesFrom(Sprite target, boolean bUseSpectrum) {
        // 方向判定：目标不在左侧时才允许碰撞
        if (getX() > target.getX()) {
            return false;
        } else {
            return super.collidesWith(target, false);
        }
    }
}

/*
 * Renders the scrolling battle field. redrawBuffer pre-renders a 399x210 background into an
 * off-screen image, with overlays chosen by the owner's levelType, phase and step. paint then
 * copies a 238-pixel wide window of it at scrollX. The grid uses 30x36-pixel cells from x 80, y
 * 30, with five lanes and columns 0..8. The static scrollX is shared by every static paint helper,
 * so sprites, effects and slots line up with the background. markLane flags a lane and starts a
 * short shake that paint plays out.
 */
package com.client.siege;

import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.ActorSprite;
import unnamed.BattleEffect;
import unnamed.GfxUtil;
import unnamed.TileSprite;

public final class MapScene {

    public int column = 0;
    public int row = 0;

    /**
     * Horizontal offset into the buffer, kept in 0..161 by scroll: the buffer is 399 wide, the
     * window is 238, and 399-238 = 161.
     */
    public static int scrollX = 0;
    private Image buffer = null;
    /**
     * Frames of shake left; markLane sets it to 10 and each paint call counts it down by one.
     */
    private static int shakeTimer = 0;
    private int frame = 0;
    /**
     * One entry per lane: 0 shows the lane's marker, and markLane sets 1. redrawBuffer resets all
     * entries.
     */
    private static byte[] laneHit = new byte[5];
    private PlantDefenseGame owner;

    public MapScene(PlantDefenseGame owner) {
        new Random();
        this.owner = owner;
        buffer = Image.createImage(399, 210);
    }

    // ---------------------------------------------------------
    // 初始化
    // ---------------------------------------------------------
    public final void redrawBuffer() {
        // Call this again whenever the owner's levelType, phase or step changes, because paint
        // only copies this buffer. map0 is right-aligned to end at x 80, and map1 starts there.
        Graphics G = buffer.getGraphics();

    //绘制背景地图
    GfxUtil.drawImage(G, GfxUtil.loadImage("/map0.png"), 80, 0, Graphics.RIGHT | Graphics.TOP);
    G.drawImage(GfxUtil.loadImage("/map1.png"), 80, 0, 0);
        if (owner.levelType != 1 && owner.phase != 3) {
            if (owner.phase == 0) {
                int i;
                // Phase 0 covers lanes 0 and 4 (y 30 and 174) with three 90-pixel tmbg tiles
                // spanning x 80 to 350. When step is 0, lanes 1 and 3 are covered too, leaving
                // only lane 2 open.
                for (i = 0; i < 3; i++) {
                    GfxUtil.drawRegion(G, GfxUtil.loadImage("/tmbg.png"), 0, 0, 90, 36, Sprite.TRANS_NONE, 80 + i * 90, 30, 0);
                    GfxUtil.drawRegion(G, GfxUtil.loadImage("/tmbg.png"), 0, 0, 90, 36, Sprite.TRANS_NONE, 80 + i * 90, 174, 0);
                }

                if (owner.step == 0) {
                    for (i = 0; i < 3; i++) {
                        GfxUtil.drawRegion(G, GfxUtil.loadImage("/tmbg.png"), 0, 0, 90, 36, Sprite.TRANS_NONE, 80 + i * 90, 66, 0);
                        GfxUtil.drawRegion(G, GfxUtil.loadImage("/tmbg.png"), 0, 0, 90, 36, Sprite.TRANS_NONE, 80 + i * 90, 138, 0);
                    }
                }
            }
        } else {
            // The other cases lay a strip along lane 2 at y 102: a 70-pixel start piece, 50-pixel
            // middle pieces at 150 to 300, and an end piece cut from x 43 at 330.
            GfxUtil.drawRegion(G, GfxUtil.loadImage("/mp_sl.png"), 0, 0, 70, 36, Sprite.TRANS_NONE, 80, 102, 0);
            GfxUtil.drawRegion(G, GfxUtil.loadImage("/mp_sl.png"), 20, 0, 50, 36, Sprite.TRANS_NONE, 150, 102, 0);
            GfxUtil.drawRegion(G, GfxUtil.loadImage("/mp_sl.png"), 20, 0, 50, 36, Sprite.TRANS_NONE, 200, 102, 0);
            GfxUtil.drawRegion(G, GfxUtil.loadImage("/mp_sl.png"), 20, 0, 50, 36, Sprite.TRANS_NONE, 250, 102, 0);
            GfxUtil.drawRegion(G, GfxUtil.loadImage("/mp_sl.png"), 20, 0, 50, 36, Sprite.TRANS_NONE, 300, 102, 0);
            GfxUtil.drawRegion(G, GfxUtil.loadImage("/mp_sl.png"), 43, 0, 50, 36, Sprite.TRANS_NONE, 330, 102, 0);
        }
        // Resetting the scroll and lane flags makes each rebuilt field start at the left edge with
        // every lane marker shown.
        GfxUtil.clearImageCache(); 
        scrollX = 0;
        laneHit = new byte[5];
    }// end redrawBuffer()

    // ---------------------------------------------------------
    // 绘制
    // ---------------------------------------------------------
    public final void paint(Graphics G, int ax, int ay) {
        // While shaking, the view also slides 20 px toward the left edge each frame. ay becomes 3,
        // stays as passed, or becomes -3 by timer mod 3; counting down from 10 this gives 3,
        // unchanged, -3, 3 and so on.
        if (shakeTimer != 0) {
            MapScene.scroll(-20);
            int i = shakeTimer % 3;
            if (i == 1) {
                ay = 3;
            } else if (i == 2) {
                ay = -3;
            }
            shakeTimer--;
        }
        // Copies the visible 238x210 window starting at scrollX, drawn at x 1.
        GfxUtil.drawRegion(G, buffer, scrollX, 0, 238, 210, Sprite.TRANS_NONE, 1, ay, 0);

    //绘制各行尚未触发的标记
        Image a_lei = GfxUtil.loadImage("/a_lei.png");
        // The clock picks one lane (0..4) whose marker shows the second half-frame of a_lei.png.
        // Markers are right-aligned to the grid's left edge, shifted by the scroll, and ignore the
        // shake offset.
        int pic = (int) (System.currentTimeMillis() % laneHit.length);
        for (int d = 0; d < laneHit.length; d++) {
            if (laneHit[d] == 0) {
                GfxUtil.drawRegion(G, a_lei, pic == d ? a_lei.getWidth() >> 1 : 0, 0, a_lei.getWidth() >> 1, a_lei.getHeight(), Sprite.TRANS_NONE, 80 - scrollX, 30 + d * 36, Graphics.RIGHT | Graphics.TOP);
            }
        }

        // Blinking highlight over the lane-2 strip, visible 200 ms of every 400 ms. It uses the
        // same piece offsets as redrawBuffer plus the 1-pixel draw offset of the background.
        if ((owner.levelType == 1 || owner.phase == 3) && System.currentTimeMillis() % 400L > 200L) {
            GfxUtil.drawRegion(G, GfxUtil.loadImage("/mp_sl2.png"), 0, 0, 70, 36, Sprite.TRANS_NONE, 1 - scrollX + 80, 30 + ay + 72, 0);
            GfxUtil.drawRegion(G, GfxUtil.loadImage("/mp_sl2.png"), 20, 0, 50, 36, Sprite.TRANS_NONE, 1 - scrollX + 80 + 70, 30 + ay + 72, 0);
            GfxUtil.drawRegion(G, GfxUtil.loadImage("/mp_sl2.png"), 20, 0, 50, 36, Sprite.TRANS_NONE, 1 - scrollX + 80 + 70 + 50, 30 + ay + 72, 0);
            GfxUtil.drawRegion(G, GfxUtil.loadImage("/mp_sl2.png"), 20, 0, 50, 36, Sprite.TRANS_NONE, 1 - scrollX + 80 + 70 + 100, 30 + ay + 72, 0);
            GfxUtil.drawRegion(G, GfxUtil.loadImage("/mp_sl2.png"), 20, 0, 50, 36, Sprite.TRANS_NONE, 1 - scrollX + 80 + 70 + 150, 30 + ay + 72, 0);
            GfxUtil.drawRegion(G, GfxUtil.loadImage("/mp_sl2.png"), 43, 0, 50, 36, Sprite.TRANS_NONE, 1 - scrollX + 80 + 100 + 150, 30 + ay + 72, 0);
        }

        frame = frame == 100 ? 0 : frame;

    }//end paint(..)

    // ---------------------------------------------------------
    // 地图滚动
    // ---------------------------------------------------------
    public static boolean scroll(int relativeDist) {
        // When the move would leave 0..161, scrollX is pinned to the bound and false is returned.
        // For example, at 150 a move of 30 stops at 161 and returns false.
        if (scrollX + relativeDist > 161) {
            scrollX = 161;
            return false;
        }
        if (scrollX + relativeDist < 0) {
            scrollX = 0;
            return false;
        }
        scrollX += relativeDist;
        return true;
    }

    /** 是否允许向左滚动 */
    public static boolean canScrollLeft() {
        if (scrollX != 0) {
            return true;
        }
        return false;
    }

    /** 是否允许向右滚动 */
    public static boolean canScrollRight() {
        if (scrollX != 161) {
            return true;
        }
        return false;
    }

    // ---------------------------------------------------------
    // 绘制指示光标
    // ---------------------------------------------------------
    public final void paintCursor(Graphics g, TileSprite item) {
        if (item == null) {
            return;
        }
        // The cell at column c, row r is drawn at x 80+30c-scrollX, y 30+36r, matching the grid
        // origin in the buffer.
        GfxUtil.drawImage(g, GfxUtil.loadImage("/movebg.png"), -scrollX + 80 + 30 * column, 30 + 36 * row, 0);
        item.paintFixed(g, -scrollX + 80 + 30 * column, 30 + 36 * row);
    }

    /** 绘制指定网格 */
    public static void paintGrid(Graphics g, TileSprite[][] grid) {
        if (grid == null) {
            return;
        }
        for (int i = 0; i < grid.length; i++) {
            // Every row is read with the length of row 0. Grid tiles are drawn 3 px lower than the
            // cursor cell, at y 33+36i.
            for (int j = 0; j < grid[0].length; j++) {
                if (grid[i][j] != null) {
                    grid[i][j].paintChain(g, -scrollX + 80 + j * 30, 33 + i * 36);
                }
            }
        }
    }

    /**
     * 按当前滚动位置绘制列表中的每个角色。
     */
    public static void paintZombies(Graphics g, Vector vector) {
        if (vector == null) {
            return;
        }
        ActorSprite actorsprite = null;
        for (Enumeration enumeration = vector.elements(); enumeration.hasMoreElements();) {
            actorsprite = (ActorSprite) enumeration.nextElement();
            // Each actor receives the current scroll, so it lines up with the background window.
            actorsprite.updateAndPaint(g, scrollX);
        }
    }

    // ---------------------------------------------------------
    // 按键
    // ---------------------------------------------------------
    public final void handleKey(int i) {
        // Down: in a type-0 level in phase 0, the row wraps over 1..3 when step is 1 and stays put
        // for any other step; elsewhere it wraps over all five lanes 0..4. Rows 1..3 are the lanes
        // redrawBuffer leaves uncovered in phase 0 when step is not 0.
        if (BaseScreen.hasFlag(i, 0x900)) {
            if (owner.levelType == 0 && owner.phase == 0) {
                if (owner.step == 1) {
                    row = row != 3 ? row + 1 : 1;
                    return;
                }
            } else {
                row = row != 4 ? row + 1 : 0;
            }
            return;
        }
        if (BaseScreen.hasFlag(i, 0x404)) {
            if (owner.levelType == 0 && owner.phase == 0) {
                if (owner.step == 1) {
                    row = row != 1 ? row - 1 : 3;
                    return;
                }
            } else {
                row = row != 0 ? row - 1 : 4;
            }
            return;
        }
        // Left and right pan the view by one 30-pixel cell and move the column within 0..8. The
        // pan still runs when the column is at an edge, where scroll clamps it.
        if (BaseScreen.hasFlag(i, 0x1010)) {
            scroll(-30);
            column = column != 0 ? column - 1 : 0;
        } else if (BaseScreen.hasFlag(i, 0x2040)) {
            scroll(30);
            column = column != 8 ? column + 1 : 8;
        }
    }

    public static void paintEffects(Graphics graphics, Vector vector) {
        if (vector == null) {
            return;
        }
        BattleEffect battleeffect = null;
        // The loop's update clause draws each effect after the body fetches it, so every element
        // is drawn once, in vector order.
        for (Enumeration enumeration = vector.elements(); enumeration.hasMoreElements(); BattleEffect.draw(graphics, battleeffect, scrollX)) {
            battleeffect = (BattleEffect) enumeration.nextElement();

        }
    }

    //绘制槽位并标出选中项
    public static void paintSlots(Graphics g, ActorSprite[] slots, int index) {
        if (slots == null) {
            return;
        }
        // An index past the end highlights the last slot. With an empty array the index becomes -1
        // and nothing is drawn.
        if (index > slots.length - 1) {
            index = slots.length - 1;
        }
        for (int i = 0; i < slots.length; i++) {
            // Entries are dereferenced without a null check.
            slots[i].drawStatic(g, scrollX);
            if (index == i) {
                GfxUtil.drawImage(g, GfxUtil.loadImage("/mouse.png"), -scrollX + slots[i].posX + 10, slots[i].posY, 0);
            }
        }
    }

    public static int laneValue(int i) {
        return laneHit[i];
    }

    public static void markLane(int lane) {
        // lane must be 0..4. Marking hides that lane's marker and shakes the view for the next 10
        // paint calls.
        laneHit[lane] = 1;
        shakeTimer = 10;
    }

}

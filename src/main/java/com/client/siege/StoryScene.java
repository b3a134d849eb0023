/*
 * Animates a story page. Each update widens a reveal of story0.png by 10 pixels along the current
 * 13-pixel line, and paint draws the finished lines in full plus the partial one over a background
 * and three 30-pixel bands. After four lines, phase becomes 100 and isFinished reports true.
 * release empties and drops the image table.
 */
package com.client.siege;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import unnamed.GfxUtil;
import unnamed.ScreenSize;

public final class StoryScene {
    private Hashtable cache = null;

    private int spare = 0;
    private int spare2 = 0;

    /**
     * Six counters, each stepping from 0 to 7 and wrapping to 0 on every update.
     */
    private int[] animFrames = {0, 1, 2, 3, 4, 5};

    private int storyStep = 0;
    private int storyOffset = 0;
    private int phase = 0;

    public StoryScene() {
        new SceneLink(this);
        this.storyStep = 0;
        this.storyOffset = 0;
        this.phase = 0;
        this.storyStep = 0;
        this.storyOffset = 0;
        this.cache = new Hashtable(2);
    }

    public final void paint(Graphics g) {
        GfxUtil.drawRegion(g, GfxUtil.loadImage("/xingshi.png"), 0, 0, ScreenSize.screenWidth - 2, ScreenSize.screenHeight - 2, Sprite.TRANS_NONE, 1, 0, 0);
        GfxUtil.drawRegion(g, GfxUtil.loadImage("/tmbg.png"), 0, 0, ScreenSize.screenWidth, 30, Sprite.TRANS_NONE, 0, 100, 0);
        GfxUtil.drawRegion(g, GfxUtil.loadImage("/tmbg.png"), 0, 0, ScreenSize.screenWidth, 30, Sprite.TRANS_NONE, 0, 130, 0);
        GfxUtil.drawRegion(g, GfxUtil.loadImage("/tmbg.png"), 0, 0, ScreenSize.screenWidth, 30, Sprite.TRANS_NONE, 0, 160, 0);
        // The finished lines are storyStep rows of 13 pixels each, drawn from y 110, and the next
        // line is cut to storyOffset pixels wide beneath them.
        GfxUtil.drawRegion(g, GfxUtil.loadImage(new StringBuffer("/story").append(0).append(".png").toString()), 0, 0, ScreenSize.screenWidth, this.storyStep * 13, Sprite.TRANS_NONE, 0, 110, 0);
        if (4 > this.storyStep) {
            GfxUtil.drawRegion(g, GfxUtil.loadImage(new StringBuffer("/story").append(0).append(".png").toString()), 0, this.storyStep * 13, this.storyOffset, 13, Sprite.TRANS_NONE, 0, 110 + (this.storyStep * 13), 0);
        }
        ExtraMenu.paintFrame(g, -1, 4);
    }

    // Reveals the story image line by line, 10 pixels per tick; phase 100 means done.
    public final void update() {
        int i = 0;
        while (i < 6) {
            this.animFrames[i] = this.animFrames[i] == 7 ? 0 : this.animFrames[i] + 1;
            i++;
        }
        switch (this.phase) {
            case 0:
                // The width check comes before the increment, so a line that reached full width
                // last tick moves on now. With a 176-wide image the offset runs 10, 20 up to 170,
                // clamps at 176, and the next tick starts the following line at 10.
                if (this.storyOffset >= GfxUtil.loadImage("/story0.png").getWidth()) {
                    this.storyStep++;
                    this.storyOffset = 0;
                }
                // After the fourth line no more widening happens, and paint's partial-line draw
                // also stops once storyStep is 4.
                if (this.storyStep == 4) {
                    this.phase = 100;
                    return;
                }
                this.storyOffset += 10;
                if (this.storyOffset > GfxUtil.loadImage("/story0.png").getWidth()) {
                    this.storyOffset = GfxUtil.loadImage("/story0.png").getWidth();
                    return;
                }
                return;
            case 1:
                this.phase++;
                return;
            default:
                return;
        }
    }

    public final boolean isFinished() {
        if (this.phase == 100) {
            return true;
        }
        return false;
    }

    /**
     * The table is set to null, so release must be the last call made on this scene.
     */
    public final void release() {
        this.cache.clear();
        this.cache = null;
    }
}

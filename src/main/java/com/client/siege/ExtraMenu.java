/*
 * Puts one of three fixed texts into a scrolling TextPager and hands control back to whichever
 * screen opened it. Each show method calls open, which stores the opener, lays the text out to fit
 * the current screen size and makes this screen current. After that, paintContent draws the panel,
 * the pager and one soft-key label, and onKey either scrolls or shows the stored opener again. The
 * three static paint helpers are public and depend only on screenWidth and screenHeight.
 */
package com.client.siege;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.GfxUtil;
import unnamed.TextPager;

// The help, about and extras pages: a text that scrolls, and RSK goes back to the screen that opened it.
public final class ExtraMenu extends BaseScreen {
    private TextPager page = new TextPager();
    private BaseScreen opener = null;

    public final void showHelp(BaseScreen from) {
        open(from, "按键\n方向键或2、4、6、8：移动\n5或确定键：选择、种植\n1、3：卷动草地\n#：放下手中的植物\n左软键：确定、详情\n右软键：菜单、返回\n\n规则\n选好植物后开战。种植要消耗能量，能量随时间增长，也来自产能植物。植物冷却时不能再种。\n水路要先种荷叶，再在荷叶上种植物。\n炸弹种下即爆炸；陷阱消灭碰到它的僵尸。\n一行草地的防御只能触发一次，僵尸再次越过该行即失败。每关的僵尸全部消灭即获胜，并得到新植物。\n战斗中按右软键打开菜单：继续、重新开始、帮助、音效、关于、返回主菜单。");
    }

    public final void showAbout(BaseScreen from) {
        open(from, "Siege\n版本 1.0");
    }

    public final void showExtras(BaseScreen from) {
        open(from, "故事模式：四个阶段，第一阶段两关，以后每阶段五关。\n挑战模式：全部植物可用，带水路，不断挑战更高纪录。\n植物：20种\n僵尸：12种");
    }

    private void open(BaseScreen from, String text) {
        opener = from;
        // On a 240x320 screen the text box starts at (20, 30) and is 200 wide and 250 tall. That
        // leaves 20 px on each side and 40 px at the bottom for the soft-key label.
        page.layout(text, GfxUtil.font, 20, 30, screenWidth - 40, screenHeight - 70, 2);
        page.setColor(0xffffff);
        show();
    }

    public final void update() {
    }

    public final void setState(byte b) {
    }

    public final void paintContent(Graphics g) {
        // The panel goes first and the label last, so the text never covers the label. Passing -1
        // hides the left label; 2 draws the third row of /word.png at the right.
        paintPanel(g, 0);
        page.paint(g);
        paintFrame(g, -1, 2);
    }

    public final void onKey(int keys) {
        // The two scroll cases test keys as bit masks. The back case needs keys to equal 65536
        // exactly, so it does nothing when other bits are set at the same time.
        if (hasFlag(keys, 1028)) {
            page.scrollUp();
        } else if (hasFlag(keys, 2304)) {
            page.scrollDown();
        } else if (keys == 65536) {
            // opener is whatever screen was passed to the last show method, so RSK goes back to
            // that same instance.
            opener.show();
        }
    }

    // Soft-key labels at the bottom corners: rows of /word.png, -1 for none.
    public static void paintFrame(Graphics g, int left, int right) {
        Image word = GfxUtil.loadImage("/word.png");
        if (left >= 0) {
            // The source row is index * 14. For example, index 2 copies the 26x14 strip starting
            // at y 28, anchored to the bottom-left corner.
            GfxUtil.drawRegion(g, word, 0, left * 14, 26, 14, Sprite.TRANS_NONE, 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
        }
        if (right >= 0) {
            GfxUtil.drawRegion(g, word, 0, right * 14, 26, 14, Sprite.TRANS_NONE, screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    // The full-screen panel behind a menu; every kind is drawn alike.
    public static void paintPanel(Graphics g, int kind) {
        // The clip is reset before filling, so a narrower clip left over from earlier drawing
        // cannot shrink the panel.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x204020);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    // The shade behind a tip.
    public static void paintBackdrop(Graphics g) {
        // On a 320-high screen the tile is drawn at y 0, 36, … 288, which is nine draws.
        for (int y = 0; y < screenHeight; y += 36) {
            GfxUtil.drawImage(g, GfxUtil.loadImage("/tmbg.png"), 0, y, 0);
        }
    }
}

/*
 * Keeps a static first-in, first-out queue of popups and one live instance that shows the entry at
 * the front. enqueue adds an entry and creates the instance only if none exists. dismissCurrent or
 * dismiss removes the front entry and brings up the next, clearing instance when the queue is
 * empty. GameState.paused is set while entries are showing; dismissCurrent clears it, and it is
 * set again if another entry follows. Loading popups (type 2) ignore keys and leave only through
 * dismiss, which each enqueue calls first.
 */
package com.client.siege;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import unnamed.GameState;
import unnamed.GfxUtil;
import unnamed.ScreenSize;
import unnamed.TextPager;

public final class PopupQueue {
    public static PopupQueue instance;

    /**
     * Static, so it outlives any one instance; its front element is the entry the instance shows.
     */
    private static Vector queue = new Vector(2);
    private PopupEntry current = null;
    private TextPager label;

    private PopupQueue(PopupEntry entry) {
        this.current = entry;
        if (entry.text != null) {
            this.label = new TextPager();
            // Only entries with text get a laid-out label, placed in a 200 by 60 box at x 30, y
            // 110.
            this.label.layout(entry.text, GfxUtil.font, 30, 110, 200, 60, 1);
        }
        GameState.paused = true;
    }

    public static void showTip(int tipId, int category) {
        // The tip number travels as decimal text and is parsed back in paint to pick the tip's
        // row.
        enqueue(new StringBuffer().append(tipId).toString(), (byte) 5, null, null, category);
    }

    private static void enqueue(String text, byte type, BaseScreen callback, String data, int category) {
        // Any loading popup that is showing is removed first, so a new popup replaces it instead
        // of queuing behind it.
        dismiss();
        PopupEntry entry = new PopupEntry(text, type, callback, null, category);
        queue.addElement(entry);
        // If a popup is already showing, the new entry waits in the queue until dismissals reach
        // it.
        if (instance == null) {
            instance = new PopupQueue(entry);
        }
    }

    public static void showLoading() {
        // Skips the call when a loading popup is already current, so repeated calls do not stack
        // them.
        if (instance == null || instance.current.type != 2) {
            enqueue(null, (byte) 2, null, null, -1);
        }
    }

    // Removes the current entry only while it is a loading popup (type 2).
    public static void dismiss() {
        if (instance != null && instance.current != null && instance.current.type == 2) {
            queue.removeElement(instance.current);
            instance.current = frontEntry();
            if (instance.current == null) {
                instance = null;
            }
        }
    }

    private static PopupEntry frontEntry() {
        PopupEntry entry = null;
        if (queue.size() > 0) {
            entry = (PopupEntry) queue.elementAt(0);
            // Pauses the game again whenever another entry becomes current.
            GameState.paused = true;
        }
        return entry;
    }

    protected final void paint(Graphics g) {
        g.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
        if (current == null) {
            return;
        }
        switch (current.type) {
            case 2:
                g.setColor(0);
                g.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                g.setColor(13421772);
                g.setFont(GfxUtil.font);
                // Switches between two 46-pixel-wide frames of the loading strip every 100 ms:
                // milliseconds 101 to 199 of each 200 pick frame 1, which starts at x 46.
                int frame = System.currentTimeMillis() % 200L > 100L ? 1 : 0;
                GfxUtil.drawRegion(g, GfxUtil.loadImage("/a_cdlcd.png"), frame * 46, 0, 46, 38, Sprite.TRANS_NONE, ScreenSize.screenWidth >> 1, 200, Graphics.HCENTER | Graphics.BOTTOM);
                g.drawString("数据载入中...", ScreenSize.screenWidth >> 1, 230, Graphics.HCENTER | Graphics.BOTTOM);
                break;
            case 5:
                ExtraMenu.paintBackdrop(g);
                GfxUtil.drawImage(g, GfxUtil.loadImage("/icontip.png"), 0, 120, Graphics.LEFT | Graphics.BOTTOM);
                GfxUtil.drawImage(g, GfxUtil.loadImage("/tip.png"), ScreenSize.screenWidth >> 1, 120, Graphics.HCENTER | Graphics.TOP);
                // The hint image blinks, showing for about two thirds of each 600 ms cycle.
                if (System.currentTimeMillis() % 600L > 200L) {
                    GfxUtil.drawImage(g, GfxUtil.loadImage("/5.png"), ScreenSize.screenWidth >> 1, 180, Graphics.HCENTER | Graphics.TOP);
                }
                int tipId = Integer.parseInt(current.text);
                // Each tip is a 40-pixel row of word1.png, so tip 3 takes rows 120 to 159.
                GfxUtil.drawRegion(g, GfxUtil.loadImage("/word1.png"), 0, tipId * 40, 208, 40, Sprite.TRANS_NONE, ScreenSize.screenWidth >> 1, 130, Graphics.HCENTER | Graphics.TOP);
                break;
        }
    }

    protected final String handleKey(int keys) {
        if (current == null) {
            return null;
        }
        if (current.type == 4) {
            // Type 4 popups close only on these three exact key values, so a key code with several
            // bits set does not match.
            if (keys == 32768 || keys == 16384) {
                return dismissCurrent();
            }
            if (keys == 65536) {
                return dismissCurrent();
            }
        } else if ((current.type == 5 || current.type == 3 || current.type == 1) && BaseScreen.hasFlag(keys, 49184)) {
            return dismissCurrent();
        }
        return null;
    }

    private String dismissCurrent() {
        // The entry's data goes back to the caller after removal. Its callback screen, if it has
        // one, is shown before the next entry is brought up.
        String data = current.data;
        queue.removeElement(current);
        GameState.paused = false;
        if (current.callback != null) {
            current.callback.show();
        }
        current = frontEntry();
        if (current == null) {
            instance = null;
        }
        return data;
    }

    public final boolean isLoading(int ignored) {
        if (instance == null || current == null) {
            return false;
        }
        if (current.type == 2) {
            return true;
        }
        return false;
    }

    /**
     * Drops the current entry's references and empties the shared queue.
     */
    public final void clear() {
        if (this.current != null) {
            this.current.text = null;
            this.current.callback = null;
            this.current = null;
        }
        queue.removeAllElements();
    }
}

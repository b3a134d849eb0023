/*
 * Drives the front-end screens as a byte state machine. setState switches screen and runs entry
 * work, paintContent draws the current screen, onKey reacts to key masks, and update advances
 * screens that change without input. The controller starts in state 110; states 0 and 111 lead to
 * the cover (9), which leads to the main menu (1). From the menu the player reaches the story
 * (11), the save screen (10), the sound prompt (16) or the ExtraMenu panels. Confirming a save
 * entry hands control to a BattleScreen built on first use. An existing PopupQueue instance takes
 * every key before any state sees it.
 */
package com.client.siege;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.GameCanvas;
import unnamed.GameState;
import unnamed.GfxUtil;
import unnamed.ScreenSize;

public final class GameScreenController extends BaseScreen {

    /**
     * Current screen id; change it only through setState so the image cache is cleared and entry
     * work such as music, cursor reset and story creation runs.
     */
    private byte state = 0;
    private BattleScreen battleScreen;
    /**
     * Position in menuItems, kept in 0..length-1 by the wraparound in onKey.
     */
    private byte menuIndex = 0;
    public ExtraMenu extraMenu = null;
    /**
     * Maps menu position to both the action id in onKey and the row of menu.png; with this
     * identity order, position 3 runs case 3 and draws row 3.
     */
    private int[] menuItems = {
        0, 1, 2, 3, 4, 5, 6, 7
    };
    private boolean menuOpen = false;
    private int unusedCounter = 0;
    private StoryScene story = null;
    /**
     * 1 selects the three-slot layout with a fourth reset-all entry (cursor 0..3), reached through
     * the story; 0 selects the two-entry layout (cursor 0..1), opened directly by menu item 1.
     */
    private int saveMode = 0;
    /**
     * With value 1, state 0 draws /logo1.png on a black fill; value 0 would draw logo0 on white.
     */
    private int logoVariant = 1;
    /**
     * Cursor on the save screen, reset to 0 each time state 10 is entered.
     */
    private int cursor = 0;

    public GameScreenController() {
        setState((byte)110);
    }

    public final void show() {
        GameCanvas.setScreen(this);
    }

    /**
     * Clears the image cache before entering any state and requests garbage collection afterwards,
     * so images of the previous screen do not stay loaded. The story object is created only if
     * absent, so re-entering state 11 keeps an existing one.
     */
    public final void setState(byte newState) {
        this.state = newState;
        GfxUtil.clearImageCache();
        switch (this.state) {
            case 1:
                BaseScreen.playSound("mid/map.mid", -1);
                break;
            case 9:
                BaseScreen.playSound("mid/map.mid", -1);
                break;
            case 10:
                cursor = 0;
                break;
            case 11:
                if (story == null) {
                    story = new StoryScene();
                }
                break;
            default:
                break;
        }
        System.gc();
    }

    public final void paintContent(Graphics graphics) {
        switch (state) {
            case 0:
                if (logoVariant == 0) {
                    graphics.setColor(0xffffff);
                } else {
                    graphics.setColor(0);
                }
                graphics.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                GfxUtil.drawImage(graphics, GfxUtil.loadImage("/logo" + logoVariant + ".png"),
                        ScreenSize.screenWidth / 2, ScreenSize.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                break; 
            case 1: {
                if (showExitPrompt) {
                    paintExitPrompt(graphics);
                    break;
                }
                // On a 240-pixel wide screen centerX is 120, so the arrows below end at x 70 and
                // start at x 170, around the menu entry drawn at y 230.
                int centerX = screenWidth >> 1;
                GfxUtil.drawImage(graphics, GfxUtil.loadImage("/cover.png"), 0, 0, 0);
                GfxUtil.drawImage(graphics, GfxUtil.loadImage("/spl_bg.png"), centerX, 228, Graphics.HCENTER | Graphics.TOP);
                int item = menuItems[menuIndex];
                // menu.png 纵向分为 8 行，每行对应一个菜单项
                Image menu = GfxUtil.loadImage("/menu.png");
                int menuWidth = menu.getWidth();
                // Each row is a fixed eighth of the sheet; a 128-pixel tall sheet gives 16-pixel
                // rows, and item 3 is cut from y 48.
                int rowHeight = menu.getHeight() / 8;
                GfxUtil.drawRegion(graphics, menu, 0, rowHeight * item, menuWidth, rowHeight, Sprite.TRANS_NONE, centerX, 230, Graphics.HCENTER | Graphics.TOP);
                Image arrows = GfxUtil.loadImage("/02.png");
                // 02.png holds two arrows side by side: the left half is right-aligned at
                // centerX-50 and the right half starts at centerX+50.
                int arrowWidth = arrows.getWidth() / 2;
                GfxUtil.drawRegion(graphics, arrows, 0, 0, arrowWidth, arrows.getHeight(), Sprite.TRANS_NONE, centerX - 50, 230, Graphics.RIGHT | Graphics.TOP);
                GfxUtil.drawRegion(graphics, arrows, arrowWidth, 0, arrowWidth, arrows.getHeight(), Sprite.TRANS_NONE, centerX + 50, 230, 0);
                break;
            }
            case 9:
                GfxUtil.drawImage(graphics, GfxUtil.loadImage("/cover.png"), 0, 0, 0);
                // Draws the text only during the later half of every 600 ms cycle, so it blinks.
                if (System.currentTimeMillis() % 600L > 300L) {
                    graphics.setColor(0);
                    graphics.setFont(GfxUtil.font);
                    graphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", ScreenSize.screenWidth >> 1,
                            ScreenSize.screenHeight - 10, Graphics.HCENTER | Graphics.BOTTOM);
                }
                break;
            case 10:
                paintSave(graphics);
                break;
            case 11:
                if (story != null) {
                    story.paint(graphics);
                }
                break;
            // States 12 and 16 draw the same prompt; they differ only in the state onKey moves to
            // next.
            case 12:
            case 16:
                graphics.setColor(0);
                graphics.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
                graphics.setColor(0xffffff);
                graphics.setFont(GfxUtil.font);
                graphics.drawString("\u662f\u5426\u5f00\u542f\u97f3\u6548\uff1f", ScreenSize.screenWidth >> 1, 130, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("\u662f", 2, ScreenSize.screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
                graphics.drawString("\u5426", ScreenSize.screenWidth - 2, ScreenSize.screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
                break;
            case 109:
                paintMoreGames(graphics);
                break;
            case 110:
                paintSplash(graphics);
                break;
            case 111:
                // This state changes inside painting: once paintLogo returns true, the following
                // frames draw the cover state 9.
                if (paintLogo(graphics)) {
                    setState((byte)9);
                }
                break;
        }
    }

    /**
     * Draws the save screen inside an ExtraMenu panel and picks the layout by saveMode; the frame
     * is drawn last so it lies over the content.
     */
    private void paintSave(Graphics g) {
        ExtraMenu.paintPanel(g, 3);
        int i;
        if (saveMode == 1) {
            g.setColor(0xffffff);
            // Slots are 50 px apart starting at y 80. Slot i reads its two numbers from
            // saveData.values[3i] and [3i+1], so slot 2 uses indices 6 and 7.
            for (i = 0; i < 3; i++) {
                GfxUtil.drawImage(g, GfxUtil.loadImage("/save.png"), 50, 80 + i * 50, 0);
                GfxUtil.drawRegion(g, GfxUtil.loadImage("/cundang.png"), 0, i * 16, 43, 16, Sprite.TRANS_NONE, 70, 80 + i * 50, 0);
                paintScore(g, ScreenSize.screenWidth >> 1, 105 + i * 50, 0, GameState.saveData.values[i * 3], GameState.saveData.values[i * 3 + 1]);
                // The selected slot gets a highlighted label cut from y 48 of cundang.png, drawn 2
                // px left of the normal label.
                if (i == cursor) {
                    GfxUtil.drawRegion(g, GfxUtil.loadImage("/cundang.png"), 0, 48, 43, 16, Sprite.TRANS_NONE, 68, 80 + i * 50, 0);
                }
            }

            // Cursor 3 is the fourth entry, drawn below the slots at y 230. Its selected and
            // unselected images are the 16-pixel rows at y 80 and y 64.
            if (cursor == 3) {
                GfxUtil.drawRegion(g, GfxUtil.loadImage("/cundang.png"), 68, 80, 32, 16, Sprite.TRANS_NONE, 70, 230, 0);
            } else {
                GfxUtil.drawRegion(g, GfxUtil.loadImage("/cundang.png"), 68, 64, 32, 16, Sprite.TRANS_NONE, 70, 230, 0);
            }
            // The flag follows the cursor at y 84+50*cursor, so cursor 3 gives y 234 beside the
            // entry at 230. It shifts 3 px left on alternate 300 ms halves.
            if (System.currentTimeMillis() % 600L > 300L) {
                GfxUtil.drawImage(g, GfxUtil.loadImage("/flag.png"), ScreenSize.screenWidth - 80, 84 + 50 * cursor, Graphics.RIGHT | Graphics.TOP);
            } else {
                GfxUtil.drawImage(g, GfxUtil.loadImage("/flag.png"), ScreenSize.screenWidth - 80 - 3, 84 + 50 * cursor, Graphics.RIGHT | Graphics.TOP);
            }
        } else {

            g.setColor(0xffffff);
            GfxUtil.drawImage(g, GfxUtil.loadImage("/save.png"), 50, 80, Graphics.RIGHT | Graphics.TOP);

            GfxUtil.drawRegion(g, GfxUtil.loadImage("/cundang.png"), 43, 0, 57, 16, Sprite.TRANS_NONE, 60, 80, Graphics.LEFT | Graphics.TOP);

            // This layout shows values[12] and values[9] through the flag-1 form of paintScore,
            // which prints value+1 as a number.
            paintScore(g, 130, 80, 1, GameState.saveData.values[12], 0);

            GfxUtil.drawImage(g, GfxUtil.loadImage("/save.png"), 50, 130, Graphics.RIGHT | Graphics.TOP);

            GfxUtil.drawRegion(g, GfxUtil.loadImage("/cundang.png"), 43, 16, 57, 16, Sprite.TRANS_NONE, 60, 130, Graphics.LEFT | Graphics.TOP);

            paintScore(g, 130, 130, 1, GameState.saveData.values[9], 0);

            if (cursor == 0) {
                GfxUtil.drawRegion(g, GfxUtil.loadImage("/cundang.png"), 0, 64, 57, 16, Sprite.TRANS_NONE, ScreenSize.screenWidth >> 1, 190, Graphics.HCENTER | Graphics.TOP);
            } else {
                GfxUtil.drawRegion(g, GfxUtil.loadImage("/cundang.png"), 43, 32, 57, 16, Sprite.TRANS_NONE, ScreenSize.screenWidth >> 1, 190, Graphics.HCENTER | Graphics.TOP);
            }
            if (cursor == 1) {
                GfxUtil.drawRegion(g, GfxUtil.loadImage("/cundang.png"), 0, 80, 61, 16, Sprite.TRANS_NONE, ScreenSize.screenWidth >> 1, 220, Graphics.HCENTER | Graphics.TOP);
            } else {
                GfxUtil.drawRegion(g, GfxUtil.loadImage("/cundang.png"), 43, 48, 57, 16, Sprite.TRANS_NONE, ScreenSize.screenWidth >> 1, 220, Graphics.HCENTER | Graphics.TOP);
            }

            // A pair of flags brackets the selected option at y 195+30*cursor, which is 195 or
            // 225. They move 3 px inward on the alternate half cycle.
            if (System.currentTimeMillis() % 600L > 300L) {
                GfxUtil.drawImage(g, GfxUtil.loadImage("/flag.png"), 50, 195 + 30 * cursor, 0);
                GfxUtil.drawImage(g, GfxUtil.loadImage("/flag.png"), ScreenSize.screenWidth - 50, 195 + 30 * cursor, Graphics.RIGHT | Graphics.TOP);
            } else {
                GfxUtil.drawImage(g, GfxUtil.loadImage("/flag.png"), 53, 195 + 30 * cursor, 0);
                GfxUtil.drawImage(g, GfxUtil.loadImage("/flag.png"), ScreenSize.screenWidth - 53, 195 + 30 * cursor, Graphics.RIGHT | Graphics.TOP);
            }
        }
        ExtraMenu.paintFrame(g, 3, 2);
    }

    /**
     * With flag 1 this draws a label and then value+1 in decimal, right-aligned to end at x+35.
     * Any other flag draws single glyphs cut from liang.png at column index*7 instead.
     */
    public static void paintScore(Graphics g, int x, int y, int flag, int value, int marginL) {
        if (flag == 1) {
            GfxUtil.drawRegion(g, GfxUtil.loadImage("/liang.png"), 0, 62, 30, 14, Sprite.TRANS_NONE, x, y, 0);
            // Digits are 7 px wide and drawn lowest first, moving left. For example, value 41
            // gives 42: the 2 is drawn at x+28 and the 4 at x+21.
            int remaining = value + 1;
            x += 35;
            // value -1 makes remaining 0, which the loop would skip, so a single 0 glyph is drawn
            // here instead.
            if (remaining == 0) {
                Image digits = GfxUtil.loadImage("/cou.png");
                x -= 7;
                GfxUtil.drawRegion(g, digits, 0, 0, 7, 10, Sprite.TRANS_NONE, x, y + 3, 0);
            }
            // 从个位起向左逐位绘制
            while (remaining != 0) {
                int digit = remaining % 10;
                remaining /= 10;
                Image digits = GfxUtil.loadImage("/cou.png");
                x -= 7;
                GfxUtil.drawRegion(g, digits, digit * 7, 0, 7, 10, Sprite.TRANS_NONE, x, y + 3, 0);
            }
        } else {
            // Value 0 draws the short label row at y 76 and only the marginL glyph at x+30.
            if (value == 0) {
                GfxUtil.drawRegion(g, GfxUtil.loadImage("/liang.png"), 0, 76, 30, 14, Sprite.TRANS_NONE, x, y, 0);
                GfxUtil.drawRegion(g, GfxUtil.loadImage("/liang.png"), marginL * 7, 52, 7, 10, Sprite.TRANS_NONE, x + 30, y + 2, 0);
            } else {
                // Otherwise the glyph index is value-1, so value 3 cuts column 2 at source x 14
                // and draws it at x+26, with the marginL glyph at x+38.
                value--;
                GfxUtil.drawRegion(g, GfxUtil.loadImage("/liang.png"), 0, 62, 38, 14, Sprite.TRANS_NONE, x, y, 0);
                GfxUtil.drawRegion(g, GfxUtil.loadImage("/liang.png"), value * 7, 52, 7, 10, Sprite.TRANS_NONE, x + 26, y + 2, 0);
                GfxUtil.drawRegion(g, GfxUtil.loadImage("/liang.png"), marginL * 7, 52, 7, 10, Sprite.TRANS_NONE, x + 38, y + 2, 0);
            }
        }
    }

    /**
     * Keys arrive as bit masks. Most checks use hasFlag, but several compare the whole value with
     * 32768 or 65536, so they react only when that single bit is set.
     */
    public final void onKey(int i) {
        // An open popup consumes the key, so the screen beneath does not react to it.
        if (PopupQueue.instance != null) {
            PopupQueue.instance.handleKey(i);
            return;
        }
        switch (state) {
            case 1:
                if (showExitPrompt) {
                    // In the exit prompt, 0x8000 leads to the more-games screen and 0x10000
                    // returns to the menu.
                    if (BaseScreen.hasFlag(i, 0x8000)) {
                        setState((byte)109);
                        initMoreGames();
                    } else if (BaseScreen.hasFlag(i, 0x10000)) {
                        showExitPrompt = false;
                    }
                } else {
                    if (BaseScreen.hasFlag(i, 0x1414)) {
                        // Moves up with wraparound: from index 0 it goes to 7, the last of the
                        // eight items.
                        menuIndex = (byte) (menuIndex != 0 ? menuIndex - 1 : this.menuItems.length - 1);
                    } else if (BaseScreen.hasFlag(i, 0x2940)) {
                        menuIndex = (byte) (menuIndex != this.menuItems.length - 1 ? menuIndex + 1 : 0);
                    }

                    // Confirm is tested after navigation, so it acts on the index as it stands
                    // after any move made in this call.
                    if (BaseScreen.hasFlag(i, 0x4020)) {
                        switch (this.menuItems[this.menuIndex]) {
                            case 0:
                                // Item 0 plays the story first; when the story ends or is skipped,
                                // the save screen opens in three-slot mode.
                                saveMode = 1;
                                setState((byte)11);
                                break;
                            case 1:
                                // Item 1 opens the save screen directly in two-entry mode.
                                saveMode = 0;
                                setState((byte)10);
                                break;
                            case 2:
                                BaseScreen.openHomepage();
                                break;
                            case 3:
                                // One ExtraMenu is built on first use and reused for help, about
                                // and extras, each call receiving this controller.
                                if (extraMenu == null) {
                                    extraMenu = new ExtraMenu();
                                }
                                extraMenu.showHelp(this);
                                break;
                            case 4:
                                setState((byte)16);
                                break;
                            case 5:
                                if (extraMenu == null) {
                                    extraMenu = new ExtraMenu();
                                }
                                extraMenu.showAbout(this);
                                break;
                            case 6:
                                if (this.extraMenu == null) {
                                    extraMenu = new ExtraMenu();
                                }
                                extraMenu.showExtras(this);
                                break;
                            case 7:
                                showExitPrompt = true;
                                break;
                        }
                    }
                }
                return;

            case 9:
                // Any non-zero key leaves the cover for the main menu.
                if (i != 0) {
                    setState((byte)1);
                    return;
                }
                break;
            case 10:
                // In three-slot mode the cursor wraps over 0..3. In two-entry mode both directions
                // toggle between 0 and 1; for example, 1 becomes (1+1)%2 = 0.
                if (BaseScreen.hasFlag(i, 1028)) {
                    if (saveMode == 1) {
                        cursor = cursor != 0 ? cursor - 1 : 3;
                        return;
                    }
                    ++cursor;
                    cursor %= 2;
                    return;
                }
                if (BaseScreen.hasFlag(i, 2304)) {
                    if (saveMode == 1) {
                        cursor = cursor != 3 ? cursor + 1 : 0;
                        return;
                    }
                    ++cursor;
                    cursor %= 2;
                    return;
                }
                // 49184 is 0xC020, so this accepts both the 0x8000 bit and the 0x4020 confirm
                // bits.
                if (BaseScreen.hasFlag(i, 49184)) {
                    // The battle screen is created once and kept, so later starts reuse the same
                    // object.
                    if (battleScreen == null) {
                        battleScreen = new BattleScreen(this);
                    }

                    // Two-entry mode always plays slot 3. Cursor 0 continues that slot; cursor 1
                    // first resets its progress to 0,0,0 and saves.
                    if (saveMode == 0) {
                        if (cursor == 0) {
                            battleScreen.setLevelType(1);
                            GameState.saveData.selectSlot(3);
                        } else {
                            GameState.saveData.selectSlot(3);
                            GameState.saveData.setProgress(0, 0, 0);
                            GameState.saveData.save();
                            battleScreen.setLevelType(1);
                        }
                        battleScreen.show();
                        GfxUtil.clearImageCache();
                    } else {
                        // Cursor 3 resets slots 0..2 to progress 1,0,0, writes them with one save
                        // and stays on this screen. Any other cursor starts a type-0 level in the
                        // slot it points at.
                        if (cursor == 3) {
                            // 重置全部三个存档
                            for (int j = 0; j < 3; j++) {
                                GameState.saveData.selectSlot(j);
                                GameState.saveData.setProgress(1, 0, 0);
                            }

                            GameState.saveData.save();
                        } else {
                            battleScreen.setLevelType(0);
                            GameState.saveData.selectSlot(cursor);
                            battleScreen.show();
                            GfxUtil.clearImageCache();
                        }
                    }
                    return;
                }
                // Goes back only on exactly 65536, returning to the main menu.
                if (i == 65536) {
                    setState((byte)1);
                    return;
                }
                break;

            case 11:
                // Skipping releases and drops the story before moving on. setState(10) leaves
                // saveMode as the menu set it.
                if (i == 65536) {
                    story.release();
                    story = null;
                    setState((byte)10);
                }
                break;
            case 12:
                if (i == 32768) {
                    BaseScreen.soundOn = true;
                    setState((byte)9);
                    return;
                }
                if (i == 65536) {
                    BaseScreen.soundOn = false;
                    setState((byte)9);
                    return;
                }
                break;

            // Unlike state 12, this prompt returns to the main menu, and turning sound off also
            // stops sound.
            case 16:
                if (i == 32768) {
                    BaseScreen.soundOn = true;
                    setState((byte)1);
                    return;
                }
                if (i == 65536) {
                    BaseScreen.soundOn = false;
                    sound.stop();
                    setState((byte)1);
                    return;
                }
                break;
            case 109:
                handleMoreGamesKey(i);
                return;
            case 110:
                handleStartKey(i);
                return;
        }
    }

    /**
     * Advances states that change without input. State 0 passes to the cover on its first update.
     * The story is stepped each update until isFinished; it is then released and the save screen
     * opens.
     */
    public final void update() {
        switch (state) {
            default:
                break;

            case 0:
                setState((byte)9);
                break;
            case 1:
                break;

            case 11:
                if (story != null) {
                    if (story.isFinished()) {
                        story.release();
                        story = null;
                        setState((byte)10);
                    } else {
                        story.update();
                    }
                }
                break;
        }
    }
}

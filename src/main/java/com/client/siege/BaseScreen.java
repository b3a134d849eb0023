/*
 * Shared base for the game's screens: it caches the screen size from Config, owns the static sound
 * manager and the player's sound choice, and draws the common overlays. These are the return and
 * exit confirmations, the more-games page, the logo animation and the start splash. Subclasses
 * supply update, setState, paintContent and onKey, and show makes an instance the canvas's current
 * screen. The stage and tick counters are shared by paintLogo, paintSplash and handleStartKey, and
 * the code relies on that order: the logo ends with tick back at 0, the splash counts tick to 10,
 * and the start keys reset both before changing state.
 */
package com.client.siege;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Config;
import unnamed.GameCanvas;
import unnamed.GfxUtil;
import unnamed.ScreenSize;
import unnamed.TextPager;

public abstract class BaseScreen implements ScreenSize {
    /**
     * One sound manager shared by every screen, so stopping or resuming it here affects sound
     * started from any screen.
     */
    public static SoundManager sound = new SoundManager();

    /**
     * Set by the player's answer in handleStartKey. While it is false, playSound stops sound
     * instead of playing, and setSoundActive will not resume.
     */
    public static boolean soundOn = false;
    protected int screenWidth2;
    protected int screenHeight2;
    /**
     * Text block for the more-games page; initMoreGames lays it out and paintMoreGames paints it.
     */
    private TextPager textLabel;

    public boolean showBackPrompt;

    public boolean showExitPrompt;

    private static boolean isPaused = false;
    /**
     * Logo animation stage, which runs 0 to 2 and sits at 3 once the logo is done; tick counts
     * calls within a stage and is reused by paintSplash and handleStartKey.
     */
    private int stage;
    private int tick;
    /**
     * Three logo images drawn side by side on wide screens; narrow screens use only the first. All
     * three are set to null when the logo ends so they can be collected.
     */
    private Image[] images;

    public BaseScreen() {
        this.screenWidth2 = Config.getInstance().getScreenWidth();
        this.screenHeight2 = Config.getInstance().getScreenHeight();
        Config.getInstance();
        this.textLabel = new TextPager();
        this.showBackPrompt = false;
        this.showExitPrompt = false;
        this.stage = 0;
        this.tick = 0;
        this.images = new Image[3];
    }

    public abstract void update();

    public abstract void setState(byte b);

    public abstract void paintContent(Graphics graphics);

    public abstract void onKey(int i);

    /**
     * Plays only while the player has sound on. With sound off, the call stops whatever is playing
     * instead, so callers need not check soundOn themselves.
     */
    public static void playSound(String resource, int times) {
        if (soundOn) {
            sound.play(resource, times);
        } else {
            sound.stop();
        }
    }

    /**
     * True when keys shares at least one bit with flag, so a mask of several bits matches any one
     * of them.
     */
    protected static boolean hasFlag(int keys, int flag) {
        if ((keys & flag) != 0) {
            return true;
        }
        return false;
    }

    /**
     * With active true, playback resumes only if sound is on, and any exception from resume is
     * printed and dropped. With active false, playback stops whatever soundOn says.
     */
    public final void setSoundActive(boolean active) {
        if (active) {
            try {
                if (soundOn) {
                    sound.resume();
                    return;
                }
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        sound.stop();
    }

    /**
     * The image cache is emptied and a collection is requested before this screen becomes current,
     * so the previous screen's images can be freed before this one loads its own.
     */
    public void show() {
        GfxUtil.clearImageCache();
        System.gc();
        GameCanvas.setScreen(this);
    }

    /**
     * Draws nothing unless showBackPrompt is set. Otherwise it blacks out the whole screen,
     * centres the question in white and puts the two labels 8 pixels above the bottom corners;
     * painting it after the screen content lets it cover that content.
     */
    public final void paintBackPrompt(Graphics g) {
        if (this.showBackPrompt) {
            g.setColor(0);
            g.fillRect(0, 0, this.screenWidth2, this.screenHeight2);
            g.setColor(16777215);
            g.drawString("返回主菜单？", this.screenWidth2 >> 1, this.screenHeight2 >> 1, Graphics.HCENTER | Graphics.TOP);
            g.drawString("确定", 0, this.screenHeight2 - 8, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString("返回", this.screenWidth2, this.screenHeight2 - 8, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    /**
     * Same layout as paintBackPrompt, gated by showExitPrompt instead.
     */
    public final void paintExitPrompt(Graphics g) {
        if (this.showExitPrompt) {
            g.setColor(0);
            g.fillRect(0, 0, this.screenWidth2, this.screenHeight2);
            g.setColor(16777215);
            g.drawString("确定退出？", this.screenWidth2 >> 1, this.screenHeight2 >> 1, Graphics.HCENTER | Graphics.TOP);
            g.drawString("确定", 0, this.screenHeight2 - 8, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString("返回", this.screenWidth2, this.screenHeight2 - 8, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    /**
     * Asks the platform to open a portal web page, then shuts down in the finally block whether or
     * not the request was accepted: sound stops, and both the midlet and the canvas are told to
     * exit.
     */
    public static void openHomepage() {
        try {
            GameMidlet.getInstance().platformRequest("http://portal.games.example/gamecms/go/jpgd");
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        } finally {
            sound.stop();
            GameMidlet.exitGame();
            GameCanvas.requestExit();
        }
    }

    /**
     * Needs initMoreGames to have laid out textLabel first. It draws the page image centred on
     * black, then the white text block and the two corner labels.
     */
    public final void paintMoreGames(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth2, this.screenHeight2);
        GfxUtil.drawImage(g, GfxUtil.loadImage("/bbx/last.png"), this.screenWidth2 >> 1, this.screenHeight2 >> 1, Graphics.HCENTER | Graphics.VCENTER);
        g.setFont(Config.getInstance().getFont());
        g.setColor(16777215);
        this.textLabel.paint(g);
        g.drawString("确定", 0, this.screenHeight2 - 8, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString("退出", this.screenWidth2, this.screenHeight2 - 8, Graphics.RIGHT | Graphics.BOTTOM);
    }

    public final void initMoreGames() {
        if (this.textLabel == null) {
            this.textLabel = new TextPager();
        }
        // The text box starts 10 pixels in and a third of the way down, is 20 pixels narrower than
        // the screen and half its height. On a 176 by 208 screen that gives x 10, y 69, 156 wide
        // and 104 high.
        this.textLabel.layout("更多精彩游戏\n尽在游戏频道\nwap.games.example", Font.getDefaultFont(), 10, this.screenHeight2 / 3, this.screenWidth2 - 20, this.screenHeight2 / 2, 0);
        this.textLabel.setColor(16777215);
        this.textLabel.setCentered(2);
    }

    /**
     * Flag 32768 opens the portal page, which also ends the game; flag 65536 stops sound and exits
     * without opening it. Other keys do nothing.
     */
    public final void handleMoreGamesKey(int keys) {
        if (hasFlag(keys, 32768)) {
            openHomepage();
        } else if (hasFlag(keys, 65536)) {
            sound.stop();
            GameCanvas.requestExit();
        }
    }

    // Steps through the logo animation; returns true once it has finished.
    protected final boolean paintLogo(Graphics g) {
        // Screens narrower than 129 pixels get a single image on white, and wider ones take the
        // three-image path below. On both paths the stages last 10, 25 and 10 calls, so the logo
        // ends on the 45th call.
        if (this.screenWidth2 < 129) {
            g.setColor(16777215);
            g.fillRect(0, 0, this.screenWidth2, this.screenHeight2);
            switch (this.stage) {
                case 0:
                    this.images[0] = GfxUtil.loadImage("/bbx/logo2.png");
                    this.tick++;
                    if (this.tick == 10) {
                        this.stage++;
                        this.tick = 0;
                        break;
                    }
                    break;
                case 1:
                    this.images[0] = GfxUtil.loadImage("/bbx/logo4.png");
                    this.tick++;
                    if (this.tick == 25) {
                        this.stage++;
                        this.tick = 0;
                        break;
                    }
                    break;
                case 2:
                    this.images[0] = GfxUtil.loadImage("/bbx/logo3.png");
                    this.tick++;
                    if (this.tick == 10) {
                        this.stage++;
                        this.tick = 0;
                        // On the last call the final image is drawn here, because the method
                        // returns before reaching the shared draw below; the images and the cache
                        // are then released.
                        g.drawImage(this.images[0], this.screenWidth2 >> 1, (this.screenHeight2 >> 1) - 8, Graphics.HCENTER | Graphics.VCENTER);
                        GfxUtil.clearImageCache();
                        this.images[0] = null;
                        this.images[1] = null;
                        this.images[2] = null;
                        System.gc();
                        return true;
                    }
                    break;
            }
            g.drawImage(this.images[0], this.screenWidth2 >> 1, (this.screenHeight2 >> 1) - 8, Graphics.HCENTER | Graphics.VCENTER);
            return false;
        }
        // Wide path: the background goes down first, then three images 71 pixels apart around the
        // centre.
        GfxUtil.drawImage(g, GfxUtil.loadImage("/bbx/bg.png"), 0, 0, 0);
        switch (this.stage) {
            case 0:
                this.images[0] = GfxUtil.loadImage("/bbx/logo2.png");
                this.images[1] = GfxUtil.loadImage("/bbx/logo0.png");
                this.images[2] = GfxUtil.loadImage("/bbx/logo1.png");
                this.tick++;
                if (this.tick == 10) {
                    this.stage++;
                    this.tick = 0;
                    // The first stage-1 images are loaded on the tick that ends stage 0, so the
                    // draw below shows them on this same call.
                    this.images[0] = GfxUtil.loadImage("/bbx/logo50.png");
                    this.images[1] = GfxUtil.loadImage("/bbx/logo50.png");
                    this.images[2] = GfxUtil.loadImage("/bbx/logo50.png");
                    break;
                }
                break;
            case 1:
                // Left and right images flip between logo51 and logo52 on alternate ticks, with
                // the middle one in the opposite phase. The left settles on logo4 after tick 15
                // and the middle on logo2 after tick 20; for example, tick 16 gives left logo4,
                // middle logo52 and right logo51.
                this.images[0] = this.tick > 15 ? GfxUtil.loadImage("/bbx/logo4.png") : GfxUtil.loadImage(new StringBuffer("/bbx/logo5").append((this.tick % 2) + 1).append(".png").toString());
                this.images[1] = this.tick > 20 ? GfxUtil.loadImage("/bbx/logo2.png") : GfxUtil.loadImage(new StringBuffer("/bbx/logo5").append(((this.tick + 1) % 2) + 1).append(".png").toString());
                this.images[2] = GfxUtil.loadImage(new StringBuffer("/bbx/logo5").append((this.tick % 2) + 1).append(".png").toString());
                this.tick++;
                if (this.tick == 25) {
                    this.stage++;
                    this.tick = 0;
                    break;
                }
                break;
            case 2:
                this.images[0] = GfxUtil.loadImage("/bbx/logo4.png");
                this.images[1] = GfxUtil.loadImage("/bbx/logo2.png");
                this.images[2] = GfxUtil.loadImage("/bbx/logo3.png");
                this.tick++;
                if (this.tick == 10) {
                    this.stage++;
                    this.tick = 0;
                    // These are the same three draws as below, made here because this branch
                    // returns before reaching them.
                    GfxUtil.drawImage(g, this.images[0], (this.screenWidth2 >> 1) - 71, this.screenHeight2 >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    GfxUtil.drawImage(g, this.images[1], this.screenWidth2 >> 1, this.screenHeight2 >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    GfxUtil.drawImage(g, this.images[2], (this.screenWidth2 >> 1) + 71, this.screenHeight2 >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    GfxUtil.clearImageCache();
                    this.images[0] = null;
                    this.images[1] = null;
                    this.images[2] = null;
                    System.gc();
                    return true;
                }
                break;
        }
        GfxUtil.drawImage(g, this.images[0], (this.screenWidth2 >> 1) - 71, this.screenHeight2 >> 1, Graphics.HCENTER | Graphics.VCENTER);
        GfxUtil.drawImage(g, this.images[1], this.screenWidth2 >> 1, this.screenHeight2 >> 1, Graphics.HCENTER | Graphics.VCENTER);
        GfxUtil.drawImage(g, this.images[2], (this.screenWidth2 >> 1) + 71, this.screenHeight2 >> 1, Graphics.HCENTER | Graphics.VCENTER);
        return false;
    }

    /**
     * Draws the game logo on black and counts tick up to 10; from then on it also shows the sound
     * question in the bottom-left corner. It expects tick to start at 0, as paintLogo leaves it.
     */
    protected final void paintSplash(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth2, this.screenHeight2);
        GfxUtil.drawImage(g, GfxUtil.loadImage("/bbx/gamelogo.png"), this.screenWidth2 >> 1, this.screenHeight2 >> 1, Graphics.HCENTER | Graphics.VCENTER);
        if (this.tick < 10) {
            this.tick++;
        } else {
            GfxUtil.drawImage(g, GfxUtil.loadImage("/bbx/soundask.png"), 0, this.screenHeight2, Graphics.LEFT | Graphics.BOTTOM);
        }
    }

    /**
     * Keys are ignored until the splash has run 10 ticks and the question is on screen. Flag 32768
     * turns sound on and flag 65536 turns it off; either one resets stage and tick and moves to
     * state 111.
     */
    protected final void handleStartKey(int keys) {
        if (this.tick >= 10) {
            if (hasFlag(keys, 32768)) {
                soundOn = true;
                // The opening tune plays once, and only on screens wider than 129 pixels.
                if (this.screenWidth2 > 129) {
                    playSound("/bbx/sound1.mid", 1);
                }
                this.stage = 0;
                this.tick = 0;
                setState((byte) 111);
            } else if (hasFlag(keys, 65536)) {
                soundOn = false;
                this.stage = 0;
                this.tick = 0;
                setState((byte) 111);
            }
        }
    }
}

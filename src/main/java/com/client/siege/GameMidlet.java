/*
 * Starts the game as a MIDlet. The constructor fills the shared Config for a 240x320 screen and
 * records the instance. startApp builds a GameCanvas once, installs a GameScreenController as its
 * screen, runs the canvas on its own thread and shows it. exitGame later ends the application
 * through the stored instance.
 */
package com.client.siege;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Config;
import unnamed.GameCanvas;
import unnamed.GfxUtil;
import unnamed.Logger;

public class GameMidlet extends MIDlet {

    /**
     * Static, so a later startApp, for example after pauseApp, reuses the running canvas and its
     * thread instead of starting another.
     */
    private static GameCanvas canvas;
    private static GameMidlet instance;

    /** 游戏配置 */
    private Config config = null;

    public GameMidlet() {
        Logger.setLevel(1);
        instance = this;

        this.config = Config.getInstance();
        this.config.setScreenWidth(240);
        this.config.setScreenHeight(320);
        this.config.clearImageEncrypted(false);
        this.config.setPointerEnabled(false);
        this.config.setFrameRate(80);
        this.config.setDoubleBuffered(false);
        this.config.setGcThreshold(300);
        this.config.setMobileModel(0);
        this.config.setFont(GfxUtil.font);
    }

    protected void pauseApp() {
        Display.getDisplay(this).getCurrent();
        if (canvas != null) {
            canvas.setPaused(true);
        }
    }

    public void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
            GameCanvas.setScreen(new GameScreenController());
            new Thread(canvas).start();
        }
        try {
            Display.getDisplay(this).setCurrent(canvas);
        } catch (Exception e) {
            System.out.println("Exception " + e);
        }
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Uses the instance recorded by the constructor; called before any GameMidlet exists, instance
     * is null and this throws a NullPointerException.
     */
    public static void exitGame() {
        instance.destroyApp(false);
        instance.notifyDestroyed();
    }

    public static GameMidlet getInstance() {
        return instance;
    }
}

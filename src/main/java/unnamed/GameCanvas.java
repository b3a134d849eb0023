/*
 * Runs the game loop on the thread that executes run, alongside the platform event callbacks that
 * record key input as bit masks. Each pass copies and clears the buffered key bits under a lock,
 * forces a repaint, updates the current screen and hands it new presses, then sleeps for the rest
 * of the Config frame period. The screen, the exit flag and the key state are static, so setScreen
 * and requestExit steer the loop from elsewhere. Hiding the canvas pauses it, later input resumes
 * it, and after exit the MIDlet is destroyed.
 */
package unnamed;

import com.client.siege.BaseScreen;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Bits of keys newly pressed during the last frame; rebuilt from keysPressedBuf at the start
     * of each loop pass.
     */
    private static int keysDown = 0;
    /**
     * Bits of keys held down: presses and repeat events are ORed in and releases are masked out
     * each frame.
     */
    private static int keysRepeated = 0;
    /**
     * Accumulators filled by the synchronized key callbacks on the event thread and emptied by run
     * under the same lock.
     */
    private int keysPressedBuf = 0;
    private int keysReleasedBuf = 0;

    private static BaseScreen currentScreen;
    private static boolean exitRequested = false;
    private MIDlet midlet = null;

    /**
     * Off-screen image used only when both Config and the device report double buffering;
     * otherwise paint draws straight to the screen Graphics.
     */
    private Image backBuffer = null;
    private boolean bufferReady = false;

    /**
     * While positive, paint lowers it by one at most once per second, timed by lastTickMillis.
     */
    private static int messageTicks = 0;
    private static int tickCounter = 0;
    private static long lastTickMillis = 0L;
    private boolean paused = false;

    private Graphics bufferGraphics = null;
    private static boolean frameDirty;
    private static boolean frameFlag;
    /**
     * Rows of hit boxes whose indexes 1 to 4 hold x, y, width and height; allocated 5 by 5 only
     * when pointer input is enabled.
     */
    private int[][] touchRegions = null;
    /**
     * Row of touchRegions last hit by a press, or -1 when none.
     */
    private int activeRegion = -1;

    public GameCanvas(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        if (hasPointerEvents()) {
            touchRegions = new int[5][5];
        }

        // Needs the Config screen width already set, because getScreenWidth throws while it is not
        // positive.
        if (Config.getInstance().isDoubleBuffered() && isDoubleBuffered()) {
            backBuffer = Image.createImage(Config.getInstance().getScreenWidth(), Config.getInstance().getScreenHeight());
            bufferGraphics = backBuffer.getGraphics();
        }
    }

    public final void run() {
        try {
            // Runs until requestExit sets the static flag; each pass is one frame.
            while (!exitRequested) {
                long lastFrameTime = System.currentTimeMillis();
                frameDirty = false;
                frameFlag = false;
                // Locking on this matches the synchronized key callbacks, so no event bits are
                // lost between the copy and the clearing.
                synchronized (this) {
                    keysDown = keysPressedBuf;
                    // Example: pressing key bit 4 gives keysDown 4 and keysRepeated 4; on a later
                    // frame where bit 4 is released, keysRepeated becomes 4 & ~4 = 0.
                    keysRepeated = (keysRepeated |= keysPressedBuf) & ~keysReleasedBuf;
                    keysPressedBuf = 0;
                    keysReleasedBuf = 0;
                }
                if (currentScreen != null) {
                    // serviceRepaints blocks until paint finishes, so the frame is fully drawn
                    // before the screen state is updated.
                    repaint();
                    serviceRepaints();
                    if (!paused && currentScreen != null) {
                        currentScreen.update();
                    }

                    // While paused, any held key resumes play; otherwise only fresh presses are
                    // passed to the screen.
                    if (paused) {
                        if (keysRepeated != 0) {
                            setPaused(false);
                        }
                    } else if (keysDown != 0) {
                        currentScreen.onKey(keysDown);
                    }
                }

                // If new events arrived during the frame, the sleep and the memory check are
                // skipped so the next pass starts at once.
                if (keysPressedBuf == 0 && keysReleasedBuf == 0) {
                    if (Config.getInstance().getGcThreshold() > 0L
                            && Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory() > Config.getInstance().getGcThreshold()) {
                        System.gc();
                    }

                    // Example: with a period of 100 and a frame taking 30 ms, it sleeps 70 ms; a
                    // frame taking 120 ms still sleeps 1 ms so other threads get to run.
                    long sleepMs = Config.getInstance().getFrameRate() - (System.currentTimeMillis() - lastFrameTime);
                    if (sleepMs > 0L) {
                        Thread.sleep(sleepMs);
                    } else {
                        Thread.sleep(1L);
                    }
                }
            }

            // After the loop ends, the MIDlet is destroyed after a one-second wait; any exception,
            // including an interrupted sleep, leaves through the catch instead.
            Thread.sleep(1000L);
            midlet.notifyDestroyed();
        } catch (Exception e) {
            System.out.println("Error DefaultMainCanves ");
            e.printStackTrace();
        }
    }

    /**
     * Converts the key to its single bit and ORs it into the buffer read by run; unknown keys map
     * to 0 and change nothing.
     */
    protected final synchronized void keyPressed(int i) {
        i = mapKeyCode(i);
        keysPressedBuf |= i;
    }

    protected final synchronized void keyRepeated(int i) {
        i = mapKeyCode(i);
        keysRepeated |= i;
    }

    protected final synchronized void keyReleased(int i) {
        i = mapKeyCode(i);
        keysReleasedBuf |= i;
    }

    /**
     * Both branches clear to black, set the Config font, and draw either the pause screen or the
     * current screen's content; the first branch draws into backBuffer and then copies it to the
     * screen at the origin.
     */
    public final void paint(Graphics g) {
        if (backBuffer != null) {
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, getWidth(), getHeight());
            bufferGraphics.setFont(Config.getInstance().getFont());
            if (paused) {
                drawPausedScreen(bufferGraphics);
            } else if (currentScreen != null) {
                currentScreen.paintContent(bufferGraphics);
            }

            if (messageTicks > 0) {
                if (System.currentTimeMillis() - lastTickMillis > 1000L) {
                    messageTicks--;
                    lastTickMillis = System.currentTimeMillis();
                }

                GfxUtil.randomBit(0, 1);
                g.drawImage(backBuffer, 0, 0, 0);
            } else {
                g.drawImage(backBuffer, 0, 0, 0);
            }
        } else {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setFont(Config.getInstance().getFont());
            if (paused) {
                drawPausedScreen(g);
            } else if (currentScreen != null) {
                currentScreen.paintContent(g);
            }

            if (messageTicks > 0) {
                if (System.currentTimeMillis() - lastTickMillis > 1000L) {
                    messageTicks--;
                    lastTickMillis = System.currentTimeMillis();
                }

                GfxUtil.randomBit(0, 1);
                g.translate(0, 0);
            } else {
                g.translate(0, 0);
            }
        }
    }

    /**
     * Covers the Config screen area in black and writes the prompt in red (0xFF0000), centred
     * horizontally with its top at mid-height; the prompt text depends on whether pointer input is
     * enabled.
     */
    private void drawPausedScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Config.getInstance().getScreenWidth(), Config.getInstance().getScreenHeight());
        g.setColor(16711680);
        g.setFont(Config.getInstance().getFont());
        if (hasPointerEvents()) {
            g.drawString("点击继续", Config.getInstance().getScreenWidth() >> 1, Config.getInstance().getScreenHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
        } else {
            g.drawString("任意键继续", Config.getInstance().getScreenWidth() >> 1, Config.getInstance().getScreenHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
        }
    }

    public static void setScreen(BaseScreen s) {
        currentScreen = s;
    }

    /**
     * A release while paused resumes play.
     */
    protected final void pointerReleased(int x, int y) {
        if (paused) {
            setPaused(false);
        } else {
            hasPointerEvents();
        }
    }

    public static void requestExit() {
        exitRequested = true;
    }

    /**
     * A press while paused only resumes; otherwise presses hit-test touchRegions when pointer
     * input is enabled.
     */
    protected final void pointerPressed(int x, int y) {
        if (paused) {
            setPaused(false);
        } else if (hasPointerEvents() && touchRegions != null) {
            if (touchRegions != null) {
                // 从上层区域开始做命中测试
                for (int idx = touchRegions.length - 1; idx >= 0; idx--) {
                    // Edges are inclusive: a box at x 10 with width 20 accepts x from 10 to 30.
                    if (x >= touchRegions[idx][1]
                            && y >= touchRegions[idx][2]
                            && x <= touchRegions[idx][1] + touchRegions[idx][3]
                            && y <= touchRegions[idx][2] + touchRegions[idx][4]) {
                        activeRegion = idx;
                        break;
                    }
                }
            }

            // Once a region has been hit, pending key presses for this frame are dropped.
            if (activeRegion != -1) {
                keysDown = 0;
            }
        }
    }

    /**
     * Maps each key to one power of two so several keys fit in one int: digits 0 to 9 give bits 0
     * to 9, the direction, fire and soft keys bits 10 to 16, star bit 18, pound bit 19, index7 and
     * index8 bits 20 and 21, and anything else 0.
     */
    private static int mapKeyCode(int key) {
        switch (key) {
            case KEY_POUND:
            case 106:
                return 524288;
            case KEY_STAR:
            case 117:
                return 262144;
            case KEY_NUM0:
            case 109:
                return 1;
            case KEY_NUM1:
                return 2;
            case KEY_NUM2:
            case 116:
                return 4;
            case KEY_NUM3:
                return 8;
            case KEY_NUM4:
            case 102:
                return 16;
            case KEY_NUM5:
            case 103:
                return 32;
            case KEY_NUM6:
            case 104:
                return 64;
            case KEY_NUM7:
                return 128;
            case KEY_NUM8:
            case 98:
                return 256;
            case KEY_NUM9:
                return 512;
            default:
                if (key == IndexConstants.KEY_UP) return 1024;
                else if (key == IndexConstants.KEY_DOWN) return 2048;
                else if (key == IndexConstants.KEY_LEFT) return 4096;
                else if (key == IndexConstants.KEY_RIGHT) return 8192;
                else if (key == IndexConstants.KEY_FIRE) return 16384;
                else if (key == IndexConstants.KEY_SOFT_LEFT) return 32768;
                else if (key == IndexConstants.KEY_SOFT_RIGHT) return 65536;
                else if (key == IndexConstants.index7) return 1048576;
                else return key == IndexConstants.index8 ? 2097152 : 0;
        }
    }

    protected final void showNotify() {
        super.showNotify();
    }

    /**
     * Pauses whenever the canvas is hidden; play resumes on the next key or pointer input.
     */
    protected final void hideNotify() {
        super.hideNotify();
        setPaused(true);
    }

    /**
     * Pointer input counts only when both Config and the device allow it; the constructor, the
     * pause prompt and hit-testing all go through this check.
     */
    public final boolean hasPointerEvents() {
        return Config.getInstance().isPointerEnabled() && super.hasPointerEvents();
    }

    /**
     * Acts only on a change, so repeated calls do not toggle the screen's sound again; sound is
     * turned off while paused and back on when resuming.
     */
    public final void setPaused(boolean pause) {
        if (paused != pause) {
            paused = pause;
            if (currentScreen != null) {
                currentScreen.setSoundActive(!pause);
            }
        }
    }
}

/*
 * Keeps at most one MIDI player, closing the previous one before each new playback so that stop
 * and resume act only on the latest sound; any failure is printed and swallowed.
 */
package com.client.siege;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Plays one MIDI resource at a time; a device without sound leaves the game silent.
public final class SoundManager {
    /**
     * Null until play succeeds in creating a player, and again after reset.
     */
    private Player player = null;

    public final void play(String resource, int times) {
        reset();
        try {
            InputStream is = getClass().getResourceAsStream(resource);
            player = Manager.createPlayer(is, "audio/midi");
            // Realizing comes before setting the loop count and starting; a count of -1 loops
            // without end.
            player.realize();
            player.setLoopCount(times);
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void stop() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void resume() {
        try {
            if (player != null) {
                player.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void reset() {
        if (player != null) {
            // Closing frees the player's resources, and nulling it turns later stop and resume
            // calls into no-ops.
            player.close();
            player = null;
        }
    }
}

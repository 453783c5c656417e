/*
 * Stand-in for the Samsung phone's audio API (com.samsung.util.AudioClip), which no served
 * package provides. It holds only the members GameHelper calls. A MIDI clip (type 3) is handed to
 * the MIDP media player that the emulator serves; an MMF clip (type 1), or a player that fails,
 * stays silent.
 */
package com.samsung.util;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class AudioClip {
    public static final int TYPE_MMF = 1;
    public static final int TYPE_MIDI = 3;

    private Player player;

    public AudioClip(int type, byte[] data, int offset, int length) {
        if (type != TYPE_MIDI) {
            return;
        }
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(data, offset, length), "audio/midi");
            player.realize();
        } catch (Throwable failed) {
            player = null;
        }
    }

    /** Plays the clip loops times (0 repeats forever) at volume 0..5. */
    public void play(int loops, int volume) {
        if (player == null) {
            return;
        }
        try {
            player.setLoopCount(loops <= 0 ? -1 : loops);
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume * 20);
            }
            player.start();
        } catch (Throwable failed) {
            player = null;
        }
    }

    public void stop() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
            player.close();
        } catch (Throwable ignored) {
        }
        player = null;
    }
}

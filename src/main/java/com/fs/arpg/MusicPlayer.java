/*
 * Singleton MIDI music player: tracks are read by name from a resource pack and played through a
 * MIDP Player, driven by repeated update calls. A request from setTrack, or from read when a save
 * is loaded, sets requestedTrack and pendingChange. update resolves the change on one call and
 * starts playback on a later one, restarting the player when it falls back to PREFETCHED. Volume
 * has levels 0 to 5, with 0 meaning disabled, and the level sent to the VolumeControl is scaled by
 * fade.
 */
package com.fs.arpg;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
    public boolean enabled = true;
    public int volume = 3;
    public boolean playing;
    private String currentTrack;
    private String requestedTrack;
    private Player player;
    private VolumeControl volumeControl;
    /**
     * Set by setTrack and read, and cleared by update after it compares requestedTrack with
     * currentTrack.
     */
    private boolean pendingChange;
    private ResourcePack musicIndex = new ResourcePack("/music.idx", "/music.pkg");
    /**
     * While above zero, each update counts it down and skips all track handling, though fading
     * still goes on.
     */
    int skipTicks;
    private int tickCount;
    boolean paused;
    private int fade = 100;     // percent of the volume let through (screen fades, script op 38)
    /**
     * Added to fade on each update: +20 or -20, so a full fade from 0 to 100 or back takes five
     * updates, after which it returns to 0.
     */
    private int fadeStep;
    private static MusicPlayer instance;

    private MusicPlayer() {
    }

    public static synchronized MusicPlayer getInstance() {
        if (instance == null) {
            instance = new MusicPlayer();
        }
        return instance;
    }

    final void read(DataInputStream in) {
        try {
            this.pendingChange = true;
            this.requestedTrack = in.readUTF();
            if (this.requestedTrack.length() == 0) { // saved before any track was asked for
                this.requestedTrack = null;
            }
        } catch (Exception err) {
        }
    }

    final void write(DataOutputStream out) {
        try {
            out.writeUTF(this.requestedTrack == null ? "" : this.requestedTrack);
        } catch (Exception err) {
        }
    }

    public final void dispose() {
        stopPlayer();
        // This close only runs if stopPlayer threw before it could clear player.
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }
        this.currentTrack = null;
    }

    /**
     * Steps cycle 0 to 5 and then wrap to 0, which turns music off and releases the player.
     */
    public final void volumeUp() {
        if (this.volume < 5) {
            this.volume++;
            if (this.volume > 0) {
                this.enabled = true;
            }
        } else {
            this.volume = 0;
            this.enabled = false;
            stopPlayer();
        }
        applyVolume(this.volume);
    }

    /**
     * Stepping down from 0 wraps to 5 and turns music back on; reaching 0 turns it off and
     * releases the player.
     */
    public final void volumeDown() {
        if (this.volume > 0) {
            this.volume--;
            if (this.volume == 0) {
                this.enabled = false;
                stopPlayer();
            }
        } else {
            this.volume = 5;
            this.enabled = true;
        }
        applyVolume(this.volume);
    }

    private void applyVolume(int level) {
        this.volume = level;
        if (this.volumeControl == null) {
            return;
        }
        // The level is 20 per volume step, cut by fade: volume 3 with fade 60 gives 3 * 20 * 60 /
        // 100 = 36. Without a VolumeControl only the field is stored, and startTrack applies it
        // once a player exists.
        this.volumeControl.setLevel(this.volume * 20 * this.fade / 100);
    }

    private void startTrack(String name) {
        if (this.player != null) {
            // A request for the track that already has a player keeps that player instead of
            // reloading it.
            if (name != null && name.equals(this.currentTrack)) {
                return;
            }
        }

        this.currentTrack = name;
        String type = "audio/midi";
        try {
            stopPlayer();
            byte[] data = this.musicIndex.readBytes(name);
            this.player = Manager.createPlayer(new ByteArrayInputStream(data), type);
            Thread.sleep(20L);
            this.player.prefetch();

            Thread.sleep(20L);

            Control[] controls = this.player.getControls();
            // The first VolumeControl among the player's controls is kept.
            for (int i = 0; i < controls.length; i++) {
                if (controls[i] instanceof VolumeControl) {
                    this.volumeControl = (VolumeControl) controls[i];
                    break;
                }
            }

            applyVolume(this.volume);
        } catch (Exception err) {
            // Any failure while loading turns music off, so update will not try again until a
            // volume change re-enables it.
            this.enabled = false;
        }
    }

    private void startPlayback() {
        if (!this.enabled) {
            return;
        }
        if (this.player == null) {
            return;
        }
        if (this.playing) {
            return;
        }
        try {
            // A paused player is left stopped and playing stays false, so a later update tries
            // again.
            if (this.paused) {
                return;
            }
            this.player.start();
            this.playing = true;
        } catch (Exception err) {
        }
    }

    public final void stop() {
        stopPlayer();
    }

    private void stopPlayer() {
        if (this.player == null) {
            return;
        }
        try {
            // playing is cleared first, so it is false even if stop or close throws.
            this.playing = false;
            this.player.stop();
            this.player.close();
            this.player = null;
            this.volumeControl = null;
        } catch (Exception err) {
        }
    }

    public final void update() {
        this.tickCount++;
        if (this.fadeStep != 0) {
            this.fade += this.fadeStep;
            // fade is clamped to 0 or 100 and stepping stops there; the volume is re-applied on
            // every step.
            if (this.fade <= 0 || this.fade >= 100) {
                this.fade = this.fade <= 0 ? 0 : 100;
                this.fadeStep = 0;
            }
            applyVolume(this.volume);
        }
        if (this.paused) {
            return;
        }
        if (this.skipTicks > 0) {
            this.skipTicks--;
            return;
        }
        if (this.pendingChange) {
            this.pendingChange = false;
            if (!this.enabled) {
                this.currentTrack = this.requestedTrack;
                return;
            }
            // With no player there is nothing to stop, so the new name is just recorded and the
            // player is built on a later update.
            if (this.player == null) {
                this.currentTrack = this.requestedTrack;
                return;
            }
            if (this.requestedTrack != null) {
                if (!this.requestedTrack.equals(this.currentTrack)) {
                    // Stopping releases the player, so the next update without a pending change
                    // loads currentTrack afresh.
                    stopPlayer();
                    this.currentTrack = this.requestedTrack;
                }
            }
        } else if (this.enabled) {
            if (this.currentTrack != null) {
                if (this.player == null) {
                    startTrack(this.currentTrack);
                    this.playing = false;
                    startPlayback();
                    return;
                }
                if (!this.playing) {
                    startPlayback();
                }
                // -100 is kept when no player exists, so it cannot match PREFETCHED.
                int state = -100;
                if (this.player != null) {
                    state = this.player.getState();
                }
                // A player that fell back to PREFETCHED has finished; restart it
                if (state == Player.PREFETCHED) {
                    this.playing = false;
                    startPlayback();
                }
            }
        }
    }

    public static void fadeIn() {
        getInstance().fadeStep = 20;
    }

    public static void fadeOut() {
        getInstance().fadeStep = -20;
    }

    public final void setTrack(String name) {
        // A null name is ignored, so the current track keeps playing.
        if (name == null) {
            return;
        }
        this.pendingChange = true;
        this.requestedTrack = name;
        // The player is built at once; the next update then finds requestedTrack equal to
        // currentTrack and does not stop it, and a later update starts playback.
        startTrack(name);
    }
}

/*
 * Plays one MIDI track at a time from bundled resources through the MIDP media API, and offers a
 * vibration helper. State is static: currentTrack and the players array, which initPlayers must
 * allocate before play is called. play stops whatever is current, builds a player for the new
 * track, then realizes and starts it. This object listens to each player it creates and closes the
 * current one at end of media.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MusicPlayer implements PlayerListener {
    public static int currentTrack = -1;
    public static Player[] players = null;

    public final void play(int track) {
        // With music off, play returns before stopCurrent, so a track already playing keeps going.
        if (!Game.musicOn)
            return;
        try {
            stopCurrent();
            // currentTrack is set even when no player gets built, in which case stopCurrent later
            // finds an empty slot and returns.
            currentTrack = track;
            createPlayer(track);
            if (players[track] != null) {
                players[track].realize();
                players[track].start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stopCurrent() {
        if (currentTrack == -1)
            return;
        try {
            if (players[currentTrack] == null)
                return;
            players[currentTrack].stop();
            players[currentTrack].close();
            players[currentTrack] = null;
        } catch (Exception e) {
            e.printStackTrace();
            // The slot is cleared even when stop or close fails, so a later call does not retry a
            // broken player.
            players[currentTrack] = null;
        }
    }

    /**
     * Vibrates for 400 milliseconds, and only when the vibrate setting is on.
     */
    public static void vibrate() {
        if (!Game.vibrateOn)
            return;
        Display.getDisplay(EA_MoHA_MIDlet.instance).vibrate(400);
    }

    private void createPlayer(int track) {
        // Only tracks 8, 10 and 12 map to a file; any other track leaves its slot untouched and
        // play starts nothing new.
        String file = "";
        switch (track) {
            case 8:
                file = "story.mid";
                break;
            case 10:
                file = "lcomplete.mid";
                break;
            case 12:
                file = "mfailed.mid";
                break;
        }
        if (file.equals(""))
            return;
        try {
            // The leading slash makes the name absolute from the root of the resources.
            InputStream stream = "a".getClass()
                    .getResourceAsStream("/" + file);
            players[track] = Manager.createPlayer(stream, "audio/midi");
            players[track].addPlayerListener(this);
        } catch (Exception e) {
            // A failed load leaves the slot null, so play skips realize and start.
            players[track] = null;
        }
    }

    public static void initPlayers() {
        players = new Player[14];
    }

    public final void playerUpdate(Player p, String event, Object data) {
        // When the device becomes unavailable, this waits one second on the listener's thread and
        // then restarts the same player.
        if (event == "deviceUnavailable") {
            try {
                Thread.sleep(1000L);
                p.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (event == "endOfMedia") {
            stopCurrent();
        }
    }
}

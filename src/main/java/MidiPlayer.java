/*
 * Plays one of four MIDI tracks bundled as resources, with the actual switching done by a
 * background thread that polls every 50 ms. Callers load the track bytes once with loadTracks and
 * then post a track index with playTrack. The thread swaps that track's prepared player in as the
 * current one and closes the old one. While no request waits, it rebuilds used-up players from the
 * cached bytes. Request and player state are changed under the object's monitor.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MidiPlayer implements Runnable, PlayerListener {

    //	midi track file names
    private static String[] trackNames = {"0.mid", "1.mid", "2.mid", "3.mid"};

    //	true while the player thread runs
    private boolean running;

    //	track data
    private byte[][] trackData;

    //	midi file players
    private Player[] players;

    //	currently playing player
    private Player currentPlayer;

    //	track requested to play, -1 if none
    private int pendingTrack;
    //  true if track is looping
    private boolean looping;

    //	loop flag for each track
    private static boolean[] loopFlags = { true, true, false, false };

    /**
     * MidiPlayer constructor
     */
    public MidiPlayer () {
        this.running = true;
        this.trackData = new byte[4][];
        this.pendingTrack = -1;
        this.players = new Player[4];
        // Started at once, before any track is loaded, so a playTrack request made before
        // loadTracks finds a null player and is dropped.
        new Thread(this).start();
    }

    /**
     * Loads all tracks that are not loaded yet and creates their players
     * @param unused1 unused
     * @param unused2 unused
     */
    public final synchronized void loadTracks (int unused1, int unused2) {
        for (int i = 0; i < 4; i++) {
            // Already-loaded tracks are skipped, so repeated calls only fill the gaps.
            if (this.trackData[i] == null) {
                this.trackData[i] = this.readResource("/" + MidiPlayer.trackNames[i]);
                try {
                    this.players[i] = Manager.createPlayer(new ByteArrayInputStream(this.trackData[i]), "audio/midi");
                    // Realizing here leaves only prefetch and start for the thread. A failure is
                    // printed and leaves that slot null, and the idle branch of run later retries
                    // it from the cached bytes.
                    this.players[i].realize();
                } catch (Exception err) {
                    System.out.println("create player: " + err);
                }
            }
        }
    }

    private byte[] readResource(String name) {
        InputStream in = null;
        ByteArrayOutputStream out = null;
        byte[] data = null;


        // Any failure while opening or reading is swallowed, so the method returns null instead of
        // throwing.
        try {
            in = this.getClass().getResourceAsStream(name);
            out = new ByteArrayOutputStream();

            // Copies the resource one byte at a time until read returns -1 at end of stream.
            int singleByte = in.read();
            while (singleByte >= 0) {
                out.write(singleByte);
                singleByte = in.read();
            }
            data = out.toByteArray();
        } catch (Exception err) {
        } finally {
            try {
                in.close();
                out.close();
            } catch (Exception err) {

            }
        }
        return data;
    }

    /**
     * Thread runner method
     */
    public final void run () {
        while (this.running) {
            try {
                Thread.sleep(50);

            } catch (Exception err) {
            }
            // The request is checked without the lock to keep idle polls cheap, then acted on
            // inside it.
            if (this.pendingTrack != -1) {
                synchronized (this) {
                    if (this.players[this.pendingTrack] != null) {
                        try {
                            if (this.currentPlayer != null) {
                                this.currentPlayer.close();
                                this.currentPlayer = null;
                            }
                            this.currentPlayer = this.players[this.pendingTrack];
                            // The player is taken out of the pool because it is closed when
                            // replaced or finished; the idle branch builds a fresh one from
                            // trackData for the next request.
                            this.players[this.pendingTrack] = null;
                            this.currentPlayer.addPlayerListener(this);
                            this.currentPlayer.prefetch();
                            if (MidiPlayer.loopFlags[this.pendingTrack]) {
                                // A loop count of -1 repeats the track indefinitely; by loopFlags,
                                // tracks 0 and 1 loop and tracks 2 and 3 play once. The looping
                                // flag tells playerUpdate not to close the player at end of media.
                                this.currentPlayer.setLoopCount(-1);
                                this.looping = true;
                            } else {
                                this.looping = false;
                            }

                            this.currentPlayer.start();
                        } catch (Exception err) {
                            System.out.println("playSound " + this.pendingTrack + " :" + err);
                        }
                    }
                    // Cleared even when the slot had no player, so such a request is discarded
                    // rather than retried.
                    this.pendingTrack = -1;
                }
            } else {
                //	recreate players that were used up by playback
                synchronized (this) {
                    for (int i = 0; i < this.trackData.length; i++) {
                        // Only slots with cached bytes can be rebuilt; tracks never loaded stay
                        // empty.
                        if ((this.players[i] == null) && (this.trackData[i] != null)) {
                            try {
                                this.players[i] = Manager.createPlayer(new ByteArrayInputStream(
                                        this.trackData[i]), "audio/midi");
                                this.players[i].realize();
                            } catch (Exception err) {
                                System.out.println("second create player: " + err);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Requests the track with the passed index to be played
     * @param trackIndex to play
     */
    public final synchronized void playTrack (int trackIndex) {
        // Indices outside 0..3 are ignored. A newer request overwrites one the thread has not
        // taken yet, e.g. playTrack(1) then playTrack(3) within 50 ms plays only track 3.
        if ((trackIndex < 0) || (trackIndex >= 4)) {
            return;
        }
        this.pendingTrack = trackIndex;
    }

    /**
     * Stops the currently playing track
     */
    public final synchronized void stopPlayback () {
        try {
            if (this.currentPlayer != null) {
                this.currentPlayer.close();
                this.currentPlayer = null;
            }
            this.looping = false;
        } catch (Exception err) {
        }
    }

    @Override
    public final synchronized void playerUpdate(Player player, String event, Object eventData) {
        if (event.equals("stopped") || event.equals("closed")) {
        } else if (event.equals("endOfMedia") && !this.looping) {
            // Compares identity so that an end-of-media event from a player already replaced by a
            // newer track does not close the new one.
            if (this.currentPlayer == player) {
                this.currentPlayer.close();
                this.currentPlayer = null;
            }
        }
    }
}

/*
 * Drives SoundPlayer with players the test supplies instead of ones built from resources.
 * TestPlayer keeps a Player state, counts its starts and records the loop count it is given. Its
 * end method plays the end of media: it goes back to PREFETCHED and tells the registered listener.
 * The tests check that play refuses when sound is off or the player is null, that the loop count
 * is handed on, and that loop mode restarts the player once per loop it still has.
 */
package base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.microedition.media.Control;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import base.ui.SoundPlayer;

/** This machine has no audio device, so the players are the test's own (the game stays on its first screen). */
class SoundPlayerTest {
    /**
     * Moves between the Player state constants as a device player would, with start counting each
     * call so the restarts can be counted.
     */
    static class TestPlayer implements Player {
        int state = UNREALIZED, starts, loops = 1;
        PlayerListener listener;
        public void realize() { state = REALIZED; }
        public void prefetch() { if (state < PREFETCHED) state = PREFETCHED; }
        public void start() { state = STARTED; starts++; }
        public void stop() { state = PREFETCHED; }
        public void deallocate() { state = REALIZED; }
        public void close() { state = CLOSED; }
        public long setMediaTime(long t) { return t; }
        public long getMediaTime() { return 0; }
        public int getState() { return state; }
        public long getDuration() { return TIME_UNKNOWN; }
        public String getContentType() { return "audio/midi"; }
        public void setLoopCount(int count) { loops = count; }
        public void addPlayerListener(PlayerListener l) { listener = l; }
        public void removePlayerListener(PlayerListener l) { listener = null; }
        public Control[] getControls() { return new Control[0]; }
        public Control getControl(String type) { return null; }
        /**
         * Needs a listener already added by SoundPlayer, or the call fails with a null pointer.
         */
        void end() {
            state = PREFETCHED;
            listener.playerUpdate(this, PlayerListener.END_OF_MEDIA, null);
        }
    }

    @BeforeAll
    static void boot() {
        Host.boot(); // the MIDP device that the game's screen classes need
    }

    SoundPlayer sound;
    TestPlayer player = new TestPlayer();

    @AfterEach
    void dispose() {
        // Each test builds its own SoundPlayer, so it is disposed after each one.
        sound.dispose();
    }

    @Test
    void playsTheGamesMusicWithItsLoopCountAndRefusesWhenOffOrMissing() {
        // An empty name list loads nothing; the player array is set directly on the next line.
        sound = new SoundPlayer(new String[0]);
        sound.players = new Player[] {player, null};
        // enabled is static and shared by all instances, so each test sets it.
        SoundPlayer.enabled = false;
        assertEquals(-1, sound.play(0, 1000));
        SoundPlayer.enabled = true;
        // Index 1 holds null, so play returns -1 even with sound on.
        assertEquals(-1, sound.play(1, 1));
        assertEquals(0, sound.play(0, 1000));
        // Waits rather than asserting at once, because the player is started asynchronously.
        Host.waitFor(() -> player.state == Player.STARTED);
        assertEquals(1000, player.loops);
        sound.stopCurrent();
        assertEquals(Player.PREFETCHED, player.state);
    }

    @Test
    void loopModeRestartsThePlayerUntilItsLoopsAreUsed() {
        sound = new SoundPlayer(new String[0], SoundPlayer.MODE_LOOP);
        sound.players = new Player[] {player};
        SoundPlayer.enabled = true;
        // Asks for two loops, so one END_OF_MEDIA restarts the player and the second does not.
        sound.play(0, 2);
        Host.waitFor(() -> player.starts == 1);
        player.end();
        Host.waitFor(() -> player.starts == 2);
        player.end();
        // Gives a wrong third restart time to happen before the start count is checked.
        Host.sleep(100);
        assertEquals(2, player.starts);
    }
}

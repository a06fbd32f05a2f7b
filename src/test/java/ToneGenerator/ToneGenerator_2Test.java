/*
 * Plays tones through ToneGenerator_2 under Robolectric, stepping the main looper to show that a
 * tone ends about one second after it starts. At the end it calls the listener once and drops its
 * AudioTrack.
 */
package ToneGenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToneGenerator_2Test {

    @Test
    public void playsAOneSecondToneOnOneSide() {
        ToneGenerator_2 tone = new ToneGenerator_2();
        int[] finished = {0};
        tone.listener = () -> finished[0]++;

        tone.playSoundWithProperty(10, 2, 6);

        assertEquals(AudioTrack.PLAYSTATE_PLAYING, tone.audioTrack.getPlayState());
        // 900 ms in, nothing has finished; 200 ms more crosses the one-second mark and the
        // listener fires once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(0, finished[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, finished[0]);
        assertNull(tone.audioTrack);

        // A second tone before the first one's second is up replaces it: one track, one finish.
        tone.playSoundWithProperty(10, 2, 6);
        AudioTrack first = tone.audioTrack;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The replacing call releases the first track, leaving it uninitialized, and restarts the
        // timer. After 1100 ms the count reaches only 2, so the first tone's timer never fires.
        tone.playSoundWithProperty(10, 3, 7);
        assertEquals(AudioTrack.STATE_UNINITIALIZED, first.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(2, finished[0]);
        assertNull(tone.audioTrack);
    }
}

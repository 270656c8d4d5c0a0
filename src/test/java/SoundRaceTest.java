import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

/**
 * A quick race with the sound on, headless, where Java has an audio line (the build points ALSA at its null
 * device): the countdown and the finish wait for their sounds to end, also after a pause at the finish.
 */
public class SoundRaceTest extends HeadlessGame {

    static boolean audioLine() {
        try {
            AudioSystem.getSourceDataLine(new AudioFormat(44100, 16, 2, true, false));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void raceWithSoundEndsAtTheResultsAfterAPauseAtTheFinish() throws InterruptedException {
        assumeTrue(audioLine());
        start();
        boot(SOFT_LEFT); // sound on
        assertTrue(FontBank.soundFlag);
        QuickRaceTest.startQuickRace();
        driveToTheFinish();
        press(SOFT_LEFT);
        reach(24, 0);
        Thread.sleep(800);
        press(SELECT); // resume
        reach(41, 0);
        reach(27, SELECT);
    }
}

/*
 * Boots the game in the emulator, checks that the resource table is loaded, and checks that the
 * right soft key at the music prompt turns sound on and leads into stage 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class BootTest
{
    @Test
    public void startAsksForMusicAndTheRightSoftKeyTurnsItOn()
    {
        // Polls for up to about 5 seconds (100 × 50 ms) until the game's canvas exists.
        for (int i = 0; i < 100 && GameCanvas.instance == null; i++)
        {
            Phone.sleep(50);
        }
        assertNotNull(GameEngine.resourceTable);
        assertEquals(500, GameEngine.resourceTable[85]);
        Phone.sleep(3500);
        // past the two splash screens the game waits at the prompt
        assertNull(GameEngine.stage);
        assertFalse(GameUtil.soundEnabled);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(GameUtil.soundEnabled);
        // Returns once a scene runs and waits for keys, or after about 10 seconds.
        Phone.waitForScene();
        assertNotNull(GameEngine.stage);
        assertEquals(0, GameEngine.stageIndex);
    }
}

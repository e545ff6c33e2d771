/*
 * Holds the game's shared timing, randomness, geometry, image-loading and music helpers as static
 * state and methods. Each frame or phase is bracketed by a begin call that stamps the clock and
 * refreshes keys through GameCanvas, and an end call that clears released keys and sleeps through
 * GameEngine.delay for whatever is left of the 80 ms frame or the 20 ms phase, so begin must run
 * before its matching end. Images come from class-path resources, optionally with one PNG chunk
 * swapped in place. Music keeps at most one Player in the static field player, which playMusic
 * always closes before making a new one.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Frame pacing, random numbers, rectangles, palette images and music.
 */
public class GameUtil
{
    /**
     * Read by playMusic: while false, a request is only recorded and nothing is played.
     */
    public static boolean soundEnabled = false;
    /**
     * The last track requested, stored even when nothing could be played; -1 means none.
     */
    public static int musicTrack = -1;
    public static boolean musicLoop = true;

    private static final int FRAME_MS = 80;
    private static final int PHASE_MS = 20;
    private static Random rand = new Random();
    /**
     * Set by beginFrame and read by endFrame, so the sleep in endFrame covers only what the
     * frame's own work left of FRAME_MS.
     */
    private static long frameStart;
    /**
     * Shared by beginPhase, setPhase and endPhase; setPhase moves it back so the current phase
     * ends earlier.
     */
    private static long phaseStart;
    /**
     * The one open music player, or null; stopMusic closes it and clears it.
     */
    private static Player player;

    public static void beginFrame()
    {
        frameStart = System.currentTimeMillis();
        GameCanvas.updateKeyState();
    }

    public static void endFrame()
    {
        GameCanvas.clearReleasedKeys();
        // Sleeps for the rest of the 80 ms frame: a frame that began at t and took 30 ms asks for
        // t + 80 − (t + 30) = 50 ms; a frame that overran passes a negative time.
        GameEngine.delay(frameStart + FRAME_MS - System.currentTimeMillis());
    }

    public static void beginPhase()
    {
        phaseStart = System.currentTimeMillis();
        GameCanvas.updateKeyState();
    }

    public static void endPhase()
    {
        GameCanvas.clearReleasedKeys();
        // As endFrame but with the 20 ms phase, measured from phaseStart, which setPhase may have
        // moved.
        GameEngine.delay(phaseStart + PHASE_MS - System.currentTimeMillis());
    }

    /** Sets how far into the current phase the clock stands. */
    public static void setPhase(int elapsed)
    {
        // After setPhase(15), endPhase waits only about 20 − 15 = 5 ms more.
        phaseStart = System.currentTimeMillis() - elapsed;
    }

    /** A random number from min to max, both included. */
    public static int random(int min, int max)
    {
        // An empty or reversed range yields min rather than failing in nextInt or the modulo.
        if (max <= min)
        {
            return min;
        }
        // Masking the sign bit makes the value non-negative before the modulo; random(3, 5) takes
        // it mod 3, giving 0 to 2, then adds 3 for 3 to 5.
        return min + (rand.nextInt() & 0x7fffffff) % (max - min + 1);
    }

    public static int randomInt(int min, int max)
    {
        return random(min, max);
    }

    /**
     * Returns min for anything below min before checking max, so with min above max a value below
     * min still gets min.
     */
    public static int clamp(int value, int min, int max)
    {
        if (value < min)
        {
            return min;
        }
        if (value > max)
        {
            return max;
        }
        return value;
    }

    /** Whether the rectangles (x1,y1)-(x2,y2) and (x3,y3)-(x4,y4) overlap. */
    public static boolean rectOverlaps(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4)
    {
        // The edges are inclusive, so rectangles that only touch, as when x2 equals x3, count as
        // overlapping.
        return x1 <= x4 && x3 <= x2 && y1 <= y4 && y3 <= y2;
    }

    public static int keyOf(byte a, byte b, byte c, byte d)
    {
        // Builds a big-endian int from four bytes; the 0xff masks stop sign extension, which would
        // otherwise turn a byte such as 0x80 into a negative int that swamps the higher bytes. The
        // bytes 0, 0, 0, 13 give 13.
        return ((a & 0xff) << 24) | ((b & 0xff) << 16) | ((c & 0xff) << 8) | (d & 0xff);
    }

    /** Loads a palette PNG and puts the given chunk in place of the chunk that starts at offset. */
    public static Image loadImageWithKey(String name, int offset, byte[] chunk) throws Exception
    {
        byte[] png = readResource(name);
        // In PNG a chunk is a 4-byte big-endian data length, a 4-byte type, the data and a 4-byte
        // CRC, so the whole old chunk is its data length plus 12; a chunk with 48 data bytes spans
        // 60. offset must point at that length field.
        int oldLength = 12 + keyOf(png[offset], png[offset + 1], png[offset + 2], png[offset + 3]);
        // The new image is the old bytes minus the old chunk plus the replacement, so it grows or
        // shrinks by the difference in chunk sizes.
        byte[] data = new byte[png.length - oldLength + chunk.length];
        System.arraycopy(png, 0, data, 0, offset);
        System.arraycopy(chunk, 0, data, offset, chunk.length);
        // Copies everything after the old chunk, shifted to follow the new chunk.
        System.arraycopy(png, offset + oldLength, data, offset + chunk.length, png.length - offset - oldLength);
        return Image.createImage(data, 0, data.length);
    }

    /** Loads the image numbered index of a set: name + index + ".png". */
    public static Image loadIndexedImage(int index, String name) throws Exception
    {
        return Image.createImage(name + index + ".png");
    }

    public static byte[] readResource(String name) throws Exception
    {
        // Looks the name up on String's class, so an absolute name starting with "/" reads from
        // the root of the class path.
        InputStream in = "".getClass().getResourceAsStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        // Reads until read reports no more bytes, collecting the whole resource in memory whatever
        // its size.
        while ((n = in.read(buf)) > 0)
        {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    public static String defaultPlayerName()
    {
        return "\u674e\u5965";
    }

    /** Plays /m{track}.mid, looping or once; the game goes on when the phone has no sound. */
    public static void playMusic(int track, boolean loop)
    {
        // Track and loop are stored before the sound check, so the fields keep the last request
        // even when sound is off or the track is negative.
        musicTrack = track;
        musicLoop = loop;
        // Closes any earlier player first, so a new request, even one that plays nothing, stops
        // the old music.
        stopMusic();
        if (!soundEnabled || track < 0)
        {
            return;
        }
        try
        {
            player = Manager.createPlayer("".getClass().getResourceAsStream("/m" + track + ".mid"), "audio/midi");
            // -1 loops without end; 1 plays once.
            player.setLoopCount(loop ? -1 : 1);
            player.start();
        }
        catch (Throwable e)
        {
            // Any failure in creating or starting the player closes it and leaves the game silent
            // instead of throwing.
            stopMusic();
        }
    }

    public static void stopMusic()
    {
        if (player != null)
        {
            try
            {
                // Errors from close are swallowed, so the field is always cleared afterwards.
                player.close();
            }
            catch (Throwable e)
            {
            }
            player = null;
        }
    }
}

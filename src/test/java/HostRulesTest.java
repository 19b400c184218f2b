/*
 * Checks rules that need the phone host, in a MIDlet started with GameJobsTest's helpers and
 * brought once to the main menu; the tests run in name order and share that one game. rule1 works
 * at the menu, rule2 on a loaded picture, rule3 starts a normal game and loses a life to the
 * clock, and rule4 times frames in the level that rule3 leaves running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.zip.CRC32;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules that need the phone host: keys, pictures, a level restart and the frame pace, in a
 * MIDlet of this class's own (surefire gives each class its own JVM).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HostRulesTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        GameJobsTest.startMidlet();
        GameJobsTest.toMenu();
    }

    @Test
    public void rule1KeysSetOneBitOfEachPairAndTheRingHandsOnEveryPressInTurn() throws Exception {
        final int[] masks = new int[8];
        GameJobsTest.onGameThread(() -> {
            GameCanvas canvas = App.gameCanvas;
            // Keys 4, 6, 2, 8, 1 and 3 by character code, pressed without releases; the mask is
            // kept after each press.
            int[] keys = {52, 54, 50, 56, 49, 51};
            for (int i = 0; i < keys.length; i++) {
                canvas.keyPressed(keys[i]);
                masks[i] = ResourceReader.keyMask;
            }
            canvas.keyReleased(54);
            masks[6] = ResourceReader.keyMask;
            canvas.keyReleased(50);
            masks[7] = ResourceReader.keyMask;
            // Empties the key ring so only the three presses below are queued.
            ResourceReader.keyHead = ResourceReader.keyTail;
            ResourceReader.menuCursor = 0;
            // Three presses between two frames: each one reaches the menu on a frame of its own.
            canvas.keyPressed(GameJobsTest.DOWN);
            canvas.keyPressed(GameJobsTest.DOWN);
            canvas.keyPressed(GameJobsTest.UP);
        });
        // Trace: 4 sets 1; 6 gives 2, replacing 1; 2 adds 4, giving 6; 8 gives 10, replacing 4
        // with 8; 1 gives 5, left and up; 3 gives 6, right and up. Releasing 6 leaves 4 and
        // releasing 2 leaves 0.
        assertEquals(1, masks[0]);
        assertEquals(2, masks[1]);
        assertEquals(6, masks[2]);
        assertEquals(10, masks[3]);
        assertEquals(5, masks[4]);
        assertEquals(6, masks[5]);
        assertEquals(4, masks[6]);
        assertEquals(0, masks[7]);
        GameJobsTest.waitUntil("the queued keys", 2000, () -> ResourceReader.keyHead == ResourceReader.keyTail);
        // From cursor 0, DOWN, DOWN, UP ends on 1 only if each press was handled on a frame of its
        // own, and the menu stays open.
        assertEquals(1, ResourceReader.menuCursor);
        assertEquals(9, GameCanvas.screenState);
    }

    @Test
    public void rule2AFadeDarkensThePaletteToBlackAndRewritesItsCrc() throws Exception {
        final PaletteImage picture = ResourceReader.loadImage(1);
        int[] pixel = new int[1];
        // Picture 1's first pixel is not black, since png gives every channel at least 40.
        picture.image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertTrue(Integer.toHexString(pixel[0]), (pixel[0] & 0xffffff) != 0);
        int steps = 0;
        // Darkens step by step until the palette reports empty, giving up at 20 steps; it must
        // take from 2 to 16.
        do {
            picture.darkenPalette();
            steps++;
        } while (!picture.isPaletteEmpty() && steps < 20);
        assertTrue(steps > 1 && steps <= 16);
        picture.image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0, pixel[0] & 0xffffff);
        CRC32 crc = new CRC32();
        // The CRC starts 4 bytes before the palette to take in the chunk's type name, and the
        // stored CRC follows the palette, as in a PNG chunk.
        crc.update(picture.data, picture.paletteOffset - 4, picture.paletteSize + 4);
        assertEquals((int) crc.getValue(), ResourceReader.readInt32(picture.data, picture.paletteOffset + picture.paletteSize));
    }

    @Test
    public void rule3ALifeLostAfterTheCheckpointRestartsThereWithHalfTheTime() throws Exception {
        GameJobsTest.newGame(1);
        GameJobsTest.playLevel(true, () -> ResourceReader.startOffset > 0);
        final int checkpoint = ResourceReader.startOffset;
        // One unit of time left makes the clock take the life.
        ResourceReader.timeLeft = 1;
        GameJobsTest.waitUntil("the restart", 10000, () -> ResourceReader.lives == 2 && !ResourceReader.dead);
        // The restart puts the player 36 px before the checkpoint; the save then holds 2 lives,
        // stored as 3 at 0x96, and the checkpoint at 0x9e.
        assertEquals(checkpoint - 36, ResourceReader.playerX);
        assertTrue(ResourceReader.timeLeft <= 40 * 16 / 2);
        assertEquals(2, ResourceReader.hitPoints);
        assertEquals(0, ResourceReader.stage);
        assertEquals(2 + 1, App.recordData[0x96]);
        assertEquals(checkpoint, ResourceReader.readDigits(0x9e, 2));
    }

    @Test
    public void rule4LevelFramesAreHeldATenthOfASecondApart() throws Exception {
        GameJobsTest.waitState(2);
        // timeLeft drops by one per level frame, so its fall over 2 s counts frames; 15..21 allows
        // about 20 with some slack.
        int first = ResourceReader.timeLeft;
        Thread.sleep(2000);
        int frames = first - ResourceReader.timeLeft;
        assertTrue(frames + " frames in 2 s", frames >= 15 && frames <= 21);
    }
}

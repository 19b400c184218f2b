import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.zip.CRC32;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the jobs rest on, called directly: contact, creature movement, the record's numbers
 * and the archive's formats. No MIDlet runs here.
 */
public class RulesTest {
    // Ground 120 everywhere but a hazard column 2 (x 24..35) and a pit column 10 (x 120..131).
    @Before
    public void flatLevel() {
        GameCanvas.screenWidth = 176;
        ResourceReader.levelData = new byte[20];
        ResourceReader.levelData[2] = 100;
        ResourceReader.levelData[10] = 96;
        ResourceReader.heightsOffset = 0;
        ResourceReader.mapColumns = 20;
        ResourceReader.groundBase = 120;
        ResourceReader.viewY = 0;
        ResourceReader.stompCombo = 0;
        App.recordData = new byte[300];
    }

    static Sprite sprite(int kind) {
        Sprite s = new Sprite();
        s.init(1000, 100, 88, 32, 32, 0, kind, 0);
        return s;
    }

    // The player's box above the sprite's top third lands on it; level with it, it runs into it.
    static int land(Sprite s) {
        return s.checkCollision(90, 65, 36, 40, 0, false);
    }

    static int runInto(Sprite s, int invincible) {
        return s.checkCollision(90, 100, 36, 40, invincible, false);
    }

    static int shoot(Sprite s) {
        return s.checkCollision(100, 100, 16, 19, 0, true);
    }

    @Test
    public void stompsScoreMoreInOneFlightAndATwoShotCreatureWaitsBeforeTheNext() {
        assertEquals(100, land(sprite(0)));
        assertEquals(125, land(sprite(0)));

        ResourceReader.stompCombo = 0;
        Sprite tough = sprite(7);
        assertEquals(100, land(tough));
        for (int i = 0; i < 5; i++) {
            assertEquals(0, land(tough));
        }
        assertEquals(125, land(tough));
        assertEquals(0x20, tough.flags & 0x20);
        assertEquals(0, land(tough));
    }

    @Test
    public void contactHurtsUnlessInvincibleOrHarmlessAndShotsKillOrBounce() {
        assertEquals(-1, runInto(sprite(0), 0));
        assertEquals(0, runInto(sprite(0), 20));
        assertEquals(0, sprite(0).checkCollision(0, 0, 36, 40, 0, false));
        assertEquals(0, runInto(sprite(6), 0));

        Sprite tough = sprite(7);
        assertEquals(50, shoot(tough));
        assertEquals(0, tough.flags & 0x20);
        assertEquals(50, shoot(tough));
        assertEquals(0x20, tough.flags & 0x20);
        // A creature that cannot be stomped blocks the shot.
        assertEquals(-1, shoot(sprite(4)));
    }

    @Test
    public void pickupsGiveACheckpointAHeartOrTheirBonusAndIgnoreShots() {
        assertEquals(0, shoot(sprite(23)));
        int[] results = {-2, -3, 100, 200, 300, 400};
        for (int i = 0; i < results.length; i++) {
            Sprite pickup = sprite(23 + i);
            assertEquals(results[i], runInto(pickup, 20));
            assertEquals(0, pickup.flags);
        }
    }

    @Test
    public void walkersTurnBeforeAHazardAndAtTheEdgeOfAPit() {
        Sprite walker = new Sprite();
        walker.init(1000, 60, 88, 32, 32, 0, 0, 0);
        int least = walker.x;
        int most = walker.x;
        boolean turnedLeft = false;
        boolean turnedRight = false;
        for (int i = 0; i < 60; i++) {
            walker.update(0, 0);
            least = Math.min(least, walker.x);
            most = Math.max(most, walker.x);
            turnedLeft |= walker.velocityX < 0;
            turnedRight |= turnedLeft && walker.velocityX > 0;
        }
        assertTrue(turnedLeft && turnedRight);
        assertTrue("over the pit at " + most, most + 16 < 120);
        assertTrue("on the hazard at " + least, least >= 36);
        assertEquals(88, walker.y);
    }

    @Test
    public void theDropFallsFasterLandsWithDustThenRisesAndFallsAgain() {
        ResourceReader.timeLeft = 0;
        Sprite drop = new Sprite();
        drop.init(1000, 60, 0, 24, 16, 0, 10, 0);
        drop.update(0, 0);
        assertEquals(3, drop.y);
        assertEquals(5, drop.velocityY);
        ResourceReader.dustTimer = -1;
        int ticks = 0;
        while (drop.velocityY > 0 && ticks++ < 20) {
            drop.update(0, 0);
        }
        assertEquals(0, drop.velocityY);
        assertEquals(0, ResourceReader.dustTimer);
        assertTrue(drop.y + 16 >= 120);
        int[] rising = {-1, -2, -3, -3};
        for (int i = 0; i < rising.length; i++) {
            drop.update(0, 0);
            assertEquals(rising[i], drop.velocityY);
        }
        while (drop.velocityY < 0 && ticks++ < 100) {
            drop.update(0, 0);
        }
        assertEquals(3, drop.velocityY);
        assertTrue(drop.y + 16 < 0);
    }

    @Test
    public void theForwardSeekStaysOnTheFirstObjectWhileItLiesBeyondTheRightEdge() throws Exception {
        // One kind; twelve columns, the last six a step up (-24); one object at column 30.
        byte[] level = {120, 1, 0, 40, 0, 0, 0, 0, 0, 0, -24, -24, -24, -24, -24, -24, 30, 0, 0, (byte) 255, 0, 0};
        ResourceReader.levelData = level;
        ResourceReader.objectTypeCount = 1;
        ResourceReader.heightsOffset = 4;
        ResourceReader.objectsStart = 16;
        ResourceReader.nextObject = 16;
        ResourceReader.prevObject = -1;
        Method seek = ResourceReader.class.getDeclaredMethod("seekObjects", int.class, boolean.class);
        seek.setAccessible(true);
        seek.invoke(null, 176, true);
        assertEquals(16, ResourceReader.nextObject);
        seek.invoke(null, 400, true);
        assertEquals(19, ResourceReader.nextObject);
        seek.invoke(null, 176, true);
        assertEquals(16, ResourceReader.nextObject);
    }

    static int[] table() {
        int[] entries = new int[6];
        for (int i = 0; i < 3; i++) {
            entries[i * 2] = ResourceReader.readDigits(i * 6, 4);
            entries[i * 2 + 1] = ResourceReader.readDigits(i * 6 + 4, 2);
        }
        return entries;
    }

    @Test
    public void scoresGoBestFirstWithTiesBrokenByTheHigherStage() {
        App.recordData[0x96] = 3;
        ResourceReader.insertScore(500, 3);
        assertEquals(0, App.recordData[0x96]);
        ResourceReader.insertScore(900, 1);
        ResourceReader.insertScore(500, 5);
        assertArrayEquals(new int[] {900, 1, 500, 5, 500, 3}, table());
        ResourceReader.insertScore(500, 3);
        ResourceReader.insertScore(100, 9);
        assertArrayEquals(new int[] {900, 1, 500, 5, 500, 3}, table());
        ResourceReader.insertScore(12345678, 2);
        assertArrayEquals(new int[] {12345678, 2, 900, 1, 500, 5}, table());
    }

    @Test
    public void numbersAreStoredAsBaseHundredDigitsLowestFirst() {
        ResourceReader.writeDigits(10, 2, 123456);
        assertEquals(56, App.recordData[10]);
        assertEquals(34, App.recordData[11]);
        assertEquals(0, App.recordData[12]);
        assertEquals(3456, ResourceReader.readDigits(10, 2));
    }

    @Test
    public void mapCopiesRepeatOverlappingRunsAndReachBackAcrossRows() {
        ResourceReader reader = new ResourceReader(-1);
        // Flags: literal, literal, copy, literal, copy, literal; copies are 16-bit with the
        // length above bit 14 and the distance below.
        reader.data = new byte[] {0x28, 0, 0, 0, 5, 7, (byte) 0x80, 1, 9, 0, 3, 4};
        reader.lengthRead = true;
        ResourceReader.initMap(4, 3);
        ResourceReader.decodeMap(reader);
        assertArrayEquals(new byte[] {5, 5, 5}, ResourceReader.mapCells[0]);
        assertArrayEquals(new byte[] {7, 7, 7}, ResourceReader.mapCells[1]);
        assertArrayEquals(new byte[] {5, 5, 5}, ResourceReader.mapCells[2]);
        assertArrayEquals(new byte[] {7, 9, 4}, ResourceReader.mapCells[3]);
        assertEquals(12, reader.position);
    }

    @Test
    public void crcMatchesTheStandardCrc32() {
        byte[] bytes = "xPLTE\u0000\u0010\u00ff".getBytes();
        CRC32 expected = new CRC32();
        expected.update(bytes, 1, bytes.length - 1);
        assertEquals((int) expected.getValue(), ResourceReader.crc32(bytes, 1, bytes.length - 1));
        assertEquals(0, ResourceReader.crc32(bytes, 0, 0));
    }
}

/*
 * Drives the game end to end in a headless MicroEmulator: @BeforeClass starts the MIDlet once, and
 * the jobs run in name order because each starts from the screen, stage or record the one before
 * left. Keys go to the canvas on the MIDlet's event thread through onGameThread, or straight from
 * the test thread while a level plays. Progress is checked by polling the game's static fields
 * with time limits. playLevel is a simple bot that holds right and jumps from the ground it reads
 * ahead. The static recorded list carries the scores job06 and job07 end with into job08's
 * high-score check.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import javax.microedition.rms.RecordStore;

/**
 * Plays the real MIDlet as MicroEmulator runs it, one job a test, in order: the game is all
 * statics, so it starts once for this class (surefire gives each class its own JVM).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {
    /**
     * The numeric ones are the character codes of the keypad keys 5, 2, 8, 6 and #; BACK is passed
     * to keyPressed like the others and pauses a level or leaves a screen.
     */
    static final int FIRE = 53, UP = 50, DOWN = 56, RIGHT = 54, BACK = -70000, POUND = 35;

    // Every score the game records into the high-score table during this run.
    static final List<Integer> recorded = new ArrayList<Integer>();

    @BeforeClass
    public static void startMidlet() throws Exception {
        // Runs the App MIDlet on the system class loader, so the test reads and writes the same
        // static game fields the MIDlet uses.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "App"});
        // The game must reach its first screen, state 1, within 10 s.
        waitUntil("the logo", 10000, () -> GameCanvas.screenState == 1);
    }

    // Runs r on the MIDlet's event thread, between two frames, as the host delivers key events.
    static void onGameThread(final Runnable r) throws Exception {
        // The latch makes the caller wait for r, and its countDown and await pair also makes r's
        // writes visible to the caller, which job03 relies on when it reads atClear.
        final CountDownLatch done = new CountDownLatch(1);
        App.display.callSerially(() -> {
            r.run();
            done.countDown();
        });
        // Fails the test if the event thread has not run r within 5 s.
        assertTrue("event thread answers", done.await(5, TimeUnit.SECONDS));
    }

    static void press(final int key) throws Exception {
        onGameThread(() -> {
            // Press and release in one call, so the key counts as a single tap and is not left
            // down.
            App.gameCanvas.keyPressed(key);
            App.gameCanvas.keyReleased(key);
        });
    }

    /**
     * Sends only one edge, so a key pressed with true stays down until a matching false call, as
     * finishLastStage does with DOWN.
     */
    static void hold(final int key, final boolean down) throws Exception {
        onGameThread(() -> {
            if (down) {
                App.gameCanvas.keyPressed(key);
            } else {
                App.gameCanvas.keyReleased(key);
            }
        });
    }

    static void waitUntil(String what, long millis, BooleanSupplier condition) throws Exception {
        // Polls every 5 ms; the timeout message names the awaited condition and the screen state
        // at that moment.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what + " in state " + GameCanvas.screenState,
                    System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    static void waitState(int state) throws Exception {
        waitUntil("state " + state, 20000, () -> GameCanvas.screenState == state);
    }

    // Presses the key (again every half second, in case a frame dropped it) until the state shows.
    static void pressUntil(int key, int state) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (GameCanvas.screenState != state) {
            assertTrue("key " + key + " never led to state " + state + ", in " + GameCanvas.screenState,
                    System.currentTimeMillis() < end);
            press(key);
            // Waits up to 500 ms for the state before pressing again, so a slow screen may receive
            // more than one press.
            long next = System.currentTimeMillis() + 500;
            while (GameCanvas.screenState != state && System.currentTimeMillis() < next) {
                Thread.sleep(5);
            }
        }
    }

    /**
     * Brings the game from the logo (1) or the title (7) to the main menu (9); from any other
     * state it only waits up to 20 s for 9.
     */
    static void toMenu() throws Exception {
        if (GameCanvas.screenState == 1) {
            pressUntil(FIRE, 7);
        }
        if (GameCanvas.screenState == 7) {
            // The title is pressed only after more than 20 frames, when its prompt counts as
            // showing.
            waitUntil("the title's prompt", 5000, () -> ResourceReader.frameCounter > 20);
            pressUntil(FIRE, 9);
        }
        waitState(9);
    }

    // From the main menu: New game, a difficulty (0 easy, 1 normal, 2 hard), on to the level.
    static void newGame(int difficulty) throws Exception {
        toMenu();
        // Sets the cursor on the first item directly rather than by keys; FIRE then opens the
        // difficulty choice, state 18.
        ResourceReader.menuCursor = 0;
        pressUntil(FIRE, 18);
        // The choice opens on normal (1), as the key counts show: hard needs one DOWN (the loop
        // runs for i = 1 only), normal none, easy one UP.
        for (int i = 1; i < difficulty; i++) {
            press(DOWN);
        }
        if (difficulty == 0) {
            press(UP);
        }
        waitUntil("the difficulty choice", 2000, () -> ResourceReader.menuSelection == difficulty);
        press(FIRE);
        // Either screen may follow the choice; from 19 FIRE leads on to the map, 20.
        waitUntil("the tutorial or the map", 5000, () -> GameCanvas.screenState == 19 || GameCanvas.screenState == 20);
        if (GameCanvas.screenState == 19) {
            pressUntil(FIRE, 20);
        }
        toLevel();
    }

    // From the world map, the chapter picture or the loading screen into the level.
    static void toLevel() throws Exception {
        if (GameCanvas.screenState == 20) {
            // FIRE on the map leads to state 8; the level, state 2, then comes without a key
            // within 20 s.
            pressUntil(FIRE, 8);
        }
        waitUntil("the level", 20000, () -> GameCanvas.screenState == 2);
    }

    /**
     * Walks right through the level and jumps at each step up, pit or hazard ahead; with jumpPits
     * false it walks into the first pit. Creatures are left to the rule tests: the walker keeps the
     * invincibility that a heart gives, so that only the ground decides. Returns once the level
     * screen is left.
     */
    static void playLevel(final boolean jumpPits) throws Exception {
        playLevel(jumpPits, () -> false);
    }

    static void playLevel(boolean jumpPits, BooleanSupplier stop) throws Exception {
        // Stops when the level screen is left or stop returns true, so callers can halt at a
        // checkpoint or a lost life while still in the level.
        while (GameCanvas.screenState == 2 && !stop.getAsBoolean()) {
            // Sleeps 1 ms between looks so the loop does not spin against the frame loop.
            Thread.sleep(1);
            try {
                playStep(jumpPits);
            } catch (NullPointerException levelReleased) {
                // The level was left between two reads of this thread.
            }
        }
        // Releases the RIGHT that playStep keeps pressed, so the next screen does not see it held.
        hold(RIGHT, false);
    }

    // One look at the level from the keypad's thread, and the keys it calls for.
    static void playStep(boolean jumpPits) throws Exception {
        GameCanvas canvas = App.gameCanvas;
        // Does nothing while a state change is pending or the player is dead, so no keys reach a
        // screen that is going away.
        if (GameCanvas.pendingState != 2 || ResourceReader.dead) {
            return;
        }
        // Keys come from this thread, as a phone's keypad delivers them beside the frame loop.
        if ((ResourceReader.keyMask & 2) == 0) {
            // Bit 2 of keyMask is the right key, as rule1 in HostRulesTest shows, so RIGHT is
            // pressed only while it is not already held.
            canvas.keyPressed(RIGHT);
        }
        // The 30 px ahead of the player: a pit, or anything to jump (a step up, a pit, a hazard).
        int front = ResourceReader.playerX + 36;
        boolean pitAhead = false;
        boolean jumpAhead = false;
        // Five samples 6 px apart, from front to front+24; a ground y greater than levelHeight
        // counts as a pit, one smaller than playerY as a step up.
        for (int x = front; x < front + 30; x += 6) {
            int ground = ResourceReader.groundAt(x);
            pitAhead |= ground > ResourceReader.levelHeight;
            jumpAhead |= ground < ResourceReader.playerY || ground > ResourceReader.levelHeight
                    || ResourceReader.isHazard(x, ResourceReader.groundBase);
        }
        // Set to 40 on every look so it does not run out while the bot plays.
        ResourceReader.invincibleTimer = 40;
        boolean grounded = ResourceReader.verticalSpeed == 0 && ResourceReader.playerY == ResourceReader.groundY;
        // Jumps only from the ground and once playerX is not negative; with jumpPits false a pit
        // ahead blocks the jump, so the player walks into it.
        if (grounded && ResourceReader.playerX >= 0 && (jumpPits || !pitAhead) && jumpAhead) {
            canvas.keyPressed(UP);
            // UP stays down until the jump begins or the level ends, at most a second, then is
            // released so the next jump needs a fresh press.
            waitUntil("the jump", 1000, () -> ResourceReader.verticalSpeed != 0 || ResourceReader.dead || GameCanvas.pendingState != 2);
            canvas.keyReleased(UP);
        }
    }

    @Test
    public void job01StartShowsLogoTitleMenuAndIdlesBackToTheLogo() throws Exception {
        // The game opens on state 1, the logo.
        assertEquals(1, GameCanvas.screenState);
        pressUntil(FIRE, 7);
        waitUntil("the title's prompt", 5000, () -> ResourceReader.frameCounter > 20);
        pressUntil(FIRE, 9);
        // An untouched menu falls back to the logo within 30 s; toMenu then returns to it for the
        // next job.
        waitUntil("the idle menu to fall back to the logo", 30000, () -> GameCanvas.screenState == 1);
        toMenu();
    }

    @Test
    public void job02NewGameStartsStageZeroWithTheDifficultysLivesAndShots() throws Exception {
        // Normal difficulty: three lives, two hit points and five shots, as the normal help text
        // says.
        newGame(1);
        assertEquals(0, ResourceReader.stage);
        assertEquals(3, ResourceReader.lives);
        assertEquals(2, ResourceReader.hitPoints);
        assertEquals(5, ResourceReader.ammo);
    }

    @Test
    public void job03PlayingALevelToItsEndAddsTheTimeBonus() throws Exception {
        // Walks stage 0 to its end, leaving the level for the clear screen, state 3.
        playLevel(true);
        assertEquals(3, GameCanvas.screenState);
        final int[] atClear = new int[2];
        // Both values are read in one event-thread call, so they come from the same frame.
        onGameThread(() -> {
            atClear[0] = ResourceReader.score;
            atClear[1] = ResourceReader.timeLeft;
        });
        assertTrue(atClear[0] + atClear[1] > 0);
        waitUntil("the time to count into the score", 10000, () -> ResourceReader.timeLeft == 0);
        // The time left counts into the score one point per unit, so the sum read at the clear is
        // the final score.
        assertEquals(atClear[0] + atClear[1], ResourceReader.score);
    }

    @Test
    public void job04StageClearLeadsToTheNextStageOrSavesOnBack() throws Exception {
        // From the clear screen FIRE leads through state 22 into stage 1.
        pressUntil(FIRE, 22);
        waitState(2);
        assertEquals(1, ResourceReader.stage);
        playLevel(true);
        assertEquals(3, GameCanvas.screenState);
        // BACK on the clear screen goes to the menu and saves: stage 2 at 0x99, the score as 4
        // digits at 0x9a, and the lives stored one higher at 0x96.
        pressUntil(BACK, 9);
        assertEquals(2, ResourceReader.stage);
        assertEquals(2, App.recordData[0x99]);
        assertEquals(ResourceReader.score, ResourceReader.readDigits(0x9a, 4));
        assertEquals(ResourceReader.lives + 1, App.recordData[0x96]);
    }

    // Pause, then Yes: back to the main menu.
    static void quitLevel() throws Exception {
        press(BACK);
        // pauseSelection 0 shows the pause menu open on its first item, and FIRE there quits to
        // the menu.
        waitUntil("the pause menu", 2000, () -> ResourceReader.pauseSelection == 0);
        pressUntil(FIRE, 9);
    }

    static void resumeSavedGame() throws Exception {
        toMenu();
        ResourceReader.menuCursor = 0;
        pressUntil(FIRE, 10);
        // The target is computed before the press: a saved even stage whose 2-digit value at 0x9e
        // is zero leads to the map (20), any other save to state 22.
        pressUntil(FIRE, GameCanvas.screenState == 10 && App.recordData[0x99] % 2 == 0 && ResourceReader.readDigits(0x9e, 2) == 0 ? 20 : 22);
        toLevel();
    }

    @Test
    public void job05BackInALevelPausesThenResumesOrQuits() throws Exception {
        resumeSavedGame();
        assertEquals(2, ResourceReader.stage);
        press(BACK);
        waitUntil("the pause menu", 2000, () -> ResourceReader.pauseSelection == 0);
        // Position and time are sampled once paused; 300 ms later both must be unchanged.
        int x = ResourceReader.playerX;
        int time = ResourceReader.timeLeft;
        Thread.sleep(300);
        assertEquals(x, ResourceReader.playerX);
        assertEquals(time, ResourceReader.timeLeft);
        press(DOWN);
        waitUntil("No selected", 2000, () -> ResourceReader.pauseSelection == 1);
        press(FIRE);
        // After No the level runs again: the selection drops below 0 and the time falls below its
        // paused value.
        waitUntil("the level to go on", 2000, () -> ResourceReader.pauseSelection < 0 && ResourceReader.timeLeft < time);
        quitLevel();
    }

    @Test
    public void job06ContinueResumesAtTheCheckpointOrRecordsTheSavedScore() throws Exception {
        resumeSavedGame();
        final int lives = ResourceReader.lives;
        // Plays until startOffset turns positive, the mark of a reached checkpoint, then keeps it
        // and the score.
        playLevel(true, () -> ResourceReader.startOffset > 0);
        final int checkpoint = ResourceReader.startOffset;
        final int score = ResourceReader.score;
        quitLevel();
        // Clearing these in memory makes the next resume show that stage, score and checkpoint
        // come back from the saved record.
        ResourceReader.stage = 0;
        ResourceReader.score = 0;
        ResourceReader.startOffset = 0;

        resumeSavedGame();
        assertEquals(2, ResourceReader.stage);
        assertEquals(score, ResourceReader.score);
        assertEquals(lives, ResourceReader.lives);
        assertEquals(checkpoint, ResourceReader.startOffset);
        // The player restarts no more than 36 px before the checkpoint, with at most half of
        // 40*16, that is 320, on the clock.
        assertTrue(ResourceReader.playerX >= checkpoint - 36);
        assertTrue(ResourceReader.timeLeft <= 40 * 16 / 2);
        quitLevel();

        pressUntil(FIRE, 10);
        press(DOWN);
        // resumeChoice 1 is Start over; taking it records the saved game's score before the
        // difficulty screen, state 18, shows.
        waitUntil("Start over selected", 2000, () -> ResourceReader.resumeChoice == 1);
        pressUntil(FIRE, 18);
        recorded.add(new Integer(score));
        // The high-score record keeps the score as 4 digits at 0 and its stage as 2 digits at 4,
        // and the saved lives byte at 0x96 is cleared.
        assertEquals(score, ResourceReader.readDigits(0, 4));
        assertEquals(2, ResourceReader.readDigits(4, 2));
        assertEquals(0, App.recordData[0x96]);
        pressUntil(BACK, 9);
    }

    @Test
    public void job07LosingALifeRestartsTheStageAndTheLastEndsTheGame() throws Exception {
        newGame(1);
        // Walks into the first pit until a life is lost; the stage then restarts with full hit
        // points near its start.
        playLevel(false, () -> ResourceReader.lives < 3);
        assertEquals(2, ResourceReader.lives);
        assertEquals(2, ResourceReader.hitPoints);
        assertEquals(0, ResourceReader.stage);
        assertTrue("back at the start", ResourceReader.playerX < 100);
        // Keeps walking into pits until the last life is gone and the game-over screen, state 4,
        // shows.
        playLevel(false);
        assertEquals(4, GameCanvas.screenState);
        recorded.add(new Integer(ResourceReader.score));
        waitUntil("the game-over picture to fade to the menu", 20000, () -> GameCanvas.screenState == 9);
    }

    // Main menu, Help: tutorial, demo, controls, high scores. The help job leaves the demo to run to its end.
    static void toHighScores(boolean demoToItsEnd) throws Exception {
        toMenu();
        // Cursor 2 is Help; its pages run as states 19, 12 (the demo), 13 and 14 (high scores).
        ResourceReader.menuCursor = 2;
        pressUntil(FIRE, 19);
        pressUntil(FIRE, 12);
        if (demoToItsEnd) {
            // The host prints what a frame's draw throws; the demo's last frame must draw too.
            ByteArrayOutputStream printed = new ByteArrayOutputStream();
            PrintStream err = System.err;
            System.setErr(new PrintStream(printed, true));
            try {
                waitUntil("the demo's end", 60000, () -> GameCanvas.screenState == 13);
            } finally {
                System.setErr(err);
            }
            // Fails, printing the capture, if any trace mentions drawDemo.
            assertTrue(printed.toString(), printed.toString().indexOf("drawDemo") < 0);
        }
        pressUntil(FIRE, 13);
        pressUntil(FIRE, 14);
    }

    @Test
    public void job08HighScoresListTheRecordedScoresBestFirst() throws Exception {
        toHighScores(false);
        // job06 and job07 each add a score; with a 0 added and all sorted best first, the three
        // rows must show the top three, so the third row expects 0.
        List<Integer> expected = new ArrayList<Integer>(recorded);
        expected.add(new Integer(0));
        Collections.sort(expected, Collections.reverseOrder());
        for (int i = 0; i < 3; i++) {
            // Indices 2, 5 and 8 of menuItems are the Score lines of 1st, 2nd and 3rd place, each
            // ending in the score's digits.
            String line = ResourceReader.menuItems[i * 3 + 2];
            assertTrue(line, line.endsWith(ResourceReader.toDecimalString(expected.get(i).intValue())));
        }
        pressUntil(FIRE, 9);
    }

    @Test
    public void job09BothHelpChainsReachTheirLastPageAndReturn() throws Exception {
        toHighScores(true);
        pressUntil(FIRE, 9);
        // Cursor 1 is Guide; its pages are states 6, 15 and 16 before the menu returns.
        ResourceReader.menuCursor = 1;
        pressUntil(FIRE, 6);
        pressUntil(FIRE, 15);
        pressUntil(FIRE, 16);
        pressUntil(FIRE, 9);
    }

    // Saves a game at the last stage with the difficulty's shots, resumes it and plays it out.
    static void finishLastStage(final int ammo) throws Exception {
        toMenu();
        // The save is made on the event thread and puts the game at stage 9, checked after the
        // resume, with the given shot count.
        onGameThread(() -> ResourceReader.saveState(3, 2, ammo, 9, 1000, 0));
        resumeSavedGame();
        assertEquals(9, ResourceReader.stage);
        playLevel(true);
        assertEquals(3, GameCanvas.screenState);
        // Clear screen to credits, state 5; DOWN is held through the credits until the state
        // changes, then released.
        pressUntil(FIRE, 5);
        hold(DOWN, true);
        waitUntil("the credits to end", 20000, () -> GameCanvas.screenState != 5);
        hold(DOWN, false);
    }

    @Test
    public void job10TheEndingLeadsOnByDifficulty() throws Exception {
        // The shot count given to the save decides where the ending leads: 127 returns to the menu
        // and leaves 0xa6 at 0.
        finishLastStage(127);
        assertEquals(9, GameCanvas.screenState);
        assertEquals(0, App.recordData[0xa6]);

        finishLastStage(5);
        // 5 shots lead to state 17 and set 0xa6 to 1; after that, two DOWNs from normal reach hard
        // (2) in the difficulty choice.
        assertEquals(17, GameCanvas.screenState);
        assertEquals(1, App.recordData[0xa6]);
        pressUntil(FIRE, 9);
        ResourceReader.menuCursor = 0;
        pressUntil(FIRE, 18);
        press(DOWN);
        press(DOWN);
        waitUntil("Hard selected", 2000, () -> ResourceReader.menuSelection == 2);
        pressUntil(BACK, 9);

        finishLastStage(-1);
        // With -1 the ending shows state 21, which scrolls back to the menu by itself.
        assertEquals(21, GameCanvas.screenState);
        waitUntil("the story to scroll back to the menu", 30000, () -> GameCanvas.screenState == 9);
    }

    @Test
    public void job11SoundToggleSurvivesARestart() throws Exception {
        toMenu();
        assertEquals(0, ResourceReader.soundOff);
        press(POUND);
        // # toggles soundOff on the menu without leaving it.
        waitUntil("sound off", 2000, () -> ResourceReader.soundOff == 1);
        assertEquals(9, GameCanvas.screenState);
        // The restart runs on the event thread; soundOff is set to 0 in memory before resetGame,
        // so reading 1 afterwards shows the setting came back from the record.
        onGameThread(() -> {
            App.instance.destroyApp(true);
            ResourceReader.soundOff = 0;
            App.instance.resetGame();
        });
        assertEquals(1, ResourceReader.soundOff);
        waitState(1);
        toMenu();
        press(POUND);
        waitUntil("sound on", 2000, () -> ResourceReader.soundOff == 0);
    }

    @Test
    public void job12QuitDestroysTheMidletWithItsRecordSaved() throws Exception {
        toMenu();
        press(POUND);
        waitUntil("sound off", 2000, () -> ResourceReader.soundOff == 1);
        // BACK on the menu opens state 11, and FIRE there closes the MIDlet, shown by pendingState
        // 24 with status 2.
        pressUntil(BACK, 11);
        press(FIRE);
        waitUntil("the MIDlet to close", 5000, () -> GameCanvas.pendingState == 24 && GameCanvas.status == 2);
        // Opens record 1 of the "context" store without creating it; index 168 is expected to hold
        // the 1 of the sound just turned off, and the whole record must equal recordData.
        RecordStore store = RecordStore.openRecordStore("context", false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(1, saved[168]);
        assertArrayEquals(App.recordData, saved);
    }
}

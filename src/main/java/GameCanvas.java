/*
 * Drives the game as a state machine on one canvas. Key presses and soft commands become codes in
 * ResourceReader's 8-slot ring buffer and a bit mask of held directions. Each frame, run calls
 * processState, which enters the pending state, feeds one queued key to that state's run method
 * and leaves the state when it returns a new number. paint calls the matching draw method once per
 * processed frame, limitFrameRate paces the loop, and the loop reschedules itself through
 * Display.callSerially while the canvas is shown. A state that returns 24 saves and exits the
 * MIDlet.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements CommandListener, Runnable {
    /**
     * Screen size is static, and the constructor copies it into ResourceReader.viewWidth and
     * viewHeight, so sprites and drawing code can read it without a canvas reference.
     */
    public static int screenWidth;

    public static int screenHeight;

    public Command okCommand;

    public Command cancelCommand;

    public String leftLabel;

    public String rightLabel;

    /**
     * screenState is the state whose run and draw methods are active, and pendingState is the one
     * to switch to. They start as 0 and 1, so the first frame enters state 1.
     */
    public static int screenState;

    public static int pendingState;

    /**
     * Holds processState's last result: 0 to stay, 1 after a switch, 2 when exiting. It is -1
     * before the first frame and 3 once a frame has been drawn; renderState draws only while it is
     * 0.
     */
    public static int status;

    public static long lastFrameTime;

    /**
     * True while a run call is scheduled. showNotify checks it so that showing the canvas again
     * does not start a second loop beside one still queued.
     */
    private boolean looping;

    public GameCanvas() {
        ResourceReader.viewWidth = screenWidth = getWidth();
        ResourceReader.viewHeight = screenHeight = getHeight();
    }

    public final void setSoftKeyLabels(final String leftLabel, final String rightLabel) {
        // Labels are compared by reference, so only a different String object rebuilds the
        // command. Passing null removes the command without adding a new one.
        if (leftLabel != this.leftLabel) {
            if (null != okCommand) {
                removeCommand(okCommand);
                okCommand = null;
            }
            if (null != (this.leftLabel = leftLabel)) {
                // commandAction turns OK into the 5 key and CANCEL into the -70000 key.
                addCommand(okCommand = new Command(leftLabel, Command.OK, 1));
            }
        }
        if (rightLabel != this.rightLabel) {
            if (null != cancelCommand) {
                removeCommand(cancelCommand);
                cancelCommand = null;
            }
            if (null != (this.rightLabel = rightLabel)) {
                addCommand(cancelCommand = new Command(rightLabel, Command.CANCEL, 2));
            }
        }
    }

    public final Canvas getCanvas() {
        return this;
    }

    public GameCanvas(final int i) {
        // Calls the no-argument constructor first, so the screen size is in place before
        // ResourceReader.loadTable runs.
        this();

        pendingState = 1;
        status = -1;
        setCommandListener(this);

        ResourceReader.loadTable();
        // keyBuffer must have 8 slots, since keyHead and keyTail wrap by masking with 7.
        ResourceReader.keyBuffer = new int[8];
        ResourceReader.lastKeyCode = -45;

        // Allocates two empty tile buffer slots, each with its own Graphics entry and cached x and
        // y.
        ResourceReader.tileBuffers = new PaletteImage[2];
        ResourceReader.tileGraphics = new Graphics[2];
        ResourceReader.tileCacheX = new int[2];
        ResourceReader.tileCacheY = new int[2];
    }

    public final void commandAction(final Command command, final Displayable displayable) {
        if (command != null) {
            final int commandType = command.getCommandType();
            if (commandType == Command.OK) {
                // Each command is fed through keyPressed and then keyReleased as a tap. It is
                // queued like a key but leaves no bit held in keyMask.
                keyPressed(KEY_NUM5);
                keyReleased(KEY_NUM5);
            } else if (commandType == Command.CANCEL) {
                keyPressed(-70000);
                keyReleased(-70000);
            }
        }
    }

    /**
     * Synchronized with renderLocked on the same canvas, so paint cannot draw a state while that
     * state is being entered, run or left.
     */
    public final synchronized int processState() {
        if (pendingState != screenState) {
            // Entering happens at the start of the frame after a switch. leaveState for the old
            // state and enterState for the new one therefore run on separate frames.
            enterState(pendingState);
        }
        // A result of 0 keeps the current state; any other number names the next state.
        final int nextState = updateState(screenState);
        if (nextState == 0) {
            return 0;
        }
        leaveState(screenState);
        // Clearing keyMask and emptying the queue on a switch keeps a key meant for the old state
        // from acting in the new one.
        ResourceReader.keyMask = 0;
        ResourceReader.keyHead = ResourceReader.keyTail;
        pendingState = nextState;
        // State 24 is never entered. The record is saved, the MIDlet ends, and the return value 2
        // tells run to stop rescheduling.
        if (nextState == 24) {
            App.instance.destroyApp(true);
            App.instance.notifyDestroyed();
            return 2;
        }
        return 1;
    }

    public final void run() {
        if (isShown()) {
            // A status of 1 skips painting and the wait, so the new state is entered on the very
            // next serial call.
            if (0 == (status = processState())) {
                repaint();
                serviceRepaints();
                // Holds frames to at least 100 ms apart, about 10 fps. It waits here in the loop,
                // since a host may paint on another thread without serviceRepaints waiting for it.
                limitFrameRate(100);
            } else if (2 == status) {
                return;
            }
            // callSerially runs this method again after the current event and repaint have been
            // handled, giving one frame per call.
            App.display.callSerially(this);
            return;
        }
        // Once the canvas is hidden, the loop and the music stop here; showNotify starts the loop
        // again.
        looping = false;
        ResourceReader.stopMusic();
    }

    /**
     * Turns the 2, 4, 6, 8 and 5 keys into the UP, LEFT, RIGHT, DOWN and FIRE game actions. The
     * -70000 CANCEL code, the game action codes and the 1, 3 and # keys pass through unchanged.
     * Any other code goes through getGameAction, which can return 0.
     */
    private int mapKey(final int keyCode) {
        switch (keyCode) {
            case KEY_NUM6:
                return RIGHT;

            case KEY_NUM8:
                return DOWN;

            case KEY_NUM2:
                return UP;

            case KEY_NUM4:
                return LEFT;

            case KEY_NUM5:
                return FIRE;

            case -70000:
            case UP:
            case LEFT:
            case RIGHT:
            case DOWN:
            case KEY_POUND:
            case KEY_NUM1:
            case KEY_NUM3:
                return keyCode;

            default:
                return getGameAction(keyCode);
        }
    }

    public void keyPressed(final int keyCode) {
        final int key = mapKey(keyCode);
        // Each direction sets its own bit and clears the opposite one, so keyMask holds at most
        // one of left (1) and right (2) and at most one of up (4) and down (8).
        switch (key) {
            case UP:
                ResourceReader.keyMask |= 4;
                ResourceReader.keyMask &= -9;
                break;

            case DOWN:
                ResourceReader.keyMask |= 8;
                ResourceReader.keyMask &= -5;
                break;

            case LEFT:
                ResourceReader.keyMask |= 1;
                ResourceReader.keyMask &= -3;
                break;

            case RIGHT:
                ResourceReader.keyMask |= 2;
                ResourceReader.keyMask &= -2;
                break;

            case KEY_NUM1:
                // The 1 key sets up plus left (5); the 3 key sets up plus right (6).
                ResourceReader.keyMask |= 5;
                // -11 clears down and right; on the 3 key, -10 clears down and left.
                ResourceReader.keyMask &= -11;
                break;

            case KEY_NUM3:
                ResourceReader.keyMask |= 6;
                ResourceReader.keyMask &= -10;
                break;

            default:
                break;
        }
        // Every press is queued, including FIRE and unmapped codes, so a state sees taps as well
        // as held bits.
        ResourceReader.keyBuffer[ResourceReader.keyTail++] = key;
        ResourceReader.keyTail &= 7;
    }

    public void keyReleased(final int keyCode) {
        // A release only clears bits and queues nothing.
        switch (mapKey(keyCode)) {
            case UP:
                ResourceReader.keyMask &= -5;
                break;

            case DOWN:
                ResourceReader.keyMask &= -9;
                break;

            case LEFT:
                ResourceReader.keyMask &= -2;
                break;

            case RIGHT:
                ResourceReader.keyMask &= -3;
                break;

            case KEY_NUM1:
                // -6 clears up and left, which the 1 key sets together; on the 3 key, -7 clears up
                // and right.
                ResourceReader.keyMask &= -6;
                break;

            case KEY_NUM3:
                ResourceReader.keyMask &= -7;
                break;

            default:
                break;
        }
    }

    public void showNotify() {
        // Dropping held bits and queued keys on show and hide stops a key held across the change
        // from staying down.
        ResourceReader.keyMask = 0;
        ResourceReader.keyHead = ResourceReader.keyTail;
        if (screenState == 2 && ResourceReader.pauseSelection < 0) {
            // In state 2 with pauseSelection negative, a -70000 key (the BACK soft key) is queued on
            // show or hide.
            ResourceReader.keyBuffer[ResourceReader.keyTail++] = -70000;
            ResourceReader.keyTail &= 7;
        }
        // A frame still queued from before the hide goes on with the loop; only a stopped loop
        // is started again.
        if (!looping) {
            looping = true;
            App.display.callSerially(this);
        }
    }

    public void hideNotify() {
        ResourceReader.stopMusic();
        ResourceReader.keyMask = 0;
        ResourceReader.keyHead = ResourceReader.keyTail;
        if (screenState == 2 && ResourceReader.pauseSelection < 0) {
            ResourceReader.keyBuffer[ResourceReader.keyTail++] = -70000;
            ResourceReader.keyTail &= 7;
        }
        if (screenState == 22) {
            ResourceReader.startPaused = true;
        }
    }

    private boolean renderState(final Graphics graphics) {
        // A paint that arrives before the first frame, after a switch, or a second time for the
        // same frame draws nothing.
        if (status != 0) {
            return false;
        }
        ResourceReader.setGraphics(graphics);
        // Each state number maps to the same ResourceReader screen here as in enterState,
        // updateState and leaveState. A new state needs a case in each of the four where it has
        // work to do.
        switch (screenState) {
            case 22:
                ResourceReader.drawLoading();
                break;

            case 18:
                ResourceReader.drawDifficulty();
                break;

            case 17:
                ResourceReader.drawAbout();
                break;

            case 8:
                ResourceReader.drawCutscene();
                break;

            case 14:
                ResourceReader.drawScores();
                break;

            case 16:
                ResourceReader.drawCreatures();
                break;

            case 1:
                ResourceReader.drawSplash();
                break;

            case 4:
                ResourceReader.drawGameOver();
                break;

            case 20:
                ResourceReader.drawWorldMap();
                break;

            case 2:
                ResourceReader.drawLevel();
                break;

            case 6:
                ResourceReader.drawItemsHelp();
                break;

            case 21:
                ResourceReader.drawStory();
                break;

            case 13:
                ResourceReader.drawControls();
                break;

            case 9:
                ResourceReader.drawMainMenu();
                break;

            case 11:
                ResourceReader.drawQuit();
                break;

            case 12:
                ResourceReader.drawDemo();
                break;

            case 19:
                ResourceReader.drawTutorial();
                break;

            case 7:
                ResourceReader.drawTitle();
                break;

            case 5:
                ResourceReader.drawEnding();
                break;

            case 15:
                ResourceReader.drawEnemiesHelp();
                break;

            case 10:
                ResourceReader.drawContinue();
                break;

            case 3:
                ResourceReader.drawResults();
                break;

            case 23:
                // State 23 has no draw method and also skips the sound toast; status stays 0.
                return false;

            default:
                break;
        }
        // The sound toast is drawn over the screen of every state except 23.
        ResourceReader.drawSoundToast();

        // Marks the frame as drawn, so an extra paint before the next processState does nothing.
        status = 3;
        return true;
    }

    private synchronized boolean renderLocked(final Graphics graphics) {
        return renderState(graphics);
    }

    public void paint(final Graphics graphics) {
        renderLocked(graphics);
    }

    private void enterState(final int state) {
        // Garbage is collected before the new state loads its resources, and again in leaveState
        // after the old state releases its own.
        App.collectGarbage();
        switch (state) {
            case 22:
                ResourceReader.initLoading();
                break;

            case 18:
                ResourceReader.initDifficulty();
                break;

            case 8:
                ResourceReader.initCutscene();
                break;

            case 1:
                ResourceReader.initSplash();
                break;

            case 14:
                ResourceReader.initScores();
                break;

            case 17:
                ResourceReader.initAbout();
                break;

            case 16:
                ResourceReader.initCreatures();
                break;

            case 12:
                ResourceReader.initDemo();
                break;

            case 4:
                ResourceReader.initGameOver();
                break;

            case 20:
                ResourceReader.initWorldMap();
                break;

            case 2:
                ResourceReader.initLevel();
                break;

            case 6:
                ResourceReader.initItemsHelp();
                break;

            case 21:
                ResourceReader.initStory();
                break;

            case 13:
                ResourceReader.initControls();
                break;

            case 9:
                ResourceReader.initMainMenu();
                break;

            case 11:
                ResourceReader.initQuit();
                break;

            case 3:
                ResourceReader.initResults();
                break;

            case 19:
                ResourceReader.initTutorial();
                break;

            case 7:
                // State 7 has no init method; entering it only resets frameCounter.
                ResourceReader.frameCounter = 0;
                break;

            case 5:
                ResourceReader.initEnding();
                break;

            case 15:
                ResourceReader.initEnemiesHelp();
                break;

            case 10:
                ResourceReader.initContinue();
                break;

            case 0:
                return;

            default:
                break;
        }
        // States with no case here, such as 23, still become the current state.
        screenState = state;
    }

    private static void limitFrameRate(final int millis) {
        // Example: with lastFrameTime 1000 and now 1030, elapsed is 30 and the thread sleeps 70
        // ms. After a 150 ms frame there is no sleep, and lastFrameTime becomes now.
        final long now = System.currentTimeMillis();
        final long elapsed = now - lastFrameTime;
        // A negative elapsed time, from the clock going backwards, skips the wait.
        if (elapsed < millis && elapsed >= 0L) {
            try {
                Thread.sleep(millis - elapsed);
            } catch (final Exception ignored) {
            }
            // The clock is read again after sleeping, so the next frame's budget counts from the
            // moment this wait ended.
            lastFrameTime = System.currentTimeMillis();
        } else {
            lastFrameTime = now;
        }
    }

    private int updateState(final int state) {
        final int keyCode;
        // Only one queued key is taken per frame, and the rest wait for later frames; 0 means no
        // key.
        if (ResourceReader.keyHead == ResourceReader.keyTail) {
            keyCode = 0;
        } else {
            keyCode = ResourceReader.keyBuffer[ResourceReader.keyHead++];
            ResourceReader.keyHead &= 7;
        }
        // The '#' key toggles sound in any state and takes up that frame's key.
        if (keyCode == KEY_POUND) {
            ResourceReader.toggleSound();
            return 0;
        }
        switch (state) {
            // Each run method gets the frame's key code and returns 0 to stay, or the number of
            // the next state.
            case 22:
                return ResourceReader.runLoading(keyCode);

            case 18:
                return ResourceReader.runDifficulty(keyCode);

            case 8:
                return ResourceReader.runCutscene(keyCode);

            case 1:
                return ResourceReader.runSplash(keyCode);

            case 14:
                return ResourceReader.runScores(keyCode);

            case 17:
                return ResourceReader.runAbout(keyCode);

            case 16:
                return ResourceReader.runCreatures(keyCode);

            case 12:
                return ResourceReader.runDemo(keyCode);

            case 4:
                return ResourceReader.runGameOver(keyCode);

            case 20:
                return ResourceReader.runWorldMap(keyCode);

            case 2:
                return ResourceReader.runLevel(keyCode);

            case 6:
                return ResourceReader.runItemsHelp(keyCode);

            case 21:
                return ResourceReader.runStory(keyCode);

            case 13:
                return ResourceReader.runControls(keyCode);

            case 9:
                return ResourceReader.runMainMenu(keyCode);

            case 11:
                return ResourceReader.runQuit(keyCode);

            case 3:
                return ResourceReader.runResults(keyCode);

            case 0:
                return 0;

            case 19:
                return ResourceReader.runTutorial(keyCode);

            case 7:
                return ResourceReader.runTitle(keyCode);

            case 5:
                return ResourceReader.runEnding(keyCode);

            case 15:
                return ResourceReader.runEnemiesHelp(keyCode);

            case 10:
                return ResourceReader.runContinue(keyCode);

            default:
                return 0;
        }
    }

    private void leaveState(final int state) {
        // Only these nine states have a release method; every state ends with the collection
        // below.
        switch (state) {
            case 1:
                ResourceReader.releaseSplash();
                break;

            case 18:
                ResourceReader.releaseDifficulty();
                break;

            case 21:
                ResourceReader.releaseStory();
                break;

            case 20:
                ResourceReader.releaseWorldMap();
                break;

            case 2:
                ResourceReader.releaseLevel();
                break;

            case 22:
                ResourceReader.releaseLoading();
                break;

            case 5:
                ResourceReader.releaseEnding();
                break;

            case 3:
                ResourceReader.releaseResults();
                break;

            case 4:
                ResourceReader.releaseGameOver();
                break;

            default:
                break;
        }
        App.collectGarbage();
    }
}

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements CommandListener, Runnable {
    public static int screenWidth;

    public static int screenHeight;

    public Command okCommand;

    public Command cancelCommand;

    public String leftLabel;

    public String rightLabel;

    public static int screenState;

    public static int pendingState;

    public static int status;

    public static long lastFrameTime;

    public GameCanvas() {
        final int n = screenWidth = super.getWidth();
        final int n2 = screenHeight = super.getHeight();
        ResourceReader.viewWidth = n;
        ResourceReader.viewHeight = n2;
    }

    public final void setSoftKeyLabels(final String leftLabel, final String rightLabel) {
        // Labels are compared by reference, so only a different String object replaces the
        // command. null removes the soft key.
        if (leftLabel != this.leftLabel) {
            if (null != okCommand) {
                removeCommand(okCommand);
                okCommand = null;
            }
            if (null != (this.leftLabel = leftLabel)) {
                // Command type 4 is OK and type 3 is BACK; commandAction turns them into key 53
                // and the -70000 key.
                addCommand(okCommand = new Command(leftLabel, 4, 1));
            }
        }
        if (rightLabel != this.rightLabel) {
            if (null != cancelCommand) {
                removeCommand(cancelCommand);
                cancelCommand = null;
            }
            if (null != (this.rightLabel = rightLabel)) {
                addCommand(cancelCommand = new Command(rightLabel, 3, 2));
            }
        }
    }

    public final Canvas getCanvas() {
        return this;
    }

    public GameCanvas(final int i) {
        this();

        pendingState = 1;
        status = -1;
        setCommandListener(this);

        ResourceReader.loadTable();
        // keyBuffer is a ring of 8 entries; the head and tail indexes wrap with &7. A full ring
        // overwrites entries without warning, and the oldest entries are lost.
        ResourceReader.keyBuffer = new int['\b'];
        ResourceReader.lastKeyCode = -45;

        ResourceReader.imageBuffers = new PaletteImage[2];
        ResourceReader.graphicsBuffers = new Graphics[2];
        ResourceReader.bufferFlags = new int[2];
        ResourceReader.bufferOffsets = new int[2];
    }

    public final void commandAction(final Command command, final Displayable displayable) {
        if (command != null) {
            final int commandType = command.getCommandType();
            if (commandType == 4) {
                keyPressed(53);
                keyReleased(53);
            } else if (commandType == 3) {
                keyPressed(-70000);
                keyReleased(-70000);
            }
        }
    }

    /**
     * A nonzero value from updateState means the state changes: the old state is released, held
     * keys and queued keys are dropped, and the new state is entered on the next call. State 24
     * closes the MIDlet and returns 2, which stops the run loop.
     */
    public final synchronized int processState() {
        if (pendingState != screenState) {
            enterState(pendingState);
        }
        final int nextState = updateState(screenState);
        if (nextState == 0) {
            return 0;
        }
        leaveState(screenState);
        ResourceReader.keyState = 0;
        ResourceReader.keyHead = ResourceReader.keyTail;
        pendingState = nextState;
        if (nextState == 24) {
            App.instance.destroyApp(true);
            App.instance.notifyDestroyed();
            return 2;
        }
        return 1;
    }

    /**
     * Runs one frame and schedules itself again with callSerially while the canvas is shown. When
     * it is hidden, the loop stops, and showNotify restarts it.
     */
    public final void run() {
        if (isShown()) {
            if (0 == (status = processState())) {
                repaint();
                serviceRepaints();
            } else if (2 == status) {
                return;
            }
            // Also reached after a state change (status 1), where the repaint is skipped for that
            // frame.
            App.display.callSerially(this);
            return;
        }
        ResourceReader.stopMusic();
    }

    /**
     * Digit keys 2, 4, 6, 8 and 5 map to the game actions UP, LEFT, RIGHT, DOWN and FIRE. The
     * listed codes pass through unchanged, and any other key goes through getGameAction.
     */
    private int mapKey(final int i) {
        switch (i) {
            case 54:
                return 5;

            case 56:
                return 6;

            case 50:
                return 1;

            case 52:
                return 2;

            case 53:
                return 8;

            case -70000:
            case 1:
            case 2:
            case 5:
            case 6:
            case 35:
            case 49:
            case 51:
                return i;

            default:
                return getGameAction(i);
        }
    }

    public void keyPressed(final int i) {
        final int n = mapKey(i);
        switch (n) {
            case 1:
                // Each direction sets its bit and clears the opposite one, so up and down (4/8) or
                // left and right (1/2) are never held together.
                ResourceReader.keyState |= 4;
                ResourceReader.keyState &= -9;
                break;

            case 6:
                ResourceReader.keyState |= 8;
                ResourceReader.keyState &= -5;
                break;

            case 2:
                ResourceReader.keyState |= 1;
                ResourceReader.keyState &= -3;
                break;

            case 5:
                ResourceReader.keyState |= 2;
                ResourceReader.keyState &= -2;
                break;

            case 49:
                // Key 49 sets up plus left (5); key 51 sets up plus right (6).
                ResourceReader.keyState |= 5;
                ResourceReader.keyState &= -11;
                break;

            case 51:
                ResourceReader.keyState |= 6;
                ResourceReader.keyState &= -10;
                break;

            default:
                break;
        }
        ResourceReader.keyBuffer[ResourceReader.keyTail++] = n;
        ResourceReader.keyTail &= 7;
    }

    public void keyReleased(final int i) {
        switch (mapKey(i)) {
            case 1:
                ResourceReader.keyState &= -5;
                break;

            case 6:
                ResourceReader.keyState &= -9;
                break;

            case 2:
                ResourceReader.keyState &= -2;
                break;

            case 5:
                ResourceReader.keyState &= -3;
                break;

            case 49:
                ResourceReader.keyState &= -6;
                break;

            case 51:
                ResourceReader.keyState &= -7;
                break;

            default:
                break;
        }
    }

    public void showNotify() {
        ResourceReader.keyState = 0;
        ResourceReader.keyHead = ResourceReader.keyTail;
        if (screenState == 2 && ResourceReader.holdState < 0) {
            // In state 2 with holdState negative, a -70000 key (the BACK soft key) is queued on
            // show or hide.
            ResourceReader.keyBuffer[ResourceReader.keyTail++] = -70000;
            ResourceReader.keyTail &= 7;
        }
        App.display.callSerially(this);
    }

    public void hideNotify() {
        ResourceReader.stopMusic();
        ResourceReader.keyState = 0;
        ResourceReader.keyHead = ResourceReader.keyTail;
        if (screenState == 2 && ResourceReader.holdState < 0) {
            ResourceReader.keyBuffer[ResourceReader.keyTail++] = -70000;
            ResourceReader.keyTail &= 7;
        }
        if (screenState == 22) {
            ResourceReader.pauseRequested = true;
        }
    }

    private boolean renderState(final Graphics graphics) {
        // Draws only when the last processState returned 0. Status then becomes 3, so a repeated
        // paint before the next frame draws nothing.
        if (status != 0) {
            return false;
        }
        ResourceReader.setGraphics(graphics);
        switch (screenState) {
            case 22:
                ResourceReader.drawLevelTitle();
                break;

            case 18:
                ResourceReader.drawTitleScreen();
                break;

            case 17:
                ResourceReader.drawCredits2();
                break;

            case 8:
                ResourceReader.drawEnd();
                break;

            case 14:
                ResourceReader.drawScores();
                break;

            case 16:
                ResourceReader.drawPause();
                break;

            case 1:
                ResourceReader.drawHint();
                break;

            case 4:
                ResourceReader.drawCredits();
                break;

            case 20:
                ResourceReader.drawStageIntro();
                break;

            case 2:
                ResourceReader.drawRound();
                break;

            case 6:
                ResourceReader.drawInfo();
                break;

            case 21:
                ResourceReader.drawOptionsScreen();
                break;

            case 13:
                ResourceReader.drawLoadScreen();
                break;

            case 9:
                ResourceReader.drawMenu2();
                break;

            case 11:
                ResourceReader.drawSecondMenu();
                break;

            case 12:
                ResourceReader.drawGame();
                break;

            case 19:
                ResourceReader.drawIntro();
                break;

            case 7:
                ResourceReader.drawSplash();
                break;

            case 5:
                ResourceReader.drawLevelResult();
                break;

            case 15:
                ResourceReader.drawSettings();
                break;

            case 10:
                ResourceReader.drawSubMenu();
                break;

            case 3:
                ResourceReader.drawResults();
                break;

            case 23:
                return false;

            default:
                break;
        }
        ResourceReader.drawFade();

        status = 3;
        return true;
    }

    private synchronized boolean renderLocked(final Graphics graphics) {
        return renderState(graphics);
    }

    public void paint(final Graphics graphics) {
        if (renderLocked(graphics)) {
            // Holds frames to at least 100 ms apart, about 10 fps. A negative elapsed time, from
            // the clock going backwards, skips the wait.
            limitFrameRate(100);
        }
    }

    private void enterState(final int state) {
        App.collectGarbage();
        switch (state) {
            case 22:
                ResourceReader.resetLevelState();
                break;

            case 18:
                ResourceReader.initHelp();
                break;

            case 8:
                ResourceReader.initEnd();
                break;

            case 1:
                ResourceReader.initHint();
                break;

            case 14:
                ResourceReader.initScores();
                break;

            case 17:
                ResourceReader.initCredits2();
                break;

            case 16:
                ResourceReader.initPause();
                break;

            case 12:
                ResourceReader.initGame();
                break;

            case 4:
                ResourceReader.initGameOver();
                break;

            case 20:
                ResourceReader.initStage();
                break;

            case 2:
                ResourceReader.initBuffers();
                break;

            case 6:
                ResourceReader.initInfo();
                break;

            case 21:
                ResourceReader.initOptions();
                break;

            case 13:
                ResourceReader.initLoadScreen();
                break;

            case 9:
                ResourceReader.initMenu();
                break;

            case 11:
                ResourceReader.initSecondMenu();
                break;

            case 3:
                ResourceReader.initTransition();
                break;

            case 19:
                ResourceReader.initIntro();
                break;

            case 7:
                ResourceReader.pendingLevel = 0;
                break;

            case 5:
                ResourceReader.finishLevel();
                break;

            case 15:
                ResourceReader.initSettings();
                break;

            case 10:
                ResourceReader.initSubMenu();
                break;

            // State 0 is never stored, so screenState keeps its old value and enterState runs
            // again on every frame.
            case 0:
                return;

            default:
                break;
        }
        screenState = state;
    }

    private static void limitFrameRate(final int i) {
        final long now = System.currentTimeMillis();
        final long elapsed = now - lastFrameTime;
        if (elapsed < i && elapsed > 0L) {
            try {
                Thread.sleep(i - elapsed);
            } catch (final Exception ignored) {
            }
            lastFrameTime = System.currentTimeMillis();
        } else {
            lastFrameTime = now;
        }
    }

    private int updateState(final int state) {
        int key;
        if (ResourceReader.keyHead == ResourceReader.keyTail) {
            key = 0;
        } else {
            key = ResourceReader.keyBuffer[ResourceReader.keyHead++];
            ResourceReader.keyHead &= 7;
        }
        final int keyCode = key;
        // Key 35 ('#') toggles sound in any state and takes up that frame's key.
        if (keyCode == 35) {
            ResourceReader.toggleSound();
            return 0;
        }
        switch (state) {
            case 22:
                return ResourceReader.loadLevel(keyCode);

            case 18:
                return ResourceReader.runHelp(keyCode);

            case 8:
                return ResourceReader.runEnd(keyCode);

            case 1:
                return ResourceReader.runHint(keyCode);

            case 14:
                return ResourceReader.runScores(keyCode);

            case 17:
                return ResourceReader.runCredits2(keyCode);

            case 16:
                return ResourceReader.runPause(keyCode);

            case 12:
                return ResourceReader.runGame(keyCode);

            case 4:
                return ResourceReader.runCredits(keyCode);

            case 20:
                return ResourceReader.runStageIntro(keyCode);

            case 2:
                return ResourceReader.runRound(keyCode);

            case 6:
                return ResourceReader.runInfo(keyCode);

            case 21:
                return ResourceReader.runOptionsScreen(keyCode);

            case 13:
                return ResourceReader.runLoadScreen(keyCode);

            case 9:
                return ResourceReader.runMenu(keyCode);

            case 11:
                return ResourceReader.runSecondMenu(keyCode);

            case 3:
                return ResourceReader.runTransition(keyCode);

            case 0:
                return 0;

            case 19:
                return ResourceReader.runIntro(keyCode);

            case 7:
                return ResourceReader.runSplash(keyCode);

            case 5:
                return ResourceReader.runLevelResult(keyCode);

            case 15:
                return ResourceReader.runSettings(keyCode);

            case 10:
                return ResourceReader.runSubMenu(keyCode);

            default:
                return 0;
        }
    }

    private void leaveState(final int state) {
        switch (state) {
            case 1:
                ResourceReader.releaseHint();
                break;

            case 18:
                ResourceReader.releaseHelp();
                break;

            case 21:
                ResourceReader.releaseOptions();
                break;

            case 20:
                ResourceReader.releaseStage();
                break;

            case 2:
                ResourceReader.releaseBuffers();
                break;

            case 22:
                ResourceReader.clearFlags();
                break;

            case 5:
                ResourceReader.releaseLevel();
                break;

            case 3:
                ResourceReader.releaseTransition();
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

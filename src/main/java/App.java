/*
 * Runs the MIDlet lifecycle. The first startApp sets up the display and a small monospace font,
 * loads resources, then loads the saved 300-byte record, writes it back and shows a new
 * GameCanvas. pauseApp and destroyApp stop music, and destroyApp saves the record again, so the
 * sound setting kept at byte 168 carries over to the next run. The static fields hold the state
 * that other classes reach through App.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class App extends MIDlet {

    public static App instance;

    public static Display display;

    public static Font font;


    public static GameCanvas gameCanvas;

    public static int fontHeight;

    public static boolean started;


    public static byte[] recordData;

    public static byte[] entryFlags;

    public final void startApp() {
        // The started flag keeps a resume after pauseApp from building everything again, so only
        // the first call does the setup.
        if (!started) {
            started = true;
            collectGarbage();
            instance = this;
            display = Display.getDisplay(this);
            // The line height gets one extra pixel of spacing.
            font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            fontHeight = font.getHeight();
            fontHeight++;
            loadArchive();
            resetGame();
        }
    }

    public final void resetGame() {
        collectGarbage();
        // Loading before saving means a first run, which has no store yet, writes the blank record
        // and creates the store.
        loadRecord();
        saveRecord();
        gameCanvas = new GameCanvas(0);
        display.setCurrent(gameCanvas.getCanvas());
    }

    private static void loadArchive() {
        // entryFlags is a fresh zeroed 79-byte array on each call, made before
        // ResourceReader.loadArchive runs.
        entryFlags = new byte[79];
        ResourceReader.loadArchive();
    }

    public final void pauseApp() {
        ResourceReader.stopMusic();
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional) {
        ResourceReader.stopMusic();
        saveRecord();
    }

    public static void collectGarbage() {
        System.gc();
    }

    public static int getStringWidth(final String text) {
        return font.stringWidth(text);
    }

    public static int getCharsWidth(final char[] chars) {
        return font.charsWidth(chars, 0, chars.length);
    }

    public static int getCharWidth(final char character) {
        return font.charWidth(character);
    }

    public final void saveRecord() {
        try {
            if (recordData != null) {
                // Byte 168 of the 300-byte record mirrors ResourceReader.soundOff; it is copied
                // in just before writing so the saved record carries the current value.
                recordData[168] = ResourceReader.soundOff;

                final RecordStore store = RecordStore.openRecordStore("context", true);
                try {
                    // Record ID 1 is the first record added to an empty store, so the add branch
                    // and the set branch write the same slot. Any failure is swallowed and the
                    // save is skipped.
                    if (0 == store.getNumRecords()) {
                        store.addRecord(recordData, 0, 300);
                    } else {
                        store.setRecord(1, recordData, 0, 300);
                    }
                } finally {
                    store.closeRecordStore();
                }
            }
        } catch (final Exception ignored) {
        }
    }

    /**
     * Loads the saved record into recordData; if the store is missing or unreadable, the fresh
     * 300-byte array stays in place and soundOff reads back as 0.
     */
    private static void loadRecord() {
        try {
            recordData = new byte[300];

            final RecordStore store = RecordStore.openRecordStore("context", false);
            try {
                recordData = store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }

        } catch (final Exception ignored) {
        }
        ResourceReader.soundOff = recordData[168];
    }
}

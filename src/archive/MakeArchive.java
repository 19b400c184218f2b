/*
 * Builds the game's resource archive as one binary file: each of 79 entries is generated in
 * memory, then an offset table and the entries are written behind a leading size word. Entry 0 is
 * a packed block of sprite, palette, map and size bytes. Entries 1..45 and 78 are one-colour
 * indexed PNGs. Entries 46..55 and 56..65 are each stage's tile map and level record, both built
 * from the column heights that columnHeights expands from STAGES. Entry 66 holds the string list
 * and 67..77 empty MIDI files. main fills the slots, sums their lengths into offsets and writes
 * the file named by its first argument.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the class-path resource "p" that ResourceReader.loadArchive reads: 79 entries behind an
 * offset table (see shared/ARCHIVE.md). Pictures are blank placeholders of one colour each, sounds
 * are MIDI files with no notes; the tables, strings and ten stages are the real game data.
 * Run by the build: java src/archive/MakeArchive.java target/classes/p
 */
public final class MakeArchive {

    /**
     * Pictures given these sizes are the screen-sized entries 1, 3 and 25; entries 33..37 take
     * only the width.
     */
    static final int SCREEN_W = 176;
    static final int SCREEN_H = 220;

    // Item width and height of object kinds 0..10, and how many frames each kind's picture holds.
    static final int[] ITEM_W = {32, 24, 44, 24, 24, 16, 24, 32, 24, 24, 16};
    static final int[] ITEM_H = {32, 24, 36, 24, 16, 16, 24, 32, 24, 24, 16};
    static final int[] FRAMES = {5, 5, 5, 4, 3, 4, 3, 2, 4, 2, 1};

    // Picture entry, width, height. Entries 5..15 (one per object kind) are added in main.
    static final int[][] PICTURES = {
        {1, SCREEN_W, SCREEN_H}, {2, 96, 28}, {3, SCREEN_W, SCREEN_H}, {4, 128, 16},
        {16, 140, 24}, {17, 80, 16}, {18, 252, 144},
        {19, 48, 12}, {20, 48, 12}, {21, 48, 12}, {22, 48, 12}, {23, 48, 12},
        {24, 80, 100}, {25, SCREEN_W, SCREEN_H}, {26, 266, 37},
        {27, 180, 24}, {28, 180, 24}, {29, 180, 24}, {30, 180, 24}, {31, 180, 24},
        {32, 48, 32}, {33, SCREEN_W, 120}, {34, SCREEN_W, 120}, {35, SCREEN_W, 120},
        {36, SCREEN_W, 120}, {37, SCREEN_W, 120}, {38, 40, 120}, {39, 120, 60},
        {40, 192, 120}, {41, 24, 30}, {42, 16, 16}, {43, 120, 23}, {44, 64, 102},
        {45, 120, 28}, {78, 60, 30},
    };

    /**
     * Written in order into entry 66, so each string's position here is its index there; a newline
     * separates the lines within one string.
     */
    static final String[] STRINGS = {
        "0",
        "Continue?\nResume\nStart over\n",
        "Press any key",
        "Well done!\nAll five lands\nare safe again.\n\nThanks for playing!\n",
        "Far away, five lands lost their light. One small hero sets out to walk, jump and throw "
            + "the way through all ten stages and bring it back.\n",
        "Difficulty\nEasy\nNormal\nHard\nEasy: unlimited shots\nNormal: 5 shots a life\nHard: no shots\n",
        "Items\n100 points\n200 points\n300 points\n400 points\n",
        "Helpers\nCheckpoint:\nrestart here\nHeart:\nheals you\n",
        "Demo\nWalk with 4 and 6\nKeep going\nStand still\nJump with 2\nThrow with 5\nYour turn!\n",
        "4/6 or left/right: walk\n2 or up: jump\n8 or down: dash\n5 or fire: throw\n"
            + "#: sound on/off\nLeft soft key: pause\n",
        "Creatures\nWalker\nBig walker\nFlyer\nGlider\n",
        "Walk with 4/6 or left/right, jump with 2 or up, dash with 8 or down and throw with 5 or fire. "
            + "Stomp creatures from above. Reach the right end before the time runs out.\n",
        "Stage clear!\nTime\n\n0\nScore\n\n0\n",
        "Stage ",
        "New game\nGuide\nHelp\nExit\n",
        "High scores\n1st\nScore \nStage \n2nd\nScore \nStage \n3rd\nScore \nStage \n",
        "Hard mode is open now: no shots at all, and every life left is worth five thousand points.\n",
        "Quit?\nYes\nNo\n",
        "OK", "Back", "Select", "Next", "Back", "Exit", "Pause", "Save", "Done",
    };

    /*
     * Ten stages, 12 rows each. A stage is {ground base y, time, kinds...}, then the column heights
     * as (count, height) runs (0 flat, -24 a step up, 12 a step down, 96 a pit, 100 a hazard),
     * then objects as (column, type, height above ground): a type below the kind count names
     * kinds[type]; 23 checkpoint, 24 heart, 25..28 bonus.
     */
    static final int[][][] STAGES = {
        {{120, 40, 0, 6}, {16, 0, 4, -24, 8, 0, 3, 96, 10, 0, 1, 100, 8, 0, 2, 12, 12, 0},
            {8, 25, 0, 12, 1, 0, 34, 23, 0, 38, 24, 0, 48, 0, 0, 56, 0, 0}},
        {{120, 40, 2, 4}, {20, 0, 6, -24, 10, 0, 3, 96, 21, 0},
            {10, 26, 0, 14, 1, 30, 22, 23, 0, 30, 0, 0, 40, 24, 0, 48, 0, 0}},
        {{120, 40, 1, 5}, {24, 0, 4, -24, 36, 0},
            {10, 27, 0, 18, 0, 36, 30, 24, 0, 36, 1, 100, 44, 23, 0, 50, 0, 30}},
        {{120, 40, 3, 10}, {30, 0, 3, 96, 31, 0},
            {8, 28, 0, 16, 0, 30, 24, 1, 100, 36, 23, 0, 42, 24, 0, 52, 0, 24}},
        {{120, 40, 0, 8}, {28, 0, 1, 100, 35, 0},
            {8, 25, 0, 16, 0, 0, 34, 23, 0, 38, 1, 30, 44, 24, 0, 54, 0, 0}},
        {{120, 40, 0, 9}, {20, 0, 4, 12, 40, 0},
            {10, 26, 0, 28, 0, 0, 34, 23, 0, 40, 1, 30, 46, 24, 0}},
        {{120, 40, 7, 2}, {32, 0, 6, -24, 26, 0},
            {8, 27, 0, 20, 0, 0, 30, 23, 0, 44, 1, 0, 50, 24, 0}},
        {{120, 40, 3, 10, 6}, {24, 0, 3, 96, 37, 0},
            {8, 28, 0, 14, 0, 30, 20, 2, 0, 32, 23, 0, 38, 1, 100, 46, 24, 0}},
        {{120, 40, 7, 0, 5}, {64, 0},
            {8, 25, 0, 18, 0, 0, 28, 1, 0, 34, 23, 0, 40, 2, 100, 48, 24, 0}},
        {{120, 40, 7, 0, 1, 4}, {20, 0, 1, 100, 43, 0},
            {8, 26, 0, 16, 0, 0, 26, 1, 0, 34, 23, 0, 40, 2, 36, 48, 3, 30, 54, 24, 0}},
    };

    public static void main(String[] args) throws IOException {
        // One slot per entry 0..78, and the loops below fill every one: 35 pictures from PICTURES,
        // 11 kinds, 10 maps, 10 levels, the tables, the strings and 11 sounds. A slot left null
        // would stop main with a NullPointerException when its length is summed.
        byte[][] entries = new byte[79][];
        entries[0] = tables();
        for (int i = 0; i < PICTURES.length; i++) {
            // The entry number also seeds the picture's colour in png, so entries differ in
            // colour.
            entries[PICTURES[i][0]] = png(PICTURES[i][1], PICTURES[i][2], PICTURES[i][0]);
        }
        // Kind k's sheet lays its frames side by side: kind 0 gives a 160x32 picture (5 frames of
        // 32), kind 10 a 16x28 one.
        for (int kind = 0; kind <= 10; kind++) {
            // Kind 10 also holds the 12 px thread strip below its frame.
            entries[5 + kind] = png(FRAMES[kind] * ITEM_W[kind], ITEM_H[kind] + (kind == 10 ? 12 : 0), 5 + kind);
        }
        // The heights are expanded once per stage and shared by the map and the level record;
        // stage s goes to entries 46+s and 56+s.
        for (int stage = 0; stage < 10; stage++) {
            int[] heights = columnHeights(STAGES[stage][1]);
            entries[46 + stage] = tileMap(STAGES[stage][0][0], heights);
            entries[56 + stage] = levelData(STAGES[stage], heights);
        }
        entries[66] = strings();
        for (int i = 67; i <= 77; i++) {
            entries[i] = silentMidi();
        }

        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(archive);
        // The table holds 80 offsets of 4 bytes, so entry 0 starts at 320, just past it; tables()
        // is 302 bytes long, so entry 1 starts at 622.
        int offset = 80 * 4;
        for (int i = 0; i < 80; i++) {
            out.writeInt(offset);
            // The 80th offset is written without adding to it, so it marks where entry 78 ends,
            // and any entry's length is the next offset minus its own.
            if (i < 79) {
                offset += entries[i].length;
            }
        }
        for (int i = 0; i < 79; i++) {
            out.write(entries[i]);
        }
        // args[0] is the output path; its parent directories are created before the file is
        // opened.
        File file = new File(args[0]);
        file.getParentFile().mkdirs();
        DataOutputStream stream = new DataOutputStream(new FileOutputStream(file));
        // The file starts with the byte count of table plus entries; offsets count from the start
        // of the table, not from this size word.
        stream.writeInt(archive.size());
        archive.writeTo(stream);
        stream.close();
    }

    /**
     * Lays out a fixed 302-byte block whose regions meet end to end: frame cells at 0..63, body
     * heights 64..79, palettes 80..211, map markers 212..231, map dots 232..273, item heights
     * 274..284, item widths 285..295 and speeds 296..301. Values above 127 are kept as their low
     * eight bits, so a cell x of 216 is stored as the byte -40.
     */
    static byte[] tables() {
        byte[] t = new byte[302];
        // Player frames in sheet 18, seven 36x48 cells a row: 0..3 stand, 4..9 walk, 10 dash
        // (low), 11 jump, 12 fall, 13..15 throw; then the body height of each frame.
        for (int f = 0; f < 16; f++) {
            // Frame f sits at column f%7 and row f/7: frame 10 gives x 108, y 48 and a 36x28 cell,
            // frame 13 gives x 216, y 48.
            t[f * 4] = (byte) (f % 7 * 36);
            t[f * 4 + 1] = (byte) (f / 7 * 48);
            t[f * 4 + 2] = 36;
            t[f * 4 + 3] = (byte) (f == 10 ? 28 : 44);
            t[64 + f] = (byte) (f == 10 ? 24 : 40);
        }
        // Three palettes: 16 colours for kind 7 after stage 7, 14 for kind 0 in chapters 2 and 4.
        for (int i = 0; i < 16; i++) {
            // Each colour is three bytes, red, green, blue; in the first palette green climbs by 8
            // per colour, from 0x30 to 0xa8 at colour 15.
            rgb(t, 80 + i * 3, 0xc0, 0x30 + i * 8, 0x30);
        }
        for (int i = 0; i < 14; i++) {
            rgb(t, 128 + i * 3, 0x30, 0xa0 + i * 4, 0xe0);
            rgb(t, 170 + i * 3, 0xe0, 0xe0, 0x40 + i * 8);
        }
        // World map (picture 40 is 192x120): marker of chapter c, then how many bytes of big and
        // small dots show the way already walked.
        for (int c = 0; c < 5; c++) {
            // The marker moves 36 right and 10 up per chapter, from (12, 70) to (156, 30); the two
            // counts grow by 2 and 8, so chapter 4 has 8 and 32.
            t[212 + c * 4] = (byte) (12 + c * 36);
            t[213 + c * 4] = (byte) (70 - c * 10);
            t[214 + c * 4] = (byte) (c * 2);
            t[215 + c * 4] = (byte) (c * 8);
        }
        for (int i = 0; i < 5; i++) {
            // Five big dots, from (22, 96) to (166, 56).
            t[232 + i * 2] = (byte) (22 + i * 36);
            t[233 + i * 2] = (byte) (96 - i * 10);
        }
        for (int i = 0; i < 16; i++) {
            // Sixteen small dots 9 px apart; y drops by 5/2 per step with integer division, so dot
            // 15 sits at (169, 61).
            t[242 + i * 2] = (byte) (34 + i * 9);
            t[243 + i * 2] = (byte) (98 - i * 5 / 2);
        }
        for (int kind = 0; kind <= 10; kind++) {
            // Heights are stored before widths, the reverse of the ITEM_W, ITEM_H order above.
            t[274 + kind] = (byte) ITEM_H[kind];
            t[285 + kind] = (byte) ITEM_W[kind];
        }
        // Closing-shape speeds, so that each shape closes in about a second.
        int[] speeds = {4, 20, 16, 10, 10, 20};
        for (int i = 0; i < 6; i++) {
            t[296 + i] = (byte) speeds[i];
        }
        return t;
    }

    static void rgb(byte[] t, int at, int r, int g, int b) {
        t[at] = (byte) r;
        t[at + 1] = (byte) g;
        t[at + 2] = (byte) b;
    }

    /**
     * Expands (count, height) pairs into one height per column in two passes: the first sums the
     * counts to size the array, the second repeats each height count times. Stage 0's runs give
     * 16+4+8+3+10+1+8+2+12 = 64 columns. A zero count adds no column, and an odd-length array
     * throws on its missing last height.
     */
    static int[] columnHeights(int[] runs) {
        int count = 0;
        for (int i = 0; i < runs.length; i += 2) {
            count += runs[i];
        }
        int[] heights = new int[count];
        int column = 0;
        for (int i = 0; i < runs.length; i += 2) {
            for (int j = 0; j < runs[i]; j++) {
                heights[column++] = runs[i + 1];
            }
        }
        return heights;
    }

    // Ground cells are tile 1 from the ground's top down; a hazard column leaves its top cell open.
    static byte[] tileMap(int groundBase, int[] heights) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Header: column count, then row count, one byte each, so the column count keeps only its
        // low eight bits.
        out.writeByte(heights.length);
        out.writeByte(12);
        int cell = 0;
        // Cells go row by row across every column, each row 12 px; the cell count runs on across
        // rows, so a 64-column stage of 768 cells carries 26 flag words, before cells 0, 30, ...,
        // 750.
        for (int row = 0; row < 12; row++) {
            for (int column = 0; column < heights.length; column++) {
                if (cell++ % 30 == 0) {
                    out.writeInt(0); // a flag word of literals only
                }
                int height = heights[column];
                // Heights above 96 (hazards) lower the top by one 12 px cell. A pit's 96 puts the
                // top at 216 with base 120, below the last row at 132, so the column stays empty.
                // With base 120, flat ground fills rows 10 and 11, a -24 step rows 8 to 11, and a
                // 12 step or a hazard only row 11.
                int top = groundBase + (height > 96 ? 12 : height);
                out.writeByte(row * 12 >= top ? 1 : 0);
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Writes a size, the ground base, the kind count and kinds, the time, the raw height runs, the
     * objects and a closing 255, 0, 0. The kind count is what follows base and time in the head,
     * so {120, 40, 0, 6} gives 2 kinds.
     */
    static byte[] levelData(int[][] stage, int[] heights) throws IOException {
        int[] head = stage[0];
        int[] runs = stage[1];
        int[] objects = stage[2];
        int kinds = head.length - 2;
        int size = 3 + kinds + heights.length + objects.length + 3;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The size is split into hundreds and remainder, not into high and low bytes: stage 0 (2
        // kinds, 64 columns, 18 object bytes) gives 90, written as 0 and 90.
        out.writeByte(size / 100);
        out.writeByte(size % 100);
        out.writeByte(head[0]);
        out.writeByte(kinds);
        for (int i = 0; i < kinds; i++) {
            out.writeByte(head[2 + i]);
        }
        // The time goes after the kinds although it sits second in the head.
        out.writeByte(head[1]);
        for (int i = 0; i < runs.length; i++) {
            out.writeByte(runs[i]);
        }
        for (int i = 0; i < objects.length; i++) {
            out.writeByte(objects[i]);
        }
        out.write(new byte[] {(byte) 255, 0, 0});
        return bytes.toByteArray();
    }

    /**
     * Writes a 16-bit count, then each string by writeUTF as a 2-byte length and modified UTF-8; a
     * string over 65535 encoded bytes makes writeUTF throw.
     */
    static byte[] strings() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(STRINGS.length);
        for (int i = 0; i < STRINGS.length; i++) {
            out.writeUTF(STRINGS[i]);
        }
        return bytes.toByteArray();
    }

    /**
     * A standard MIDI file: format 0, one track, 96 ticks per quarter note, and a 4-byte track
     * holding only the end-of-track event at delta 0.
     */
    static byte[] silentMidi() {
        return new byte[] {
            'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xff, 0x2f, 0,
        };
    }

    // An 8-bit palette PNG of one colour: 16 palette entries, every pixel index 0.
    static byte[] png(int width, int height, int entry) throws IOException {
        // Each channel is 40 plus a multiple of entry*47 taken modulo 200, so it lies in 40..239
        // and no picture is black; entry 1 gives red 87, green 181, blue 169.
        int hue = entry * 47;
        int colour = (40 + hue % 200) << 16 | (40 + hue * 3 % 200) << 8 | (40 + hue * 7 % 200);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(width);
        h.writeInt(height);
        // Bit depth 8, colour type 3 (palette indices), then default compression, default filter
        // and no interlace, in the PNG header's field order.
        h.write(new byte[] {8, 3, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        byte[] palette = new byte[16 * 3];
        for (int i = 0; i < 16; i++) {
            rgb(palette, i * 3, colour >> 16, colour >> 8 & 0xff, colour & 0xff);
        }
        chunk(out, "PLTE", palette);
        Deflater deflater = new Deflater();
        // The raw image is height rows of a filter byte 0 and width index bytes 0, all zeros;
        // Deflater's default zlib stream is the form IDAT holds.
        deflater.setInput(new byte[(width + 1) * height]);
        deflater.finish();
        // deflate is called once into a buffer 64 bytes larger than the raw data, and only the
        // bytes it reports are kept.
        byte[] buffer = new byte[(width + 1) * height + 64];
        int length = deflater.deflate(buffer);
        byte[] data = new byte[length];
        System.arraycopy(buffer, 0, data, 0, length);
        chunk(out, "IDAT", data);
        chunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    /**
     * Writes one PNG chunk: data length, 4-byte type, data, then a CRC-32 over type and data; the
     * cast keeps the CRC's low 32 bits.
     */
    static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes("US-ASCII");
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}

/*
 * Holds a PNG file's bytes beside the Image decoded from them, so palette colours can be changed
 * in place. findPalette locates the palette chunk, and the palette methods edit its bytes.
 * rebuildImage then refreshes the chunk CRC and decodes a new Image only when those bytes changed.
 * findPalette must run before any palette method, since data and the offsets start unset.
 */
import javax.microedition.lcdui.Image;

public final class PaletteImage {
    public Image image;

    public byte[] data;

    public int paletteOffset;

    public int paletteSize;

    public boolean paletteEmpty;

    public static PaletteImage createBlank(final int width, final int height) {
        final PaletteImage result = new PaletteImage();
        result.image = Image.createImage(width, height);
        return result;
    }

    public final void findPalette(final byte[] data) {
        this.data = data;
        // PNG data starts after the 8-byte signature. Each chunk is a 4-byte length, a 4-byte
        // type, the data and a 4-byte CRC, so the next chunk begins 12 + length bytes on. Example:
        // a 13-byte header chunk at 8 puts the next chunk at 33.
        paletteOffset = 8;
        while (true) {
            paletteSize = ResourceReader.readInt32(data, paletteOffset);
            // 1347179589 is the PNG chunk type "PLTE"
            if (ResourceReader.readInt32(data, paletteOffset + 4) == 1347179589) {
                paletteOffset += 8;
                return;
            }
            paletteOffset += 12 + paletteSize;
        }
    }

    public final int getWidth() {
        return image.getWidth();
    }

    public final int getHeight() {
        return image.getHeight();
    }

    public final void rebuildImage() {
        final int storedCrc = ResourceReader.readInt32(data, paletteOffset + paletteSize);
        // The CRC covers the chunk type as well as the data, which is why it starts 4 bytes before
        // the palette.
        final int crc = ResourceReader.crc32(data, paletteOffset - 4, paletteSize + 4);
        if (storedCrc != crc) {
            final int pos = paletteOffset + paletteSize;
            data[pos] = (byte) (crc >> 24);
            data[pos + 1] = (byte) (crc >> 16);
            data[pos + 2] = (byte) (crc >> 8);
            data[pos + 3] = (byte) crc;
            image = Image.createImage(data, 0, data.length);
        }
    }

    /**
     * Writes 3 bytes (RGB) for palette entry index, read from ResourceReader.tables starting at source.
     * For example, index 2 writes bytes 6 to 8 of the palette.
     */
    public final void copyPaletteEntry(final int index, int source) {
        int offset = index * 3;
        data[paletteOffset + offset++] = ResourceReader.tables[source++];
        data[paletteOffset + offset++] = ResourceReader.tables[source++];
        data[paletteOffset + offset++] = ResourceReader.tables[source++];
    }

    public final boolean isPaletteEmpty() {
        return paletteEmpty;
    }

    public final void darkenPalette() {
        paletteEmpty = true;
        for (int p = paletteOffset; p < paletteOffset + paletteSize; p++) {
            // Each call lowers every colour byte by 16, stopping at 0. paletteEmpty ends true only
            // if all bytes are 0, so a byte of 40 needs three calls (24, 8, 0).
            int i = (data[p] & 0xFF) - 16;
            if (i < 0) {
                i = 0;
            }
            if ((data[p] = (byte) i) != 0) {
                paletteEmpty = false;
            }
        }
        rebuildImage();
    }
}

package jp.co.obnodex.libjeid.priv;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * TIFF の Image File Directory (IFD) の一つ.
 */
public class TIFFIFD {
    private static final int[] TYPE_SIZES = {0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8};

    private byte[] tiff;
    private int byteOrder;
    private long imageWidth;
    private long imageLength;
    private long compression = 1;
    private long rowsPerStrip = 0xffffffffL;
    private long[] stripOffsets = new long[0];
    private long[] stripByteCounts = new long[0];

    /**
     * Reads every IFD of the chain, in file order.
     */
    public static List<TIFFIFD> readIFDs(byte[] tiff) throws IOException {
        if (tiff.length < 8) {
            throw new IOException("too short TIFF");
        }
        ByteBuffer buf = ByteBuffer.wrap(tiff);
        int byteOrder;
        if (tiff[0] == 'I' && tiff[1] == 'I') {
            buf.order(ByteOrder.LITTLE_ENDIAN);
            byteOrder = 1;
        } else if (tiff[0] == 'M' && tiff[1] == 'M') {
            byteOrder = 0;
        } else {
            throw new IOException("not a TIFF");
        }
        if (buf.getShort(2) != 42) {
            throw new IOException("not a TIFF");
        }
        List<TIFFIFD> ifds = new ArrayList<>();
        long offset = buf.getInt(4) & 0xffffffffL;
        try {
            while (offset != 0 && ifds.size() < 64) {
                TIFFIFD ifd = new TIFFIFD(tiff, byteOrder);
                offset = ifd.read(buf, (int) offset);
                ifds.add(ifd);
            }
        } catch (IndexOutOfBoundsException e) {
            throw new IOException("broken TIFF", e);
        }
        if (ifds.isEmpty()) {
            throw new IOException("no IFD");
        }
        return ifds;
    }

    private TIFFIFD(byte[] tiff, int byteOrder) {
        this.tiff = tiff;
        this.byteOrder = byteOrder;
    }

    private long read(ByteBuffer buf, int pos) throws IOException {
        int count = buf.getShort(pos) & 0xffff;
        for (int i = 0; i < count; i++) {
            int entry = pos + 2 + i * 12;
            int tag = buf.getShort(entry) & 0xffff;
            int type = buf.getShort(entry + 2) & 0xffff;
            int n = buf.getInt(entry + 4);
            if (type >= TYPE_SIZES.length || n < 0) {
                continue;
            }
            int size = TYPE_SIZES[type] * n;
            int at = size <= 4 ? entry + 8 : buf.getInt(entry + 8);
            long[] values = new long[n];
            for (int j = 0; j < n; j++) {
                values[j] = type == 3 ? buf.getShort(at + j * 2) & 0xffff
                    : type == 4 ? buf.getInt(at + j * 4) & 0xffffffffL
                    : buf.get(at + j) & 0xff;
            }
            switch (tag) {
            case 256:
                imageWidth = values[0];
                break;
            case 257:
                imageLength = values[0];
                break;
            case 259:
                compression = values[0];
                break;
            case 273:
                stripOffsets = values;
                break;
            case 278:
                rowsPerStrip = values[0];
                break;
            case 279:
                stripByteCounts = values;
                break;
            }
        }
        return buf.getInt(pos + 2 + count * 12) & 0xffffffffL;
    }

    public long getImageWidth() {
        return imageWidth;
    }

    public long getImageLength() {
        return imageLength;
    }

    public long getCompression() {
        return compression;
    }

    /**
     * @return 1 for a little-endian ("II") file, 0 for a big-endian ("MM") one
     */
    public int getByteOrder() {
        return byteOrder;
    }

    public long getRowsPerStrip() {
        return rowsPerStrip;
    }

    /**
     * The bytes of each strip, in order.
     */
    public List<byte[]> getStrips() throws IOException {
        if (stripOffsets.length != stripByteCounts.length) {
            throw new IOException("strip offsets and byte counts differ");
        }
        List<byte[]> strips = new ArrayList<>();
        for (int i = 0; i < stripOffsets.length; i++) {
            long end = stripOffsets[i] + stripByteCounts[i];
            if (end > tiff.length) {
                throw new IOException("strip out of range");
            }
            strips.add(Arrays.copyOfRange(tiff, (int) stripOffsets[i], (int) end));
        }
        return strips;
    }
}

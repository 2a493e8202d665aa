package jp.co.obnodex.libjeid.rc;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import jp.co.obnodex.libjeid.priv.TIFFIFD;

import org.junit.Test;

/**
 * A Group 4 face image split over two strips, in both byte orders.
 */
public class RCCardEntriesTest {
    private static final int W = 20;
    private static final int H = 7;

    private static byte[] g4(BufferedImage image) throws Exception {
        ImageWriter writer = null;
        // the JDK's writer, WhiteIsZero; others on the class path write BlackIsZero
        for (java.util.Iterator<ImageWriter> it = ImageIO.getImageWritersByFormatName("tiff"); it.hasNext(); ) {
            ImageWriter w = it.next();
            if (w.getClass().getName().startsWith("com.sun.")) {
                writer = w;
            }
        }
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionType("CCITT T.6");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(out)) {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(image, null, null), param);
        }
        List<byte[]> strips = TIFFIFD.readIFDs(out.toByteArray()).get(0).getStrips();
        assertEquals(1, strips.size());
        return strips.get(0);
    }

    /** A TIFF of two strips: rows 0..3 and 4..6. */
    private static byte[] twoStripTiff(byte[] s1, byte[] s2, boolean little) {
        ByteBuffer b = ByteBuffer.allocate(8 + 2 + 6 * 12 + 4 + 16 + s1.length + s2.length);
        if (little) {
            b.order(java.nio.ByteOrder.LITTLE_ENDIAN).put((byte) 'I').put((byte) 'I');
        } else {
            b.put((byte) 'M').put((byte) 'M');
        }
        int arrays = 8 + 2 + 6 * 12 + 4;
        int data = arrays + 16;
        b.putShort((short) 42).putInt(8).putShort((short) 6);
        entry(b, 256, 3, 1, W);
        entry(b, 257, 3, 1, H);
        entry(b, 259, 3, 1, 4);
        entry(b, 273, 4, 2, arrays);
        entry(b, 278, 3, 1, 4);
        entry(b, 279, 4, 2, arrays + 8);
        b.putInt(0);
        b.putInt(data).putInt(data + s1.length).putInt(s1.length).putInt(s2.length);
        return b.put(s1).put(s2).array();
    }

    private static void entry(ByteBuffer b, int tag, int type, int count, int value) {
        b.putShort((short) tag).putShort((short) type).putInt(count);
        if (type == 3 && count == 1) {
            b.putShort((short) value).putShort((short) 0);
        } else {
            b.putInt(value);
        }
    }

    @Test
    public void decodesEveryStrip() throws Exception {
        BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                image.setRGB(x, y, (x * y + x) % 3 == 0 ? 0xffffffff : 0xff000000);
            }
        }
        byte[] s1 = g4(image.getSubimage(0, 0, W, 4));
        byte[] s2 = g4(image.getSubimage(0, 4, W, 3));
        for (boolean little : new boolean[] {false, true}) {
            // a little-endian file is read with fill order 2: each byte least significant bit first
            byte[] tiff = little ? twoStripTiff(reverseBits(s1), reverseBits(s2), true)
                : twoStripTiff(s1, s2, false);
            TIFFIFD ifd = TIFFIFD.readIFDs(tiff).get(0);
            assertEquals(little ? 1 : 0, ifd.getByteOrder());
            assertEquals(4, ifd.getRowsPerStrip());
            ByteBuffer tlv = ByteBuffer.allocate(4 + tiff.length).put((byte) 0xD0).put((byte) 0x82)
                .putShort((short) tiff.length).put(tiff);
            int[] argb = new RCCardEntries(tlv.array()).getBitmapARGB().getData();
            for (int i = 0; i < W * H; i++) {
                assertEquals("pixel " + i + (little ? " II" : " MM"),
                             image.getRGB(i % W, i / W) & 0xff, argb[i] & 0xff);
            }
        }
    }

    private static byte[] reverseBits(byte[] in) {
        byte[] out = new byte[in.length];
        for (int i = 0; i < in.length; i++) {
            out[i] = (byte) (Integer.reverse(in[i] & 0xff) >>> 24);
        }
        return out;
    }
}

package stub.card;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Iterator;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.IIOImage;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/** Helpers of the stand-ins: bytes, crypto (their own, not the library's) and images. */
final class Apdu {
    private Apdu() {}

    static byte[] derive(byte[] seed, int c) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(seed);
            return Arrays.copyOf(md.digest(ByteBuffer.allocate(4).putInt(c).array()), 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] des3(byte[] key, int mode, byte[] data) {
        return cipher("DESede", cat(key, Arrays.copyOf(key, 8)), mode, data);
    }

    /** Retail MAC (ISO 9797-1 algorithm 3) over the data padded with method 2. */
    static byte[] mac(byte[] key, byte[] data) {
        byte[] k1 = Arrays.copyOf(key, 8);
        byte[] c = cipher("DES", k1, Cipher.ENCRYPT_MODE, pad(data));
        byte[] last = cipher("DES", Arrays.copyOfRange(key, 8, 16), Cipher.DECRYPT_MODE,
            Arrays.copyOfRange(c, c.length - 8, c.length));
        return cipher("DES", k1, Cipher.ENCRYPT_MODE, last);
    }

    static byte[] cipher(String alg, byte[] key, int mode, byte[] data) {
        try {
            Cipher c = Cipher.getInstance(alg + "/CBC/NoPadding");
            c.init(mode, new SecretKeySpec(key, alg), new IvParameterSpec(new byte[8]));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] pad(byte[] data) {
        byte[] p = Arrays.copyOf(data, data.length / 8 * 8 + 8);
        p[data.length] = (byte) 0x80;
        return p;
    }

    static byte[] unpad(byte[] data) {
        int i = data.length - 1;
        while (data[i] == 0) {
            i--;
        }
        return Arrays.copyOf(data, i);
    }

    static int u16(byte[] b, int at, int zero) {
        int v = (b[at] & 0xff) << 8 | b[at + 1] & 0xff;
        return v == 0 ? zero : v;
    }

    /** BER TLV; lengths of 128 or more as 82 hi lo. */
    static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (tag > 0xff) {
            out.write(tag >> 8);
        }
        out.write(tag);
        if (value.length >= 128) {
            out.write(0x82);
            out.write(value.length >> 8);
        }
        out.write(value.length);
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    static byte[] sw(int sw) {
        return new byte[] {(byte) (sw >> 8), (byte) sw};
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    static byte[] write(ImageWriter w, BufferedImage img, ImageWriteParam param) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (MemoryCacheImageOutputStream s = new MemoryCacheImageOutputStream(out)) {
            w.setOutput(s);
            w.write(null, new IIOImage(img, null, null), param);
        }
        return out.toByteArray();
    }

    /** The JDK's own ImageIO plug-in: others on the class path write TIFF differently. */
    static <T> T jdk(Iterator<T> i) {
        while (i.hasNext()) {
            T x = i.next();
            if (x.getClass().getName().startsWith("com.sun.")) {
                return x;
            }
        }
        throw new IllegalStateException("no JDK TIFF plugin");
    }
}

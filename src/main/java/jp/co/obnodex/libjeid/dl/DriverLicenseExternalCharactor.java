/*
 * Decodes one external-character glyph: a size byte followed by fax-compressed image data,
 * expanded into a square one-bit bitmap. The bitmap can be emitted as an inline PNG in HTML or as
 * a JSON image object. The constructor parses the size, derives the row width in bytes and calls
 * decode(), so the bitmap is ready before any output method runs.
 */
package jp.co.obnodex.libjeid.dl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

import jp.co.obnodex.libjeid.priv.CCITTFaxDecoderStream;
import jp.co.obnodex.libjeid.priv.Png;
import jp.co.obnodex.libjeid.priv.json.JsonObject;
import jp.co.obnodex.libjeid.util.Base64;
import jp.co.obnodex.libjeid.util.Hex;

/**
 * 外字（7種）のうち1種類を解釈します
 */
class DriverLicenseExternalCharactor {
    /**
     * Glyph side in dots; the glyph is psize by psize.
     */
    private int psize;
    /**
     * Bytes per bitmap row, rounded up: a 24-dot row needs (24+7)/8 = 3 bytes.
     */
    private int bwidth;
    private byte[] data;
    private byte[] bitmap;

    public DriverLicenseExternalCharactor(byte[] encoded) throws IOException {
        if (encoded.length<2) {
            throw new IOException("few encoded bytes");
        }
        // 先頭バイトは10進数の各桁を4ビットずつ格納したドット数
        String digits = String.format("%X", encoded[0]);
        try {
            psize = Integer.parseInt(digits, 10);
        } catch (NumberFormatException e) {
            throw new IOException("invalid size: "+digits);
        }
        bwidth = (psize+7)/8;
        // Everything after the size byte is the compressed image.
        data = Arrays.copyOfRange(encoded, 1, encoded.length);
        decode();
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("DriverLicenseExternalCharactor: ");
        sb.append("psize="+psize);
        sb.append(", len="+data.length);
        sb.append(", data="+Hex.encode(data));
        sb.append("\n");
        try {
            sb.append("html: "+toHTML());
        } catch (IOException e) {
            sb.append(e);
        }
        return sb.toString();
    }

    private String toAA() {
        StringBuffer sb = new StringBuffer();
        for (int i=0; i<psize; i++) {
            for (int j=0; j<psize; j++) {
                byte one = bitmap[i*bwidth + j/8];
                if (((one & (0x80>>(j%8))) == 0)) {
                    sb.append("■");
                } else {
                    sb.append("　");
                }
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    private byte[] toPng() throws IOException {
        return Png.encode(bitmap, psize, psize);
    }

    /**
     * The PNG is base64-encoded into a data URI and sized to 1em so it sits inline with the
     * surrounding text.
     */
    public String toHTML() throws IOException {
        byte[] png = toPng();
        StringBuffer sb = new StringBuffer();
        sb.append("<img src=\"data:image/png;base64,");
        sb.append(Base64.encodeBytes(png));
        sb.append("\" style=\"height: 1em; position: relative; top: 0.14em;\"/>");
        return sb.toString();
    }

    JsonObject toJsonObject() throws IOException {
       JsonObject image = new JsonObject();
       byte[] png = toPng();
       image.add("type", "image/png");
       image.add("value", Base64.encodeBytes(png));
       return image;
    }

    private void decode() throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        CCITTFaxDecoderStream cfs
            = new CCITTFaxDecoderStream(bais, psize, 4, 1, 0);
        bitmap = new byte[bwidth*psize];
        int total = 0;
        // Reads until the buffer holds bwidth*psize bytes or the stream reports end of data.
        for (;;) {
            int l = cfs.read(bitmap, total, bitmap.length-total);
            total += l;
            if (total >= bitmap.length) {
                break;
            }
            if (l <= -1) {
                break;
            }
        }
        // 白黒を反転する
        for (int i=0; i<bitmap.length; i++) {
            bitmap[i] = (byte) ~bitmap[i];
        }
    }
}

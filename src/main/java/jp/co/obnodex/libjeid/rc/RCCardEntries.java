/*
 * Decodes a card-face image whose first BER object holds a TIFF file; the first IFD of that file
 * must carry a CCITT Group 4 image. decode turns its strips into a packed one-bit bitmap,
 * inverting every byte. The constructor runs decode, so width, height, bwidth and bitmap are set
 * once construction succeeds. getBitmapARGB and toPng then read those fields, and getTiff returns
 * the raw TIFF bytes.
 */
package jp.co.obnodex.libjeid.rc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import jj2000.j2k.image.DataBlkInt;
import jp.co.obnodex.libjeid.priv.CCITTFaxDecoderStream;
import jp.co.obnodex.libjeid.priv.Png;
import jp.co.obnodex.libjeid.priv.TIFFIFD;
import jp.co.obnodex.libjeid.priv.asn1.BERObject;
import jp.co.obnodex.libjeid.priv.asn1.BERParser;
import jp.co.obnodex.libjeid.util.BitmapARGB;

/**
 * 券面情報。
 */
public class RCCardEntries {
    private byte[] encoded;
    private byte[] tiff;
    private byte[] bitmap;
    private int width;
    private int height;
    private int bwidth;

    /**
     * 券面情報を生成する。
     * @param encoded Type-Length-Valueで符号化されたデータ
     */
    public RCCardEntries(byte[] encoded) throws IOException {
        this.encoded = encoded;
        decode();
    }

    /**
     * Type-Length-Valueで符号化されたデータを取得する。
     * @return Type-Length-Valueで符号化されたデータ
     */
    public byte[] getEncoded() {
        return encoded;
    }

    /**
     * 券面画像データ（TIFF形式）を取得する。
     * @return 券面画像データ（TIFF形式）
     */
    public byte[] getTiff() {
        return tiff;
    }

    /**
     * 券面画像をBitmapARGBに変換する。
     * @throws IOException 変換に失敗した場合
     */
    public BitmapARGB getBitmapARGB() throws IOException {
        int[][] data = new int[1][width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Bits are read most significant first. For x = 10 the byte is y * bwidth + 1 and
                // the shift is 7 - 2 = 5; a set bit becomes 255 and a clear bit becomes 0.
                data[0][y * width + x] =
                    ((bitmap[y * bwidth + x / 8] >> (7 - x % 8)) & 0x1) * 255;
            }
        }
        DataBlkInt[] datablk = new DataBlkInt[1];
        datablk[0] = new DataBlkInt(0, 0, width, height);
        datablk[0].setDataInt(data[0]);
        return new BitmapARGB(datablk);
    }

    /**
     * Type-Length-Valueを復号し、TIFFデータを取得する。
     * @throws IOException 復号に失敗した場合
     */
    private void decode() throws IOException {
        BERParser parser = new BERParser(encoded);

        BERObject object = parser.readObject();
        if (object == null) {
            throw new IOException("decode error: object not found");
        }

        /* IFD0を読み込み、CCITT Group 4 Fax画像を取得する。 */
        tiff = object.getValue();
        List<TIFFIFD> ifds = TIFFIFD.readIFDs(tiff);
        TIFFIFD ifd0       = ifds.get(0);
        long imageWidth = ifd0.getImageWidth();
        long imageLength = ifd0.getImageLength();
        // The product is taken in long so it cannot overflow. A 65536 by 65536 image gives
        // 4294967296, which is above Integer.MAX_VALUE, so it is rejected before any int-sized
        // array is built.
        if (imageWidth <= 0 || imageLength <= 0
            || imageWidth > Integer.MAX_VALUE || imageLength > Integer.MAX_VALUE
            || imageWidth * imageLength > Integer.MAX_VALUE) {
            throw new IOException("decode error: invalid image size");
        }
        width = (int)imageWidth;
        // Rounds each row up to whole bytes: a width of 10 gives (10 + 7) / 8 = 2 bytes, and the
        // last 6 bits are padding.
        bwidth = (width + 7) / 8;
        height = (int)imageLength;
        if (ifd0.getCompression() != 4) {
            throw new UnsupportedEncodingException("encode type " + ifd0.getCompression() +  " is not supported");
        }

        /* CCITT Group 4でエンコードされた画像を読み込む。 */
        int fillorder = ifd0.getByteOrder() == 0x1 ? 2 : 1;
        long rowsPerStripValue = ifd0.getRowsPerStrip();
        // A negative rows-per-strip value, or one larger than the image, falls back to the full
        // height. Each strip buffer is then sized for the whole image.
        int rowsperstrip = (rowsPerStripValue < 0 || rowsPerStripValue > height)
            ? height : (int)rowsPerStripValue;
        List<byte[]> strips = ifd0.getStrips();

        bitmap = new byte[height * bwidth];

        int offset = 0;
        for (byte[] strip : strips) {
            ByteArrayInputStream buffin = new ByteArrayInputStream(strip);
            CCITTFaxDecoderStream ccittin = new CCITTFaxDecoderStream(buffin,
                                                                      width, 4, fillorder, 0L);
            int imageSize = rowsperstrip*bwidth;
            byte[] buf = new byte[imageSize];
            int length = 0;
            int read = 0;

            // Reads until the buffer is full or the stream ends; bytes that are never filled stay
            // zero.
            do {
                read = ccittin.read(buf, length, imageSize - length);
                length += read;
            } while (length < imageSize && read > -1);

            // Each strip advances offset by its full rowsperstrip * bwidth bytes, and copying
            // stops once bitmap is full. With height 100 and 30 rows per strip, four strips yield
            // 120 rows and the last 20 are dropped.
            for (int i = 0; i < imageSize; i++) {
                if (offset == bitmap.length) {
                    break;
                } else {
                    bitmap[offset++] = (byte)~buf[i];
                }
            }
        }
    }

    /**
     * 券面画像データをPNG形式に変換する。
     * @return PNG形式の画像データ
     * @throws IOException 変換に失敗した場合
     */
    public byte[] toPng() throws IOException {
        return Png.encode(bitmap, width, height);
    }

    public String toString() {
        StringBuffer buf = new StringBuffer("RCCardEntries:\n");
        return buf.toString();
    }
}

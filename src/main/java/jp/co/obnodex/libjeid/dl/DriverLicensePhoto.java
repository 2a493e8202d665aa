/*
 * Extracts the image bytes from the photo file and converts them on request to an Android Bitmap
 * or a BitmapARGB. The constructor runs decode(), which reads two-byte tags and keeps the value of
 * tag 0x5F40 as photo, ignoring other tags. Image decoding happens through JJ2000Decoder on every
 * call to getBitmap() or getPhotoBitmapARGB(), not at construction.
 */
package jp.co.obnodex.libjeid.dl;

import android.graphics.Bitmap;

import java.io.IOException;

import jj2000.j2k.image.DataBlkInt;
import jp.co.obnodex.libjeid.priv.JJ2000Decoder;
import jp.co.obnodex.libjeid.util.BitmapARGB;

/**
 * 運転免許証内の写真データ（画像）を表すクラス
 */
public class DriverLicensePhoto {
    private byte[] encoded;
    /**
     * Stays null when tag 0x5F40 is absent.
     */
    private byte[] photo;

    public DriverLicensePhoto(byte[] encoded) throws IOException {
        this.encoded = encoded;
        decode();
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("DriverLicensePhoto:\n");
        sb.append("  写真: "+photo.length+"byte\n");
        return sb.toString();
    }

    /**
     * 符号化された写真データを返します。
     * @return 写真データの符号化
     */
    public byte[] getEncoded() {
        return this.encoded;
    }

    /**
     * 写真データを返します。
     * @return 写真データ
     */
    public byte[] getPhoto() {
        return this.photo;
    }

    /**
     * 写真データの画像を返します。
     * @return 写真データ
     */
    public Bitmap getBitmap() throws IOException {
        DataBlkInt[] blocks = JJ2000Decoder.decode(photo);
        BitmapARGB argb = new BitmapARGB(blocks);
        // Pixels are copied into an ARGB_8888 bitmap with the decoded width and height.
        return Bitmap.createBitmap(argb.getData(), argb.getWidth(), argb.getHeight(), Bitmap.Config.ARGB_8888);
    }

    /**
     * 写真データの画像(Pixel)を返します。
     * @return 写真データ
     */
    public BitmapARGB getPhotoBitmapARGB() throws IOException {
        return new BitmapARGB(JJ2000Decoder.decode(photo));
    }

    private void decode() throws IOException {
        DriverLicenseParser dp = new DriverLicenseParser(this.encoded);
        // The photo file uses two-byte tags, unlike the files parsed with the one-byte default.
        dp.setTagSize(2);
        for (;;) {
            DriverLicenseTagObject tlv = dp.readObject();
            if (tlv == null) {
                break;
            }
            int tag = tlv.getTag();
            byte[] val = tlv.getValue();
            switch (tag) {
            case 0x5F40:
                this.photo = val;
                break;
            }
        }
    }
}

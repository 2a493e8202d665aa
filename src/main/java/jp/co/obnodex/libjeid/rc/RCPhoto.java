package jp.co.obnodex.libjeid.rc;

import java.io.IOException;

import jp.co.obnodex.libjeid.priv.JJ2000Decoder;
import jp.co.obnodex.libjeid.priv.asn1.BERObject;
import jp.co.obnodex.libjeid.priv.asn1.BERParser;
import jp.co.obnodex.libjeid.util.BitmapARGB;

/**
 * 顔写真。
 */
public class RCPhoto {
    private byte[] photo;

    /**
     * 顔写真を生成する。
     * @param encoded Type-Length-Valueで符号化されたデータ
     */
    public RCPhoto(byte[] encoded) throws IOException {
        // The value of the first object is the JPEG 2000 image.
        BERObject object = new BERParser(encoded).readObject();
        if (object == null) {
            throw new IOException("decode error: object not found");
        }
        photo = object.getValue();
    }

    /**
     * 顔写真データ（JPEG 2000形式）を取得する。
     * @return 顔写真データ
     */
    public byte[] getPhoto() {
        return photo;
    }

    /**
     * 顔写真をBitmapARGBに変換する。
     * @throws IOException 変換に失敗した場合
     */
    public BitmapARGB getPhotoBitmapARGB() throws IOException {
        return new BitmapARGB(JJ2000Decoder.decode(photo));
    }
}

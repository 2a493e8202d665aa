package jp.co.obnodex.libjeid.rc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.crypto.Cipher;

import jp.co.obnodex.libjeid.priv.asn1.BERObject;
import jp.co.obnodex.libjeid.priv.asn1.BERParser;

/**
 * 電子署名。
 */
public class RCSignature {
    private byte[] signature;
    private byte[] certificate;
    private MessageDigest md;
    private Cipher cipher;

    /**
     * 電子署名を生成する。
     * @param encoded Type-Length-Valueで符号化されたデータ (tag DA: 署名, DB: 証明書)
     */
    public RCSignature(byte[] encoded) throws IOException {
        BERParser parser = new BERParser(encoded);
        while (true) {
            BERObject object = parser.readObject();
            if (object == null) {
                break;
            }
            switch (object.getTag()) {
            case 0x1a:
                signature = object.getValue();
                break;
            case 0x1b:
                certificate = object.getValue();
                break;
            }
        }
    }

    /**
     * 署名検証を開始する。The certificate's RSA key will decrypt the signature.
     */
    public void initVerify() throws IOException {
        if (signature == null || certificate == null) {
            throw new IOException("signature or certificate not found");
        }
        try {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificate));
            md = MessageDigest.getInstance("SHA-256");
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, cert.getPublicKey());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * 署名対象のデータを追加する。
     */
    public void update(byte[] data) {
        md.update(data);
    }

    /**
     * @return 復号した署名が追加したデータの SHA-256 と一致すれば true
     */
    public boolean verifySignature() throws IOException {
        try {
            return Arrays.equals(cipher.doFinal(signature), md.digest());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public String toString() {
        return "RCSignature:\n  Signature: " + (signature == null ? 0 : signature.length)
            + "byte\n  Certificate: " + (certificate == null ? 0 : certificate.length) + "byte\n";
    }
}

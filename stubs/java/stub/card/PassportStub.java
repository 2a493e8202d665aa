package stub.card;

import static stub.card.Apdu.*;

import android.nfc.Tag;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.UnaryOperator;
import javax.crypto.Cipher;
import javax.imageio.ImageIO;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.icao.DataGroupHash;
import org.bouncycastle.asn1.icao.LDSSecurityObject;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/** Stand-in for an ICAO 9303 passport chip (a device): BAC, secure messaging and LDS files made in code. */
public class PassportStub implements UnaryOperator<byte[]> {
    private static final byte[] AID = {(byte) 0xA0, 0, 0, 2, 0x47, 0x10, 1};
    private static final String[] HASHED = {"0101", "0102", "010E", "010F"};
    private final SecureRandom random = new SecureRandom();
    private final Map<String, byte[]> files = new HashMap<>();
    private final byte[] kEnc;
    private final byte[] kMac;
    private final String mrz;
    private final byte[] face;
    private final PublicKey publicKey;
    private final X509Certificate certificate;
    private boolean selected;
    private String ef;
    private byte[] rndIcc;
    private byte[] ksEnc;
    private byte[] ksMac;
    private long ssc;
    private int failNextRead;

    /** Number, birth date and expiry date (YYMMDD) as in the MRZ. */
    public PassportStub(String number, String birth, String expiry) throws Exception {
        String n = fill(number, 9);
        String key = n + cd(n) + birth + cd(birth) + expiry + cd(expiry);
        byte[] seed = Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(ascii(key)), 16);
        kEnc = derive(seed, 1);
        kMac = derive(seed, 2);
        String line2 = n + cd(n) + "JPN" + birth + cd(birth) + "F" + expiry + cd(expiry) + fill("", 14) + "0";
        line2 += cd(line2.substring(0, 10) + line2.substring(13, 20) + line2.substring(21, 43));
        mrz = fill("P<JPNSAMPLE<<HANAKO", 44) + line2;
        face = jpeg();
        byte[] bio = ByteBuffer.allocate(46 + face.length).put(ascii("FAC\u0000010\u0000"))
            .putInt(46 + face.length).putShort((short) 1).putInt(32 + face.length).put(new byte[16])
            .put((byte) 1).put((byte) 0).putShort((short) 90).putShort((short) 120).put((byte) 1).put((byte) 2)
            .put(new byte[4]).put(face).array();
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        publicKey = g.generateKeyPair().getPublic();
        files.put("011E", tlv(0x60, cat(tlv(0x5F01, ascii("0107")), tlv(0x5F36, ascii("040000")),
            tlv(0x5C, new byte[] {0x61, 0x75, 0x6E, 0x6F}))));
        files.put("0101", tlv(0x61, tlv(0x5F1F, ascii(mrz))));
        files.put("0102", tlv(0x75, tlv(0x7F61, cat(tlv(0x02, new byte[] {1}), tlv(0x7F60, cat(
            tlv(0xA1, cat(tlv(0x80, new byte[] {1, 1}), tlv(0x87, new byte[] {1, 1}), tlv(0x88, new byte[] {0, 8}))),
            tlv(0x5F2E, bio)))))));
        files.put("010E", tlv(0x6E, new DERSet(new ASN1Encodable[] {
            new DERSequence(new ASN1Encodable[] {new ASN1ObjectIdentifier("2.23.136.1.1.5"), new ASN1Integer(1)}),
            new DERSequence(new ASN1Encodable[] {new ASN1ObjectIdentifier("0.4.0.127.0.7.2.2.3.2.1"),
                new ASN1Integer(1)})
        }).getEncoded()));
        files.put("010F", tlv(0x6F, publicKey.getEncoded()));
        DataGroupHash[] hashes = new DataGroupHash[HASHED.length];
        for (int i = 0; i < hashes.length; i++) {
            hashes[i] = new DataGroupHash(Integer.parseInt(HASHED[i], 16) & 0xff,
                new DEROctetString(MessageDigest.getInstance("SHA-256").digest(files.get(HASHED[i]))));
        }
        byte[] lds = new LDSSecurityObject(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256), hashes)
            .getEncoded();
        g.initialize(2048);
        KeyPair ds = g.generateKeyPair();
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(ds.getPrivate());
        X500Name name = new X500Name("C=JP,O=Stand-in,CN=Document Signer");
        long now = System.currentTimeMillis();
        X509CertificateHolder cert = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(now - 86400000L),
            new Date(now + 365 * 86400000L), name, ds.getPublic()).build(signer);
        certificate = new JcaX509CertificateConverter().getCertificate(cert);
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(ds.getPrivate()), cert));
        gen.addCertificate(cert);
        files.put("011D", tlv(0x77, gen.generate(new CMSProcessableByteArray(
            new ASN1ObjectIdentifier("2.23.136.1.1.1"), lds), true).getEncoded("DER")));
    }

    public Tag tag() {
        return CardTag.of(this);
    }

    /** The 88-character MRZ text of DG1. */
    public String mrz() {
        return mrz;
    }

    public byte[] face() {
        return face.clone();
    }

    public PublicKey publicKey() {
        return publicKey;
    }

    public X509Certificate certificate() {
        return certificate;
    }

    /** The file as stored, by FID (e.g. "0101"), or null. */
    public byte[] file(String fid) {
        byte[] f = files.get(fid);
        return f == null ? null : f.clone();
    }

    /** The next READ BINARY answers this status word and ends the secure-messaging session. */
    public void failNextRead(int sw) {
        failNextRead = sw;
    }

    @Override
    public byte[] apply(byte[] apdu) {
        int rest = apdu.length - 4;
        byte[] data = new byte[0];
        int le = -1;
        if (rest == 1) {
            le = apdu[4] == 0 ? 256 : apdu[4] & 0xff;
        } else if (rest > 1 && apdu[4] != 0) {
            int lc = apdu[4] & 0xff;
            data = Arrays.copyOfRange(apdu, 5, 5 + lc);
            if (rest == lc + 2) {
                le = apdu[5 + lc] == 0 ? 256 : apdu[5 + lc] & 0xff;
            }
        } else if (rest == 3) {
            le = u16(apdu, 5, 65536);
        } else if (rest > 3) {
            int lc = u16(apdu, 5, 0);
            data = Arrays.copyOfRange(apdu, 7, 7 + lc);
            if (rest == lc + 5) {
                le = u16(apdu, 7 + lc, 65536);
            }
        }
        if ((apdu[0] & 0x0C) != 0x0C) {
            ksMac = null;
            return process(apdu[1] & 0xff, apdu[2] & 0xff, apdu[3] & 0xff, data, le);
        }
        return secure(apdu, data);
    }

    private byte[] secure(byte[] apdu, byte[] data) {
        if (ksMac == null) {
            return sw(0x6988);
        }
        ssc++;
        byte[] do87 = new byte[0];
        byte[] do97 = new byte[0];
        byte[] enc = null;
        byte[] mac = null;
        for (int i = 0; i < data.length;) {
            int start = i;
            int tag = data[i++] & 0xff;
            int len = data[i++] & 0xff;
            if (len > 0x80) {
                for (int n = len & 0x7f, l = len = 0; l < n; l++) {
                    len = len << 8 | data[i++] & 0xff;
                }
            }
            i += len;
            byte[] tlv = Arrays.copyOfRange(data, start, i);
            if (tag == 0x87) {
                do87 = tlv;
                enc = Arrays.copyOfRange(data, i - len + 1, i);
            } else if (tag == 0x97) {
                do97 = tlv;
            } else if (tag == 0x8E) {
                mac = Arrays.copyOfRange(tlv, 2, tlv.length);
            }
        }
        byte[] header = pad(new byte[] {0x0C, apdu[1], apdu[2], apdu[3]});
        if (mac == null || !Arrays.equals(mac, mac(ksMac, cat(counter(), header, do87, do97)))
                || do97.length != 0 && (do97.length < 3 || do97.length > 5)) {
            ksMac = null;
            return sw(0x6988);
        }
        byte[] plain = enc == null ? new byte[0] : unpad(des3(ksEnc, Cipher.DECRYPT_MODE, enc));
        // Le in one byte, or in two after an optional 00, as an extended Le
        int le = do97.length == 0 ? -1 : do97.length == 3 ? (do97[2] == 0 ? 256 : do97[2] & 0xff)
            : u16(do97, do97.length - 2, 65536);
        byte[] res = process(apdu[1] & 0xff, apdu[2] & 0xff, apdu[3] & 0xff, plain, le);
        ssc++;
        if (ksMac == null || res[res.length - 2] != (byte) 0x90 || res[res.length - 1] != 0) {
            return Arrays.copyOfRange(res, res.length - 2, res.length);
        }
        byte[] body = Arrays.copyOf(res, res.length - 2);
        byte[] r87 = body.length == 0 ? new byte[0]
            : tlv(0x87, cat(new byte[] {1}, des3(ksEnc, Cipher.ENCRYPT_MODE, pad(body))));
        byte[] r99 = {(byte) 0x99, 2, (byte) 0x90, 0};
        return cat(r87, r99, new byte[] {(byte) 0x8E, 8}, mac(ksMac, cat(counter(), r87, r99)), sw(0x9000));
    }

    private byte[] process(int ins, int p1, int p2, byte[] data, int le) {
        switch (ins) {
        case 0xA4:
            if (p1 == 4) {
                selected = Arrays.equals(data, AID);
                ef = null;
                return sw(selected ? 0x9000 : 0x6A82);
            }
            String fid = String.format("%02X%02X", data[0], data[1]);
            if (p1 != 2 || !selected || !files.containsKey(fid)) {
                return sw(0x6A82);
            }
            ef = fid;
            return sw(0x9000);
        case 0x84:
            rndIcc = new byte[8];
            random.nextBytes(rndIcc);
            return cat(rndIcc, sw(0x9000));
        case 0x82:
            return authenticate(data);
        case 0xB0:
            if (ksMac == null) {
                return sw(0x6982);
            }
            if (failNextRead != 0) {
                int s = failNextRead;
                failNextRead = 0;
                ksMac = null;
                return sw(s);
            }
            if (ef == null || (p1 & 0x80) != 0) {
                return sw(0x6986);
            }
            byte[] f = files.get(ef);
            int off = p1 << 8 | p2;
            if (off > f.length) {
                return sw(0x6B00);
            }
            return cat(Arrays.copyOfRange(f, off, Math.min(f.length, off + Math.max(le, 0))), sw(0x9000));
        default:
            return sw(0x6D00);
        }
    }

    private byte[] authenticate(byte[] data) {
        byte[] challenge = rndIcc;
        rndIcc = null;
        if (challenge == null || data.length != 40) {
            return sw(0x6985);
        }
        byte[] e = Arrays.copyOf(data, 32);
        byte[] s = des3(kEnc, Cipher.DECRYPT_MODE, e);
        if (!Arrays.equals(mac(kMac, e), Arrays.copyOfRange(data, 32, 40))
                || !Arrays.equals(Arrays.copyOfRange(s, 8, 16), challenge)) {
            return sw(0x6300);
        }
        byte[] kIcc = new byte[16];
        random.nextBytes(kIcc);
        byte[] eIcc = des3(kEnc, Cipher.ENCRYPT_MODE, cat(challenge, Arrays.copyOf(s, 8), kIcc));
        byte[] seed = new byte[16];
        for (int i = 0; i < 16; i++) {
            seed[i] = (byte) (s[16 + i] ^ kIcc[i]);
        }
        ksEnc = derive(seed, 1);
        ksMac = derive(seed, 2);
        ssc = ByteBuffer.wrap(cat(Arrays.copyOfRange(challenge, 4, 8), Arrays.copyOfRange(s, 4, 8))).getLong();
        return cat(eIcc, mac(kMac, eIcc), sw(0x9000));
    }

    private byte[] counter() {
        return ByteBuffer.allocate(8).putLong(ssc).array();
    }

    private static int cd(String s) {
        int sum = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            sum += (c == '<' ? 0 : c >= 'A' ? c - 'A' + 10 : c - '0') * new int[] {7, 3, 1}[i % 3];
        }
        return sum % 10;
    }

    private static String fill(String s, int len) {
        StringBuilder b = new StringBuilder(s);
        while (b.length() < len) {
            b.append('<');
        }
        return b.toString();
    }

    private static byte[] jpeg() throws Exception {
        BufferedImage img = new BufferedImage(90, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xDDE6EE));
        g.fillRect(0, 0, 90, 120);
        g.setColor(new Color(0xD9A27E));
        g.fillOval(20, 22, 50, 66);
        g.setColor(Color.DARK_GRAY);
        g.fillOval(33, 46, 6, 6);
        g.fillOval(51, 46, 6, 6);
        g.drawArc(36, 62, 18, 10, 200, 140);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }
}

/*
 * Decodes the licence dump in the repository and checks every structure that DLFiles yields:
 * common data, PIN setting, entries with external glyphs, registered domicile, change records,
 * photo and signature. No card or tag is involved, since DLFiles.load parses the bytes and each
 * getter decodes one file. Signature checking depends on the static DLCA.certs map. The second
 * test fills that map with the signer certificate for its own run and removes it again afterwards.
 */
package jp.co.obnodex.libjeid.dl;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import javax.imageio.ImageIO;
import jp.co.obnodex.libjeid.util.BitmapARGB;
import jp.co.obnodex.libjeid.util.Hex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The shipped sample dump (stubs/driver-licence, made by stub.card.DriverLicenseDumpMaker), decoded end to end. */
@RunWith(RobolectricTestRunner.class)
public class DriverLicenseFilesTest {
    private static final File DIR = new File("stubs/driver-licence");

    @Test
    public void sampleDumpDecodes() throws Exception {
        byte[] dump = Files.readAllBytes(new File(DIR, "licence.dump").toPath());
        DLFiles f = DLFiles.load(dump);
        // dump must reproduce exactly the bytes that were loaded.
        assertArrayEquals(dump, f.dump());

        DriverLicenseCommonData common = f.getCommonData();
        assertEquals("008/20230401/20280501",
                common.getSpecificationVersion() + "/" + common.getIssueDate() + "/" + common.getExpireDate());
        assertTrue(f.getPinSetting().isPinSet());

        DriverLicenseEntries e = f.getEntries();
        assertEquals(0x90, e.getJISX0208Year());
        // The name starts with an external character, which toString shows as a numbered
        // placeholder in front of the plain text.
        assertEquals("【※１】田　花子", e.getName().toString());
        assertEquals("ヨシダ　ハナコ", e.getKana());
        assertTrue(e.getAliasName().isEmpty());
        assertEquals("ヨシダ　ハナコ", e.getCallName());
        assertEquals("昭和62年06月15日", e.getBirthDate().toString());
        assertEquals("東京都千代田区【※２】町一丁目二番三号", e.getAddr().toString());
        assertEquals("令和05年04月01日", e.getIssueDate().toString());
        assertEquals("01234", e.getRefNumber());
        assertEquals("優良", e.getColorClass());
        assertEquals("令和10年05月01日", e.getExpireDate().toString());
        assertEquals(Arrays.asList("眼鏡等", "ＡＴ限定"), e.getConditions());
        assertEquals("東京都公安委員会", e.getPscName());
        assertEquals("123456789012", e.getLicenseNumber());
        // All 18 categories are listed whether held or not, and only the two marked as licensed
        // are collected, each with its date.
        assertEquals(18, e.getCategories().size());
        List<String> licensed = new ArrayList<>();
        for (DriverLicenseCategory c : e.getCategories()) {
            if (c.isLicensed()) {
                licensed.add(c.getName() + " " + c.getDate());
            }
        }
        assertEquals(Arrays.asList("普通 平成10年04月01日", "中型 平成19年03月01日"), licensed);
        // A category that is not held, looked up by code 0x33, carries the fixed text asserted
        // here in place of a date.
        assertEquals("なし", e.getCategory(0x33).getDate().toString());

        // In HTML, the external character becomes an element ending in />, with an embedded PNG,
        // followed by the rest of the name.
        String html = e.getNameHtml(null);
        assertTrue(html, html.endsWith("/>田　花子"));
        String png = assertGlyph("glyph1.png", html);
        assertGlyph("glyph2.png", e.getAddrHtml(null));
        // The JSON form lists that same PNG as its first element, then each plain character as its
        // own text/plain element.
        assertTrue(e.getName().toJSON().startsWith("[{\"type\":\"image/png\",\"value\":\"" + png + "\"},"
                + "{\"type\":\"text/plain\",\"value\":\"田\"}"));
        assertFalse(f.getExternalCharactors().isChanged());

        assertEquals("東京都千代田区千代田一番", f.getRegisteredDomicile().getRegisteredDomicile().toString());
        DriverLicenseChangedEntries changed = f.getChangedEntries();
        assertTrue(changed.isChanged());
        // A change record prints its parts joined by slashes, while getNewAddrs gives the same
        // record as a single string without separators.
        assertEquals("令和06年07月01日/東京都港区芝公園四丁目二番八号/３０１００", changed.getNewAddrList().get(0).toString());
        assertEquals(Arrays.asList("５０６０７０１東京都港区芝公園四丁目二番八号３０１００"), changed.getNewAddrs());
        DriverLicenseChangedEntries domicile = f.getChangedRegisteredDomicile();
        assertTrue(domicile.isChanged());
        assertEquals("令和06年07月01日/東京都港区芝公園四丁目/３０１００",
                domicile.getNewRegisteredDomicileList().get(0).toString());

        DriverLicensePhoto photo = f.getPhoto();
        Bitmap bitmap = photo.getBitmap();
        BitmapARGB argb = photo.getPhotoBitmapARGB();
        assertEquals("48x64 48x64", bitmap.getWidth() + "x" + bitmap.getHeight() + " " + argb.getWidth() + "x" + argb.getHeight());
        // Pixel (2, 2) is at index 2 * 48 + 2 = 98 of the row-major data. It must match the
        // Bitmap, with blue near 230 and red near 150, each within 16.
        int sky = argb.getData()[2 * 48 + 2];
        assertEquals(sky, bitmap.getPixel(2, 2));
        assertTrue(Integer.toHexString(sky), Math.abs((sky & 0xff) - 230) < 16 && Math.abs((sky >> 16 & 0xff) - 150) < 16);

        try {
            // An empty DLFiles holds no files, so decoding the entries throws
            // FileNotFoundException naming the missing file.
            new DLFiles().getEntries();
            fail();
        } catch (FileNotFoundException x) {
            assertEquals("file ef3 not found", x.getMessage());
        }
    }

    @Test
    public void signatureVerifiesWithTheCertificateInDLCA() throws Exception {
        DLFiles f = DLFiles.load(Files.readAllBytes(new File(DIR, "licence.dump").toPath()));
        DriverLicenseSignature s = f.getSignature();
        assertEquals("CN=Driver Licence Stand-in Signer", s.getSubject());
        assertEquals("CN=Driver Licence Stand-in Signer", s.getIssuer());
        assertEquals("2024", Hex.encode(s.getSerial(), ""));
        assertEquals(256, s.getSignature().length);
        // The signed data is the entries file followed by the registered domicile file, fed to the
        // verifier in that order.
        byte[] entries = f.get("A00000023101/0001");
        byte[] domicile = f.get("A00000023101/0002");
        try {
            // With no certificate registered for the signer's key identifier, initVerify throws
            // CertificateException.
            s.initVerify();
            fail();
        } catch (CertificateException x) {
            assertTrue(x.getMessage().startsWith("No Such Certificate"));
        }
        String ski = Hex.encode(s.getSubjectKeyIdentifier(), "");
        // Registers the certificate text under the uppercase hex key identifier. The finally block
        // removes it, so other tests that share the static map find it as before.
        DLCA.certs.put(ski, new String(Files.readAllBytes(new File(DIR, "licence-cert.txt").toPath()), "US-ASCII").trim());
        try {
            assertTrue(verify(s, entries, domicile));
            // A single flipped bit in the entries must make verification fail.
            entries[40] ^= 1;
            assertFalse(verify(s, entries, domicile));
        } finally {
            DLCA.certs.remove(ski);
        }
    }

    private static boolean verify(DriverLicenseSignature s, byte[]... data) throws Exception {
        // initVerify comes first, then each update adds one array in order, and verify comes last.
        s.initVerify();
        for (byte[] d : data) {
            s.update(d);
        }
        return s.verify();
    }

    /** The PNG in the HTML has the glyph image's black pixels; returns its base64. */
    private static String assertGlyph(String file, String html) throws Exception {
        // Takes the base64 between "base64," and the next double quote, which is the first
        // embedded image.
        int at = html.indexOf("base64,") + 7;
        String b64 = html.substring(at, html.indexOf('"', at));
        BufferedImage got = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(b64)));
        BufferedImage want = ImageIO.read(new File(DIR, file));
        assertEquals(want.getWidth(), got.getWidth());
        for (int y = 0; y < want.getHeight(); y++) {
            for (int x = 0; x < want.getWidth(); x++) {
                // Only RGB is compared, with alpha masked off, over every pixel of the expected
                // glyph image.
                assertEquals(x + "," + y, want.getRGB(x, y) & 0xffffff, got.getRGB(x, y) & 0xffffff);
            }
        }
        return b64;
    }
}

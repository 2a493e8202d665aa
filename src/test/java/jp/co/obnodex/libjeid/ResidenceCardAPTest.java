/*
 * Drives ResidenceCardAP against a ResidenceCardStub described by a properties file, and compares
 * what it reads with the values in that same file. setUp reads the description into desc and loads
 * a fresh card before each test, so an altered card or a rewritten description stays within one
 * test. Helpers can wrap a lambda as a tag to script exact card answers. assertLike compares
 * decoded images with the reference images beside the description by their mean grey level.
 */
package jp.co.obnodex.libjeid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import javax.imageio.ImageIO;

import jp.co.obnodex.libjeid.rc.RCAddress;
import jp.co.obnodex.libjeid.rc.RCCardEntries;
import jp.co.obnodex.libjeid.rc.RCFiles;
import jp.co.obnodex.libjeid.rc.RCPhoto;
import jp.co.obnodex.libjeid.util.BitmapARGB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.card.CardTag;
import stub.card.PassportStub;
import stub.card.ResidenceCardStub;

@RunWith(RobolectricTestRunner.class)
public class ResidenceCardAPTest {
    /**
     * The description holds the card number, the expected field values, and the face and photo
     * image names, which are resolved against its own folder.
     */
    static final File CARD = new File("stubs/residence-card/card.properties");
    private final Properties desc = new Properties();
    private ResidenceCardStub card;

    @Before
    public void setUp() throws Exception {
        // A UTF-8 Reader is used because Properties.load on a byte stream would read the text as
        // ISO 8859-1 and garble non-Latin values.
        try (Reader r = Files.newBufferedReader(CARD.toPath(), StandardCharsets.UTF_8)) {
            desc.load(r);
        }
        card = ResidenceCardStub.load(CARD);
    }

    private ResidenceCardAP open() throws IOException {
        return new JeidReader(card.tag()).selectResidenceCardAP();
    }

    /** A card whose only application has the given AID. */
    private static CardType detect(String aid) throws IOException {
        // Builds a SELECT by AID with P2 0C and Lc equal to the AID length in bytes, so a 12-digit
        // AID gives 06. Only that exact command gets 9000, and every other command gets 6A82, so
        // detection can match only this one application.
        byte[] want = ApduTest.hex("00A4040C" + String.format("%02X", aid.length() / 2) + aid);
        return new JeidReader(CardTag.of(apdu -> Arrays.equals(apdu, want)
            ? new byte[] {(byte) 0x90, 0} : new byte[] {0x6A, (byte) 0x82})).detectCardType();
    }

    @Test
    public void detectsTheCardType() throws Exception {
        assertEquals(CardType.RC, new JeidReader(card.tag()).detectCardType());
        assertEquals(CardType.EP, new JeidReader(new PassportStub("L898902C3", "740812", "120415").tag())
                     .detectCardType());
        assertEquals(CardType.DL, detect("A00000023101"));
        assertEquals(CardType.UNKNOWN, detect("A000000000"));
    }

    @Test
    public void readsEveryFileAfterAccessControl() throws Exception {
        ResidenceCardAP ap = open();
        RCFiles before = ap.readFiles();
        // Before access control, only 000A and 000B can be read.
        assertEquals("[000A, 000B]", before.files.keySet().toString());

        ap.startAC(new RCKey(desc.getProperty("number")));
        assertEquals(desc.getProperty("version"), ap.readCommonData().getVersion());
        assertEquals("1", ap.readCardType().getType());
        RCAddress address = ap.readAddress();
        assertEquals(desc.getProperty("address.date"), address.getDate());
        assertEquals(desc.getProperty("address.code"), address.getCode());
        assertEquals(desc.getProperty("address.text"), address.getAddress());
        assertEquals(desc.getProperty("comprehensivePermission"),
                     ap.readComprehensivePermission().getPermission());
        assertEquals(desc.getProperty("individualPermission"), ap.readIndividualPermission().getPermission());
        assertEquals(desc.getProperty("updateStatus"), ap.readUpdateStatus().getStatus());

        RCCardEntries entries = ap.readCardEntries();
        BufferedImage face = ImageIO.read(new File(CARD.getParentFile(), desc.getProperty("face")));
        BufferedImage png = ImageIO.read(new ByteArrayInputStream(entries.toPng()));
        // The card face is compared as black against white (limit 0). The photo is compared more
        // loosely, allowing a mean grey difference of up to 24.
        assertLike(face, png, 0);
        assertLike(face, entries.getBitmapARGB(), 0);
        RCPhoto photo = ap.readPhoto();
        assertLike(ImageIO.read(new File(CARD.getParentFile(), desc.getProperty("photo"))),
                   photo.getPhotoBitmapARGB(), 24);
        assertTrue(ap.verifySignature(ap.readSignature(), entries, photo));

        RCFiles files = ap.readFiles();
        // There are nine files after access control, against two before, and the signature taken
        // from readFiles must verify as well.
        assertEquals(9, files.files.size());
        assertTrue(ap.verifySignature(files.getSignature(), files.getCardEntries(), files.getPhoto()));
    }

    @Test
    public void cardTypeTwoHasNoPermissions() throws Exception {
        // Builds a second description in a temporary folder. The two images are copied beside it,
        // and only cardType changes.
        File dir = Files.createTempDirectory("rc").toFile();
        for (String name : new String[] {"face.png", "photo.png"}) {
            Files.copy(new File(CARD.getParentFile(), name).toPath(), new File(dir, name).toPath());
        }
        desc.setProperty("cardType", "2");
        File description = new File(dir, "card.properties");
        try (java.io.Writer w = Files.newBufferedWriter(description.toPath(), StandardCharsets.UTF_8)) {
            desc.store(w, null);
        }
        card = ResidenceCardStub.load(description);
        ResidenceCardAP ap = open();
        // The two steps startBAC and verifySM are taken separately here, instead of calling
        // startAC.
        ap.startBAC(new RCKey(desc.getProperty("number")));
        ap.verifySM(new RCKey(desc.getProperty("number")));
        assertEquals("2", ap.readCardType().getType());
        RCFiles files = ap.readFiles();
        // There are six files, because the permission files of a type 1 card are absent. get
        // returns null for a missing path.
        assertEquals(6, files.files.size());
        assertNull(files.get("D392F0004F0300000000000000000000/0002"));
        assertTrue(ap.verifySignature(files.getSignature(), files.getCardEntries(), files.getPhoto()));
    }

    @Test
    public void refusesWrongNumbersAndAlteredData() throws Exception {
        // A wrong number already fails at BAC.
        assertThrows(InvalidBACKeyException.class, () -> open().startBAC(new RCKey("XX00000000XX")));
        ResidenceCardAP ap = open();
        ap.startBAC(new RCKey(desc.getProperty("number")));
        // With BAC done under the right number, verifySM with a wrong one throws, and the entries
        // then stay unreadable.
        assertThrows(IOException.class, () -> ap.verifySM(new RCKey("XX00000000XX")));
        assertThrows(IOException.class, ap::readCardEntries);
        // A truncated file: the date declares 8 bytes and holds 4.
        assertThrows(IOException.class, () -> new RCAddress(new byte[] {(byte) 0xD2, 8, 0x32, 0x30, 0x32, 0x34}));

        // Each pass reloads the card and alters one signed part. The signature check must then
        // return false rather than throw.
        for (String what : new String[] {"entries", "photo"}) {
            card = ResidenceCardStub.load(CARD);
            card.alter(what);
            ResidenceCardAP altered = open();
            altered.startAC(new RCKey(desc.getProperty("number")));
            assertFalse(what, altered.verifySignature(altered.readSignature(), altered.readCardEntries(),
                                                      altered.readPhoto()));
        }
    }

    @Test
    public void retriesMutualAuthenticationOn6985() throws Exception {
        for (int refusals : new int[] {2, 3}) {
            int[] left = {refusals};
            // Answers 6985 to the first `refusals` commands with INS 84 and passes every other
            // command to the card. The counter sits in an array because a lambda can only capture
            // effectively final locals, and && short-circuits so that only commands with INS 84
            // decrement it. Two refusals leave the third try to succeed. Three refusals use up the
            // attempts, and startBAC throws with the asserted message.
            JeidReader reader = new JeidReader(CardTag.of(apdu -> apdu[1] == (byte) 0x84 && left[0]-- > 0
                ? new byte[] {0x69, (byte) 0x85} : card.apply(apdu)));
            ResidenceCardAP ap = reader.selectResidenceCardAP();
            if (refusals < 3) {
                ap.startAC(new RCKey(desc.getProperty("number")));
                assertEquals("1", ap.readCardType().getType());
            } else {
                IOException e = assertThrows(IOException.class,
                                             () -> ap.startBAC(new RCKey(desc.getProperty("number"))));
                assertEquals("start BAC faild 3 times.", e.getMessage());
            }
        }
    }

    /** Mean difference of grey levels under the limit; a limit of 0 compares black and white. */
    private static void assertLike(BufferedImage expected, BufferedImage actual, int limit) {
        // getRGB returns packed ARGB ints with one scan line of width ints per row, which is the
        // same layout as the BitmapARGB data.
        int[] argb = actual.getRGB(0, 0, actual.getWidth(), actual.getHeight(), null, 0, actual.getWidth());
        assertLike(expected, argb, actual.getWidth(), actual.getHeight(), limit);
    }

    private static void assertLike(BufferedImage expected, BitmapARGB actual, int limit) {
        assertLike(expected, actual.getData(), actual.getWidth(), actual.getHeight(), limit);
    }

    /**
     * Pixels are walked in row-major order, so index i is x = i % w, y = i / w. With limit 0, each
     * pixel on the other side of grey 128 adds 100; otherwise the absolute grey difference is
     * added. The mean uses integer division and must be at most max(limit, 2). For example, 29
     * mismatches in 1000 pixels give 2900 / 1000 = 2 and pass, while 30 give 3 and fail.
     */
    private static void assertLike(BufferedImage expected, int[] argb, int w, int h, int limit) {
        assertEquals(expected.getWidth(), w);
        assertEquals(expected.getHeight(), h);
        long diff = 0;
        for (int i = 0; i < argb.length; i++) {
            int e = grey(expected.getRGB(i % w, i / w));
            int a = grey(argb[i]);
            diff += limit == 0 ? ((e >= 128) == (a >= 128) ? 0 : 100) : Math.abs(e - a);
        }
        assertTrue("mean difference " + diff / argb.length, diff / argb.length <= Math.max(limit, 2));
    }

    /**
     * Takes the plain average of red, green and blue and ignores alpha, so 0xFF8040 gives (255 +
     * 128 + 64) / 3 = 149.
     */
    private static int grey(int rgb) {
        return (((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff)) / 3;
    }
}

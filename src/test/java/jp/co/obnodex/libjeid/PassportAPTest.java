/*
 * Drives PassportAP against a PassportStub chip through its tag, covering card detection, BAC with
 * the MRZ fields, reading every data group and raw file, retries after refused reads, refusals for
 * wrong keys, and MRZ check digits. setUp builds a new chip before each test, so statuses injected
 * with failNextRead do not leak from one test to the next. The open helpers do detection,
 * selection and BAC in that order, which every later read requires.
 */
package jp.co.obnodex.libjeid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.TreeSet;
import jp.co.obnodex.libjeid.ep.EPDataGroup14;
import jp.co.obnodex.libjeid.ep.EPDataGroups;
import jp.co.obnodex.libjeid.ep.EPDocumentSecurityObject;
import jp.co.obnodex.libjeid.ep.EPFiles;
import jp.co.obnodex.libjeid.util.Hex;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stub.card.PassportStub;

@RunWith(RobolectricTestRunner.class)
public class PassportAPTest {
    /**
     * These are the file ids that readFiles is expected to return under the application id,
     * exactly these and no others.
     */
    private static final String[] FIDS = {"011E", "0101", "0102", "010E", "010F", "011D"};
    private PassportStub chip;

    @Before
    public void setUp() throws Exception {
        chip = new PassportStub("L898902C3", "740812", "120415");
    }

    private PassportAP open(EPMRZ mrz) throws Exception {
        JeidReader reader = new JeidReader(chip.tag());
        assertEquals(CardType.EP, reader.detectCardType());
        PassportAP ap = reader.selectPassportAP();
        ap.startBAC(mrz);
        return ap;
    }

    private PassportAP open() throws Exception {
        return open(new EPMRZ("L898902C3", "740812", "120415"));
    }

    @Test
    public void readsEveryGroupAndFile() throws Exception {
        PassportAP ap = open();
        EPDataGroups dgs = ap.readDataGroups();
        assertEquals("0107", dgs.getCommonData().getLDSVersion());
        assertArrayEquals(new byte[] {0x61, 0x75, 0x6E, 0x6F}, dgs.getCommonData().getTagList());
        assertEquals(chip.mrz(), dgs.getDataGroup1().getMRZ());
        assertArrayEquals(chip.face(), dgs.getDataGroup2().getFaceJpeg());
        assertArrayEquals(chip.publicKey().getEncoded(), dgs.getDataGroup15().getPublicKey().getEncoded());
        EPDataGroup14 dg14 = (EPDataGroup14) dgs.getDataGroup(14);
        assertEquals(2, dg14.getSecurityInfos().size());
        assertTrue(dg14.toString().contains("2.23.136.1.1.5"));
        EPDocumentSecurityObject sod = dgs.getDocumentSecurityObject();
        String so = sod.getSecurityObject().toString();
        for (String fid : new String[] {"0101", "0102", "010E", "010F"}) {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(chip.file(fid));
            // The group number is the low byte of the file id: 0x010E is 270, and 270 % 256 is 14.
            // So the line looked for is "DG14: " followed by the uppercase SHA-256 of that file.
            assertTrue(so.contains("DG" + Integer.parseInt(fid, 16) % 256 + ": " + Hex.encode(hash, "")));
        }
        // The signer certificate inside the security object must equal the one the chip was built
        // with.
        assertEquals(chip.certificate(), sod.getDSC());

        EPFiles files = ap.readFiles();
        TreeSet<String> paths = new TreeSet<>();
        for (String fid : FIDS) {
            paths.add("A0000002471001/" + fid);
            assertArrayEquals(chip.file(fid), files.get("A0000002471001/" + fid));
        }
        // The key set must equal the expected paths exactly, so one extra or missing file fails
        // the test.
        assertEquals(paths, files.files.keySet());
    }

    @Test
    public void retriesWithNewBACOn6985And69FC() throws Exception {
        PassportAP ap = open();
        // Each status word is injected for a single read. The read still returns DG1 instead of
        // failing with that status.
        for (int sw : new int[] {0x6985, 0x69FC}) {
            chip.failNextRead(sw);
            assertEquals(chip.mrz(), ap.readDataGroup1().getMRZ());
        }
        chip.failNextRead(0x6985);
        // The same recovery must also work inside readFiles.
        assertArrayEquals(chip.file("011D"), ap.readFiles().get("A0000002471001/011D"));
    }

    @Test
    public void wrongMrzIsRefused() throws Exception {
        // One entry has a wrong document number check digit and the other a wrong expiry. Either
        // one gives a different key, so BAC fails.
        for (EPMRZ wrong : Arrays.asList(new EPMRZ("L898902C4", "740812", "120415"),
                new EPMRZ("L898902C3", "740812", "120416"))) {
            assertThrows(InvalidBACKeyException.class, () -> open(wrong));
        }
        PassportAP ap = new JeidReader(chip.tag()).selectPassportAP();
        // Without startBAC, the chip answers 6982 and the read throws an APDUException that
        // carries that status.
        assertEquals(0x6982, assertThrows(APDUException.class, ap::readDataGroup1).getSw());
    }

    @Test
    public void lackingGroupAndAuthentication() throws Exception {
        PassportAP ap = open();
        // DG3 is absent, so the answer is 6A82. The failed read does not end the session, because
        // DG1 still reads afterwards.
        assertEquals(0x6A82, assertThrows(APDUException.class, ap::readDataGroup3).getSw());
        assertEquals(chip.mrz(), ap.readDataGroup1().getMRZ());
        EPDataGroups dgs = ap.readDataGroups();
        // Both authentication methods throw UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> ap.passiveAuthentication(dgs));
        assertThrows(UnsupportedOperationException.class, () -> ap.activeAuthentication(dgs));
    }

    @Test
    public void mrzCheckDigits() {
        // The weights 7, 3 and 1 repeat. Digits count as themselves, letters count from A = 10
        // upward, and < counts as 0; the sum is taken mod 10. For 740812: 49+12+0+56+3+2 = 122,
        // giving 2. For AB2134<<<: 70+33+2+7+9+4 = 125, giving 5.
        assertEquals(6, EPMRZ.checkDigit("L898902C3"));
        assertEquals(2, EPMRZ.checkDigit("740812"));
        assertEquals(9, EPMRZ.checkDigit("120415"));
        assertEquals(5, EPMRZ.checkDigit("AB2134<<<"));
    }
}

package jp.co.obnodex.libjeid.dl;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import org.junit.Test;

public class DriverLicenseRulesTest {

    @Test
    public void parserReadsOneAndTwoByteTagsShortAnd82Lengths() throws IOException {
        byte[] big = new byte[300];
        DriverLicenseParser p = new DriverLicenseParser(cat(b(0x12, 2, 0x41, 0x42, 0x13, 0x82, 0x01, 0x2C), big,
                b(0xFF, 0x14, 0)));
        DriverLicenseTagObject o = p.readObject();
        assertEquals(0x12, o.getTag());
        assertArrayEquals(b(0x41, 0x42), o.getValue());
        assertEquals(300, p.readObject().getValue().length);
        assertNull(p.readObject());

        p = new DriverLicenseParser(b(0x5F, 0x40, 1, 0xAA));
        p.setTagSize(2);
        o = p.readObject();
        assertEquals(0x5F40, o.getTag());
        assertArrayEquals(b(0xAA), o.getValue());
        assertNull(p.readObject());
    }

    @Test
    public void parserRejectsOtherLongFormsAndTruncatedData() {
        int[][] bad = {{0x12, 0x81, 1, 0xAA}, {0x12, 0x83, 0, 0, 1, 0xAA}, {0x12, 3, 0xAA}, {0x12},
            {0x12, 0x82, 0}, {0x5F}};
        for (int[] bytes : bad) {
            DriverLicenseParser p = new DriverLicenseParser(b(bytes));
            p.setTagSize(bytes[0] == 0x5F ? 2 : 1);
            try {
                p.readObject();
                fail(Arrays.toString(bytes));
            } catch (IOException expected) {
            }
        }
    }

    @Test
    public void dlStringMarksGaijiAndRejectsOddOrUnknownCodes() throws IOException {
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        for (int c = 0xF1; c <= 0xF7; c++) {
            in.writeBytes(b(0xFF, c));
        }
        in.writeBytes(b(0xFF, 0xFA, 0xFF, 0x01, 0xFF, 0xF8, 0x30, 0x21, 0x21, 0x5D, 0x21, 0x41));
        assertEquals("【※１】【※２】【※３】【※４】【※５】【※６】【※７】【※欠】亜\u2212\u301c",
                new DLString(in.toByteArray()).toString());
        assertFalse(new DLString(b(0xFF, 0xFA)).hasExtChars());
        for (byte[] bad : new byte[][] {b(0x30, 0x21, 0x30), b(0x7F, 0x7F)}) {
            try {
                new DLString(bad);
                fail();
            } catch (IOException expected) {
            }
        }
    }

    @Test
    public void datesReadErasUnknownAndNone() throws IOException {
        String[][] cases = {{"1450729", "明治45年07月29日", "1912-07-29"}, {"2010730", "大正01年07月30日", "1912-07-30"},
            {"3640107", "昭和64年01月07日", "1989-01-07"}, {"4310430", "平成31年04月30日", "2019-04-30"},
            {"5010501", "令和01年05月01日", "2019-05-01"}};
        SimpleDateFormat ymd = new SimpleDateFormat("yyyy-MM-dd");
        ymd.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        for (String[] c : cases) {
            DLDate d = new DLDate(jis(c[0]));
            assertEquals(c[1], d.toString());
            assertEquals(c[2], ymd.format(d.toDate()));
        }
        DLDate unknown = new DLDate(jis("*000000"));
        assertEquals("不明", unknown.toString());
        assertTrue(unknown.isLicensed());
        DLDate none = new DLDate(jis("0000000"));
        none.toDate();
        assertEquals("なし", none.toString());
        assertFalse(none.isLicensed());
    }

    @Test
    public void changedEntriesGoToTheListOfTheirTag() throws IOException {
        int[][] routes = {{81, 95}, {96, 99, 103}, {104, 111}, {112, 115, 119}, {120, 127}, {128, 135}, {136, 143},
            {144, 151}, {171, 175}};
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        in.writeBytes(b(80, 1, 0x12, 170, 0));
        for (int tag : new int[] {152, 176}) {
            in.writeBytes(entry(tag));
        }
        for (int[] r : routes) {
            for (int tag : r) {
                in.writeBytes(entry(tag));
            }
        }
        DriverLicenseChangedEntries c = new DriverLicenseChangedEntries(in.toByteArray(), null);
        assertFalse(c.isChanged());
        List<List<DriverLicenseChangedEntry>> lists = Arrays.asList(c.getNewPscNameList(), c.getNewNameList(),
                c.getNewKanaList(), c.getNewAddrList(), c.getNewConditionList(), c.getConditionCancellationList(),
                c.getRemarkList(), c.getReserveList(), c.getNewRegisteredDomicileList());
        for (int i = 0; i < routes.length; i++) {
            List<String> got = new ArrayList<>();
            List<String> want = new ArrayList<>();
            for (DriverLicenseChangedEntry e : lists.get(i)) {
                got.add(e.getDate() + "/" + e.getValue() + "/" + e.getPsc());
            }
            for (int tag : routes[i]) {
                want.add(shown(tag));
            }
            assertEquals(want, got);
        }
        assertTrue(new DriverLicenseChangedEntries(b(80, 1, 0x11), null).isChanged());
        assertTrue(new DriverLicenseChangedEntries(b(170, 1, 0x11), null).isChanged());
        try {
            new DriverLicenseChangedEntries(cat(b(81, 24), new byte[24]), null);
            fail();
        } catch (IOException expected) {
        }
    }

    private static byte[] entry(int tag) {
        byte[] v = cat(b(0), jis("5010501"), jis(Integer.toString(tag)), jis("12345"));
        return cat(b(tag, v.length), v);
    }

    private static String shown(int tag) {
        StringBuilder s = new StringBuilder("令和01年05月01日/");
        for (char c : (tag + "/12345").toCharArray()) {
            s.append(c == '/' ? c : (char) (c - '0' + '０'));
        }
        return s.toString();
    }

    /** ASCII digits as JIS X 0208 row 3 codes (23 xx), as dates and PSC ids are written. */
    private static byte[] jis(String digits) {
        byte[] out = new byte[digits.length() * 2];
        for (int i = 0; i < digits.length(); i++) {
            out[2 * i] = 0x23;
            out[2 * i + 1] = (byte) digits.charAt(i);
        }
        return out;
    }

    private static byte[] b(int... v) {
        byte[] out = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            out[i] = (byte) v[i];
        }
        return out;
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.writeBytes(p);
        }
        return out.toByteArray();
    }
}

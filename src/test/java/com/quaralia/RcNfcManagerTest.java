package com.quaralia;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNfcAdapter;
import stub.card.CardTag;
import stub.card.ResidenceCardStub;
import stub.react.ShadowArguments;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowArguments.class)
public class RcNfcManagerTest {
    private static final File CARD = new File("stubs/residence-card/card.properties");
    private final NfcManagerExample.App app = new NfcManagerExample.App();
    private final ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(app.activity));

    private Object last(String name) {
        Object value = null;
        for (var e : app.host.log) {
            if (e.name().equals(name)) value = e.value();
        }
        return value;
    }

    private ReadableMap read(Tag tag, String number) throws Exception {
        app.nfc.start(number, app.host.promise("start"));
        app.tap(tag);
        return app.result();
    }

    /** A card that answers only a SELECT of the given application. */
    private static Tag onlyApplication(String aid) {
        return CardTag.of(apdu -> {
            String hex = HexFormat.of().withUpperCase().formatHex(apdu);
            return hex.startsWith("00A4040C") && hex.endsWith(aid) ? new byte[] {(byte) 0x90, 0} : new byte[] {0x6A, (byte) 0x82};
        });
    }

    @Test
    public void checkNfcReaderAnswers200Enabled500Disabled404WithoutAdapter() {
        app.nfc.checkNfcReader(app.host.promise("check"));
        assertEquals(200, last("check"));
        adapter.setEnabled(false);
        app.nfc.checkNfcReader(app.host.promise("check"));
        assertEquals(500, last("check"));
        ShadowNfcAdapter.setNfcHardwareExists(false);
        app.nfc.checkNfcReader(app.host.promise("check"));
        assertEquals(404, last("check"));
    }

    @Test
    public void startEnablesDispatchAndResumeEnablesItAgainWhileArmed() {
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        app.host.onHostResume(next);
        assertNull(adapter.getEnabledActivity());
        app.nfc.start("x", app.host.promise("start"));
        assertEquals(true, last("start"));
        assertSame(next, adapter.getEnabledActivity());
        app.host.onHostResume(app.activity);
        assertSame(app.activity, adapter.getEnabledActivity());
        ShadowNfcAdapter.setNfcHardwareExists(false);
        app.nfc.start("x", app.host.promise("start"));
        assertEquals(false, last("start"));
    }

    @Test
    public void setNumberIsUsedByTheNextRead_emptyGives404() throws Exception {
        app.nfc.start("AB12345678CD", app.host.promise("start"));
        app.nfc.setNumber("", app.host.promise("setNumber"));
        assertEquals("", last("setNumber"));
        app.tap(onlyApplication("none"));
        assertEquals(404, app.result().getInt("status"));
        assertEquals("rc number is empty", app.result().getString("error"));
    }

    @Test
    public void unRegisterDisablesDispatchAndLaterTagsAreIgnored() throws Exception {
        app.nfc.start("AB12345678CD", app.host.promise("start"));
        app.nfc.unRegister(app.host.promise("unRegister"));
        assertEquals(true, last("unRegister"));
        assertSame(app.activity, adapter.getDisabledActivity());
        app.tap(onlyApplication("none"));
        assertEquals("[start true, unRegister true]", app.host.log.toString());
    }

    @Test
    public void getConstantsGivesTheFiveMifareConstants() {
        assertEquals(Map.of("MIFARE_BLOCK_SIZE", 16, "MIFARE_ULTRALIGHT_PAGE_SIZE", 4, "MIFARE_ULTRALIGHT_TYPE", 1,
                "MIFARE_ULTRALIGHT_TYPE_C", 2, "MIFARE_ULTRALIGHT_TYPE_UNKNOWN", -1), app.nfc.getConstants());
    }

    @Test
    public void readsTheWholeCard() throws Exception {
        Properties card = new Properties();
        try (Reader r = Files.newBufferedReader(CARD.toPath(), UTF_8)) {
            card.load(r);
        }
        ReadableMap r = read(ResidenceCardStub.load(CARD).tag(), card.getProperty("number"));
        StringBuilder progress = new StringBuilder();
        for (var e : app.host.log) {
            progress.append(e.name().equals("OnNewPercent") ? ((ReadableMap) e.value()).getInt("percent") + " " : e.name() + " ");
        }
        assertEquals("start OnStartedRcReader 10 20 30 35 90 100 OnNewResidence ", progress.toString());
        assertEquals(card.getProperty("cardType"), tlv(r.getString("cardType"), 0xC1));
        assertEquals(card.getProperty("address.date"), tlv(r.getString("address"), 0xD2));
        assertEquals(card.getProperty("address.code"), tlv(r.getString("address"), 0xD3));
        assertEquals(card.getProperty("address.text"), tlv(r.getString("address"), 0xD4));
        assertEquals(card.getProperty("comprehensivePermission"), tlv(r.getString("comprehensivePermission"), 0xD5));
        assertEquals(card.getProperty("individualPermission"), tlv(r.getString("individualPermission"), 0xD6));
        assertEquals(card.getProperty("updateStatus"), tlv(r.getString("updateStatus"), 0xD7));
        assertEquals("true", r.getString("issuerCheck"));
        assertEquals("true", r.getString("alteringCheck"));
        File dir = CARD.getParentFile();
        assertTrue(difference(image(r, "frontImage", "data:image/png;base64,", "\u0089PNG"),
                ImageIO.read(new File(dir, card.getProperty("face")))) < 0.02);
        assertTrue(difference(image(r, "portraitPhoto", "data:image/jpeg;base64,", "\u00FF\u00D8\u00FF"),
                ImageIO.read(new File(dir, card.getProperty("photo")))) < 0.02);
    }

    /** The text of one tag-length-value in an unsigned byte list such as "[193, 1, 49]". */
    private static String tlv(String list, int tag) {
        String[] n = list.substring(1, list.length() - 1).split(", ");
        byte[] b = new byte[n.length];
        for (int i = 0; i < n.length; i++) b[i] = (byte) Integer.parseInt(n[i]);
        for (int i = 0; i + 1 < b.length && b[i] != 0; i += 2 + (b[i + 1] & 0xFF)) {
            if ((b[i] & 0xFF) == tag) return new String(b, i + 2, b[i + 1] & 0xFF, UTF_8);
        }
        return null;
    }

    private static BufferedImage image(ReadableMap r, String key, String prefix, String magic) throws Exception {
        String url = r.getString(key);
        assertTrue(url.startsWith(prefix));
        byte[] data = Base64.getMimeDecoder().decode(url.substring(prefix.length()));
        assertEquals(magic, new String(data, 0, magic.length(), ISO_8859_1));
        return ImageIO.read(new ByteArrayInputStream(data));
    }

    /** Mean difference of the RGB channels, 0 (same) to 1; images of another size differ fully. */
    private static double difference(BufferedImage a, BufferedImage b) {
        if (a.getWidth() != b.getWidth() || a.getHeight() != b.getHeight()) return 1;
        long sum = 0;
        for (int y = 0; y < a.getHeight(); y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                int p = a.getRGB(x, y), q = b.getRGB(x, y);
                for (int s = 0; s < 24; s += 8) sum += Math.abs((p >> s & 0xFF) - (q >> s & 0xFF));
            }
        }
        return sum / (255.0 * 3 * a.getWidth() * a.getHeight());
    }

    private String outcome(Tag tag, String number) throws Exception {
        app.host.log.clear();
        ReadableMap r = read(tag, number);
        return r.getInt("status") + " " + r.getString("error");
    }

    @Test
    public void errors_wrongNumber407_passportOnly402_verifyRefused403_readFailure500() throws Exception {
        ResidenceCardStub card = ResidenceCardStub.load(CARD);
        assertEquals("407 startBAC error", outcome(card.tag(), "AB12345678CX"));
        assertEquals("402 this card is not Rc card type", outcome(onlyApplication("A0000002471001"), card.getNumber()));
        Tag refusing = CardTag.of(apdu -> apdu[1] == 0x20 ? new byte[] {0x63, 0} : card.apply(apdu));
        assertEquals("403 verifySM error", outcome(refusing, card.getNumber()));
        assertEquals("500 rc read error1", outcome(onlyApplication("D392F0004F0200000000000000000000"), card.getNumber()));
        assertEquals("APDU failed: SW1=6A SW2=82", app.result().getString("message"));
    }

    @Test
    public void jsonConvertBothWays() throws Exception {
        JSONObject json = new JSONObject("{\"s\":\"a\",\"i\":7,\"d\":2.5,\"n\":null,\"b\":true,"
                + "\"t\":1700000000000,\"m\":{\"k\":[1,\"x\",null,{\"z\":2}]}}");
        WritableMap map = JsonConvert.jsonToReact(json);
        assertEquals(JavaOnlyMap.of("s", "a", "i", 7.0, "d", 2.5, "n", null, "b", true, "t", 1.7e12,
                "m", JavaOnlyMap.of("k", JavaOnlyArray.of(1.0, "x", null, JavaOnlyMap.of("z", 2.0)))), map);
        assertEquals(JavaOnlyArray.of(1.0, true, "x", 2.5),
                JsonConvert.jsonToReact(new JSONArray("[1,true,\"x\",2.5]")));
        map.putBoolean("b", false);
        map.putArray("a", JavaOnlyArray.of(3.0, 0.5));
        JSONObject back = JsonConvert.reactToJSON(map);
        assertEquals(2.5, back.get("d"));
        assertEquals("[3,0.5]", back.get("a").toString());
        assertEquals(7, back.get("i"));
        assertEquals(1.7e12, back.get("t"));
        assertEquals("a", back.get("s"));
        assertEquals(false, back.get("b"));
        assertTrue(back.isNull("n"));
        assertEquals(json.getJSONObject("m").toString(), back.getJSONObject("m").toString());
    }
}

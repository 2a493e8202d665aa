package com.quaralia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Looper;
import com.facebook.react.bridge.ReadableMap;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNfcAdapter;
import stub.card.PassportStub;
import stub.card.ResidenceCardStub;
import stub.react.HostContext;
import stub.react.ShadowArguments;

/** Reads a stand-in card through NfcManager: -Dcard=a residence card description or "passport", -Dnumber=... */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowArguments.class)
public class NfcManagerExample {

    /** One app run on a phone with NFC on: a resumed activity, the React context, the module from the package. */
    static class App {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final HostContext host = new HostContext(activity.getApplication());
        final RcNfcManager nfc = (RcNfcManager) new RcNfcManagerPackage().createNativeModules(host).get(0);

        App() {
            ShadowNfcAdapter.setNfcHardwareExists(true);
            shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
            shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);
            host.onHostResume(activity);
        }

        /** Hands the tag over as Android does and, if a read starts, waits for its result. */
        void tap(Tag tag) throws InterruptedException {
            int before = host.log.size();
            host.onNewIntent(activity, new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
            long end = System.currentTimeMillis() + 60_000;
            while (host.log.size() > before && result() == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
        }

        ReadableMap result() {
            for (HostContext.Entry e : host.log) {
                if (e.name().equals("OnNewResidence")) return (ReadableMap) e.value();
            }
            return null;
        }
    }

    @Test
    public void readResidenceCard() throws Exception {
        String path = System.getProperty("card", "stubs/residence-card/card.properties");
        ResidenceCardStub card = path.equals("passport") ? null : ResidenceCardStub.load(new File(path));
        App app = new App();
        app.nfc.checkNfcReader(app.host.promise("checkNfcReader"));
        app.nfc.start(System.getProperty("number", card == null ? "" : card.getNumber()), app.host.promise("start"));
        app.tap(card == null ? new PassportStub("L898902C3", "740812", "120415").tag() : card.tag());
        for (HostContext.Entry e : app.host.log) {
            Object v = e.value();
            if (v instanceof ReadableMap) {
                Map<String, Object> m = new TreeMap<>(((ReadableMap) v).toHashMap());
                m.replaceAll((k, s) -> s instanceof String && ((String) s).startsWith("data:")
                        ? ((String) s).substring(0, 40) + "... (" + ((String) s).length() + " chars)" : s);
                v = m;
            }
            System.out.println(e.name() + " " + v);
        }
        save(app.result(), "frontImage", "target/frontImage.png");
        save(app.result(), "portraitPhoto", "target/portraitPhoto.jpg");
    }

    private static void save(ReadableMap result, String key, String path) throws Exception {
        if (result != null && result.hasKey(key)) {
            String url = result.getString(key);
            Files.write(new File(path).toPath(), Base64.getMimeDecoder().decode(url.substring(url.indexOf(',') + 1)));
            System.out.println("wrote " + path);
        }
    }
}

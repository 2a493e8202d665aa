package stub.card;

import android.nfc.INfcTag;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.IsoDep;
import android.os.Binder;
import android.os.Bundle;
import java.lang.reflect.Proxy;
import java.util.function.UnaryOperator;
import org.robolectric.annotation.Implements;

/** A real android.nfc.Tag whose INfcTag service hands every APDU to a stand-in card. */
public final class CardTag {
    private CardTag() {}

    public static Tag of(UnaryOperator<byte[]> card) {
        Binder binder = new Binder();
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(),
                new Class<?>[] {INfcTag.class}, (proxy, m, args) -> {
            switch (m.getName()) {
                case "transceive": return new TransceiveResult(0, card.apply((byte[]) args[1]));
                case "isTagUpToDate": case "isPresent": case "getExtendedLengthApdusSupported": return true;
                case "getMaxTransceiveLength": return 65535;
                case "asBinder": return binder;
                case "hashCode": return System.identityHashCode(proxy);
                case "equals": return proxy == args[0];
                case "toString": return "CardTag.service";
            }
            Class<?> r = m.getReturnType();
            return r == int.class ? (Object) 0 : r == boolean.class ? (Object) false : null;
        });
        binder.attachInterface(service, "android.nfc.INfcTag");
        try {
            return Tag.class.getConstructor(byte[].class, int[].class, Bundle[].class, int.class, long.class,
                    INfcTag.class).newInstance(new byte[] {1, 2, 3, 4}, new int[] {2, 3},
                    new Bundle[] {new Bundle(), new Bundle()}, 1, 1L, service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Robolectric's ShadowIsoDep skips IsoDep's code; list this in the test's shadows to run the real one. */
    @Implements(IsoDep.class)
    public static class RealIsoDep {}

    /** Same for ShadowBasicTagTechnology (connect, close, isConnected). */
    @Implements(className = "android.nfc.tech.BasicTagTechnology")
    public static class RealTagTechnology {}
}

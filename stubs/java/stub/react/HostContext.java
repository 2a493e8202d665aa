// Stands in for the React Native host: records what JavaScript would receive (events and promise results).
package stub.react;

import android.content.Context;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HostContext extends ReactApplicationContext {
    /** An emitted event (name, params) or a promise result (method, value; "method rejected", arguments). */
    public record Entry(String name, Object value) {
        @Override
        public String toString() {
            return name + " " + value;
        }
    }

    public final List<Entry> log = new CopyOnWriteArrayList<>();

    public HostContext(Context base) {
        super(base);
    }

    @Override
    public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
        if (type != DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            return super.getJSModule(type);
        }
        DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (name, params) -> log.add(new Entry(name, params));
        return type.cast(emitter);
    }

    /** No JavaScript side to report to: a listener's exception fails the caller. */
    @Override
    public void handleException(Exception e) {
        throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
    }

    public Promise promise(String method) {
        return (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[] {Promise.class},
                (proxy, m, args) -> {
                    boolean ok = m.getName().equals("resolve");
                    log.add(new Entry(ok ? method : method + " rejected", ok ? args[0] : Arrays.asList(args)));
                    return null;
                });
    }
}

/*
 * Bridges Android NFC tag reading into React Native as the JS module "NfcManager". JS calls start
 * with a number, which turns on foreground dispatch for NfcB and IsoDep tags on the current
 * activity and sets nfcCheck. While that flag is set, each new intent starts an RCReaderTask with
 * the tag and the stored number. The task's OnTaskCompleted callbacks are forwarded to JS as
 * device events, and completion clears the flag. onHostResume re-enables dispatch whenever the
 * flag is still set.
 */
package com.quaralia;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcB;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RcNfcManager extends ReactContextBaseJavaModule implements
        ActivityEventListener, LifecycleEventListener, OnTaskCompleted {

    public static final String TAG = "RcNfcManager";
    /**
     * Static, so adapter lookups and event emission use the context of the most recently
     * constructed module.
     */
    private static ReactApplicationContext reactContext;
    /**
     * Gates both onNewIntent and onHostResume; start sets it, and unRegister or a completed read
     * clears it.
     */
    private boolean nfcCheck;
    /**
     * Handed to each new reader task; empty until start or setNumber runs.
     */
    private String rcNumber;

    private static final String MIFARE_BLOCK_SIZE    = "MIFARE_BLOCK_SIZE";

    RcNfcManager(ReactApplicationContext context) {
        super(context);
        reactContext = context;
        // Without these registrations, new intents and host lifecycle calls would never reach this
        // module.
        context.addActivityEventListener(this);
        reactContext.addLifecycleEventListener(this);
        this.rcNumber     = "";
        this.nfcCheck     = false;
    }

    @ReactMethod
    public void start(String rcNumber, final Promise promise) {
        try {
            Log.d(TAG, "start");
            nfcCheck    = true;
            this.rcNumber= rcNumber;
            // Resolves false when the device has no NFC adapter, yet nfcCheck has already been set
            // true.
            promise.resolve(foregroundDispatcher(true));
        } catch (Exception e) {
            Log.e(TAG, "error", e);
            promise.reject("start", e.getMessage());
        }
    }

    @ReactMethod
    public void unRegister(final Promise promise) {
        try {
            Log.d(TAG, "unRegister");
            // Dispatch is disabled before the flag is cleared, so if this throws, the flag stays
            // true and the promise rejects.
            boolean regStatus = foregroundDispatcher(false);
            nfcCheck    = false;
            promise.resolve(regStatus);
        } catch (Exception e) {
            Log.e(TAG, "error", e);
            promise.reject("unRegister", e.getMessage());
        }
    }

    @ReactMethod
    public void checkNfcReader(final Promise promise) {
        try {
            Log.d(TAG, "checkNfcReader");
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(reactContext);
            // 404: no NFC hardware, 200: enabled, 500: disabled
            int statusCode = adapter == null ? 404 : adapter.isEnabled() ? 200 : 500;
            promise.resolve(statusCode);
        } catch (Exception e) {
            Log.e(TAG, "error", e);
            promise.reject("checkNfcReader", e.getMessage());
        }
    }

    @ReactMethod
    public void setNumber(String number, final Promise promise) {
        try {
            Log.d(TAG, "setNumber");
            this.rcNumber = number;
            promise.resolve(number);
        }catch (Exception e) {
            Log.e(TAG, "error", e);
            promise.reject("setNumber", e.getMessage());
        }
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        // JS reads these as module constants, for example NfcManager.MIFARE_BLOCK_SIZE gives 16.
        constants.put(MIFARE_BLOCK_SIZE,                16);
        constants.put("MIFARE_ULTRALIGHT_PAGE_SIZE",    4);
        constants.put("MIFARE_ULTRALIGHT_TYPE",         1);
        constants.put("MIFARE_ULTRALIGHT_TYPE_C",       2);
        constants.put("MIFARE_ULTRALIGHT_TYPE_UNKNOWN", -1);
        return constants;
    }

    @Override
    public void onTaskCompleted(JSONObject response) {

        Log.d("onTaskCompleted", response.toString());
        try {
            // Once cleared, later tag intents are ignored until start is called again, even though
            // foreground dispatch stays enabled.
            nfcCheck = false;
            // If conversion throws, the exception is only logged, no OnNewResidence event is sent,
            // and the flag is already cleared.
            sendEvent("OnNewResidence", JsonConvert.jsonToReact(response));
        } catch (JSONException e) {
            Log.d(TAG, "onTaskCompleted fail: "+e);
        }
    }

    @Override
    public void onTaskCScanning(int percent) {
        Log.d("onTaskCScanning", percent+"");
        try {
            // Progress is wrapped as an object, so a percent of 40 emits OnNewPercent with
            // {percent: 40}.
            JSONObject res = new JSONObject();
            res.put("percent", percent);
            sendEvent("OnNewPercent", JsonConvert.jsonToReact(res));
        } catch (JSONException e) {
            Log.d(TAG, "onTaskCScanning fail: "+e);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        Log.d(TAG, "#onNewIntent()");
        // Intents that arrive while no read is requested are dropped.
        if(nfcCheck) {
            WritableMap result = Arguments.createMap();
            result.putString("onNewIntent", "started");
            // Emitted before the task starts, so JS sees this event ahead of any progress events.
            sendEvent("OnStartedRcReader", result);
            // Yields null when the intent carries no tag extra, and that null is passed on to the
            // task as is.
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            RCReaderTask task = new RCReaderTask(this, tag, rcNumber);
            // Each accepted intent starts a fresh task; nothing here blocks a second task if
            // another tag arrives before the first completes.
            task.execute();
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
    }

    @Override
    public void onHostResume() {
        Log.d(TAG, "onHostResume: "+nfcCheck);
        if(nfcCheck) {
            // Runs on every resume while a read is requested; the result is only logged.
            boolean regStatus = foregroundDispatcher(true);
            Log.d(TAG, "onHostResume status: "+regStatus);
        }
    }

    @Override
    public void onHostPause() {
        Log.d(TAG, "onHostPause");
    }

    @Override
    public void onHostDestroy() {
        Log.d(TAG, "onHostDestroy");
    }

    @Override
    public String getName() {
        // JS looks up this module by this name, not by the class name.
        return "NfcManager";
    }

    private void sendEvent(String eventName, WritableMap params) {
        // Goes through RCTDeviceEventEmitter, so JS subscribes by the event-name string.
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    /**
     * @param isStart フォアグランディスパッチを設定する場合はtrue、解除する場合はfalse
     */
    private boolean foregroundDispatcher(boolean isStart) {
        Log.d(TAG, "start");
        // Returns false without touching dispatch when there is no adapter; otherwise returns true
        // after enabling or disabling.
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(reactContext);
        if (adapter == null) {
            return false;
        }
        Activity activity = getCurrentActivity();
        Intent intent = new Intent(activity, activity.getClass());
        // SINGLE_TOP lets a discovered tag reach the existing activity through onNewIntent instead
        // of launching a new instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Mutable so the system can attach the tag extra when it fires this intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE);
        IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        try {
            filter.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException("fail", e);
        }
        // Each inner array lists techs that must all be present, and the outer array offers
        // alternatives, so a tag matches with either NfcB or IsoDep.
        String[][] techListsArray = new String[][]{new String[]{NfcB.class.getName()}
                , new String[]{IsoDep.class.getName()}
        };

        if(isStart){
            // Tags are selected only by the tech lists passed here.
            adapter.enableForegroundDispatch(activity, pendingIntent, null, techListsArray);
        }else{
            adapter.disableForegroundDispatch(activity);
        }
        return true;
    }

    protected String getRcNumber(){
        // Returns the last value set by start or setNumber, or an empty string before either.
        return this.rcNumber;
    }
}

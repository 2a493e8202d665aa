/*
 * Reads a residence card over NFC on a background thread and hands the outcome to an
 * OnTaskCompleted listener as a JSONObject. doInBackground detects the card type and selects the
 * card application. It then authenticates with a key built from the card number, sets up secure
 * messaging, reads the files and packs images, raw byte lists and check flags into JSON. Most
 * failures return a JSON object with error, message and status. An exception that escapes those
 * handlers yields null, which onPostExecute turns into an error object. Progress goes to the
 * listener at fixed points from the worker thread, and onPostExecute then sends 100 or 0 and the
 * result on the UI thread.
 */
package com.quaralia;

import android.graphics.Bitmap;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.obnodex.libjeid.CardType;
import jp.co.obnodex.libjeid.InvalidBACKeyException;
import jp.co.obnodex.libjeid.JeidReader;
import jp.co.obnodex.libjeid.RCKey;
import jp.co.obnodex.libjeid.ResidenceCardAP;
import jp.co.obnodex.libjeid.rc.RCCardEntries;
import jp.co.obnodex.libjeid.rc.RCCardType;
import jp.co.obnodex.libjeid.rc.RCFiles;
import jp.co.obnodex.libjeid.rc.RCPhoto;
import jp.co.obnodex.libjeid.rc.RCSignature;
import jp.co.obnodex.libjeid.util.BitmapARGB;

import org.json.JSONObject;

/**
 * The String progress type goes unused, because progress reaches the listener directly rather than
 * through publishProgress. As an AsyncTask, each instance can be executed only once.
 */
public class RCReaderTask extends AsyncTask<Void, String, JSONObject> {
    private static final String TAG = "RCReaderTask";

    // JeidReaderが取得する Tag
    private Tag mNfcTag;

    /**
     * Called from both the worker thread (progress) and the UI thread (progress and result), so
     * its methods must tolerate either thread.
     */
    private OnTaskCompleted listener;

    /**
     * The card number used to build the RCKey; if it is null or empty, the read ends at once with
     * status 404.
     */
    private String rcNumber;
    /**
     * コンストラクタ.
     *
     * @param listener
     * @param mNfcTag
     * @param rcNumber
     */
    public RCReaderTask(OnTaskCompleted listener, Tag mNfcTag, String rcNumber) {
        this.listener = listener;
        this.mNfcTag = mNfcTag;
        this.rcNumber = rcNumber;
    }

    /**
     * #execute()をコール後、直ちにコールされるメソッドです. UIスレッド上で動作します.
     */
    @Override
    protected void onPreExecute() {
        Log.d(TAG, "onPreExecute");
    }

    /**
     * 非同期処理を実装します.
     *
     * @param params パラメーター(execute()にわたしたもの)
     * @return JSONObejct
     * @see JSONObject
     */
    @Override
    protected JSONObject doInBackground(Void... params) {
        // This outermost try turns any exception not caught deeper, such as a JSONException from
        // an error-path put, into a null result.
        try {
            Log.d(TAG, "#doInBackground()");

            //rcnumber check
            if(rcNumber == null || rcNumber.isEmpty()){
                Log.e("doInBackground", "rc number empty");
                JSONObject obj = new JSONObject();
                obj.put("error", "rc number is empty");
                obj.put("message", "");
                obj.put("status", 404);
                return obj;
            }

            // 在留カードのクレデンシャル.
            final RCKey rcKey = new RCKey(rcNumber);
            // 読取開始時刻
            final long start = System.currentTimeMillis();

            // Only the JeidReader construction and the first progress call sit outside the inner
            // catch-all, so an IOException there is reported as JeidReader error with status 403.
            try {
                // カモンクラスを作る
                final JeidReader je = new JeidReader(mNfcTag);
                // Progress is sent as plain percentages at fixed points (10, 20, 30, 35, 90), and
                // onPostExecute finishes with 100 or 0.
                listener.onTaskCScanning(10);
                try {

                    // カードタイプの判定

                    final CardType ct = je.detectCardType();
                    listener.onTaskCScanning(20);

                    // Any card other than CardType.RC stops here with status 402, before the
                    // residence card application is selected.
                    if (ct != CardType.RC) {
                        JSONObject obj = new JSONObject();
                        obj.put("error", "this card is not Rc card type");
                        obj.put("message", "");
                        obj.put("status", 402);
                        return obj;
                    }

                    // 在留カードのAP選択
                    final ResidenceCardAP rcap = je.selectResidenceCardAP();
                    // The card type is read here, before authentication. It is used later for the
                    // cardType bytes and for the check that adds three more fields.
                    rcap.readCommonData();

                    // カードタイプを読み込む
                    final RCCardType rcCardType = rcap.readCardType();



                    // A wrong key raises InvalidBACKeyException, which is returned as startBAC
                    // error with status 407. Any other exception from startBAC falls to the inner
                    // catch-all.
                    try {
                        // 相互認証
                        rcap.startBAC(rcKey);
                        listener.onTaskCScanning(30);
                    } catch (InvalidBACKeyException e){
                        Log.e(TAG, e.getMessage());
                        JSONObject obj = new JSONObject();
                        obj.put("error", "startBAC error");
                        obj.put("message", e.getMessage());
                        obj.put("status", 407);
                        return obj;
                    }


                    // セキュアメッセージング(SM)の確立
                    try {
                        // Runs after startBAC with the same key. Only an IOException is reported
                        // here, as status 403.
                        rcap.verifySM(rcKey);
                        listener.onTaskCScanning(35);
                    } catch (IOException e ) {
                        Log.e(TAG, e.getMessage());
                        JSONObject obj = new JSONObject();
                        obj.put("error", "verifySM error");
                        obj.put("message", e.getMessage());
                        obj.put("status", 403);
                        return obj;
                    }


                    // 暗号化カードエントリ・顔画像・署名の読み込み.
                    final RCFiles rcfiles = rcap.readFiles();

                    // データ構築
                    JSONObject obj = new JSONObject();


                    //retrieve array card type data

                    listener.onTaskCScanning(90);

                    // Each byte list is stored as the string form of a List<Integer>, not as a
                    // JSON array; for example, bytes 0x01 and 0xFF become "[1, 255]".
                    List<Integer> tempData = new ArrayList<Integer>();
                    if(null != rcCardType.getEncoded())
                    {
                        for(int pos = 0; pos < rcCardType.getEncoded().length; pos++){
                            int unsigned = rcCardType.getEncoded()[pos];
                            // Java bytes are signed, so adding 256 maps -128..-1 onto 128..255;
                            // for example, byte -1 becomes 255.
                            if (unsigned < 0) {
                                unsigned += 256;
                            }
                            tempData.add(unsigned);
                        }
                        //retrieve jsonArray card type value
                        obj.put("cardType", tempData.toString());
                    } else {
                        // When there is no encoding the value is an empty string, so cardType is
                        // present either way.
                        obj.put("cardType", "");
                    }


                    // 表面の画像
                    final RCCardEntries rcCardEntries = rcfiles.getCardEntries();
                    // The PNG bytes are Base64 encoded with Base64.DEFAULT, which inserts line
                    // breaks, and then prefixed to form a data URI.
                    obj.put("frontImage", "data:image/png;base64,"+Base64.encodeToString(rcCardEntries.toPng(), Base64.DEFAULT));


                    // 写真
                    final RCPhoto photo = rcfiles.getPhoto();
                    BitmapARGB data = photo.getPhotoBitmapARGB();

                    // When there is no photo bitmap, portraitPhoto is left out entirely, unlike
                    // the byte fields, which fall back to an empty string.
                    if(data != null){
                        // The pixels are rebuilt as an ARGB_8888 Bitmap and re-encoded as JPEG at
                        // quality 100, matching the image/jpeg prefix below.
                        Bitmap bitmap = Bitmap.createBitmap(data.getData(),data.getWidth(), data.getHeight(),Bitmap.Config.ARGB_8888);
                        ByteArrayOutputStream bs = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bs);
                        obj.put("portraitPhoto", "data:image/jpeg;base64,"+Base64.encodeToString(bs.toByteArray(), Base64.DEFAULT));

                    }


                    //address data
                    List<Integer> addressTempData = new ArrayList<Integer>();
                    // The bytes under this path are stored unparsed as address; a null from get
                    // gives an empty string.
                    byte[] addressByteArray = rcfiles.get("D392F0004F0300000000000000000000/0001");
                    if(addressByteArray != null){
                        for(int pos = 0; pos < addressByteArray.length; pos++){
                            int unsigned = addressByteArray[pos];
                            if (unsigned < 0) {
                                unsigned += 256;
                            }
                            addressTempData.add(unsigned);
                        }
                        //retrieve jsonArray address
                        obj.put("address", addressTempData.toString());
                    } else {
                        obj.put("address", "");
                    }



                    // The three extra files are read only when getType returns "1"; for any other
                    // type, those keys are absent from the result.
                    if("1".equals(rcCardType.getType())){
                        //add comprehensive permission
                        List<Integer> compPerTempData = new ArrayList<Integer>();
                        byte[] compPerByteArray = rcfiles.get("D392F0004F0300000000000000000000/0002");
                        if(compPerByteArray != null){
                            for(int pos = 0; pos < compPerByteArray.length; pos++){
                                int unsigned = compPerByteArray[pos];
                                if (unsigned < 0) {
                                    unsigned += 256;
                                }
                                compPerTempData.add(unsigned);
                            }
                            //retrieve jsonArray comprehensive permission
                            obj.put("comprehensivePermission", compPerTempData.toString());
                        } else {
                            obj.put("comprehensivePermission", "");
                        }



                        //individual permission
                        List<Integer> individPerTempData = new ArrayList<Integer>();
                        // Same unsigned conversion and empty-string fallback as the address bytes.
                        byte[] individPerByteArray = rcfiles.get("D392F0004F0300000000000000000000/0003");
                        if(individPerByteArray != null){
                            for(int pos = 0; pos < individPerByteArray.length; pos++){
                                int unsigned = individPerByteArray[pos];
                                if (unsigned < 0) {
                                    unsigned += 256;
                                }
                                individPerTempData.add(unsigned);
                            }
                            //retrieve jsonArray individual permission
                            obj.put("individualPermission", individPerTempData.toString());
                        } else {
                            obj.put("individualPermission", "");
                        }



                        //update status
                        List<Integer> updateStTempData = new ArrayList<Integer>();
                        // Same conversion again; updateStatus, like the two fields above, exists
                        // only for type "1".
                        byte[] updateStByteArray = rcfiles.get("D392F0004F0300000000000000000000/0004");
                        if(updateStByteArray != null){
                            for(int pos = 0; pos < updateStByteArray.length; pos++){
                                int unsigned = updateStByteArray[pos];
                                if (unsigned < 0) {
                                    unsigned += 256;
                                }
                                updateStTempData.add(unsigned);
                            }
                            //retrieve jsonArray update status
                            obj.put("updateStatus", updateStTempData.toString());
                        } else {
                            obj.put("updateStatus", "");
                        }
                    }


                    //vertification data
                    final RCSignature signature = rcfiles.getSignature();

                    // issuerCheck only reports whether a signature object was read, as the string
                    // "true" or "false"; the signature itself is checked below.
                    if(signature != null){
                        obj.put("issuerCheck",  "true");
                    } else {
                        obj.put("issuerCheck", "false");
                    }


                    // Starts as false, so an IOException during verification yields alteringCheck
                    // "false" plus errorCodeVerify holding the exception text.
                    boolean verifyResult = false;
                    try {
                        // Checks the signature against the card entries and the photo read above.
                        verifyResult = rcap.verifySignature(signature, rcCardEntries, photo);
                    }catch (IOException e) {
                        Log.e(TAG, e.toString());
                        obj.put("errorCodeVerify", e.toString());
                    }

                    if(verifyResult != false) {
                        obj.put("alteringCheck", "true");
                    } else {
                        obj.put("alteringCheck", "false");
                    }

                    return obj;
                } catch( Exception e) {
                    // Any other failure while reading is reported as "rc read error1" with status
                    // 500 and the cause in message.
                    Log.e(TAG, "error", e);
                    JSONObject obj = new JSONObject();
                    obj.put("error", "rc read error1");
                    obj.put("message", e.getMessage());
                    obj.put("status", 500);
                    return obj;
                }
            } catch( IOException e) {
                Log.e(TAG, "error", e);
                JSONObject obj = new JSONObject();
                obj.put("error", "JeidReader error");
                obj.put("message", e.getMessage());
                obj.put("status", 403);

                return obj;
            }
        } catch( Exception e) {
            // A null result passes the failure on to onPostExecute, which reports it as rc read
            // error2 with status 500.
            return null;
        }
    }


    /**
     * #publishProgress()がコールされた時に、呼ばれるメソッドです. UIスレッド上で動作します.
     */
    @Override
    protected void onProgressUpdate(String... values) {
        // Only logs, because progress reaches the listener through onTaskCScanning instead.
        Log.d(TAG, getClass().getSimpleName() + "#onProgressUpdate()");
    }

    /**
     * 結果をリスナーへ渡します. UIスレッド上で動作します.
     *
     * @param obj doInBackgroundからのreturn値をわたします
     */
    @Override
    protected void onPostExecute(JSONObject obj) {
        Log.d(TAG, getClass().getSimpleName() + "#onPostExecute()");
        // A null result means doInBackground hit its outermost catch; progress is reset to 0 and
        // an error object is sent in its place.
        if(obj == null){
            Log.e("onPostExecute", "obj empty");
            try{
                JSONObject errorObj = new JSONObject();
                errorObj.put("error", "rc read error2");
                errorObj.put("message", "");
                errorObj.put("status", 500);

                listener.onTaskCScanning(0);
                listener.onTaskCompleted(errorObj);

            }catch(Exception e){
                // If building the error object fails, the listener gets only the progress reset
                // and no onTaskCompleted call.
                listener.onTaskCScanning(0);
                return;

            }

        } else {
            // Every non-null result, error objects included, gets progress 100; the listener tells
            // success from failure by the error key.
            listener.onTaskCScanning(100);
            listener.onTaskCompleted(obj);
        }
    }
}

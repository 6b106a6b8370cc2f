/*
 * Asks a remote maintenance endpoint whether the app's service is under maintenance and reports
 * the answer through a listener. The constructor fixes the base URL and the lower-cased client id.
 * check and justCheck each build a Retrofit client, fetch the document for that id asynchronously,
 * require return_code 1, decode the hex "contents" field into JSON and pass it with the current
 * time to evaluate. evaluate relies on parseContents for the localized url and message, the window
 * bounds and a pass list of device ids. check may open a modal web view and reports only after it
 * closes, while justCheck returns a JSON summary built by toJson.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.text.TextUtils;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Path;

public class MocaaMaintenance {
    /**
     * The client id becomes the whole relative path after the base URL; encoded = true inserts it
     * without further percent-encoding.
     */
    public interface WebEndPoints {
        @GET("{client_id}")
        Call<String> maintenance(@Path(value = "client_id", encoded = true) String clientId);
    }

    private static final String TAG = MocaaLog.MocaaModule.MocaaMaintenance.toString();
    /**
     * Both fields stay empty strings if the constructor throws, since the exception is only
     * logged.
     */
    private String baseUrl = "";
    private String clientId = "";
    public MocaaMaintenance(boolean useDebug) {
        try {
            // Retrofit requires the resulting base URL to end with a slash.
            baseUrl = "https://" + ApiAddresses.getServerRootAddress("maintenance.welbelor.com/v1/");
            // Reads the client id from the SDK's global config, so the SDK must already hold a
            // config when this object is created.
            clientId = MocaaSDK.getSdk().getConfig().getClientId().toLowerCase();
        }catch (Exception e){
            MocaaLog.logException(TAG, e);
        }
    }

    /**
     * Every path ends in one listener call: the flag is true only when the app may proceed, and on
     * the web view path the call comes from the popup's onClosed.
     */
    public void check(final Activity activity,final MocaaConfig config, final MocaaListener.InitializeListener listener) {

        // A client config without the MAINTENANCE_WEBVIEW_OPEN key skips the network entirely and
        // reports success, whereas justCheck reports an IO error in the same case.
        if(!config.getClientConfig().containsKey("MAINTENANCE_WEBVIEW_OPEN")){
            listener.onResult(MocaaResult.resultFromErrorCode(1), true, "");
            return;
        }

        final boolean webviewOpen = config.getClientConfig().getBoolean("MAINTENANCE_WEBVIEW_OPEN", false);


        // A new Retrofit client is built per call, and its converter yields the body as a String
        // for the hand parsing below.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(new JsonConverterFactory())
                .build();

        WebEndPoints endPoints = retrofit.create(WebEndPoints.class);

        // enqueue runs the request asynchronously, so check returns before the listener is called.
        endPoints.maintenance(clientId).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if(!response.isSuccessful()){
                    // The detail joins status code and reason phrase with no separator, e.g. 503
                    // and "Service Unavailable" give "503Service Unavailable".
                    listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_MAINTENANCE_IO_ERROR), false , response.code() + response.message());
                    return;
                }

                try {
                    JSONObject root = new JSONObject(response.body());
                    // Any return_code other than 1 counts as an IO error; a missing one makes
                    // getInt throw, and the catch below answers instead.
                    if(root.getInt("return_code") !=1 ){
                        listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_MAINTENANCE_IO_ERROR), false , "Response Body return_code : " + root.getInt("return_code") );
                        return;
                    }

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // The server's UTC time is used when present, so the device clock cannot shift
                    // the window. Without it, the device clock is used. Its seven fraction digits
                    // are cut to the three of the milliseconds.
                    String currentDatetime = root.optString("current_datetime", "");
                    // A timestamp that does not fit the pattern makes parse throw, which the catch
                    // below reports as an IO error.
                    long currentTime = currentDatetime.isEmpty() ? System.currentTimeMillis() : sdf.parse(currentDatetime.replaceFirst("(\\.\\d{3})\\d*", "$1")).getTime();
                    // contents is hex text; its decoded bytes become a string in the platform
                    // default charset and hold the JSON that parseContents reads.
                    String contents = new String(CryptoUtil.HexToByte(root.getString("contents")));

                    MaintenanceStatus status = evaluate(contents, currentTime);
                    // A null status (parse failure) is treated the same as no maintenance.
                    if(status == null || !status.active){
                        listener.onResult(MocaaResult.resultFromErrorCode(1), true, "");
                        return;
                    }

                    // The web view opens only when the client config enables it and the document
                    // supplies a url; otherwise the maintenance message is reported at once.
                    if(webviewOpen && status.url.length() > 0) {
                        String url = status.url;

                        List<String> containsClick = new ArrayList<>();
                        containsClick.add("#Rate");
                        containsClick.add("#btnclose");


                        MocaaSDKImp sdkImp =  MocaaSDK.getSdk();
                        MocaaConfig mocaaConfig = sdkImp.getConfig();
                        // Values describing the app, device and session are handed to the web view
                        // along with the url.
                        HashMap<String, String> queryValues = new HashMap<>();
                        queryValues.put("service_code", mocaaConfig.getServiceCode());
                        queryValues.put("uuid", MocaaDevice.getUUID(activity));
                        queryValues.put("session_id", MocaaDevice.getSessionId());
                        queryValues.put("region", mocaaConfig.getMapiLocation());
                        queryValues.put("country", MocaaDevice.getCountryCode().toLowerCase());
                        queryValues.put("lang", MocaaDevice.getLanguageCode());
                        queryValues.put("default_lang", sdkImp.getDefaultLanguageCode());
                        queryValues.put("store_type", mocaaConfig.getStoreTypeName());
                        queryValues.put("os_type", MocaaDevice.getOSType());
                        queryValues.put("app_version", MocaaDevice.getAppVersion(activity));
                        queryValues.put("sdk_version", "4.8.0");
                        MocaaSDK.getSdk().openModalWebView(activity, url,  queryValues,  containsClick, new MocaaListener.PopupListener() {
                            @Override
                            public void onClosed(){
                                // The caller sees the maintenance result only after the user
                                // closes the popup, carrying the message chosen for the device
                                // language.
                                listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_SERVICE_MAINTENANCE), false, status.message);
                            }
                        });
                    }else{
                        listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_SERVICE_MAINTENANCE), false, status.message);
                    }

                } catch (Exception e) {
                    // A failure is sent to the platform log, labelled "webview" here and "check"
                    // in justCheck, and written to the local log before the listener gets an IO
                    // error.
                    MocaaSDK.getSdk().writePlatformLog("CONTENTS", "MAINTENANCE", "ERROR", "webview" ,0, e.getMessage(), "exception", null );
                    MocaaLog.logError(TAG,"Mocaa Exception Maintenance CDN : " + e.getMessage());
                    listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_MAINTENANCE_IO_ERROR), false , e.getMessage());
                }
            }
            @Override
            public void onFailure(Call<String> call, Throwable t) {
                MocaaSDK.getSdk().writePlatformLog("CONTENTS", "MAINTENANCE", "ERROR", "webview" ,0, t.getMessage(), "exception", null );
                MocaaLog.logError(TAG,"Mocaa onFailure Maintenance CDN : " + t.getMessage());
                listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_MAINTENANCE_IO_ERROR), false , t.getMessage());

            }
        });
    }


    /**
     * Runs the same fetch and evaluation as check but shows no UI; the listener receives code 1
     * with the toJson summary, or an IO error result.
     */
    public void justCheck(final MocaaConfig config, final MocaaListener.ApiListener listener) {

        if(!config.getClientConfig().containsKey("MAINTENANCE_WEBVIEW_OPEN")){
            listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_MAINTENANCE_IO_ERROR));
            return;
        }

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(new JsonConverterFactory())
                .build();

        WebEndPoints endPoints = retrofit.create(WebEndPoints.class);

        endPoints.maintenance(clientId).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if(!response.isSuccessful()){
                    listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_MAINTENANCE_IO_ERROR));
                    return;
                }

                try {
                    JSONObject root = new JSONObject(response.body());
                    if(root.getInt("return_code") !=1 ){
                        listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_MAINTENANCE_IO_ERROR));
                        return;
                    }

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String currentDatetime = root.optString("current_datetime", "");
                    long currentTime = currentDatetime.isEmpty() ? System.currentTimeMillis() : sdf.parse(currentDatetime.replaceFirst("(\\.\\d{3})\\d*", "$1")).getTime();
                    String contents = new String(CryptoUtil.HexToByte(root.getString("contents")));

                    MaintenanceStatus status = evaluate(contents, currentTime);
                    // There are three outcomes: active maintenance gives is_open false, a parse
                    // failure gives an IO error, and no maintenance gives is_open true with an
                    // empty message.
                    if(status != null && status.active){
                        listener.onResult(new MocaaApiResult(1, toJson(status), null));
                    }else if(status == null) {
                        listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_MAINTENANCE_IO_ERROR));
                    }else{
                        // Matches what evaluate returns in its inactive cases: empty url and
                        // message.
                        MaintenanceStatus pStatus = new MaintenanceStatus(false , "" , "");
                        listener.onResult(new MocaaApiResult(1, toJson(pStatus), null));
                    }

                } catch (Exception e) {
                    MocaaSDK.getSdk().writePlatformLog("CONTENTS", "MAINTENANCE", "ERROR", "check" ,0, e.getMessage(), "exception", null );
                    MocaaLog.logError(TAG,"Mocaa IOException Maintenance CDN : " + e.getMessage());
                    listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_MAINTENANCE_IO_ERROR));
                }
            }
            @Override
            public void onFailure(Call<String> call, Throwable t) {
                MocaaSDK.getSdk().writePlatformLog("CONTENTS", "MAINTENANCE", "ERROR", "check" ,0, t.getMessage(), "exception", null );
                MocaaLog.logError(TAG,"Mocaa onFailure Maintenance CDN : " + t.getMessage());
                listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_MAINTENANCE_IO_ERROR));

            }
        });
    }


    /**
     * Result of evaluate, whose private fields the enclosing class reads directly; every inactive
     * instance built here carries empty url and message.
     */
    public class MaintenanceStatus {
        private boolean active;
        private String url;
        private String message;
        public MaintenanceStatus(boolean active, String url, String message){
            this.active = active;
            this.url = url;
            this.message = message;
        }
    }

    /**
     * Returns null when the contents fail to parse, and an inactive status for a device on the pass
     * list. The window is inclusive at both ends: start 1000, end 2000 and time 2000 give active.
     */
    private MaintenanceStatus evaluate(String contents, long currentTime){
        HashMap<String, Object> parsed = parseContents(contents);
        if(parsed == null)
            return null;
        // The pass check comes before the window check, so a listed device is never blocked, even
        // inside an active window.
        if(parsed.get("maintenance_pass") != null && (boolean) parsed.get("maintenance_pass"))
            return new MaintenanceStatus(false , "" , "");

        // These casts hold because parseContents puts all five keys with these types whenever it
        // returns a map; the boxed Long values unbox to long.
        boolean active = (boolean) parsed.get("maintenance");
        String url = (String) parsed.get("url");
        String message = (String) parsed.get("message");
        long start = (long) parsed.get("start");
        long end = (long) parsed.get("end");

        // A maintenance flag of false gives an inactive status whatever the window says.
        if(active && currentTime >= start && currentTime <= end){
            return new MaintenanceStatus(true, url, message);
        }

        return new MaintenanceStatus(false , "" , "");
    }

    /**
     * Returns a map with the keys maintenance, url, message, start and end, plus maintenance_pass
     * set to true only on a pass-list match; returns null if the text is not JSON or lacks the url
     * or message object.
     */
    private HashMap<String, Object> parseContents(String contents){

        HashMap<String, Object> parsed = new HashMap<>();
        try {
            JSONObject root = new JSONObject(contents);

            // A missing maintenance flag means no maintenance.
            boolean maintenance = root.optBoolean("maintenance", false);
            // url and message must be JSON objects keyed by language code; getJSONObject throws
            // when either is absent, and the whole parse fails.
            JSONObject urlMap = root.getJSONObject("url");
            // The entry for the device language wins, then the "default" entry, then an empty
            // string; with {"en":"","default":"x"} an English device gets "x", because an empty
            // value also falls back.
            String url = urlMap.optString(MocaaDevice.getLanguageCode(),"");
            if (TextUtils.isEmpty(url))
                url = urlMap.optString("default","");

            JSONObject messageMap = root.getJSONObject("message");
            String message = messageMap.optString(MocaaDevice.getLanguageCode(),"");
            if (TextUtils.isEmpty(message))
                message = messageMap.optString("default","");

            // A missing start or end takes the device clock at parse time in its place.
            long start = root.optLong("start", System.currentTimeMillis());
            long end = root.optLong("end", System.currentTimeMillis());

            parsed.put("maintenance", maintenance);
            parsed.put("url", url);
            parsed.put("message", message);
            parsed.put("start", start);
            parsed.put("end", end);

            // Both ids are lower-cased to match the lower-cased list entries; a null id would
            // throw here, and the outer catch would then make the parse return null.
            String aid = MocaaDevice.getAdvertisingId().toLowerCase();
            String uuid = MocaaDevice.getCachedUUID().toLowerCase();

            JSONArray idlist = new JSONArray();
            // Entries from "adidlist" and "whiteuuidlist" go into one list, and each is compared against
            // the advertising id and the UUID. If a read fails, entries already read are kept.
            try {
                JSONArray sourceList = root.optJSONArray("adidlist");
                if (sourceList != null) {
                    for (int i = 0; i < sourceList.length(); i++) {
                        idlist.put(sourceList.getString(i).toLowerCase());
                    }
                }


                sourceList = root.optJSONArray("whiteuuidlist");
                if (sourceList != null) {
                    for (int i = 0; i < sourceList.length(); i++) {
                        idlist.put(sourceList.getString(i).toLowerCase());
                    }
                }

            }catch (Exception ie) {
                MocaaLog.logWarn(TAG,  ie.toString());
            }

            try {
                // Stops at the first entry equal to either id; with no match, maintenance_pass is
                // never put, which evaluate reads as no pass.
                for (int i = 0; i < idlist.length(); i++) {
                    String id = idlist.getString(i);
                    // An empty entry never matches, so blank values pass no one.
                    boolean passAid = !TextUtils.isEmpty(id) && (aid.equals(id) || uuid.equals(id));
                    if (passAid) {
                        parsed.put("maintenance_pass", true);
                        break;
                    }
                }
            }catch (Exception ie) {
                MocaaLog.logWarn(TAG,  ie.toString());

            }

            return parsed;

        }catch (Exception e) {
            // Any parse failure is logged and becomes a null result for the callers to handle.
            MocaaLog.logError(TAG, e.toString());
        }

        return null;
    }

    /**
     * is_open is the inverse of active; a failed put is logged, and the partly filled object is
     * still returned.
     */
    private JSONObject toJson(MaintenanceStatus status){
        JSONObject result = new JSONObject();
        try {
            result.put("return_code", 1);
            result.put("is_open", !status.active);
            result.put("message", status.message);
            result.put("memo", "");
        }catch (Exception e) {
            MocaaLog.logError(TAG, e.toString());
        }
        return result;
    }
}

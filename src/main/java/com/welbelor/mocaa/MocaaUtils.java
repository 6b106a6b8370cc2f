/*
 * Static helpers with no state besides one separator constant. The developer payload helpers pack
 * a transaction id, a game account number and the client's own payload into one string joined by
 * kSPLIT_WORD, then split it apart again. The other helpers query the package manager and
 * resources, turn exceptions, maps and price strings into text or JSON, send a badge broadcast and
 * clear a domain's web view cookies.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MocaaUtils {

    /**
     * Both the builder and the parsers use this separator, and String.split treats it as a regular
     * expression.
     */
    static final String kSPLIT_WORD = "WMEOBCZAEAN";

     /**
      * Example: "T1", 42 and "abc" give "T1", separator, "42", separator, "abc", which the three
      * parse methods read back as fields 0, 1 and 2.
      */
     public static String makeStoreDeveloperPayload(String transactionId, int gameAccountNo, String clientDeveloperPayload){
        return String.format("%s%s%d%s%s", transactionId, kSPLIT_WORD, gameAccountNo, kSPLIT_WORD, clientDeveloperPayload);
    }

    /**
     * Stores 0 as the account number, which parseGameAccountNo then returns.
     */
    public static String makeStoreDeveloperPayload(String transactionId, String clientDeveloperPayload){
        return makeStoreDeveloperPayload(transactionId, 0, clientDeveloperPayload);
    }



    /**
     * Only checks that the separator appears at least once, not that all three fields are present.
     */
    static boolean validStoreDeveloperPayload(String payload){
        if(TextUtils.isEmpty(payload)){
            return false;
        }

        return payload.contains(kSPLIT_WORD);

    }



    /**
     * payload must be non-null because split is called on it; an empty payload yields "" since
     * split returns one empty field.
     */
    public static String parseTransactionId(String payload){

        String[] words = payload.split(kSPLIT_WORD);
        if(words == null || words.length == 0){
            return "";
        }

        return words[0];

    }

    /**
     * A missing or non-numeric second field gives 0.
     */
    public static int parseGameAccountNo(String payload){
        String[] words = payload.split(kSPLIT_WORD);
        if(words.length <= 1){
            return 0;
        }
        try
        {
            return Integer.parseInt(StringUtil.nullToEmpty(words[1]));
        }catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * An empty client payload is a trailing empty field that split drops, so this returns ""; a
     * client payload that itself contains the separator is cut at its first occurrence.
     */
    public static String parseClientDeveloperPayload(String payload){
        String[] words = payload.split(kSPLIT_WORD);
        if(words.length <= 2){
            return "";
        }
        return words[2];

    }

    public static float dpToPixel(Context context, float dp){
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // No rounding is applied: density 2.0 and 16 dp give 32.0 pixels.
        float fpixels = metrics.density * dp;
        return fpixels;
    }

    public static String toJSONString(Object o){
        Gson gson = new Gson();
        String json = gson.toJson(o);
        return json;
    }

    /**
     * Records the toString and at most the top 10 frames of the exception and of its direct cause
     * only; deeper causes are left out, and a JSON error stops the filling but still returns what
     * was built.
     */
    public static JSONObject exceptionToJson(Throwable e, Map<String, Object> map) {
        JSONObject result = new JSONObject();
        try {
            result.put("message", e.toString());
            JSONArray st = new JSONArray();
            for (int i = 0; i < Math.min(10, e.getStackTrace().length); i++) {
                st.put(e.getStackTrace()[i]);
            }
            result.put("stack", st);

            if(map != null){
                result.put("params", map);
            }

            Throwable exception = e.getCause();
            if(exception != null){
               result.put("cause", exception.toString());

                st = new JSONArray();
                for (int i = 0; i < Math.min(10, exception.getStackTrace().length); i++) {
                    st.put(exception.getStackTrace()[i]);
                }

                result.put("cause_stack", st);
            }

        }catch (Exception ie) {
        }
        return result;
    }

    static String splitPriceWithCurrencySymbol(String priceCurrency){
        if(TextUtils.isEmpty(priceCurrency)){
            return "";
        }

        Pattern pattern = Pattern.compile("\\d{1,}+[.]?+\\d*");
        Matcher matcher = pattern.matcher(priceCurrency);
        // Returns the first run of digits with an optional dot and the digits after it, e.g.
        // "$4.99" gives "4.99"; a string with no digit gives "".
        if (matcher.find()) {
            return matcher.group();
        }else {
            return "";
        }
    }

    static void updateBadge(Context context , String activityName, int count){
        // Broadcasts the count with the package and activity class names as extras; nothing here
        // checks whether any receiver handles it.
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count_package_name",context.getPackageName());
        intent.putExtra("badge_count_class_name",activityName);
        intent.putExtra("badge_count",count);
        context.sendBroadcast(intent);
    }

    static int getDrawableResourceId(Context context, String resourceName){
        // getIdentifier returns 0 when no drawable of that name exists.
        return context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
    }

    static boolean checkExistPackageReceiver(Activity activity, final String name){

        boolean result;

        try{
            // Receivers are matched by full class name, ignoring case; if none are declared,
            // receivers is null, Arrays.asList throws and the catch returns false.
            PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_RECEIVERS);

            List<ActivityInfo> activities = Arrays.asList(pi.receivers);
            result = (new FluentList<>(activities)).contains(new FluentList.Predicate<ActivityInfo>() {
                @Override
                public boolean execute(ActivityInfo info) {
                    return (info.name.equalsIgnoreCase(name));
                }
            });

        }catch (Exception e){
            result = false;
        }

        return result;
    }

    /**
     * Same lookup as checkExistPackageReceiver, applied to the declared services.
     */
    static boolean checkExistPackageService(Activity activity, final String name){

        boolean result;

        try{
            PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SERVICES);

            List<ServiceInfo> serviceInfoList = Arrays.asList(pi.services);
            result = (new FluentList<>(serviceInfoList)).contains(new FluentList.Predicate<ServiceInfo>() {
                @Override
                public boolean execute(ServiceInfo info) {
                    return (info.name.equalsIgnoreCase(name));
                }
            });

        }catch (Exception e){
            result = false;
        }

        return result;
    }

    /**
     * Missing keys yield "" for String, true for Boolean, 0 for Integer and 0.0 for Float; any
     * other class, or any failure such as an app with no meta-data bundle, gives null.
     */
    static <T> T getPackageMetaData(Activity activity, String keyName, Class<T> klass){

        T result = null;
        try{
            ApplicationInfo appInfo;
            appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            if(klass == String.class){
                String metaValue = metaData.getString(keyName, "");
                result = klass.cast(metaValue);
            }else if(klass == Boolean.class){
                Boolean metaValue = metaData.getBoolean(keyName, true);

                result = klass.cast(metaValue);
            }else if(klass == Integer.class){
                int metaValue = metaData.getInt(keyName, 0);
                result = klass.cast(metaValue);
            }else if(klass == Float.class){
                float metaValue = metaData.getFloat(keyName, 0.0f);
                result = klass.cast(metaValue);
            }

        }catch (Exception e){

        }

        return result;
    }


    static int getApplicationIcon(Context context){
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        // Returned when the package lookup fails.
        int defaultIcon = -1;
        try {
            return packageManager.getApplicationInfo(packageName, 0).icon;
        } catch (PackageManager.NameNotFoundException e) {
          return defaultIcon;
        }
    }

    /**
     * Joins key=value pairs with "&" in the HashMap's iteration order, without URL-encoding; a→1
     * and b→2 give "a=1&b=2" or "b=2&a=1", and a null or empty map gives "".
     */
    public static String mapToQueryString(HashMap<String, String> map){
         StringBuilder builder = new StringBuilder();

        if (map == null || map.isEmpty()) {
            return builder.toString();
        }

        List<String> keys = new ArrayList<>(map.keySet());

        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            String value = map.get(key);
            builder.append(key).append("=").append(value);
            if (i < keys.size() - 1) {
                builder.append("&");
            }
        }

        return builder.toString();

    }

    /**
     * 해당 도메인의 쿠키 삭제
     */
    public static void clearCookieWithDomain(Context context, String domain) {

        CookieSyncManager syncManager = CookieSyncManager.createInstance(context);
        syncManager.sync();

        CookieManager cookieManager = CookieManager.getInstance();

        String cookies = cookieManager.getCookie(domain);

        if (cookies == null) {
            return;
        }

        // A string such as "k1=v1; k2=v2" is split into names, and each name is overwritten with
        // an empty value and a past expiry so removeExpiredCookie drops it.
        String[] cookieList = cookies.split(";");

        for (String cookie : cookieList) {
            String[] keyAndValue = cookie.split("=");
            if (keyAndValue.length > 0) {
                String key = keyAndValue[0].trim();
                cookieManager.setCookie(domain, key + "=;expires=Sat, 1 Jan 2000 00:00:01 UTC;");
            }
        }

        cookieManager.removeExpiredCookie();

        // Cookies are refused only during the final sync and accepted again afterwards.
        cookieManager.setAcceptCookie(false);
        syncManager.sync();
        cookieManager.setAcceptCookie(true);

    }

    /**
     * Returns only package names, and the list holds just the packages the platform lets this app
     * see.
     */
    public static List<String> getInstalledPackages(Activity activity) {
        List<String> result = new ArrayList<>();

        List<PackageInfo> packages = activity.getPackageManager().getInstalledPackages(0);

        for (int i = 0; i < packages.size(); i++) {
            PackageInfo pInfo = packages.get(i);
            result.add(pInfo.packageName);
        }
        return result;
    }

    /**
     * Keeps only digits and dots, in order, so "1,234.50 USD" gives "1234.50"; extra dots all
     * stay, and null or empty input gives "".
     */
    public static String forceConvertNumber(String value){
        if (TextUtils.isEmpty(value))
            return "";

        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch(c) {
                case '0': case  '1': case '2': case '3': case '4':
                case '5': case  '6': case '7': case '8': case '9':
                case '.':
                    builder.append(c);
                    break;
            }
        }

        return builder.toString();
    }

    public static boolean isAoPC(Activity activity)
    {
        if (activity.getPackageManager().hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE")) {
            return true;
        }

        return false;
    }

}

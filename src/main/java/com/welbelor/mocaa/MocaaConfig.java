/*
 * Keeps the SDK's settings from two sources: the client Bundle handed to the constructor, which
 * the getters only read, and the app-private SharedPreferences file "WZConfig", which holds values
 * written at run time such as tokens, expiry, last login, permission flags, saved logins and
 * Google billing entries. The constructor copies the Bundle and throws a RuntimeException when any
 * of the five required keys is absent. Only after that check does it open the preferences, so the
 * preference-backed methods work only on a fully constructed instance. Saved logins and billing
 * entries are string sets of JSON objects; each write reads the current set, builds a fresh
 * HashSet and commits it synchronously.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welbelor.mocaa.client.GetPlayGameServiceType;
import com.welbelor.mocaa.client.LoginProviderType;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides a storage for vriouse seetting values from the client.
 *
 */
public class MocaaConfig {
	/**
	 * Copy of the client Bundle that getLaunchBundle hands out; no other method in this class
	 * reads it.
	 */
	private Bundle launchBundle = new Bundle();
	/**
	 * Second copy of the same Bundle, which is the source for the client-setting getters and for
	 * the required-key check.
	 */
	private Bundle clientConfig = new Bundle();
	/**
	 * Null until initPreferences runs at the end of the constructor; all token, login, permission
	 * and billing state is read from and committed to this one file.
	 */
	private SharedPreferences preferences;
    /**
     * Static, so each construction overwrites the value seen by all instances; it holds the
     * package's versionName.
     */
    private static String appVersion;
 
	/**
	 * The steps run in a fixed order: validation needs the copied bundle, and the preferences are
	 * opened only after validation passes, so a missing key throws before any preferences file is
	 * touched.
	 */
	MocaaConfig(Activity activity, Bundle config) {
        try {
            appVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(),0).versionName;
        }catch (PackageManager.NameNotFoundException e1) {
            // Fallback text used when the package manager reports this app's own package name as
            // not found.
            appVersion = "invalid app version";
        }
        copyToBundles(config);
        validateClientConfig();
        initPreferences(activity);
	}
    

    private void copyToBundles(Bundle config) { 
        launchBundle.putAll(config);
        clientConfig.putAll(config);
    }

    /**
     * Adds one login to the saved set under MULTI_AUTH and keeps the entries already there;
     * setMultiLogin replaces the whole set instead, and getMultiLogin turns the entries back into
     * AuthProvider objects.
     */
    public void addMultiLogin(AuthProvider auth) {
        // Android requires that the set returned by getStringSet not be modified, which is why the
        // entries are copied into newMultiAuth before the new one is added.
        Set<String> multiAuth = preferences.getStringSet("MULTI_AUTH", new HashSet<String>());
        Set<String> newMultiAuth = new HashSet<String>();
        SharedPreferences.Editor editor = preferences.edit();
        boolean isSetPrivacy = getIncludeUserPrivacy();

        try{
            String email = "";
            String displayName = "";
            // With INCLUDE_USER_PRIVACY false, email and display name are stored as empty strings,
            // so only the type and the user id identify the login.
            if(isSetPrivacy){
                email = auth.getEmail();
                displayName = auth.getDisplayName();
            }

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("type", auth.getAuthType().getLoginTypeKeyName());
            jsonObj.put("user_id", auth.getUserId());
            jsonObj.put("email", email);
            jsonObj.put("display_name", displayName);

            // Entries are compared as whole JSON strings, so the same user saved again with a
            // different email or display name becomes a second entry rather than replacing the
            // first.
            newMultiAuth.addAll(multiAuth);
            newMultiAuth.add(jsonObj.toString());
        }catch(JSONException e){
            MocaaLog.logError(MocaaLog.MocaaModule.MocaaAuth.toString(), e.getMessage());
        }
        editor.putStringSet("MULTI_AUTH", newMultiAuth);
        editor.commit();
    }
	Bundle getLaunchBundle() {
		return launchBundle;
	}

	Bundle getClientConfig() {
		return clientConfig;
	}

    public void clearMultiLogin(){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet("MULTI_AUTH", new HashSet<String>());
        editor.commit();
    }

	/**
	 * validateClientConfig checks these keys in list order; a new list is built on every call, so
	 * callers may change it freely.
	 */
	ArrayList<String> getRequiredConfigKeys() {
		ArrayList<String> keys = new ArrayList<String>();
		keys.add("CLIENT_ID");
		keys.add("CLIENT_SECRET");
		keys.add("SERVICE_CODE");
		keys.add("SERVER_MODE");
		keys.add("STORE_TYPE");
		return keys;
	}

    GetPlayGameServiceType getPlayGameServiceType() {
        // When nothing has been stored yet, the value of GetPlayGameServiceType.Null is passed to
        // parse.
        int playServiceType = preferences.getInt("GET_PLAY_GAME_SERVICE", GetPlayGameServiceType.Null.toValue());
        return GetPlayGameServiceType.parse(playServiceType);
    }
	
	@Deprecated
	boolean isUsingPlayGameService() {
		// Reads a separate boolean key that is false when unset; setPlayGameServiceType does not
		// write it.
		return preferences.getBoolean("USE_PLAY_GAME_SERVICE", false);
	}

	/**
	 * The nested Bundle is looked up by the provider's toString(). If clientConfig has none under
	 * that name, authConfig is null and getString throws a NullPointerException, so callers need
	 * the provider's bundle to be configured.
	 */
	public String get3rdPartyAuthData(LoginProviderType authProvider, String key) {
		Bundle authConfig = clientConfig.getBundle(authProvider.toString());
		return authConfig.getString(key);
	}
	
	public Bundle get3rdPartyAuthInfo(LoginProviderType authProvider) {
        Bundle config = clientConfig.getBundle(authProvider.toString());
        if (config != null) {
            // Returns a new Bundle built from the nested one, so keys the caller adds or removes
            // do not change clientConfig; null when the provider has no bundle.
            config = new Bundle(config);
        }
        return config;
	}

    /**
     * GetAccessToken.
     * @return  String.
     */
    public String getAccessToken() {
        return preferences.getString("ACCESS_TOKEN", "");
    }

    /**
     * GetAllowMultiAuth.
     * @return  boolean.
     */
    public boolean getAllowMultiAuth() {
        // Bundle.getBoolean yields false when the key is absent or holds a non-boolean value.
        return clientConfig.getBoolean("MOCAA_ALLOW_MULTI_AUTH");
    }

    /**
     * GetAppVersion.
     * @return  String.
     */
    public String getAppVersion() {
        return appVersion;
    }

    /**
     * GetClientId.
     * @return  String.
     */
    public String getClientId() {
        return clientConfig.getString("CLIENT_ID");
    }

    /**
     * GetClientSecret.
     * @return  String.
     */
    public String getClientSecret() {
        return clientConfig.getString("CLIENT_SECRET");
    }

    /**
     * GetCountryCode.
     * @return  String.
     */
    public String getCountryCode() {
        // Unlike getClientId and the other plain getters, this returns an empty string rather than
        // null when the key is absent.
        return clientConfig.getString("MOCAA_COUNTRY_CODE", "");
    }

    /**
     * GetDeviceToken.
     * @return  String.
     */
    public String getDeviceToken() {
        return preferences.getString("DEVICE_TOKEN", "");
    }

    /**
     * GetExpireAt.
     * @return  long.
     */
    public long getExpireAt() {
        // 0 when setExpireAt has never stored an expiry.
        return preferences.getLong("EXPIRE_TIME", 0);
    }

    /**
     * GetFBDefaultPermission.
     * @return  ArrayList<String>.
     */
    public ArrayList<String> getFBDefaultPermission() {
        // Always starts with email and public_profile, then appends each comma-separated entry of
        // FACEBOOK_ADDITIONAL_PERMISSION_LIST as written. For example,
        // "user_friends,user_birthday" gives [email, public_profile, user_friends, user_birthday],
        // and an empty value leaves just the two defaults.
        ArrayList<String> defaultPermission = new ArrayList<String>();
        defaultPermission.add("email");
        defaultPermission.add("public_profile");
        String fbPermissionArray = clientConfig.getString("FACEBOOK_ADDITIONAL_PERMISSION_LIST","");
        if(fbPermissionArray.length()>0){
            // Entries are not trimmed or de-duplicated, and split drops trailing empty pieces, so
            // "a, b," yields "a" and " b".
            String [] permissionArray = fbPermissionArray.split(",");
            for(int i = 0;i <= permissionArray.length-1;++i){
                defaultPermission.add(permissionArray[i]);
            }
        }
        return defaultPermission;
    }

    /**
     * GetGoogleBillingProperty.
     * @param storeProductId    String.
     * @return  HashMap<String, String>.
     */
    public HashMap<String, String> getGoogleBillingProperty(String storeProductId) {
        HashMap resultMap;
        JSONObject jsonObj;
        jsonObj = getGoogleBillingPropertyJson(storeProductId);


        Type type = new TypeToken<HashMap<String, String>>(){}.getType();
        // String.valueOf turns the JSONObject into its JSON text; when no entry matches, the text
        // is "{}", which Gson reads as an empty map.
        resultMap = new Gson().fromJson(String.valueOf(jsonObj), type);
        return resultMap;
    }
    
    /**
     * Returns the first stored entry whose store_product_id field equals storeProductId, or a new
     * empty JSONObject when none does. Entries that fail to parse are skipped, and since the
     * stored set has no defined order, the choice among several matching entries is not fixed.
     */
    public JSONObject getGoogleBillingPropertyJson(String storeProductId) {
        Set<String> payloadSet;
        JSONObject result = new JSONObject();

        try {
            payloadSet = preferences.getStringSet("GOOGLE_BILLING_PROPERTY",
                    new HashSet<String>());
            for (String jsonStr : payloadSet) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);


                    // A null storeProductId makes equals throw inside the inner try, so every
                    // entry is skipped and the empty object is returned.
                    if (storeProductId.equals(jsonObj.optString("store_product_id"))) {
                        return jsonObj;
                    }

                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * GetIncludeUserPrivacy.
     * @return  boolean.
     */
    public boolean getIncludeUserPrivacy() {
        return clientConfig.getBoolean("INCLUDE_USER_PRIVACY");
    }

    /**
     * GetLastGPGOriginalLoginAuthType.
     * @return  LoginProviderType.
     */
    public LoginProviderType getLastGPGOriginalLoginAuthType() {
        // An empty string is passed to parse when setLastGPGOriginalLoginAuthType has saved
        // nothing.
        return LoginProviderType.parse(preferences.getString("LAST_GPG_ORIGINAL_LOGIN_AUTH", ""));
    }

    /**
     * GetLastLoginAuthType.
     * @return  LoginProviderType.
     */
    public LoginProviderType getLastLoginAuthType() {
        return LoginProviderType.parse(preferences.getString("LAST_LOGIN_AUTH", ""));
    }

    /**
     * GetLastLoginGameAccountNo.
     * @return  int.
     */
    public int getLastLoginGameAccountNo() {
        // 0 when setLastLoginGameAccountNo has never run.
        return preferences.getInt("LAST_LOGIN_GAME_ACCOUNT_NO", 0);
    }

    /**
     * GetLastSentSessionTime.
     * @return  long.
     */
    public long getLastSentSessionTime() {
        return preferences.getLong("kLASTSENT_SESSION_TIME", 0);
    }

    /**
     * GetMapiLocation.
     * @return  String.
     */
    public String getMapiLocation() {
        // Reads MOCAA_REGION; null when the client Bundle lacks it.
        return clientConfig.getString("MOCAA_REGION");
    }


    /**
     * Rebuilds one AuthProvider per saved MULTI_AUTH entry through AuthFactory and fills in the
     * user id, email and display name. The vector follows the order of the stored set, which has
     * none, and an empty set gives an empty vector.
     */
    public Vector<AuthProvider> getMultiLogin(Activity activity) {
        Vector<AuthProvider> lastUserAuthList = new Vector<AuthProvider>();
        Set<String> multiAuth = preferences.getStringSet("MULTI_AUTH", new HashSet<String>());
        if (!multiAuth.isEmpty()) {
            for (String auth : multiAuth) {
                try {
                    JSONObject authObj = new JSONObject(auth);
                    String type = authObj.getString("type");
                    String userId = authObj.getString("user_id");
                    // email must be present, or getString throws and the entry is skipped;
                    // display_name is optional and becomes an empty string when missing.
                    String email = authObj.getString("email");
                    String name = authObj.optString("display_name");

                    // type holds the key name that addMultiLogin or setMultiLogin wrote from
                    // getLoginTypeKeyName().
                    AuthProvider provider = AuthFactory.createAuth(activity, LoginProviderType.parse(type));
                    provider.setUserId(userId);
                    provider.setEmail(email);
                    provider.setDisplayName(name);
                    lastUserAuthList.add(provider);

                } catch (JSONException e) {
                }
            }
        }
        return lastUserAuthList;
    }

    /**
     * GetPushNotificationWakeUpDurationTime.
     * @return  int.
     */
    public int getPushNotificationWakeUpDurationTime() {
        // 0 when PUSH_WAKE_UP_DURATION_TIME is absent.
        return clientConfig.getInt("PUSH_WAKE_UP_DURATION_TIME");
    }

    /**
     * GetRefreshToken.
     * @return  String.
     */
    public String getRefreshToken() {
        return preferences.getString("REFRESH_TOKEN", "");
    }

    /**
     * GetSenderId.
     * @return  String.
     */
    public String getSenderId() {
        return clientConfig.getString("PUSH_SENDER_ID");
    }

    /**
     * GetServerMode.
     * @return  String.
     */
    public String getServerMode() {
        return clientConfig.getString("SERVER_MODE");
    }

    /**
     * GetServiceCode.
     * @return  String.
     */
    public String getServiceCode() {
        return clientConfig.getString("SERVICE_CODE");
    }


    /**
     * getStoreInfo.
     * @param storeType	String.
     * @return  Bundle.
     */
    public Bundle getStoreInfo(String storeType) {
        // The nested Bundle keyed by the store type name, copied as in get3rdPartyAuthInfo; null
        // when absent.
        Bundle storeConfig = clientConfig.getBundle(storeType);
        if (storeConfig != null) {
            storeConfig = new Bundle(storeConfig);
        }
        return storeConfig;
    }

    /**
     * GetStoreTypeName.
     * @return  String.
     */
    public String getStoreTypeName() {
        return clientConfig.getString("STORE_TYPE");
    }

    /**
     * GetUseWelbelorSSO.
     * @return  boolean.
     */
    public boolean getUseWelbelorSSO(){
        return clientConfig.getBoolean("WELBELOR_SSO_USE", false);
    }

    /**
     * GetWasLogin.
     * @return  boolean.
     */
    public boolean getWasLogin(){
        return preferences.getBoolean("kMOCAA_WAS_LOGIN", false);
    }

    /**
     * getWelbelorThirdparty.
     * @return  boolean.
     */
    public boolean getWelbelorThirdparty(){
        return clientConfig.getBoolean("WELBELOR_THIRDPARTY", false);
    }

    /**
     * GoogleBillingProperties.
     * @return  Set<String>.
     */
    public Set<String> googleBillingProperties() {
        // The set comes straight from SharedPreferences, and Android requires callers not to
        // modify it; changes go through upsert and remove instead.
        return preferences.getStringSet("GOOGLE_BILLING_PROPERTY", new HashSet<String>());
    }

    /**
     * Check ok already been declared.
     * @param permission    String.
     * @return  boolean.
     */
    public boolean isPermissionDenied(String permission) {
        // The permission string itself is the preference key, so it shares the WZConfig namespace
        // with the fixed keys used here; the result is false until setPermissionDenied stores a
        // value.
        return preferences.getBoolean(permission, false);
    }

    /**
     * IsServiceRegionGroup.
     * @return  boolean.
     */
    public boolean isServiceRegionGroup() {
        return clientConfig.getBoolean("MOCAA_IS_SERVICE_REGION_GROUP", false);
    }

    /**
     * RemoveGoogleBillingProperty.
     * @param storeProductId    String.
     */
    public void removeGoogleBillingProperty(String storeProductId) {
        // Rewrites GOOGLE_BILLING_PROPERTY without the entries whose store_product_id field equals
        // storeProductId. Entries that fail to parse are not copied, so they are dropped as well.
        HashSet<String> newSet = new HashSet<String>();
        JSONObject jsonObj = null;
        String name;
        Set<String> set = null;
        SharedPreferences.Editor editor = null;

        set = preferences.getStringSet("GOOGLE_BILLING_PROPERTY", new HashSet<String>());
        for (String jsonStr : set) {
            try {
                jsonObj = new JSONObject(jsonStr);
                name = jsonObj.optString("store_product_id", "");

                // An entry with no store_product_id compares as the empty string, so it is kept
                // unless storeProductId is empty.
                if (!storeProductId.equals(name)) {
                    newSet.add(jsonStr);
                }
            } catch (JSONException e) {
                // do nothing
            }
        }
        editor = preferences.edit();
        editor.putStringSet("GOOGLE_BILLING_PROPERTY", newSet);
        editor.commit();
    }

    /**
     * SetAccessToken.
     * @param accessToken   String.
     */
    public void setAccessToken(String accessToken) {
        // commit writes synchronously; its success flag is ignored here and in the other setters.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("ACCESS_TOKEN", accessToken);
        editor.commit();
    }

    /**
     * SetDeviceToken.
     * @param deviceToken	String.
     */
    public void setDeviceToken(String deviceToken) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("DEVICE_TOKEN", deviceToken);
        editor.commit();
    }

    /**
     * SetExpireAt.
     * @param expireAt	long.
     */
    public void setExpireAt(long expireAt) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("EXPIRE_TIME", expireAt);
        editor.commit();
    }

    /**
     * SetLastGPGOriginalLoginAuthType.
     * @param loginProvider LoginProviderType.
     */
    public void setLastGPGOriginalLoginAuthType(LoginProviderType loginProvider) {
        SharedPreferences.Editor editor = preferences.edit();
        // Stored as toString() and read back through LoginProviderType.parse in
        // getLastGPGOriginalLoginAuthType.
        editor.putString("LAST_GPG_ORIGINAL_LOGIN_AUTH", loginProvider.toString());
        editor.commit();
    }

    /**
     * SetLastLoginAuthType.
     * @param loginProvider LoginProviderType.
     */
    public void setLastLoginAuthType(LoginProviderType loginProvider) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("LAST_LOGIN_AUTH", loginProvider.toString());
        editor.commit();
    }

    /**
     * SetLastLoginGameAccountNo.
     * @param lastLoginGameAccountNo    int.
     */
    public void setLastLoginGameAccountNo(int lastLoginGameAccountNo) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("LAST_LOGIN_GAME_ACCOUNT_NO", lastLoginGameAccountNo);
        editor.commit();
    }

    /**
     * SetLastSentSessionTime.
     * @param time	long.
     */
    public void setLastSentSessionTime(long time) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("kLASTSENT_SESSION_TIME", time);
        editor.commit();
    }

    /**
     * SetMultiLogin.
     * @param lastUserAuthList Vector<AuthProvider>.
     */
    public void setMultiLogin(Vector<AuthProvider> lastUserAuthList) {
        // Replaces the whole MULTI_AUTH set with the given list, unlike addMultiLogin, which
        // merges; an empty list clears the set just as clearMultiLogin does.
        Set<String> newMultiAuth = new HashSet<String>();
        SharedPreferences.Editor editor = preferences.edit();
        boolean isSetPrivacy = getIncludeUserPrivacy();

        try{
            String email = "";
            String displayName = "";
            for (AuthProvider auth : lastUserAuthList) {
                // email and displayName are declared outside the loop, so with privacy off they
                // stay empty for every entry.
                if(isSetPrivacy){
                    email = auth.getEmail();
                    displayName = auth.getDisplayName();
                }

                JSONObject jsonObj = new JSONObject();
                jsonObj.put("type", auth.getAuthType().getLoginTypeKeyName());
                jsonObj.put("user_id", auth.getUserId());
                jsonObj.put("email", email);
                jsonObj.put("display_name", displayName);

                // Providers whose JSON text is identical collapse into one entry in the set.
                newMultiAuth.add(jsonObj.toString());
            }
        }catch(JSONException e){
            MocaaLog.logError(MocaaLog.MocaaModule.MocaaAuth.toString(), e.getMessage());
        }
        editor.putStringSet("MULTI_AUTH", newMultiAuth);
        editor.commit();
    }

    /**
     * SetPlayGameServiceType.
     * @param playGameServiceType   GetPlayGameServiceType.
     */
    void setPlayGameServiceType(GetPlayGameServiceType playGameServiceType) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("GET_PLAY_GAME_SERVICE", playGameServiceType.toValue());
        editor.commit();
    }

    /**
     * Set program to check ok already been declared.
     * @param permission    String.
     * @param doDeny    boolean.
     */
    public void setPermissionDenied(String permission, boolean doDeny) {
        SharedPreferences.Editor editor = preferences.edit();
        // Uses the permission name as the key, the same key isPermissionDenied reads.
        editor.putBoolean(permission, doDeny);
        editor.commit();
    }


    /**
     * SetRefreshToken.
     * @param refreshToken  String.
     */
    public void setRefreshToken(String refreshToken) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("REFRESH_TOKEN", refreshToken);
        editor.commit();
    }


    /**
     * SetWasLogin.
     * @param wasLogin	boolean.
     */
    public void setWasLogin(boolean wasLogin) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("kMOCAA_WAS_LOGIN", wasLogin);
        editor.commit();
    }

    /**
     * ToStringGoogleBillingProperty.
     * @return  String.
     */
    public String toStringGoogleBillingProperty() {
        // Joins the raw JSON strings with ", " in the set's iteration order; an empty set gives an
        // empty string.
        String text = TextUtils.join(", ",
                preferences.getStringSet("GOOGLE_BILLING_PROPERTY", new HashSet<String>()).toArray());
        return text;
    }

    /**
     * UpsertGoogleBillingProperty.
     * @param storeProductId    String.
     * @param data  HashMap<String, String>.
     */
    public void upsertGoogleBillingProperty(String storeProductId, HashMap<String, String> data) {
        // The map is wrapped in a JSONObject so that each map entry becomes a JSON field.
        upsertGoogleBillingPropertyJson(storeProductId, new JSONObject(data));
    }
    
    /**
     * Removes every stored entry whose store_product_id field equals storeProductId, then adds
     * data. Matching uses the field inside each stored entry, not the parameter, so data needs the
     * same store_product_id for later lookups, replacements and removals to find it.
     */
    public void upsertGoogleBillingPropertyJson(String storeProductId, JSONObject data) {
        Set<String> oldSet = null;
        Set<String> newSet = null;
        String jsonTxt;

        newSet = new HashSet<String>();

        oldSet = preferences.getStringSet("GOOGLE_BILLING_PROPERTY", new HashSet<String>());
        if (oldSet != null) {
            for (String jsonStr : oldSet) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    jsonTxt = jsonObj.optString("store_product_id");

                    // Entries that throw while parsing are not carried over, so every upsert drops
                    // malformed entries.
                    if (!storeProductId.equals(jsonTxt)) {
                        newSet.add(jsonStr);
                    }
                } catch (Exception e) {
                }
            }
        }

        newSet.add(data.toString());
        // Written with a single synchronous commit, like the setters.
        preferences.edit().putStringSet("GOOGLE_BILLING_PROPERTY", newSet).commit();
    }

    /**
     * Throws a RuntimeException that names the first absent key in getRequiredConfigKeys order.
     * For example, with SERVER_MODE and STORE_TYPE both missing, only SERVER_MODE is reported. A
     * key that is present with a null value passes.
     */
    private void validateClientConfig() {
		if (clientConfig == null) {
			throw new RuntimeException("ClientConfig is null!");
		}
		for (String key : getRequiredConfigKeys()) {
			if (!clientConfig.containsKey(key)) {
				throw new RuntimeException("해당설정을 찾을 수 없습니다:" + key);
			}
		}
        }
	private void initPreferences(Activity activity) {
		// MODE_PRIVATE keeps the file to this app; all preference-backed getters and setters in
		// this class share it.
		preferences = activity.getSharedPreferences("WZConfig", Activity.MODE_PRIVATE);
	}
}

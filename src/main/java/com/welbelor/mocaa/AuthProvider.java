/*
 * Abstract base for a login provider: subclasses implement login, logout, disconnect, token lookup
 * and status updates, and record the signed-in user through the protected setters. Callers read
 * the user fields through getters that turn null or empty into "", except getServiceUserId, which
 * returns the raw value. The lifecycle and setup hooks do nothing and the can* checks all answer
 * true until a subclass overrides them. checkInstallApps compares the provider's package list with
 * the packages installed on the device.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public abstract class AuthProvider {
    public static String TAG = MocaaLog.MocaaModule.MocaaAuth.toString();

    /**
     * Starts as NULL and None until a subclass sets them through setAuthType and setStatus.
     */
    private LoginProviderType mAuthType = LoginProviderType.NULL;
    private AuthStatus mStatus = AuthStatus.None;
    private String mUserId = null;
    private String mEmail = null;
    private String mDisplayName = null;
    private String mServiceUserId = null;
    /**
     * Package names checked by checkInstallApps. The list is empty by default, so a provider that
     * never sets one reports None.
     */
    private List<String> mInstallApps = new ArrayList<String>();
    private ErrorLogData mErrorLogData = null;
    private boolean mPersistLogin = false;
    private int mLoadAccountNo = 0;
    private String mLoadPinId = "";
    /**
     * Read by the partner change and overwrite requests, which send it as params.revoke_criteria
     * with null turned into "".
     */
    private String mRevokeCriteria = "";

    /** 앱 설치 유무 */
    public static enum InstallStatus {
        None, Install, Non_Install
    }

    /**
     * Example: with the list [a, b] and only b installed, a misses and b matches, giving Install;
     * with neither installed the result is Non_Install. With an empty list the device is not
     * queried at all.
     */
    public InstallStatus checkInstallApps(Activity activity) {
        if (mInstallApps.size() < 1)
            return InstallStatus.None;
        List<String> packagelist = MocaaUtils.getInstalledPackages(activity);
        for (String check_package : mInstallApps) {
            if (packagelist.contains(check_package))
                return InstallStatus.Install;
        }
        return InstallStatus.Non_Install;
    }

    /** 에러 로그 데이터 */
    public static class ErrorLogData {
        private String type;
        private int error;
        private String desc;
        private String result;
        private JSONObject ext;

        /**
         * Immutable record built by setErrorLogData. The provider keeps only the latest one.
         */
        public ErrorLogData(String _type, int _error, String _desc, String _result, JSONObject _ext) {
            this.type = _type;
            this.error = _error;
            this.desc = _desc;
            this.result = _result;
            this.ext = _ext;
        }

        public String getType() {
            return this.type;
        }

        public int getError() {
            return this.error;
        }

        public String getDesc() {
            return this.desc;
        }

        public String getResult() {
            return this.result;
        }

        public JSONObject getExt() {
            return this.ext;
        }
    }

    public enum AuthStatus {
        None, Initialized, Authenticated, Expired
    }

    /**
     * Clears only the four identity fields. Status, auth type, persist flag, app list and error
     * log keep their values, so a subclass that resets a session must set the status separately.
     */
    protected void clearUserInfo() {
        mUserId = null;
        mEmail = null;
        mDisplayName = null;
        mServiceUserId = null;
    }

    public boolean canDisconnect() {
        return true;
    }

    public boolean canLogin() {
        return true;
    }

    public boolean canLogout() {
        return true;
    }

    public boolean canRefresh() {
        return true;
    }

    public abstract void disconnect(Activity activity, MocaaListener.DisconnectResultListener listener);

    public abstract String getPartnerCode();

    public AuthStatus getStatus() {
        return mStatus;
    }

    public abstract String getToken(Context c);

    /**
     * Null and empty both read as "", so callers cannot tell an unset id from an empty one.
     */
    public String getUserId() {
        return TextUtils.isEmpty(mUserId) ? "" : mUserId;
    }

    public LoginProviderType getAuthType() {
        return mAuthType;
    }

    public String getDisplayName() {
        return TextUtils.isEmpty(mDisplayName) ? "" : mDisplayName;
    }

    public String getEmail() {
        return TextUtils.isEmpty(mEmail) ? "" : mEmail;
    }

    /**
     * Unlike the other user getters, this can return null.
     */
    public String getServiceUserId() {
        return mServiceUserId;
    }

    /**
     * The list is kept as given, not copied. It must not be null, because checkInstallApps
     * calls size() on it.
     */
    protected void setAppList(List<String> value) {
        mInstallApps = value;
    }

    protected void setAuthType(LoginProviderType value) {
        mAuthType = value;
    }

    protected void setDisplayName(String value) {
        mDisplayName = value;
    }

    protected void setEmail(String value) {
        mEmail = value;
    }

    protected void setServiceUserId(String value) {
        mServiceUserId = value;
    }

    protected void setStatus(AuthStatus value) {
        mStatus = value;
    }

    protected void setUserId(String value) {
        mUserId = value;
    }

    public void initialize(Activity activity) {
    }

    public abstract void login(Activity activity, MocaaListener.LoginResultListener listener);

    public void setupParams(JSONObject params) {
    }

    public abstract void logout(Activity activity, MocaaListener.LogoutResultListener listener);

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onStart(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void release() {

    }

    public abstract void updateStatus(Activity activity);

    public boolean getPersistLogin() {
        return mPersistLogin;
    }
    
    protected void setPersistLogin(boolean value) {
        mPersistLogin = value;
    }

    protected void setLoadAccountNo(int loadAccountNo) {
        this.mLoadAccountNo = loadAccountNo;
    }

    /**
     * Each call replaces the previous record. getErrorLogData returns null until the first call.
     */
    protected void setErrorLogData(String type, int error, String desc, String result, JSONObject ext) {
        mErrorLogData = new ErrorLogData(type, error, desc, result, ext);
    }

    public ErrorLogData getErrorLogData() {
        return this.mErrorLogData;
    }

    public int getLoadAccountNo() {
        return this.mLoadAccountNo;
    }

    protected void setLoadPinId(String loadPinId) {
        this.mLoadPinId = loadPinId;
    }

    public String getLoadPinId() {
        return this.mLoadPinId;
    }

    public String getRevokeCriteria() {
        return mRevokeCriteria;
    }

    public void setRevokeCriteria(String revokeCriteria) {
        this.mRevokeCriteria = revokeCriteria;
    }

}

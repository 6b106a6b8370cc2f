/*
 * Signs a player in using only the device ID given at construction, with no network or UI step.
 * login fails with 100201 when that ID is null or empty. Otherwise it stores the ID as the user
 * id, with empty email and name, and marks the provider Authenticated. logout and disconnect both
 * clear the user info, mark the provider Expired and always report success. The device ID also
 * serves as the token.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;

import org.json.JSONObject;

public class GuestAuthProvider extends AuthProvider {
	private String deviceId;

	GuestAuthProvider(String deviceId){
		this.deviceId = deviceId;
	}

	@Override
	public void initialize(Activity activity){
		super.initialize(activity);
		setAuthType(LoginProviderType.GUEST);
		updateStatus(activity);
	}

	@Override
	public void setupParams(JSONObject param){
	}

	@Override
	public void release(){
		super.release();
	}

	@Override
	public void login(Activity activity, MocaaListener.LoginResultListener listener){
		// TextUtils.isEmpty treats both null and "" as missing.
		if(TextUtils.isEmpty(deviceId)){
			MocaaLog.logError(TAG, "DeviceID is NULL");
			listener.onResult(MocaaAuthResult.resultFromErrorCode(100201), null, null, null);
		}else{
			setUserId(deviceId);
			setEmail("");
			setDisplayName("");
			setStatus(AuthStatus.Authenticated);
			listener.onResult(MocaaAuthResult.resultFromSuccess(), getUserId(), getEmail(), getDisplayName());
		}
	}

	@Override
	public void logout(Activity activity, MocaaListener.LogoutResultListener listener){
		clearUserInfo();
		setStatus(AuthStatus.Expired);
		listener.onResult(MocaaAuthResult.resultFromSuccess());
	}

	@Override
	public void disconnect(Activity activity, MocaaListener.DisconnectResultListener listener){
		clearUserInfo();
		setStatus(AuthStatus.Expired);
		listener.onResult(MocaaAuthResult.resultFromSuccess());
	}

	@Override
	public boolean canDisconnect() {
		return true;
	}

	/**
	 * Left empty, so the status changes only through login, logout and disconnect; the call made
	 * in initialize has no effect.
	 */
	@Override
	public void updateStatus(Activity activity){

	}

	@Override
	public String getToken(Context mContext){
		// Returns the ID given at construction, which may be null or empty.
		return deviceId;
	}

	@Override
	public String getPartnerCode() {
		return "PTN007";
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent){

	}
}

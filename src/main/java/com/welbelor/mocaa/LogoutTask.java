/*
 * Runs a provider logout inside the ApiRequestBase flow. Its token-request hook is overridden to
 * call the provider's logout instead of fetching a token, and the cancel listener receives the
 * outcome.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

class LogoutTask extends ApiRequestBase {
	private AuthProvider authProvider;
	private Activity activity;
	private MocaaListener.CancelPartnerListener cancelListener;
	
	public LogoutTask(Activity activity, AuthProvider authProvider, MocaaListener.CancelPartnerListener listener) {
		this.activity = activity;
		this.authProvider = authProvider; 
		this.cancelListener = listener;
	}
	
	
	@Override
	protected void requestAccessToken()
	{
		final MocaaSDKImp mocaaSDK = MocaaSDK.getSdk();

		// With no provider there is nothing to log out. Any pending login state is released, and
		// the listener gets error code 100205.
		if (authProvider == null) {
			mocaaSDK.releasePendingAuth(); // 대기 중인 로그인 상태 완료
			cancelListener.onResult(MocaaResult.resultFromErrorCode(100205));
			return;
		}
		
		authProvider.logout(activity, new MocaaListener.LogoutResultListener() {
			@Override public void onResult(MocaaAuthResult authResult) {
				// Success is reported whatever authResult the provider returns.
				cancelListener.onResult(MocaaResult.Success);
			}
		});
	}
}

/*
 * Sends each unlockAchievement result, labelled unlockAchievement.async and keyed by request id,
 * to MocaaSDK.logResult, then forwards it to the caller's ApiListener.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

class UnlockAchievementCallback implements MocaaListener.ApiListener
{
	final int requestId;
	final MocaaListener.ApiListener listener;

	UnlockAchievementCallback(int requestId, MocaaListener.ApiListener listener)
	{
		this.requestId = requestId;
		this.listener = listener;
	}

	@Override
	public void onResult(MocaaApiResult result)
	{
		// A null result throws here before forwarding.
		MocaaSDK.logResult(requestId, "unlockAchievement.async(" + result.toString() + ")");
		listener.onResult(result);
	}
}

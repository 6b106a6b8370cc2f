/*
 * Forwards displayAchievements results to the caller's ApiListener after reporting them to
 * MocaaSDK.logResult under the displayAchievements.async label with the request id.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

class DisplayAchievementsCallback implements MocaaListener.ApiListener
{
	final int requestId;
	final MocaaListener.ApiListener listener;

	DisplayAchievementsCallback(int requestId, MocaaListener.ApiListener listener)
	{
		this.requestId = requestId;
		this.listener = listener;
	}

	@Override
	public void onResult(MocaaApiResult result)
	{
		// result must be non-null for toString() to succeed.
		MocaaSDK.logResult(requestId, "displayAchievements.async(" + result.toString() + ")");
		listener.onResult(result);
	}
}

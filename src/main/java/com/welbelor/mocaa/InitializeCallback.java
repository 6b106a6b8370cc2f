/*
 * Wraps an InitializeListener: the result, the isOpen flag and the maintenance text are written
 * into one log line for MocaaSDK.logResult, then all three are forwarded unchanged.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

class InitializeCallback implements MocaaListener.InitializeListener
{
	final int requestId;
	final MocaaListener.InitializeListener listener;

	InitializeCallback(int requestId, MocaaListener.InitializeListener listener)
	{
		this.requestId = requestId;
		this.listener = listener;
	}

	@Override
	public void onResult(MocaaResult result, boolean isOpen, String maintainInfo)
	{
		// result needs to be non-null for toString(); isOpen and maintainInfo are concatenated
		// directly, so a null maintainInfo shows as "null".
		MocaaSDK.logResult(requestId, "initialize(result: " + result.toString() + ", isOpen: " + isOpen + ", mtnc: " + maintainInfo);
		listener.onResult(result, isOpen, maintainInfo);
	}
}

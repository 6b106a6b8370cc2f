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
	public void onResult(MocaaResult arg1, boolean arg2, String arg3)
	{
		// All three values are logged under the labels result, isOpen and mtnc. The listener
		// receives them in the same order, unchanged.
		MocaaSDK.logResult(requestId, "initialize(result: " + arg1.toString() + ", isOpen: " + arg2 + ", mtnc: " + arg3);
		listener.onResult(arg1, arg2, arg3);
	}
}

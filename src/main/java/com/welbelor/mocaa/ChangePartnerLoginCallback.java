package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

class ChangePartnerLoginCallback implements MocaaListener.LoginApiListener
{
	final int requestId;
	final MocaaListener.LoginApiListener listener;

	ChangePartnerLoginCallback(int requestId, MocaaListener.LoginApiListener listener)
	{
		this.requestId = requestId;
		this.listener = listener;
	}

	@Override
	public void onResult(MocaaApiResult arg1, String arg2, String arg3)
	{
		// This uses the same changePartner label as ChangePartnerCallback. Only requestId
		// separates the two in the log.
		MocaaSDK.logResult(requestId, "changePartner(" + arg1.toString() + ")");
		listener.onResult(arg1, arg2, arg3);
	}
}

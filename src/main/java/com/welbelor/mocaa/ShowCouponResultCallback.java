/*
 * Relays both CouponListener events to the wrapped listener after logging them with the request
 * id: closes as showCoupon, results as showCoupon.onResult plus the result's text.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaCouponResult;
import com.welbelor.mocaa.result.MocaaListener;

class ShowCouponResultCallback implements MocaaListener.CouponListener
{
	final int requestId;
	final MocaaListener.CouponListener listener;

	ShowCouponResultCallback(int requestId, MocaaListener.CouponListener listener)
	{
		this.requestId = requestId;
		this.listener = listener;
	}

	@Override
	public void onClosed()
	{
		MocaaSDK.logResult(requestId, "showCoupon");
		listener.onClosed();
	}

	@Override
	public void onResult(MocaaCouponResult arg)
	{
		// A null arg is logged as "null" and still forwarded.
		MocaaSDK.logResult(requestId, "showCoupon.onResult(" + arg + ")");
		listener.onResult(arg);
	}
}

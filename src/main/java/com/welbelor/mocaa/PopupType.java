package com.welbelor.mocaa;

/**
 * Lists nine popup kinds as plain enum constants, with no fields or methods.
 */
public enum PopupType
{
	NOTICE,
	EVENT,
	CS,
	FAQ,
	COUPON,
	BANNER,
	POSTBOX,
	COMMUNITY,
	OVERLAY_COMMUNITY,
}

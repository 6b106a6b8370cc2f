/*
 * Builds a BinaryUploadRequest by passing the activity, file name, data and listener straight to
 * its constructor.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaListener;

public class UploadBinaryRequestFactory {
	public static BinaryUploadRequest makeUploadBinaryRequest(Activity activity,
			String fileName, String data, MocaaListener.ApiListener listener){
		return new BinaryUploadRequest(activity, fileName, data, listener);
	}
}

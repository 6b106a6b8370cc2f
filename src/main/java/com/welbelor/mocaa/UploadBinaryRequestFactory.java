package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaListener;

/**
 * Builds a BinaryUploadRequest with the arguments passed through unchanged.
 */
public class UploadBinaryRequestFactory {
	public static BinaryUploadRequest makeUploadBinaryRequest(Activity activity,
			String filePath, String requestBody, MocaaListener.ApiListener listener){
		return new BinaryUploadRequest(activity, filePath, requestBody, listener);
	}
}

/*
 * Wraps a FirebaseAnalytics instance taken from the activity given to the constructor, and offers
 * event logging in two ways: with a Bundle the caller builds, or with one key and a typed value
 * packed into a new Bundle. The app instance id arrives asynchronously. requestAppInstanceId must
 * be called first, and native code learns through OnAppInstanceIdReady when getAppInstanceId has a
 * value.
 */
package com.garvidor.ds.FirebaseService;

import android.app.NativeActivity;
import android.os.Bundle;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseServiceAnalytics {
	private FirebaseAnalytics mFirebaseAnalytics;
	/**
	 * Stays null until the asynchronous request succeeds; a failed request leaves it unchanged and
	 * sends no native callback.
	 */
	private String mAppInstanceId;
	
	public FirebaseServiceAnalytics(NativeActivity activity) {
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
	}
	
	public void logImpression(Bundle params) {		
		mFirebaseAnalytics.logEvent("ad_impression", params);
	}
	
	public void requestAppInstanceId() {
		mFirebaseAnalytics.getAppInstanceId().addOnCompleteListener(new OnCompleteListener<String>() {
	            @Override
	            public void onComplete(Task<String> task) {
	                if (task.isSuccessful()) {
	                    mAppInstanceId = task.getResult();
						// Runs only after the field is set, so the native side can read the id
						// through getAppInstanceId once notified.
						OnAppInstanceIdReady();
	                }
	            }
        });
	}
	
	public String getAppInstanceId(){
		return mAppInstanceId;
	}

	public void logEvent(String eventName, Bundle params) {
		mFirebaseAnalytics.logEvent(eventName, params);
	}

	public void logEvent_String(String eventName, String key, String value) {
		Bundle params = new Bundle();
		params.putString(key, value);

		mFirebaseAnalytics.logEvent(eventName, params);
	}

	public void logEvent_Integer(String eventName, String key, int value) {
		Bundle params = new Bundle();
		// The int is widened to long, so the parameter is stored with the same type
		// logEvent_LongInteger uses.
		params.putLong(key, value);

		mFirebaseAnalytics.logEvent(eventName, params);
	}

	public void logEvent_LongInteger(String eventName, String key, long value) {
		Bundle params = new Bundle();
		params.putLong(key, value);

		mFirebaseAnalytics.logEvent(eventName, params);
	}

	public void logEvent_Float(String eventName, String key, float value) {
		Bundle params = new Bundle();
		params.putFloat(key, value);

		mFirebaseAnalytics.logEvent(eventName, params);
	}

	public void setDefaultEventParameters(Bundle params) {
		mFirebaseAnalytics.setDefaultEventParameters(params);
	}

	private static native void OnAppInstanceIdReady();
}

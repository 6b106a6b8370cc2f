/*
 * Holds one process-wide FirebaseServiceAnalytics, created by the first initialize call; later
 * calls are ignored even with another activity, and analyticsModule returns null until initialize
 * has run.
 */
package com.garvidor.ds.FirebaseService;

import android.app.NativeActivity;

public class FirebaseServiceCore {
	private static final String UNREAL_ENGINE_5_GAME_ACTIVITY = "com.epicgames.unreal.GameActivity";
	
	private static boolean bInitialize = false;
	private static FirebaseServiceAnalytics analytics;
	
	public static void initialize(NativeActivity activity) {
		if(bInitialize == false) {			
			analytics = new FirebaseServiceAnalytics(activity);
			
			bInitialize = true;
		}
	}
	
	public static FirebaseServiceAnalytics analyticsModule() { return analytics; }
}

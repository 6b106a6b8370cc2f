/*
 * Static factory methods that build the SDK's device, push-notification, tag and push-open request
 * objects. Each method takes an Activity, an ApiListener and the arguments for its call, and only
 * calls the matching constructor. Nothing here runs a request, so the caller must run the returned
 * object for anything to be sent. The listener passed in is the one that later receives the
 * outcome.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaListener;

public class ApiRequestFactory {
	
	public static DeviceRegistrationRequest makeRegistDeviceRequest(Activity activity, MocaaListener.ApiListener listener) {

		return new DeviceRegistrationRequest(activity, listener);
	}

    /**
     * identityKey is passed through unchanged, just as in makeUpdatePushNotificationRequest.
     */
    public static GetPushNotificationRequest makeGetPushNotificationRequest(Activity activity,
                                                                                   String identityKey,
                                                                             MocaaListener.ApiListener listener) {
        return new GetPushNotificationRequest(activity, identityKey, listener);
    }

    /**
     * The account number and pin id reach UpdateDeviceApiTask in the order given here.
     */
    public static UpdateDeviceApiTask makeUpdateDeviceRequest(Activity activity,
                                                         int gameAccountNo,
                                                         String pinId,
                                                         MocaaListener.ApiListener listener) {
        return new UpdateDeviceApiTask(activity, gameAccountNo, pinId, listener);
    }

    public static RegisterTagTask makeRegistTagRequest(Activity activity, String tag, MocaaListener.ApiListener listener) {
        return new RegisterTagTask(activity, tag, listener);
    }

    public static DeleteGcmTagRequest makeDeleteTagRequest(Activity activity, String tag, MocaaListener.ApiListener listener) {
        return new DeleteGcmTagRequest(activity, tag, listener);
    }

    public static DeleteDeviceRequest makeDeleteDeviceRequest(Activity activity, String pushId, MocaaListener.ApiListener listener) {
        return new DeleteDeviceRequest(activity, listener);
    }

    public static UpdatePushNotificationRequest makeUpdatePushNotificationRequest(Activity activity,
                                                                                  String identityKey,
                                                                                  MocaaListener.ApiListener listener) {
        return new UpdatePushNotificationRequest(activity, identityKey, listener);
    }

    public static PushOpenRequest makeOpenLogRequest(Activity activity, int pushNo, MocaaListener.ApiListener listener) {
        return new PushOpenRequest(activity, pushNo, listener);
    }

    /**
     * The four permission flags are passed to the constructor in the same order, so swapping any
     * two arguments changes which setting is sent.
     */
    public static SetPushNotificationRequest makeSetPushNotificationRequest(Activity activity,
                                                                      boolean pushAllowed,
                                                                      boolean gamePushAllowed,
                                                                      boolean nightPushAllowed,
                                                                      boolean customPushAllowed,
                                                                      MocaaListener.ApiListener listener) {
        return new SetPushNotificationRequest(activity, pushAllowed, gamePushAllowed, nightPushAllowed, customPushAllowed, listener);
    }

    public static DeleteDeviceRequest makeDeleteDeviceRequest(Activity activity, MocaaListener.ApiListener listener) {
        return new DeleteDeviceRequest(activity, listener);
    }

}

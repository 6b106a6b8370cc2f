// Stand-in for Firebase Instance ID's InstanceIdResult: the result of FirebaseInstanceId.getInstanceId().
package com.google.firebase.iid;

/**
 * The real result also has getId(), which is missing here.
 */
public interface InstanceIdResult {
    String getToken();
}

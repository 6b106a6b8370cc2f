// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService; deliver() hands a push to a service as FCM would.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Map;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Delivers a push to an attached service; the install's token is announced through onNewToken first, once. */
    public static void deliver(FirebaseMessagingService service, String from, Map<String, String> data, String notificationBody) {
        SharedPreferences prefs = service.getSharedPreferences("com.google.firebase.iid.stand-in", Context.MODE_PRIVATE);
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        // onNewToken fires only here, just before a push, while the real service calls it as soon
        // as a new token is made.
        if (!token.equals(prefs.getString("announced", null))) {
            prefs.edit().putString("announced", token).commit();
            service.onNewToken(token);
        }
        service.onMessageReceived(new RemoteMessage(from, data, notificationBody));
    }
}

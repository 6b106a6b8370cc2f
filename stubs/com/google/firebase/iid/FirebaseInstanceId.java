// Stand-in for Firebase Instance ID: hands out this install's push token (made once, kept in the app's preferences).
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static String memoryToken;

    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId();
    }

    public Task<InstanceIdResult> getInstanceId() {
        final String token = token(ActivityThread.currentApplication());
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getToken() {
                return token;
            }
        });
    }

    private static synchronized String token(Application app) {
        SharedPreferences prefs = app == null ? null
                : app.getSharedPreferences("com.google.firebase.iid.stand-in", Context.MODE_PRIVATE);
        String token = prefs != null ? prefs.getString("token", null) : memoryToken;
        if (token == null) {
            SecureRandom random = new SecureRandom();
            byte[] id = new byte[16];
            byte[] secret = new byte[96];
            random.nextBytes(id);
            random.nextBytes(secret);
            int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
            // The token is made locally from random bytes and never comes from a server, unlike
            // the real token, which Firebase issues and may rotate.
            token = Base64.encodeToString(id, flags) + ":" + Base64.encodeToString(secret, flags);
            if (prefs != null) {
                prefs.edit().putString("token", token).commit();
            } else {
                memoryToken = token;
            }
        }
        return token;
    }
}

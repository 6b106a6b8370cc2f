/*
 * Plays the game's activity. config builds the Bundle the SDK is handed. The lifecycle overrides
 * forward each event to the SDK: after the framework's call on the way up, and before it on the
 * way down. The SDK thus sees the activity already started and resumed, and not yet paused,
 * stopped or destroyed.
 */
package com.welbelor.dragonsword.google.cbt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.welbelor.mocaa.MocaaSDK;

/**
 * The game's part: builds the SDK config, and forwards its lifecycle and activity results to the
 * SDK as a game must. The commands themselves are run by ExampleRun.
 */
public class GameActivity extends Activity {
    /** The config a game hands to MocaaSDK.initialize; the system property config.KEY sets or overrides KEY. */
    public static Bundle config() {
        Bundle config = new Bundle();
        config.putString("CLIENT_ID", "dragonsword-android");
        config.putString("CLIENT_SECRET", "example-client-secret");
        config.putString("SERVICE_CODE", "DS");
        config.putString("SERVER_MODE", "SERVER_LIVE");
        config.putString("STORE_TYPE", "playstore");
        config.putString("MOCAA_REGION", "kr");
        config.putString("MOCAA_COUNTRY_CODE", "KR");
        // Every system property named config.KEY is copied over the defaults, with substring(7)
        // dropping the seven characters of "config.". -Dconfig.SERVER_MODE=X replaces a default
        // string, while -Dconfig.DEBUG=true adds a boolean, since only "true" and "false" become
        // booleans.
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("config.")) {
                String value = System.getProperty(name);
                if (value.equals("true") || value.equals("false")) {
                    config.putBoolean(name.substring(7), Boolean.parseBoolean(value));
                } else {
                    config.putString(name.substring(7), value);
                }
            }
        }
        return config;
    }

    @Override
    protected void onStart() {
        super.onStart();
        MocaaSDK.onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MocaaSDK.onResume(this);
    }

    @Override
    protected void onPause() {
        MocaaSDK.onPause(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        MocaaSDK.onStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        MocaaSDK.release(this);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent); // a tapped push arrives here; the game hands it to MocaaSDK.handlePushNotification
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Host's deliverResult also reaches this override, because its reflective call on
        // Activity's method still dispatches to the subclass.
        MocaaSDK.onActivityResult(this, requestCode, resultCode, data);
    }
}

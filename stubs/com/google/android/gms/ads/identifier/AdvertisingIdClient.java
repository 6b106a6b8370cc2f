// Stand-in for Google Play services' AdvertisingIdClient: one advertising id, made once per process and kept.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {
    private static final Info INFO = new Info(UUID.randomUUID().toString());

    /**
     * Returns one id made per process and never blocks or throws, whereas the real call must run
     * off the main thread and can fail.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        return INFO;
    }

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}

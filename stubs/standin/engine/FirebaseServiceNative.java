// Stand-in for the game engine's native side (stubs/native/firebaseservice.c): reads back what its
// OnAppInstanceIdReady kept, so a run or a test can show that the callback came and what id it read.
package standin.engine;

public final class FirebaseServiceNative {
    private FirebaseServiceNative() {
    }

    /** The id the last OnAppInstanceIdReady read through analyticsModule().getAppInstanceId(), or null. */
    public static native String lastAppInstanceId();

    /** How many times OnAppInstanceIdReady was called. */
    public static native int appInstanceIdReadyCount();
}

// Stand-in for appcompat's AppCompatActivity (its resources cannot be linked here): the
// ComponentActivity of androidx.activity, which gives the activity-result API the SDK uses.
package androidx.appcompat.app;

import androidx.activity.ComponentActivity;

/**
 * Unlike appcompat's class, there is no FragmentActivity in between, so there is no support
 * fragment manager here.
 */
public class AppCompatActivity extends ComponentActivity {
}

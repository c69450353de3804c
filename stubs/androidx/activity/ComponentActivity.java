// Stand-in for AndroidX's ComponentActivity, which no registry here serves: a plain Activity.
package androidx.activity;

import android.app.Activity;

public class ComponentActivity extends Activity {
}

package androidx.fragment.app;

import android.app.Activity;

/**
 * Stand-in for androidx.fragment's FragmentActivity, which no registry here serves: only the type
 * that IntentIntegrator names, so that its class links. This app hosts no fragments.
 */
public class FragmentActivity extends Activity {
}

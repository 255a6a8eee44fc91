package androidx.fragment.app;

import android.content.Intent;

/**
 * Stand-in for androidx.fragment's Fragment, which no registry here serves: only the members that
 * IntentIntegrator calls, each handed on to the hosting activity. This app hosts no fragments.
 */
public class Fragment {
    private FragmentActivity host;

    public final FragmentActivity getActivity() {
        return host;
    }

    public void startActivity(Intent intent) {
        // host is never set, so this always throws NullPointerException, unlike androidx, which
        // throws IllegalStateException for an unattached fragment.
        host.startActivity(intent);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        host.startActivityForResult(intent, requestCode);
    }
}

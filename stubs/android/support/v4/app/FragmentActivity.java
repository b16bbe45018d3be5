package android.support.v4.app;

import android.app.Activity;

/** Stand-in for the support library's FragmentActivity, handing on to the framework's fragments. */
public class FragmentActivity extends Activity {
    /**
     * Each call gives a new wrapper, whereas the support library returns the same manager every
     * time.
     */
    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }
}

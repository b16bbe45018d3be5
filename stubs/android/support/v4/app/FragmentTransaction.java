package android.support.v4.app;

/** Stand-in for the support library's FragmentTransaction over the framework's one. */
public class FragmentTransaction {
    private final android.app.FragmentTransaction transaction;

    FragmentTransaction(android.app.FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        transaction.replace(containerViewId, fragment);
        return this;
    }

    public int commitAllowingStateLoss() {
        return transaction.commitAllowingStateLoss();
    }
}

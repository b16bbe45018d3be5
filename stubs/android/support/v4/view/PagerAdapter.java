package android.support.v4.view;

/** Stand-in for the support library's PagerAdapter: the framework's internal PagerAdapter. */
public abstract class PagerAdapter extends com.android.internal.widget.PagerAdapter {
}

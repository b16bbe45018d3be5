package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the support library's ViewPager: the framework's internal ViewPager, which takes
 * one page listener, plus the support library's list of them.
 */
public class ViewPager extends com.android.internal.widget.ViewPager {
    private final List<OnPageChangeListener> listeners = new ArrayList<>();

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set here as the only fan-out to the list; a later setOnPageChangeListener would replace
        // it and silence the list, unlike the support library, where both get every event.
        super.setOnPageChangeListener(new OnPageChangeListener() {
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                for (OnPageChangeListener l : new ArrayList<>(listeners)) {
                    l.onPageScrolled(position, offset, offsetPixels);
                }
            }

            public void onPageSelected(int position) {
                for (OnPageChangeListener l : new ArrayList<>(listeners)) {
                    l.onPageSelected(position);
                }
            }

            public void onPageScrollStateChanged(int state) {
                for (OnPageChangeListener l : new ArrayList<>(listeners)) {
                    l.onPageScrollStateChanged(state);
                }
            }
        });
    }

    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    public void removeOnPageChangeListener(OnPageChangeListener listener) {
        listeners.remove(listener);
    }
}

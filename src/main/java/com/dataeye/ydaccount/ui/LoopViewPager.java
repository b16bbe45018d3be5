/*
 * A ViewPager that loops. The caller's adapter is wrapped in PagerAdapterWrapper, which adds one
 * extra page before and one after the real pages when there are two or more. Callers work in real
 * positions: setCurrentItem shifts them by one into virtual positions, and getCurrentItem maps
 * back. internalPageListener, registered with the base ViewPager in the constructor, watches for
 * scrolling that settles on an extra edge page and jumps without animation to the matching real
 * page. It then re-sends scroll, selection and state events in real positions to the listeners
 * kept in pageListeners, which are never registered with the base ViewPager.
 */
package com.dataeye.ydaccount.ui;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class LoopViewPager extends ViewPager {
    /**
     * Null when no adapter is set.
     */
    private PagerAdapterWrapper wrapperAdapter;
    /**
     * Listeners that receive real positions; the base ViewPager itself only knows
     * internalPageListener.
     */
    List<OnPageChangeListener> pageListeners;

    private OnPageChangeListener internalPageListener = new OnPageChangeListener() {
        // Offset from the previous onPageScrolled call. A jump needs two settled calls in a row.
        private float lastOffset = -1;
        // The last real page announced. A silent edge jump that lands on the same real page is
        // therefore not announced a second time.
        private float lastSelectedPage = -1;

        @Override
        public void onPageScrollStateChanged(int state) {
            if (wrapperAdapter != null) {
                int position = LoopViewPager.super.getCurrentItem();
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    // When the pager goes idle on virtual 0 or on the last virtual page, it jumps
                    // without animation to the same real page in the middle. With three real
                    // pages, idle at virtual 4 maps to real 0 and moves to virtual 1, and idle at
                    // virtual 0 maps to real 2 and moves to virtual 3.
                    if (position == 0 || position == wrapperAdapter.getCount() - 1) {
                        setCurrentItem(wrapperAdapter.getRealPosition(position), false);
                    }
                }
            }
            dispatchPageScrollStateChanged(state);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Without an adapter, the raw position is reported with zero offset, and position 0 is
            // reported once the offset is past halfway.
            if (wrapperAdapter == null) {
                lastOffset = positionOffset;
                if (positionOffset > 0.5) {
                    dispatchPageScrolled(0, 0, 0);
                } else {
                    dispatchPageScrolled(position, 0, 0);
                }
            } else {
                int realPosition = wrapperAdapter.getRealPosition(position);
                // Here count is the index of the last virtual page, not the number of pages.
                int count = wrapperAdapter.getCount() - 1;
                // once scrolling has settled on one of the extra edge pages, jump to its real page
                if (positionOffset == 0 && lastOffset == 0 && count != 0 && (position == 0 || position == count)) {
                    setCurrentItem(realPosition, false);
                }
                this.lastOffset = positionOffset;
                // For the last real page the offset is not passed on, because the page after it is
                // real page 0. Past halfway, listeners see page 0; otherwise they see the last
                // page, in both cases with no offset. With three real pages, scrolling from real 2
                // at offset 0.7 reports (0, 0, 0).
                if (realPosition != wrapperAdapter.getRealCount() - 1) {
                    dispatchPageScrolled(realPosition, positionOffset, positionOffsetPixels);
                } else {
                    if (positionOffset > .5) {
                        dispatchPageScrolled(0, 0, 0);
                    } else {
                        dispatchPageScrolled(realPosition, 0, 0);
                    }
                }
            }
        }


        @Override
        public void onPageSelected(int position) {
            int realPosition = wrapperAdapter.getRealPosition(position);
            if (lastSelectedPage != realPosition) {
                lastSelectedPage = realPosition;
                dispatchPageSelected(realPosition);
            }
        }
    };

    /**
     * Maps a virtual position to a real one: virtual 1 is real 0, virtual 0 wraps to the last real
     * page, and virtual count+1 wraps to 0. With count 3, virtual 0 gives 2, 1 gives 0, 3 gives 2
     * and 4 gives 0. With one real page or none, every position maps to 0.
     */
    static int toRealPosition(int position, int count) {
        if (count <= 1) {
            return 0;
        }
        return (position - 1 + count) % count;
    }

    /**
     * Converts real to virtual by stepping past the extra page at virtual 0.
     */
    static int toVirtualPosition(int position) {
        return position + 1;
    }

    public LoopViewPager(Context context) {
        this(context, null);
    }

    public LoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registers on the base class directly, because this class's addOnPageChangeListener only
        // stores into pageListeners.
        super.addOnPageChangeListener(internalPageListener);
    }

    private void dispatchPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (pageListeners != null) {
            int count = pageListeners.size();

            for (int i = 0; i < count; i++) {
                OnPageChangeListener listener = pageListeners.get(i);
                if (listener != null) {
                    listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }
        }
    }

    private void dispatchPageSelected(int position) {
        if (pageListeners != null) {
            int count = pageListeners.size();

            for (int i = 0; i < count; i++) {
                OnPageChangeListener listener = pageListeners.get(i);
                if (listener != null) {
                    listener.onPageSelected(position);
                }
            }
        }
    }

    private void dispatchPageScrollStateChanged(int state) {
        if (pageListeners != null) {
            int count = pageListeners.size();

            for (int i = 0; i < count; i++) {
                OnPageChangeListener listener = pageListeners.get(i);
                if (listener != null) {
                    listener.onPageScrollStateChanged(state);
                }
            }
        }
    }

    /**
     * Stored here so the listener is called with real positions. The same listener may be added
     * twice, and null entries are skipped at dispatch.
     */
    public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        if (pageListeners == null) {
            pageListeners = new ArrayList<ViewPager.OnPageChangeListener>();
        }
        pageListeners.add(listener);
    }

    /**
     * Clears only the external listeners; internalPageListener stays registered with the base
     * class.
     */
    public void clearOnPageChangeListeners() {
        if (pageListeners != null) {
            pageListeners.clear();
        }
    }

    @Override
    public PagerAdapter getAdapter() {
        // Returns the caller's adapter rather than the wrapper, so callers see the real page
        // count.
        return wrapperAdapter != null ? wrapperAdapter.adapter : null;
    }

    @Override
    public int getCurrentItem() {
        // The real position of the base pager's current page, or 0 when there is no adapter.
        return wrapperAdapter != null ? wrapperAdapter.getRealPosition(super.getCurrentItem()) : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // When there is a child and a dimension's spec size is 0 or equals the WRAP_CONTENT
        // constant, that dimension becomes the first child's measured size in EXACTLY mode. The
        // other dimension keeps the spec it was given.
        if (getChildCount() > 0) {
            int newWidth = widthMeasureSpec;
            int newHeight = heightMeasureSpec;
            int measureSpecWidth = MeasureSpec.getSize(widthMeasureSpec);
            int measureSpecHeight = MeasureSpec.getSize(heightMeasureSpec);
            View child = getChildAt(0);
            child.measure(widthMeasureSpec, heightMeasureSpec);
            if (measureSpecWidth == ViewGroup.LayoutParams.WRAP_CONTENT || measureSpecWidth == 0) {
                newWidth = MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), MeasureSpec.EXACTLY);
            }
            if (measureSpecHeight == ViewGroup.LayoutParams.WRAP_CONTENT || measureSpecHeight == 0) {
                newHeight = MeasureSpec.makeMeasureSpec(child.getMeasuredHeight(), MeasureSpec.EXACTLY);
            }
            widthMeasureSpec = newWidth;
            heightMeasureSpec = newHeight;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void removeOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        if (pageListeners != null) {
            pageListeners.remove(listener);
        }
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        // Passing null clears the wrapper as well.
        this.wrapperAdapter = adapter != null ? new PagerAdapterWrapper(adapter) : null;
        super.setAdapter(wrapperAdapter);
        // Starts on real page 0, which is virtual 1, so an extra page sits on each side for
        // looping.
        setCurrentItem(0, false);
    }

    @Override
    public void setCurrentItem(int item) {
        // Takes a real position and scrolls smoothly to its virtual page.
        super.setCurrentItem(toVirtualPosition(item), true);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(toVirtualPosition(item), smoothScroll);
    }

    @Override
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        // Removing first keeps a single registration when the same listener is set twice. Other
        // listeners already in pageListeners are kept.
        removeOnPageChangeListener(listener);
        addOnPageChangeListener(listener);
    }

    /**
     * Wraps a {@link PagerAdapter} and adds one extra page on each side of the
     * real pages so that paging can loop. Virtual positions are mapped to real
     * positions before calling the wrapped adapter; the items at virtual
     * positions 1 and the real count are cached on destroy and reused by
     * {@code instantiateItem()}.
     */
    private static class PagerAdapterWrapper extends PagerAdapter {
        /**
         * The caller's adapter, which getAdapter returns.
         */
        final PagerAdapter adapter;
        /**
         * Keyed by virtual position. notifyDataSetChanged replaces it with an empty array.
         */
        private SparseArray<Object> cachedItems = new SparseArray<Object>();

        PagerAdapterWrapper(PagerAdapter adapter) {
            this.adapter = adapter;
        }

        int getRealCount() {
            return adapter.getCount();
        }

        int getRealPosition(int position) {
            return toRealPosition(position, adapter.getCount());
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            int realCount = getRealCount();
            // Virtual 1 is real 0, and virtual realCount is the last real page, which are the
            // pages next to the extra edge pages. Their objects are kept instead of being passed
            // to the wrapped adapter's destroyItem.
            if (position == 1 || position == realCount) {
                cachedItems.put(position, object);
            } else {
                adapter.destroyItem(container, getRealPosition(position), object);
            }
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            adapter.finishUpdate(container);
        }

        @Override
        public int getCount() {
            int realCount = getRealCount();
            // Adds two extra pages only when looping is possible: 3 real pages give 5, while 1
            // gives 1 and 0 gives 0.
            return realCount > 1 ? realCount + 2 : realCount;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Any position not found in the cache asks the wrapped adapter for the mapped real
            // page; for example, with 3 real pages, virtual 4 instantiates real 0.
            int realPosition = getRealPosition(position);
            Object object = cachedItems.get(position);
            if (object != null) {
                // A cached object is handed out once and then removed from the cache.
                cachedItems.remove(position);
            } else {
                object = adapter.instantiateItem(container, realPosition);
            }
            return object;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return adapter.isViewFromObject(view, object);
        }

        @Override
        public void notifyDataSetChanged() {
            // Cached pages may no longer match the data, so the cache is dropped before the base
            // class notifies observers.
            cachedItems = new SparseArray<Object>();
            super.notifyDataSetChanged();
        }

        @Override
        public void restoreState(Parcelable bundle, ClassLoader classLoader) {
            adapter.restoreState(bundle, classLoader);
        }

        @Override
        public Parcelable saveState() {
            return adapter.saveState();
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            adapter.setPrimaryItem(container, position, object);
        }

        @Override
        public void startUpdate(ViewGroup container) {
            adapter.startUpdate(container);
        }
    }
}

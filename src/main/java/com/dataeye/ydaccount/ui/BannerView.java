/*
 * Builds a banner from a LoopViewPager that fills the frame and a ViewPagerIndicator pinned at
 * bottom centre. When the BannerView styleable resolves, it reads auto-advance, interval and
 * indicator visibility from the styled attributes. setDataList installs an adapter that asks the
 * ViewFactory for each page view on demand, so setViewFactory must come first. start posts the
 * advance Runnable on this view's message queue, the Runnable re-posts itself every interval, and
 * detaching from the window removes it.
 */
package com.dataeye.ydaccount.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dataeye.ydaccount.util.DensityUtils;
import com.dataeye.ydaccount.util.ResourceHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A looping banner: one page per item, made by the ViewFactory, with a dot indicator, moving to the
 * next page every bvInterval milliseconds while bvIsAuto is set.
 */
public class BannerView<T> extends FrameLayout {
    /**
     * Called for each page the pager instantiates; the adapter adds the returned view to parent
     * itself, so the view must come back without a parent.
     */
    public interface ViewFactory<T> {
        View makeView(T item, int pos, ViewGroup parent);
    }

    private final LoopViewPager viewPager;
    private final ViewPagerIndicator indicator;
    private boolean isAuto = true;
    private int interval = 3000;
    private ViewFactory<T> viewFactory;
    private List<T> dataList = new ArrayList<T>();

    /**
     * Steps one page forward and re-posts itself, so once posted it runs every interval ms until
     * removeCallbacks(advance) in start or onDetachedFromWindow.
     */
    private final Runnable advance = new Runnable() {
        @Override
        public void run() {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            postDelayed(this, interval);
        }
    };

    public BannerView(Context context) {
        this(context, null);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        boolean indicatorVisible = true;
        // The styleable array is looked up by name at runtime; when attrs is null or the array
        // does not resolve, the field defaults (auto on, 3000 ms, indicator shown) stay.
        int[] styleable = ResourceHelper.getStyleableArray("BannerView");
        if (attrs != null && styleable != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, styleable);
            isAuto = a.getBoolean(ResourceHelper.getStyleableId("BannerView_bvIsAuto"), isAuto);
            interval = a.getInt(ResourceHelper.getStyleableId("BannerView_bvInterval"), interval);
            indicatorVisible = a.getBoolean(ResourceHelper.getStyleableId("BannerView_bvIndicatorVisible"), true);
            a.recycle();
        }
        viewPager = new LoopViewPager(context, null);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicator = new ViewPagerIndicator(context);
        LayoutParams indicatorParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // 8 dp lifts the dots off the bottom edge; on a density 2.0 screen that is 16 px.
        indicatorParams.bottomMargin = DensityUtils.dpToPx(context, 8);
        indicator.setVisibility(indicatorVisible ? VISIBLE : GONE);
        addView(indicator, indicatorParams);
    }

    public void setViewFactory(ViewFactory<T> viewFactory) {
        this.viewFactory = viewFactory;
    }

    public void setDataList(List<T> dataList) {
        // The list is held by reference, and getCount and instantiateItem read it live through
        // BannerView.this.dataList.
        this.dataList = dataList;
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return BannerView.this.dataList.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // viewFactory is used here without a check, so setViewFactory must be called
                // before the pager builds its first page.
                View view = viewFactory.makeView(BannerView.this.dataList.get(position), position, container);
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // object is the view that instantiateItem returned, which is why isViewFromObject
                // can use a plain identity test.
                container.removeView((View) object);
            }
        });
        // Rebinds the indicator to the pager each time a new adapter is set.
        indicator.setupWithViewPager(viewPager);
    }

    /** Starts moving through the pages when bvIsAuto is set and there is more than one. */
    public void start() {
        // Clears any pending advance first, so calling start twice never doubles the rate.
        removeCallbacks(advance);
        // With zero or one item, or auto off, start only cancels and leaves the banner still.
        if (isAuto && dataList.size() > 1) {
            postDelayed(advance, interval);
        }
    }

    public int getCurrentItem() {
        return viewPager.getCurrentItem();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the pending advance ends the self-reposting loop once the view leaves the
        // window.
        removeCallbacks(advance);
        super.onDetachedFromWindow();
    }
}

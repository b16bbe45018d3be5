/*
 * Draws a centered row of pageCount identical dots, with one selected dot on top whose x position
 * slides between dots as the pager scrolls. setupWithViewPager reads the page count and registers
 * pageChangeListener, which stores the current position and the fractional offset and then
 * redraws. onMeasure sizes the view to the dot row and stores contentWidth, which onDraw uses for
 * centering, so a layout pass must run before drawing. Dot size, spacing and drawables come from
 * the chained setters and must be set before the first draw.
 */
package com.dataeye.ydaccount.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * the view shows a number of dots which indicate the current position of ViewPager.
 *
 */
public class ViewPagerIndicator extends View {

    /**
     * Sizes in pixels; each one is 0 until its setter is called.
     */
    private int dotSpacing;
    private int dotWidth;
    private int dotHeight;
    /**
     * Both drawables are set together by setDotDrawables or setDotColors, and one of those must be
     * called before the first draw.
     */
    private Drawable normalDot;
    private Drawable selectedDot;

    /**
     * Taken from the adapter in setupWithViewPager. With a LoopViewPager this is the real page
     * count, because its getAdapter returns the wrapped adapter.
     */
    private int pageCount;
    private int currentPosition;
    /**
     * The fraction of the way to the next page, as reported by onPageScrolled.
     */
    private float positionOffset = 0;

    public ViewPagerIndicator(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {

    }

    /**
     * Takes effect at the next measure and draw; this setter does not request a layout itself.
     */
    public ViewPagerIndicator setDotSpacing(int px){
        this.dotSpacing = px;
        return this;
    }

    public ViewPagerIndicator setDotSize(int width, int height){
        this.dotWidth = width;
        this.dotHeight = height;
        return this;
    }

    public ViewPagerIndicator setDotDrawables(@NonNull Drawable normalDot, @NonNull Drawable selectedDot){
        this.normalDot = normalDot;
        this.selectedDot = selectedDot;
        return this;
    }

    /**
     * A filled, antialiased oval whose size comes from the bounds set in onDraw.
     */
    Drawable createDotDrawable(@ColorInt int color){
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        drawable.getPaint().setColor(color);
        drawable.getPaint().setAntiAlias(true);
        return drawable;
    }

    public ViewPagerIndicator setDotColors(@ColorInt int normalDotColor, @ColorInt int selectedDotColor){
        this.normalDot = createDotDrawable(normalDotColor);
        this.selectedDot = createDotDrawable(selectedDotColor);
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // count is the save level to restore once every dot is drawn into the offscreen layer.
        int count = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);

        // dx is the step between the left edges of neighboring dots.
        int dx = dotWidth + dotSpacing;
        int left = (getWidth()-contentWidth)/2;
        int top = (getHeight() - dotHeight)/2;

        // Both drawables share one size and are placed by translating the canvas, not by changing
        // their bounds.
        normalDot.setBounds(0, 0, dotWidth, dotHeight);
        selectedDot.setBounds(0, 0, dotWidth, dotHeight);
        for(int i = 0 ; i < pageCount ; i++){
            canvas.save();
            canvas.translate(i * dx + left, top);
            normalDot.draw(canvas);
            canvas.restore();
        }

        canvas.save();
        // Places the selected dot. With dotWidth 10, dotSpacing 6 and offset 0.5 from page 1, it
        // sits at left + 16 × 1.5 = left + 24, halfway between dots 1 and 2.
        canvas.translate(left + dx * (currentPosition + positionOffset), top);
        selectedDot.draw(canvas);
        canvas.restore();

        canvas.restoreToCount(count);
    }

    int contentWidth = 0;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Width of the dot row: 3 pages of width 10 with spacing 6 give 30 + 12 = 42; one page
        // gives the dot width, and no pages give 0.
        if(pageCount>1) contentWidth = pageCount * dotWidth + (pageCount-1) * dotSpacing;
        else if(pageCount == 1) contentWidth = dotWidth;
        else contentWidth = 0;

        // The given measure specs are ignored, and the view is sized to the dot row and dot
        // height.
        setMeasuredDimension(contentWidth, dotHeight);
    }

    /**
     * Moves the selected dot without resetting positionOffset, so any offset left over from
     * scrolling still shifts it.
     */
    public void setPosition(int position){
        this.currentPosition = position;
        invalidate();
    }

    public void setupWithViewPager(ViewPager viewPager){
        // The adapter must already be set on the pager, and the count is read only at this point.
        pageCount = viewPager.getAdapter().getCount();
        // Removing first means that calling this twice leaves a single registration.
        viewPager.removeOnPageChangeListener(pageChangeListener);
        viewPager.addOnPageChangeListener(pageChangeListener);
        // Asks for a new layout so onMeasure recomputes contentWidth for the new count.
        requestLayout();
    }

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            currentPosition = position;
            ViewPagerIndicator.this.positionOffset = positionOffset;
            invalidate();
        }

        @Override
        public void onPageSelected(int position) {
            currentPosition = position;
            // A selection clears the offset, so the selected dot lands exactly on the chosen
            // page's dot.
            positionOffset = 0;
            invalidate();
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

}

/*
 * A ListView that keeps its own measured height but sets its width to the widest child row found
 * while measuring; setListWidth can set that width directly.
 */
package com.dataeye.ydaccount.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class WrapListView extends ListView {

    /**
     * Carried over between measure passes, so it holds the largest width seen until setListWidth
     * sets another value.
     */
    private int maxChildWidth = 0;// 记录最宽item的宽度

    public WrapListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WrapListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int w, int h) {
        super.onMeasure(w, h);
        // keep the list's own measured height, widen it to the widest item
        int height = getMeasuredHeight();

        // Measures only the rows currently attached as children, using the list's own specs.
        measureChildren(w, h);// 对每个item测量
        for(int i=0;i<getChildCount();i++) {
            View item = getChildAt(i);
            int width = item.getMeasuredWidth();// 测量item宽度
            maxChildWidth = Math.max(maxChildWidth, width);
        }
        setMeasuredDimension(maxChildWidth, height);
    }

    /**
     * Sets the width used by the next measure, which still grows if a child is wider. It also
     * prints "setWidth" to standard output.
     */
    protected void setListWidth(int w) {
        maxChildWidth = w;
        System.out.println("setWidth");
    }
}

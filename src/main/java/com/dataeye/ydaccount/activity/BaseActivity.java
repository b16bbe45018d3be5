package com.dataeye.ydaccount.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Base of the SDK's activities: builds the screen in initView when the activity is created.
 */
public abstract class BaseActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView runs after super.onCreate, so the activity is ready for setContentView.
        initView();
    }

    public abstract void initView();
}

package com.dataeye.ydaccount.listener;

import android.support.v4.app.Fragment;

/**
 * Implemented by the login activity: the fragments ask it to change screens.
 */
public interface LoginFragmentListener {
    /**
     * Fragments call these to change screens without knowing the activity.
     */
    void startFragment(Fragment fragment);

    void handleBack(boolean finishActivity);

    void onLoginDismissed();

    void onBackToLogin();
}

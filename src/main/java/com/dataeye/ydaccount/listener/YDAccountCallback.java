package com.dataeye.ydaccount.listener;

import com.dataeye.ydaccount.YDAccountModel;

/**
 * What the login dialog reports to the game. callbackType is one of YDAccount's CALLBACK_TYPE_*.
 */
public interface YDAccountCallback {
    void onSuccess(int callbackType, YDAccountModel accountModel);

    void onCancel();

    /**
     * callbackType takes the same CALLBACK_TYPE_* values as in onSuccess.
     */
    void onError(int errorCode, int callbackType, String errorMessage);
}

package com.dataeye.ydaccount;

/**
 * Told of the account that was left when the player switches account from the account centre.
 */
public interface YDAccountSwitchCallback {
    /**
     * accountModel is the account being left, not the one switched to.
     */
    void callback(YDAccountModel accountModel);
}

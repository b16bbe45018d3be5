package com.tencent.mm.sdk.modelbase;

/** Stand-in for the WeChat SDK: WeChat's answer; errCode 0 is success, -2 cancelled. */
public abstract class BaseResp {
    /**
     * Only errCode; WeChat's BaseResp also carries errStr, transaction and openId.
     */
    public int errCode;

    public abstract int getType();
}

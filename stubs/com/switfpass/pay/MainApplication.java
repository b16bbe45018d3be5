package com.switfpass.pay;

/** Stand-in for the SwiftPass plug-in: its trade types. */
public class MainApplication {
    public static final String WX_APP_TYPE = "pay.weixin.app";
    public static final String PAY_WX_WAP = "pay.weixin.wap";
    public static final String PAY_QQ_WAP = "pay.qq.wap";
}

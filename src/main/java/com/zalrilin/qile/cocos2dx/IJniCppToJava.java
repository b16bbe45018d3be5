package com.zalrilin.qile.cocos2dx;

/**
 * Calls made from the cocos2d-x native layer into Java. Implementations may be called off the UI
 * thread and must switch to it themselves for any view work.
 */
public interface IJniCppToJava {

	/**
	 * 检测更新
	 * 
	 * @param url
	 */
	public void updateVersion(String url);

	/**
	 * 打开WebView视图
	 */
	public void openWebView(String webUrl, int x, int y, int width, int height);

	/**
	 * 移除WebView视图
	 */
	public void removeWebView();

	/**
	 * 打开视频
	 * 
	 * @param movieName
	 *            视频名称
	 */
	public void playVideo(String movieName);

	/**
	 * 获取平台版本号
	 * 
	 * @return 平台的版本号
	 */
	public int getPlatformVersionCode();

	/**
	 * 获取平台版本名
	 * 
	 * @return 平台的版本名
	 */
	public String getPlatformVersionName();

	/**
	 * 获取当前的安装版本号
	 *
	 * @return 当前版本号
	 */
	public int getCurrentVersionCode();

	/**
	 * 返回Wifi或者Mac地址
	 * 
	 * @return
	 */
	public String GetDeviceMac();

	/**
	 * 网络是否可用
	 * 
	 * @return
	 */
	public boolean isNetworkAvailable();

	/**
	 * wifi是否可用
	 * 
	 * @return
	 */
	public boolean isWifiAvailable();

	/**
	 * 获取差异资源的下载路径
	 * 
	 * @return
	 */
	public String getDiffResourcePath();

	/**
	 * 下载剩余的更新包
	 */
	public void DownloadSurplusPack();

	/**
	 * 跳入到应用市场或者浏览器
	 * 
	 * @param URL
	 */
	public void openURL(String URL);

	/**
	 * 是否使用平台SDK
	 * 
	 * @return
	 */
	boolean userSDK();

	/**
	 * 平台等级提升
	 * 
	 * @param level
	 */
	void PlatformLevelUp(final int level);

	/**
	 * 平台登陆
	 * 
	 * @param isChangeUser
	 *            是否是切换账号
	 */
	void PlatformLogin(boolean isChangeUser);

	/**
	 * 切换账号账号
	 */
	void changeAccount();

	/**
	 * 平台更新昵称
	 * 
	 * @param userKey
	 * @param nickName
	 */
	void PlatformUpdateNickName(final int userKey, final String nickName);

	/**
	 * 平台游戏退出
	 */
	void PlatformExitGame();

	/**
	 * 分享游戏
	 * 
	 * @param title
	 * @param titleUrl
	 * @param type
	 */
	void shareGame(String type, String title, String titleUrl, String attachPicUri, String shareContent);

	/**
	 * 显示离开游戏的提示对话框
	 */
	boolean showExitGameAlert();

	/**
	 * 平台登录服务器
	 * 
	 * @param strInfo
	 */
	void PlatformLoginServer(String strInfo);

	/**
	 * 获取时间戳
	 * 
	 * @return --------时间戳
	 */
	String getTimeStamp();

	/**
	 * 获取token
	 * 
	 * @return --------token
	 */
	String getToken();

	/**
	 * 平台充值的结果
	 * 
	 * @param result
	 *            成功或失败
	 * @param errorMessage
	 *            错误的异常描述
	 */
	void PlatformRechargeResult(boolean result, String errorMessage);
	
	/**
	 * 清除平台缓存信息
	 */
	void clearPlatformLoginInfo();

	/**
	 * 获取平台openid
	 * 
	 * @return openid字符串
	 */
    String getOpenID();
	
	/**
	 * 打开固定金额充值界面
	 * @param ratio     产品的配置哈希表,字符串类型
	 */
	void rechargeFixedGem(String ratio);
	
	/**
	 * 充值结果回调
	 * 
	 * @param result 
	 */
	void rechargeResultCallback(int result, String orderid, final int gameResult);

	
	/**
	 * Requests a garbage collection; the BaseKot implementation does this on a background thread
	 * and logs memory around it.
	 */
	void gameGC();
	
	/**
	 * Shows a native crash message to the user in a dialog; the BaseKot implementation posts this
	 * to the UI thread.
	 */
	void KOTCrash(String msg);
}

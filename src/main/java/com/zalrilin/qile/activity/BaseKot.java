/*
 * Serves as the base Android activity for a Cocos2d-x game and carries out requests from the
 * native engine through the IJniCppToJava methods. At creation it builds a platform SDK object by
 * reflection and stores itself in static fields, so runnables and helpers use that instance as
 * their Context. Requests that touch views or dialogs (update download, web view, video, browser
 * link, crash dialog) are posted to the UI thread. Video playback ends with the view removed and
 * JniHelper.playVideoCallback posted to the GL thread. Query methods return version, network and
 * device values read through utility classes.
 */
package com.zalrilin.qile.activity;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.dataeye.ydaccount.util.DeviceUtils;
import com.dataeye.ydaccount.util.NetworkUtils;
import com.dataeye.ydaccount.util.PackageUtils;
import com.zalrilin.qile.JniHelper;
import com.zalrilin.qile.cocos2dx.IJniCppToJava;
import com.zalrilin.qile.dialog.ExceptionDialog;
import com.zalrilin.qile.listener.VideoViewListener;
import com.zalrilin.qile.model.UpdateManager;
import com.zalrilin.qile.sdk.imp.IPlatfomSDK;
import com.zalrilin.qile.util.GetResource;
import com.zalrilin.qile.util.LogUtil;
import com.zalrilin.qile.util.PrintProcessMemory;
import com.zalrilin.qile.util.ThreadPoolUtil;
import com.zalrilin.qile.view.LoadVideoView;
import com.zalrilin.qile.view.LoadWebView;

import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public abstract class BaseKot extends Cocos2dxActivity implements
		IJniCppToJava, VideoViewListener {

	public static IPlatfomSDK platfomSDK;// 渠道管理类

	public static IJniCppToJava iJniCppToJava;// jni与java接口
	/**
	 * Holds the most recently created instance; the posted runnables and the utility calls use it
	 * as their Context.
	 */
	public static BaseKot baseKot;

	/**
	 * Null while no web view is open: it is created lazily by openWebView and set back to null by
	 * removeWebView, and onKeyDown routes keys to it while it is non-null.
	 */
	public LoadWebView loadWebView;
	/**
	 * Non-null only while a video is being shown, so onPause and onResume pause and resume
	 * playback without checking anything else.
	 */
	public LoadVideoView m_videoView;
	public ViewGroup m_viewGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		iJniCppToJava = this;
		baseKot = this;

		try {
			// 运用Class类 和 反射技术 运行平台SDK
			Class<?> classPlatformSDK = Class
					.forName("com.zalrilin.qile.sdk.PlatformSDK");
			// newInstance calls the class's no-argument constructor. If any of the three
			// exceptions below is thrown, it is only printed, and platfomSDK keeps its earlier
			// value, which is null on first launch.
			platfomSDK = (IPlatfomSDK) classPlatformSDK.newInstance();// 必须转换下，不然调不到sdk那边的方法
			LogUtil.i("BaseKot", "反射构建实例 platfomSDK = "
					+ platfomSDK);

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		// m_viewGroup and the keep-screen-on flag are set even when the SDK fails to load, so
		// playVideo and onVideoFinish still have their view group.
		m_viewGroup = (ViewGroup) getWindow().getDecorView();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {

		Log.i("BaseKot", "执行了onCreateView方法");

		// 使用16位rgb 无透明通道
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// Requests 5 red, 6 green and 5 blue bits with no alpha, plus a 16-bit depth buffer and an
		// 8-bit stencil buffer.
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

		return glSurfaceView;
	}

	@Override
	protected void onPause() {
		super.onPause();
		LogUtil.i("BaseKot", "执行了onPause");

		if (m_videoView != null) {
			m_videoView.pause();
			LogUtil.i("BaseKot", "videoView pause");

		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		LogUtil.i("BaseKot", "执行了onResume");

		if (m_videoView != null) {
			m_videoView.resume();
			LogUtil.i("BaseKot", "videoView resume");
		}
	}

	@Override
	public void updateVersion(final String url) {
		LogUtil.i("BaseKot", "执行了updateVersion,url = "
				+ url);

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// A new UpdateManager is built on the UI thread for each call and is given the URL
				// as passed in.
				UpdateManager updateManager = new UpdateManager(baseKot);
				updateManager.updatePackage(url);

			}
		});

	}

	@Override
	public void openWebView(final String webUrl, final int x, final int y,
			final int width, final int height) {
		LogUtil.i("BaseKot",
				"执行了openWebView,webUrl = " + webUrl + " ,x = " + x + " ,y = "
						+ y + " ,width = " + width + " ,height = " + height);

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// A second openWebView call before removeWebView reuses the existing view and
				// loads the new URL and frame into it.
				if (loadWebView == null) {
					loadWebView = new LoadWebView(baseKot);
				}
				loadWebView.loadWebView(webUrl, x, y, width, height);
			}
		});
	}

	@Override
	public void removeWebView() {
		LogUtil.i("BaseKot", "执行了removeWebView");

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				loadWebView.cleanWebView();
				// Clearing the field makes onKeyDown fall back to the activity's own key handling,
				// and the next openWebView builds a fresh view.
				loadWebView = null;
			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		LogUtil.i("BaseKot", "执行了onKeyDown");

		if (loadWebView != null) {
			// While a web view exists, every key event goes to it, and its return value alone
			// decides whether the event counts as handled.
			return loadWebView.onKeyDown(keyCode, event);
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	@Override
	public void playVideo(final String movieName) {
		LogUtil.i("BaseKot",
				"执行了playVideo,movieName = " + movieName);

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Each call builds a new view and replaces the field; any view from an earlier
				// call is not removed here.
				m_videoView = new LoadVideoView(baseKot);

				try {

					AssetFileDescriptor afd = getAssets().openFd(
							movieName);
					m_videoView.setVideoSource(afd);

					// The listener is attached only after the view is added. If the asset cannot
					// be opened, the view is created but never shown, and the video counts as
					// finished so the native side is not left waiting.
					m_viewGroup.addView(m_videoView);
					m_videoView.setVideoViewListener(baseKot);

				} catch (IOException e) {
					e.printStackTrace();
					onVideoFinish();
				}
			}
		});
	}

	@Override
	public void onVideoFinish() {
		LogUtil.i("BaseKot", "执行了onVideoFinish");

		// The null check makes later finish calls do nothing, so the native callback runs once per
		// video.
		if (m_videoView != null) {
			m_viewGroup.removeView(m_videoView);
			m_videoView = null;
			// The native callback is posted to the GL thread, where the Cocos2d-x engine runs,
			// rather than called from the UI thread.
			baseKot.runOnGLThread(new Runnable() {

				@Override
				public void run() {
					JniHelper.playVideoCallback();
				}
			});
		}

	}

	@Override
	public int getPlatformVersionCode() {
		LogUtil.i("BaseKot", "执行了getPlatformVersionCode");

		return PackageUtils.getAppVersionCode(baseKot);
	}

	@Override
	public String getPlatformVersionName() {
		LogUtil.i("BaseKot", "执行了getPlatformVersionName");

		return PackageUtils.getAppVersion(baseKot);
	}

	@Override
	public int getCurrentVersionCode() {
		LogUtil.i("BaseKot", "执行了getCurrentVersionCode");

		int packageVersionCode = PackageUtils.getAppVersionCode(baseKot);

		int currentVersion = 0;
		// Returns the larger of the running version and the installed package version: running 12
		// and package 10 gives 12, while running 8 and package 10 gives 10.
		if (JniHelper.static_runningVersion >= packageVersionCode) {
			currentVersion = JniHelper.static_runningVersion;
		} else {
			currentVersion = packageVersionCode;
		}

		return currentVersion;
	}

	@Override
	public String GetDeviceMac() {
		LogUtil.i("BaseKot", "执行了GetDeviceMac");

		return DeviceUtils.getMacAddress(baseKot);
	}

	@Override
	public boolean isNetworkAvailable() {
		LogUtil.i("BaseKot", "执行了isNetworkAvailable");

		return NetworkUtils.isNetworkConnected(baseKot);
	}

	@Override
	public boolean isWifiAvailable() {
		LogUtil.i("BaseKot", "执行了isWifiAvailable");

		// Returns true only when NetworkUtils.getNetworkType reports type 1.
		return NetworkUtils.getNetworkType(baseKot) == 1;
	}

	@Override
	public String getDiffResourcePath() {
		LogUtil.i("BaseKot", "执行了getDiffResourcePath");

		// Returns the path JniHelper currently holds, with no check or copy.
		return JniHelper.static_downloadResourcePath;
	}

	@Override
	public void DownloadSurplusPack() {
		LogUtil.i("BaseKot", "执行了DownloadSurplusPack");

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
			}
		});

	}

	@Override
	public void openURL(final String url) {
		LogUtil.i("BaseKot", "执行了openURL,跳转到浏览器 : url = "
				+ url);

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// An ACTION_VIEW intent with the parsed URL leaves it to the system to pick the
				// app that opens it.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);
			}
		});
	}

	@Override
	public void gameGC() {
		LogUtil.i("BaseKot", "gameGC");

		// The work runs on a pooled background thread so the caller is not blocked. Memory is
		// printed before and after System.gc so the two readings can be compared, though System.gc
		// is only a request to the VM.
		ThreadPoolUtil.threadCachedPool().execute(new Runnable() {

			@Override
			public void run() {
				PrintProcessMemory.printMemoryInfo(baseKot);
				System.gc();
				PrintProcessMemory.printMemoryInfo(baseKot);
			}
		});
	}

	@Override
	public void KOTCrash(final String msg) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Both dialog strings are looked up by resource name when the dialog is shown; the
				// caller's msg becomes the dialog body.
				String title = GetResource.getResourceString(baseKot,
						"basekot_kotcrash_title");
				String btmsg = GetResource.getResourceString(baseKot,
						"basekot_kotcrash_bt");
				ExceptionDialog.showExceptionDialog(baseKot, title, msg, btmsg);
			}
		});
		
	}

}

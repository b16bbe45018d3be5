/*
 * Shows a draggable floating ball as one overlay window and, on a tap, a menu whose entries ask a
 * host Handler to open web pages. getInstance keeps a single instance and builds the window
 * through initWindow. show makes the window visible only while the stored login flag is true and
 * starts a Timer; its task posts refresh messages so refreshHandler docks and dims the ball on the
 * Handler's own looper. Touch events cancel that task, move the window by raw-coordinate deltas,
 * snap it to the left or right edge on release and schedule the task again. A confirmed tap
 * without a drag toggles the menu by swapping in a left or right layout, and destroy detaches the
 * window and stops the timer until show or getInstance rebuilds it.
 */
package com.dataeye.ydaccount.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dataeye.ydaccount.util.AppConfig;
import com.dataeye.ydaccount.util.DensityUtils;
import com.dataeye.ydaccount.util.DisplayUtils;
import com.dataeye.ydaccount.util.NetworkUtils;
import com.dataeye.ydaccount.util.PrefsUtils;
import com.dataeye.ydaccount.util.ResourceHelper;
import com.dataeye.ydaccount.util.YdLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class FloatBallView implements View.OnTouchListener {
	private static FloatBallView instance = null;

	/**
	 * Message code posted by the refresh task and by hide; the handler ignores any other code.
	 */
	private final int refreshWhat = 100;

	private WindowManager windowManager;
	private WindowManager.LayoutParams windowParams;

	private LinearLayout rootLayout;

	/**
	 * Reset at ACTION_DOWN and set at ACTION_UP when the finger travelled 3 px or more;
	 * TapListener reads it so a drag never toggles the menu.
	 */
	private boolean moved;
	private GestureDetector gestureDetector;
	private float touchDownX;
	private float touchDownY;
	private float touchUpX;
	private float touchUpY;
	/**
	 * Raw screen position of the previous DOWN or MOVE event; each MOVE adds the difference from
	 * it to the window offset.
	 */
	private float lastRawX;
	private float lastRawY;
	private float rawMoveX;
	private float rawMoveY;

	/**
	 * Read once in the constructor; half of screenWidth is the boundary that picks the left or
	 * right side everywhere in this class.
	 */
	private int screenWidth;
	private int screenHeight;
	private boolean onRight;

	private RelativeLayout iconRelLayout;
	private ImageView iconView;

	private Timer timer;
	private boolean timerEnabled = true;
	private TimerTask refreshTask;
	/**
	 * True between initWindow and destroy; getInstance and show rebuild the window while it is
	 * false, and refreshHandler returns at once while it is false.
	 */
	private boolean attached = false;
	// Docks the ball to the nearest screen edge and dims it while idle
	final Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!attached)
				return;
			if (msg.what == refreshWhat && timerEnabled && isLoggedIn()) {
				// With screenWidth 1080 the midpoint is 540, so an x of 540 or more counts as
				// right and selects the right-facing image aligned right.
				onRight = windowParams.x >= screenWidth / 2;
				FrameLayout.LayoutParams imageParams = (FrameLayout.LayoutParams) iconView.getLayoutParams();
				if (menuPanel != null) {
					if (menuPanel.getVisibility() == View.VISIBLE) {
						menuPanel.setVisibility(View.GONE);
					}
				}
				if (!onRight) {
					iconView.setImageResource(ResourceHelper.getDrawableId("yd_float_view_left"));
					imageParams.gravity = Gravity.LEFT;
				} else {
					iconView.setImageResource(ResourceHelper.getDrawableId("yd_float_view_right"));
					imageParams.gravity = Gravity.RIGHT;
				}
				iconView.setLayoutParams(imageParams);
				// 0.7 dims the idle ball; show, showMenu, hideMenu and a touch release set alpha
				// back to 1.
				windowParams.alpha = 0.7f;
				windowManager.updateViewLayout(rootLayout, windowParams);
			}
		}
	};

	/**
	 * These view fields are rebound by every inflate call to the newest tree, so other methods
	 * always act on the views currently in the window.
	 */
	private LinearLayout menuPanel = null;
	private FrameLayout iconLayout = null;
	private List<LinearLayout> menuItems = new ArrayList<LinearLayout>();

	private final int menuWhat = 101;

	private Context context;

	/**
	 * Inflates the starting layout, wires each menu child to menuClickListener and starts with the
	 * menu hidden. The tree is measured with unbounded specs so it has its wrap-content size
	 * before being added. Every child of the menu panel is cast to LinearLayout, so the layout may
	 * hold only LinearLayout entries.
	 */
	private View inflateDefaultView(Context context) {
		View view = LayoutInflater.from(context).inflate(
				ResourceHelper.getLayoutId("yd_floatball_menu_view"), null);
		iconRelLayout = view.findViewById(ResourceHelper
				.getId("yd_floatball_menu_rel_layout"));
		iconView = view.findViewById(ResourceHelper
				.getId("yd_fb_view_icon"));
		menuPanel = view.findViewById(ResourceHelper
				.getId("yd_lin_floatball_menu"));
		iconLayout = view.findViewById(ResourceHelper
				.getId("yd_fb_icon_layout"));

		int children = menuPanel.getChildCount();
		for (int index = 0; index < children; index++) {
			LinearLayout itemLayout = (LinearLayout) menuPanel.getChildAt(index);
			itemLayout.setOnClickListener(menuClickListener);
			menuItems.add(itemLayout);
		}
		menuPanel.setVisibility(View.GONE);
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		return view;
	}

	/**
	 * Same binding, hiding and measuring as inflateDefaultView, but for a named layout;
	 * useLeftLayout and useRightLayout call it to swap the tree.
	 */
	private View inflateView(Context context, String layoutName) {
		View view = LayoutInflater.from(context).inflate(
				ResourceHelper.getLayoutId(layoutName), null);
		iconRelLayout = view.findViewById(ResourceHelper
				.getId("yd_floatball_menu_rel_layout"));
		iconView = view.findViewById(ResourceHelper.getId("yd_fb_view_icon"));

		menuPanel = view.findViewById(ResourceHelper
				.getId("yd_lin_floatball_menu"));
		iconLayout = view.findViewById(ResourceHelper
				.getId("yd_fb_icon_layout"));

		int children = menuPanel.getChildCount();
		for (int index = 0; index < children; index++) {
			LinearLayout itemLayout = (LinearLayout) menuPanel.getChildAt(index);
			itemLayout.setOnClickListener(menuClickListener);
			menuItems.add(itemLayout);
		}
		menuPanel.setVisibility(View.GONE);

		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		return view;
	}

	/**
	 * Field initializers run before this body, so the no-argument Handler in refreshHandler binds
	 * to the looper of the thread that first calls getInstance. The Timer thread only posts to it,
	 * which keeps all view changes on that thread.
	 */
	private FloatBallView(Context context, Handler webHandler) {
		this.context = context;
		this.webHandler = webHandler;
		screenHeight = DisplayUtils.getScreenHeight(context);
		screenWidth = DisplayUtils.getScreenWidth(context);
		timer = new Timer();
	}

	public static synchronized FloatBallView getInstance(Context context, Handler webHandler) {
		if (instance == null) {
			instance = new FloatBallView(context, webHandler);
		}
		// The window is built once while attached. The webHandler from later calls is ignored;
		// only the first one is kept.
		if (!instance.attached) {
			instance.initWindow(context);
		}
		return instance;
	}

	/**
	 * Takes the side from the tap's raw x and rebuilds the window with the matching layout. It
	 * pads the menu 45 dp on the left for the left side or 10 dp for the right, with 5 dp top and
	 * bottom. The rebuild reinflates the menu hidden, so it is made visible only after the swap.
	 * The method returns early when no menu entries were found.
	 */
	private void showMenu(float moveX) {
		boolean isRight = moveX >= screenWidth / 2;
		if (menuPanel == null || iconView == null || menuItems == null || menuItems.isEmpty()) {
			return;
		}
		if (!isRight) {
			useLeftLayout();
			int left = DensityUtils.dpToPx(context, 45f);
			int top = DensityUtils.dpToPx(context, 5f);
			int right = DensityUtils.dpToPx(context, 0f);
			int bottom = DensityUtils.dpToPx(context, 5f);
			menuPanel.setPadding(left, top, right, bottom);
		} else {
			useRightLayout();

			int left = DensityUtils.dpToPx(context, 10f);
			int top = DensityUtils.dpToPx(context, 5f);
			int right = DensityUtils.dpToPx(context, 0f);
			int bottom = DensityUtils.dpToPx(context, 5f);
			menuPanel.setPadding(left, top, right, bottom);
		}

		menuPanel.setVisibility(View.VISIBLE);
		windowParams.alpha = 1f;
		windowManager.updateViewLayout(rootLayout, windowParams);
	}

	/**
	 * Swaps in the layout for the tapped side, which already comes back with its menu hidden, and
	 * restores full opacity.
	 */
	private void hideMenu(float moveX) {
		boolean isRight = moveX >= screenWidth / 2;
		if (iconLayout == null || menuPanel == null) {
			return;
		}
		if (!isRight) {
			useLeftLayout();
		} else {
			useRightLayout();
		}
		menuPanel.setVisibility(View.GONE);
		windowParams.alpha = 1f;
		windowManager.updateViewLayout(rootLayout, windowParams);
	}

	private void initWindow(Context context) {
		this.context = context;
		windowManager = (WindowManager) this.context
				.getSystemService(Context.WINDOW_SERVICE);
		windowParams = new WindowManager.LayoutParams();
		// TYPE_APPLICATION_OVERLAY is chosen from Oreo onward, TYPE_TOAST from KitKat and TYPE_PHONE
		// below it; all are overlay window types, so the ball floats above the host activity.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		}else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			windowParams.type = WindowManager.LayoutParams.TYPE_TOAST;
		}else{
			windowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		}
		windowParams.format = PixelFormat.RGBA_8888;
		windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		windowParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		rootLayout = new LinearLayout(this.context);
		LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		rootLayout.setOnTouchListener(this);
		rootLayout.addView(inflateDefaultView(context), rootParams);
		windowParams.token = rootLayout.getWindowToken();
		windowManager.addView(rootLayout, windowParams);

		gestureDetector = new GestureDetector(this.context, new TapListener());
		// hide leaves the new window GONE, so the ball appears only once show runs; because the
		// root starts visible, hide also queues one refresh message.
		hide();
		// Recreates the Timer that destroy cancels and nulls, so scheduleRefresh has one after a
		// rebuild.
		if (timer == null) {
			timer = new Timer();
		}
		attached = true;
	}

	/**
	 * Removes the root from the window and re-adds it with the right-facing layout, reusing
	 * windowParams so position and alpha carry over. rootLayout must currently be in the window,
	 * or WindowManager.removeView throws.
	 */
	private void useRightLayout() {
		LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		rootLayout.removeAllViews();
		windowManager.removeView(rootLayout);
		rootLayout.setOnTouchListener(this);
		rootLayout.addView(inflateView(context, "yd_floatball_menu_view_right"), rootParams);
		windowParams.token = rootLayout.getWindowToken();
		windowManager.addView(rootLayout, windowParams);
	}

	/**
	 * Mirror of useRightLayout with the left-facing layout, the same layout name initWindow starts
	 * with.
	 */
	private void useLeftLayout() {
		LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		rootLayout.removeAllViews();
		windowManager.removeView(rootLayout);
		rootLayout.setOnTouchListener(this);
		rootLayout.addView(inflateView(context, "yd_floatball_menu_view"), rootParams);
		windowParams.token = rootLayout.getWindowToken();
		windowManager.addView(rootLayout, windowParams);
	}

	/**
	 * Each recognised entry first closes an open menu, then asks webHandler to open its page; a
	 * view id matching none of the four does nothing.
	 */
	private View.OnClickListener menuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == ResourceHelper.getId("yd_menu_account_id")) {
				if (menuPanel != null) {
					if (menuPanel.getVisibility() == View.VISIBLE) {
						menuPanel.setVisibility(View.GONE);
					}
				}
				openAccountCenter();
			} else if (id == ResourceHelper.getId("yd_menu_customer_id")) {
				if (menuPanel != null) {
					if (menuPanel.getVisibility() == View.VISIBLE) {
						menuPanel.setVisibility(View.GONE);
					}
				}
				openCustomerService();
			} else if (id == ResourceHelper.getId("yd_menu_recommed_id")) {
				if (menuPanel != null) {
					if (menuPanel.getVisibility() == View.VISIBLE) {
						menuPanel.setVisibility(View.GONE);
					}
				}
				openRecommend();
			} else if (id == ResourceHelper.getId("yd_menu_email_id")) {
				if (menuPanel != null) {
					if (menuPanel.getVisibility() == View.VISIBLE) {
						menuPanel.setVisibility(View.GONE);
					}
				}
				openEmailList();
			}
		}
	};

	/**
	 * Reads the stored flag, false when never set; that keeps show from displaying the ball and
	 * stops refreshHandler from docking it.
	 */
	private boolean isLoggedIn() {
		return PrefsUtils.getBoolean("login_status", false);
	}

	/**
	 * Builds the account page URL from the stored cur_account JSON and sends it to webHandler as
	 * code 1 with the URL under key url. A missing entry falls back to {} and gives an empty
	 * userName. A malformed one throws JSONException, which is printed, and no message is sent.
	 * autoLogin is sent as 1 or 0.
	 */
	private void openAccountCenter() {
		try {
			Message msg = new Message();
			Bundle data = new Bundle();
			String curAccStr = PrefsUtils.getString("cur_account", "{}");
			JSONObject acJson = new JSONObject(curAccStr);
			// Uri.encode escapes the name so characters such as & or spaces cannot split the query
			// string.
			String userName = Uri.encode(acJson.optString("userName"));
			boolean autoLogin = PrefsUtils.getBoolean("auto_logined", false);
			String url = String.format("https://login.account-center.example/v2/userCenter.html?userName=%s&appID=%s&platform=android&autoLogin=%d&openKey=%s", userName, AppConfig.getAppId(), autoLogin ? 1 : 0, AppConfig.getAppKey());
			data.putString("url", url);
			msg.setData(data);
			msg.what = 1;
			webHandler.sendMessage(msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same message shape as openAccountCenter, with the stored uid in the query instead of the
	 * user name.
	 */
	private void openRecommend() {
		try {
			Message msg = new Message();
			Bundle data = new Bundle();
			String curAccStr = PrefsUtils.getString("cur_account", "{}");
			JSONObject acJson = new JSONObject(curAccStr);
			String uid = acJson.optString("uid");
			String url = String.format("https://login.account-center.example/v2/recommendGame.html?appID=%s&platform=android&openKey=%s&uid=%s", AppConfig.getAppId(), AppConfig.getAppKey(), uid);
			YdLogger.logDebug("openUCEmailList url : " + url);
			data.putString("url", url);
			msg.setData(data);
			msg.what = 1;
			webHandler.sendMessage(msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds the integer from NetworkUtils.getNetworkStatus as the network parameter; otherwise it
	 * follows openRecommend.
	 */
	private void openEmailList() {
		try {
			Message msg = new Message();
			Bundle data = new Bundle();
			String curAccStr = PrefsUtils.getString("cur_account", "{}");
			JSONObject acJson = new JSONObject(curAccStr);
			String uid = acJson.optString("uid");
			String url = String.format("https://login.account-center.example/v2/mailList.html?appID=%s&platform=android&openKey=%s&uid=%s&network=%d", AppConfig.getAppId(), AppConfig.getAppKey(), uid, NetworkUtils.getNetworkStatus(context));
			YdLogger.logDebug("openUCEmailList url : " + url);
			data.putString("url", url);
			msg.setData(data);
			msg.what = 1;
			webHandler.sendMessage(msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same flow as openRecommend, for the customer service page.
	 */
	private void openCustomerService() {
		try {
			Message msg = new Message();
			Bundle data = new Bundle();
			String curAccStr = PrefsUtils.getString("cur_account", "{}");
			JSONObject acJson = new JSONObject(curAccStr);
			String uid = acJson.optString("uid");
			String url = String.format("https://login.account-center.example/v2/customerService.html?appID=%s&platform=android&openKey=%s&uid=%s", AppConfig.getAppId(), AppConfig.getAppKey(), uid);
			YdLogger.logDebug("openUCEmailList url : " + url);
			data.putString("url", url);
			msg.setData(data);
			msg.what = 1;
			webHandler.sendMessage(msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void removeFloatView() {
		try {
			// Removal only happens while attached. rootLayout and windowManager are nulled
			// afterwards, so later calls through them need initWindow to run first.
			if (attached && rootLayout != null) {
				rootLayout.setVisibility(View.GONE);
				windowManager.removeView(rootLayout);
				rootLayout = null;
				windowManager = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cancels only the pending task and keeps the Timer, so scheduleRefresh can schedule a new
	 * task on it.
	 */
	private void cancelRefresh() {
		if (refreshTask != null) {
			refreshTask.cancel();
			refreshTask = null;
		}
	}

	/**
	 * Replaces any earlier task, so at most one is scheduled at a time. The first refresh comes 6
	 * s after the call and then every 3 s; a release at t = 0 docks the ball at 6 s, 9 s, 12 s and
	 * so on. The task runs on the Timer thread and only posts a message, leaving view work to
	 * refreshHandler.
	 */
	private void scheduleRefresh() {
		timerEnabled = true;
		if (refreshTask != null) {
			refreshTask.cancel();
			refreshTask = null;
		}
		try {
			long delay = 6000;
			long period = 3000;
			refreshTask = new TimerTask() {
				@Override
				public void run() {
					Message rmsg = refreshHandler.obtainMessage();
					rmsg.what = refreshWhat;
					refreshHandler.sendMessage(rmsg);
				}
			};
			if (timerEnabled) {
				timer.schedule(refreshTask, delay, period);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Rebuilds the window if destroy ran, then shows the round ball at full opacity only when
	 * logged in and currently hidden. A call while the ball is already visible does not restart
	 * the timer.
	 */
	public void show() {
		if (!attached) {
			initWindow(context);
		}
		if (isLoggedIn() && rootLayout != null && rootLayout.getVisibility() != View.VISIBLE) {
			iconView.setImageResource(ResourceHelper.getDrawableId("yd_float_view_ball"));
			windowParams.alpha = 1f;
			rootLayout.setVisibility(View.VISIBLE);
			windowManager.updateViewLayout(rootLayout, windowParams);
			scheduleRefresh();
		}
	}

	/**
	 * Order matters here. hide queues a refresh message and cancels the task, and removeFloatView
	 * detaches the view. Clearing attached then makes refreshHandler ignore anything already
	 * queued, and removeMessages drops pending refreshes. When removeMessages succeeds, the
	 * instance field keeps this object, so getInstance or show rebuilds its window.
	 */
	public void destroy() {
		if (!attached) {
			return;
		}
		hide();
		removeFloatView();
		cancelRefresh();
		attached = false;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		try {
			refreshHandler.removeMessages(refreshWhat);
		}catch (Exception e){
			e.printStackTrace();
			instance = null;
		}
	}

	/**
	 * Returns when the ball is already GONE or removed. The queued message docks and dims the
	 * hidden ball, which is why show resets the image and alpha. The task is cancelled, so no
	 * further refreshes fire.
	 */
	public void hide() {
		if (rootLayout == null || rootLayout.getVisibility() == View.GONE) {
			return;
		}
		rootLayout.setVisibility(View.GONE);
		Message msg = refreshHandler.obtainMessage();
		msg.what = refreshWhat;
		refreshHandler.sendMessage(msg);
		cancelRefresh();
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Cancelling on every event keeps the ball from docking or dimming during a gesture;
		// ACTION_UP schedules the task again.
		cancelRefresh();
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			moved = false;
			// DOWN records raw screen coordinates for drag deltas and for the tap-versus-move test
			// at UP; local ones barely change while the window follows the finger.
			lastRawX = (int) event.getRawX();
			lastRawY = (int) event.getRawY();
			touchDownX = (int) event.getRawX();
			touchDownY = (int) event.getRawY();
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			rawMoveX = (int) event.getRawX();
			rawMoveY = (int) event.getRawY();
			// Adding the raw delta moves the window by exactly the finger's travel; a finger going
			// from raw x 300 to 320 shifts windowParams.x by 20.
			windowParams.x += (rawMoveX - lastRawX);
			windowParams.y += (rawMoveY - lastRawY);
			iconView.setImageResource(ResourceHelper.getDrawableId("yd_float_view_ball"));
			// Dragging closes the menu and shows the round ball image.
			menuPanel.setVisibility(View.GONE);
			windowManager.updateViewLayout(rootLayout, windowParams);
			lastRawX = rawMoveX;
			lastRawY = rawMoveY;
			break;
		}
		case MotionEvent.ACTION_UP: {
			scheduleRefresh();
			touchUpX = event.getRawX();
			touchUpY = event.getRawY();
			// Snaps to the nearer side: with screenWidth 1080, a release at x 600 sets x to 1080
			// and onRight, and a release at x 400 sets x to 0.
			if (windowParams.x >= screenWidth / 2) {
				windowParams.x = screenWidth;
				onRight = true;
			} else {
				windowParams.x = 0;
				onRight = false;
			}
			windowParams.alpha = 1f;
			iconView.setImageResource(ResourceHelper.getDrawableId("yd_float_view_ball"));
			windowManager.updateViewLayout(rootLayout, windowParams);
			// A difference of 3 px or more in raw coordinates between DOWN and UP counts as a
			// drag. onSingleTapConfirmed then skips toggling the menu.
			if (Math.abs(touchDownX - touchUpX) >= 3
					|| Math.abs(touchDownY - touchUpY) >= 3) {
				moved = true;
			}
			break;
		}
		}
		// The detector sees ACTION_UP only after moved is set above, so onSingleTapConfirmed
		// always reads the final value for this gesture.
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * Toggles the menu on a tap that did not drag, picking the side from the tap's raw x.
	 */
	class TapListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			if (!moved && menuPanel != null) {
				if (menuPanel.getVisibility() == View.VISIBLE) {
					hideMenu(event.getRawX());
				} else {
					showMenu(event.getRawX());
				}
			}
			return super.onSingleTapConfirmed(event);
		}
	}

	/**
	 * Receives every page-open request as message code 1, with the URL string under the key url.
	 */
	private Handler webHandler;

}

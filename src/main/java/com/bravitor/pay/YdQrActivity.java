/*
 * Shows a QR-code payment screen. `onStart` reads order name, price, image URL and pay way from
 * the intent, fills the views and downloads the QR image on a background thread. The bitmap is
 * posted to a main-looper handler that shows either the image or a retry state; on success, the
 * pay button is enabled only once write permission is granted. `onRequestPermissionsResult` then
 * enables paying, offers a re-request, or asks the handler to show a dialog leading to the app
 * settings.
 */
package com.bravitor.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravitor.pay.utils.AppLauncher;
import com.dataeye.ydaccount.util.SystemUtils;
import com.bravitor.pay.utils.MoneyFormat;
import com.bravitor.pay.utils.PermissionUtils;
import com.dataeye.ydaccount.util.ImageDownloader;
import com.dataeye.ydaccount.util.ResourceHelper;
import com.dataeye.ydaccount.util.YdLogger;

import java.text.SimpleDateFormat;
import java.util.Date;

public class YdQrActivity extends Activity {

    // 二维码图片的URL
    private String codeImageUrl = null;
    /**
     * Compared case-insensitively against Z, W and Q; any other value leaves the icon unset and
     * makes pay clicks do nothing.
     */
    private String payWay;

    private Context activityContext;
    private RelativeLayout rootLayout;
    private Button payButton;
    /**
     * Built in `onCreate` and reattached each time the button is enabled for paying, replacing any
     * retry listener set meanwhile.
     */
    private View.OnClickListener payClickListener;

    private TextView orderNameView;
    private TextView priceView;
    private TextView timeView;
    private ImageView iconView;

    /**
     * Read from an int extra, so an absent extra gives 0.
     */
    private long price;
    private String orderName;

    /**
     * "Refuse" sets result code 1 and finishes; "grant" opens the app settings and finishes
     * without setting a result.
     */
    private void showPermissionDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle("请授予权限");
        builder.setMessage("亲，没有二维码的存储权限\r\n请去设置中心赋予权限");
        builder.setNegativeButton("狠心拒绝", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                setResult(1);
                finish();
            }
        });
        builder.setPositiveButton("马上授权", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                PermissionUtils.openAppSettings(YdQrActivity.this);
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Bound to the main looper so view changes run on the UI thread. A message with what 0 carries
     * the downloaded bitmap, where null means failure, and what 1 requests the settings dialog.
     */
    Handler resultHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                ImageView qrImage = findViewById(ResourceHelper.getId("qr_image"));
                Bitmap result = (Bitmap) msg.obj;
                // On a failed download, the button becomes a retry that finishes with result code
                // 4, replacing the pay listener.
                if (result == null){
                    qrImage.setImageResource(ResourceHelper.getDrawableId("ydpay_qr_load_fail"));
                    payButton.setText(ResourceHelper.getStringId("ydpay_qr_fail_retry"));
                    payButton.setClickable(true);
                    payButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setResult(4);
                            finish();
                        }
                    });
                }else{
                    qrImage.setImageBitmap(result);
                    // 加载成功，因为用户点击支付前可能是已经授权状态，
                    // 所加载完毕时需要再次检测并加载用户点击事件

                    if (PermissionUtils.hasWritePermission(YdQrActivity.this)){
                        payButton.setText(ResourceHelper.getStringId("ydpay_qr_shaoma"));
                        payButton.setClickable(true);
                        payButton.setOnClickListener(payClickListener);
                    }else{
                        //提示用户授权
                        PermissionUtils.requestPermissions(YdQrActivity.this);
                    }

                }
            }else if (msg.what == 1){
                // 询问用户授权失败后，提示用户授予权限。
                showPermissionDialog();
            }
        }
    };

    // 另一个线程加载二维码图片并将结果发送给Handler进行处理
    Runnable qrImageLoader = new Runnable() {
        @Override
        public void run() {
            // Always posts what 0, even when the download returns null, leaving the
            // success-or-failure decision to the handler.
            Bitmap img = ImageDownloader.downloadBitmap(codeImageUrl);
            Message m = new Message();
            m.obj = img;
            m.what = 0;
            resultHandler.sendMessage(m);
        }
    };

    /**
     * Called from `onStart`, so it runs again each time the activity becomes visible, for example
     * on return from settings or a payment app, and starts a new download each time.
     */
    private void initViews() {
        orderNameView = findViewById(ResourceHelper.getId("qr_order_tv"));
        priceView = findViewById(ResourceHelper.getId("qr_price_tv"));
        timeView = findViewById(ResourceHelper.getId("qr_buildtime_tv"));
        iconView = findViewById(ResourceHelper.getId("qr_icon"));
        if (!TextUtils.isEmpty(orderName)) {
            orderNameView.setText(orderName);
        } else {
            YdLogger.logDebug("扫码支付启动失败，OrderName is null");
        }

        if (payWay.equalsIgnoreCase("Z")) {
            iconView.setImageResource(ResourceHelper.getDrawableId("ydpay_alipay"));
        } else if (payWay.equalsIgnoreCase("W")) {
            iconView.setImageResource(ResourceHelper.getDrawableId("ydpay_wechatpay"));
        } else if (payWay.equalsIgnoreCase("Q")) {
            iconView.setImageResource(ResourceHelper.getDrawableId("ydpay_qqpay"));
        }
        if (price >= 0) {
            String prices = "";
            try {
                prices = MoneyFormat.formatAmount(price);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If formatting throws, prices stays empty and only the currency character is shown.
            priceView.setText(prices + "元");
        } else {
            YdLogger.logDebug("扫码支付启动失败，price is null");
        }
        timeView.setText(getCurrentTime());

        // 开启一个加载图片的线程，耗时操作都在子线程中
        if (!TextUtils.isEmpty(codeImageUrl)) {
            new Thread(qrImageLoader).start();
        } else {
            YdLogger.logDebug("启动失败, codeImageUrl is null ");
        }
    }

    private void readIntentExtras() {
        price = getIntent().getIntExtra("price", 0);
        orderName = getIntent().getStringExtra("orderName");
        codeImageUrl = getIntent().getStringExtra("codeImageUrl");
        payWay = getIntent().getStringExtra("payWay");
        YdLogger.logIfEnabled("price=" + price + ";orderName=" + orderName + ";payWay=" + payWay + ";codeImageUrl=" + codeImageUrl);
    }

    /**
     * Formats the local current time as year-month-day hours:minutes:seconds with a new formatter
     * on each call.
     */
    private String getCurrentTime() {
        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateString = formatter.format(date);
        return dateString;
    }

    /**
     * Sets the layout and builds the pay listener; order data is read later in `onStart`.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceHelper.getLayoutId("ydpay_activity_qr"));
        activityContext = this;
        rootLayout = findViewById(ResourceHelper.getId("qr_layout"));
        payButton = findViewById(ResourceHelper.getId("qr_pay_btn"));

        payClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the keyboard before handing off to the payment app chosen by `payWay`.
                SystemUtils.hideKeyboard(activityContext, rootLayout);
                if (payWay.equalsIgnoreCase("Z")) {
                    AppLauncher.launchAlipay(YdQrActivity.this);
                } else if (payWay.equalsIgnoreCase("W")) {
                    AppLauncher.launchWeChat(YdQrActivity.this);
                } else if (payWay.equalsIgnoreCase("Q")) {
                    AppLauncher.launchQQ(YdQrActivity.this);
                }
            }
        };
        // The listener is attached now, but clicks do nothing until setClickable(true): attaching
        // it made the button clickable, so it is made inert after it, until the image handler or
        // the permission result enables it.
        payButton.setOnClickListener(payClickListener);
        payButton.setClickable(false);// 加载二维码时点击无效
    }

    // 系统回调，返回权限申请结果
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Becomes true as soon as any requested permission comes back denied.
        boolean noAuthorized = false;
        // Only request code 1 is handled; results for any other code are ignored.
        switch (requestCode){
            case 1:
                for (int i = 0;i < grantResults.length; i++){
                    YdLogger.logIfEnabled("permissions: "+permissions[i]+", grantResults : "+grantResults[i]);
                    // The loop stops at the first denied permission.
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED){
                        noAuthorized = true;
                        break;
                    }
                }
                // 如果有权限被拒绝
                if (noAuthorized) {
                    // The button is clickable in both denied branches: it either opens the dialog
                    // path or re-requests permission.
                    payButton.setClickable(true);
                    // When no rationale should be shown, a what-1 message makes the handler open
                    // the settings dialog. Otherwise the button text changes and clicks re-request
                    // the permission.
                    if (!PermissionUtils.shouldShowRationale(this)){
                        // 不需要提示时，弹出对话框引导用户去设置中心授权
                        Message m = new Message();
                        m.what = 1;
                        resultHandler.sendMessage(m);

                    }else{
                        // 当前状态下应该给出提示文字提示用户的授权操作
                        payButton.setText(ResourceHelper.getStringId("ydpay_qr_fail_permission"));
                        payButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
								PermissionUtils.requestPermissions(YdQrActivity.this);
                            }
                        });
                    }
                }else{
                    // 所有权限授权成功
                    payButton.setText(ResourceHelper.getStringId("ydpay_qr_shaoma"));//文字恢复
                    payButton.setClickable(true);
                    // Restoring `payClickListener` replaces any re-request listener from an
                    // earlier denial.
                    payButton.setOnClickListener(payClickListener);
                }
                break;
        }
    }


    /**
     * Extras and views are reloaded on every start, not only on first creation.
     */
    @Override
    protected void onStart() {
        super.onStart();
        readIntentExtras();
        initViews();
    }
}

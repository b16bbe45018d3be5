/*
 * Shows an ad banner. loadAdvs reads the stored ad JSON from preferences, keeps the entries whose
 * bitmaps are already held in LoginSDKActivity.advBitmaps, and passes them to a BannerView through
 * AdvViewFactory. Display tracking for each day lives in preferences: shown_adv_ids lists the md5
 * values shown since shown_adv_date, and the list is reset when that date is not today. Tapping an
 * ad opens its url through the static appContext, while the close button sends message 0 on
 * callbackHandler and finishes the activity. setListener must be called before onCreate, and
 * loadAdvs must run before setCloseListener so that closeButton is found.
 */
package com.dataeye.ydaccount.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dataeye.ydaccount.YDAccount;
import com.dataeye.ydaccount.activity.LoginSDKActivity;
import com.dataeye.ydaccount.listener.LoginFragmentListener;
import com.dataeye.ydaccount.util.PrefsUtils;
import com.dataeye.ydaccount.util.ResourceHelper;
import com.dataeye.ydaccount.util.SystemUtils;
import com.dataeye.ydaccount.util.YdLogger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告界面
 */
public class AdvFragment extends BaseFragment {


    /**
     * Assigned at the end of loadAdvs, so it stays null until loadAdvs has run; setCloseListener
     * depends on it.
     */
    private ImageView closeButton;
    /**
     * Inflated in onCreateView; loadAdvs looks up the banner and the close button inside it.
     */
    private View rootView;
    /**
     * Static so the click handler in the static AdvViewFactory can open links. It holds the
     * application context, so no finished activity stays reachable.
     */
    private static Context appContext;

    /**
     * The orientation travels in the arguments bundle so onCreateView can pick a layout; any value
     * other than ORIENTATION_LANDSCAPE gets the portrait layout.
     */
    public static AdvFragment newInstance(int orientation) {
        AdvFragment fragment = new AdvFragment();
        Bundle args = new Bundle();
        args.putInt("orientation", orientation);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns the YDAdvFiles folder under the SystemUtils cache directory and creates it, with any
     * missing parents, on first use; the mkdirs result is not checked, so the path is returned
     * either way.
     */
    public static String getAdvCacheDir(Context context){
        String cacheDir = SystemUtils.getCacheDirectory(context).getAbsolutePath()+File.separator+"YDAdvFiles";
        File file = new File(cacheDir);
        if(!file.exists()) file.mkdirs();
        return cacheDir;
    }

    /**
     * The stored adv_info JSON needs a urlIcons array of objects with url and md5, plus an integer
     * frequency. When frequency is 2, ads whose md5 is already in today's shown list are skipped;
     * with any other frequency every entry can be shown.
     */
    public void loadAdvs() {

        List<AdvItem> advItems = new ArrayList<AdvItem>();

        String advInfo = PrefsUtils.getString("adv_info", "");

        // With no stored ad info, no banner is filled; closeButton is still found.
        if(!advInfo.equals("")) {

            String shownAdvIds = PrefsUtils.getString("shown_adv_ids", "");
            String shownAdvDate = PrefsUtils.getString("shown_adv_date", "");

            // This day key is compared with shown_adv_date. On a new day the shown list is emptied
            // and the date is stored, so frequency 2 allows each ad one showing per day.
            String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            if(!shownAdvDate.equals(today)) {
                shownAdvIds = "";
                PrefsUtils.putString("shown_adv_ids", shownAdvIds);
                PrefsUtils.putString("shown_adv_date", today);
            }

            // Collects the md5 values shown in this call as "id," pieces; for example, ads a and b
            // give "a,b,".
            StringBuffer sbNewShownAdvIds = new StringBuffer("");

            try {
                JSONObject jsonObject = new JSONObject(advInfo);
                JSONArray urlIcons = jsonObject.getJSONArray("urlIcons");
                // getInt throws if frequency is missing, which jumps to the catch before any item
                // is added.
                int frequency = jsonObject.getInt("frequency");

                for (int i = 0; i < urlIcons.length(); i++) {
                    JSONObject urlIcon = urlIcons.getJSONObject(i);
                    String url = urlIcon.optString("url");
                    String md5 = urlIcon.optString("md5");

                    if(frequency==2) {
                        //已经显示了。
                        if(shownAdvIds.contains(md5)) {
                            continue;
                        }
                    }
                    // An ad whose image is not yet in the shared bitmap map is left out and is not
                    // recorded as shown.
                    if(LoginSDKActivity.advBitmaps.containsKey(md5)){
                        AdvItem advItem = new AdvItem();
                        advItem.bitmap = LoginSDKActivity.advBitmaps.get(md5);
                        advItem.url = url;
                        advItem.title = "";
                        advItems.add(advItem);
                        sbNewShownAdvIds.append(md5 + ",");
                    }
                }
            }catch (JSONException e) {
                // After a parse error, the items added before the failure are still handed to the
                // banner below.
                YdLogger.logDebug("AdvFragment get json is Error!");
            }
            // The banner is set up and started even when the list is empty.
            BannerView<AdvItem> advBannerView = rootView.findViewById(
                    ResourceHelper.getId("banner"));
            AdvViewFactory advViewFactory = new AdvViewFactory();
            advBannerView.setViewFactory(advViewFactory);
            advBannerView.setDataList(advItems);
            advBannerView.start();
            // Appends this call's ids to the stored list; for example, stored "a," plus new "b,"
            // becomes "a,b,". Nothing is written when the stored list already contains the new
            // string as a whole.
            if(shownAdvIds.equals("") || (!shownAdvIds.contains(sbNewShownAdvIds.toString()))){
                PrefsUtils.putString("shown_adv_ids", shownAdvIds + sbNewShownAdvIds.toString());
            }
        }
        closeButton = rootView.findViewById(ResourceHelper.getId("adv_close"));
    }

    public void setListener(LoginFragmentListener listener) {
        loginFragmentListener = listener;
    }

    /**
     * Needs closeButton from loadAdvs. A tap while the fragment is attached sends empty message 0
     * on callbackHandler and then finishes the host activity; a tap while it is detached does
     * nothing.
     */
    public void setCloseListener() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    callbackHandler.sendEmptyMessage(0);
                    getActivity().finish();
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getContext().getApplicationContext();
        // setListener must be called before the fragment is created; otherwise creation fails with
        // a RuntimeException.
        if (loginFragmentListener == null) {
            throw new RuntimeException("onLoginFragmentListener can not null");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // sdkActivity comes from LoginSDKActivity's static instance, not from getActivity().
        sdkActivity = LoginSDKActivity.getInstance();
        int orientation = getArguments().getInt("orientation");
        if(orientation == YDAccount.ORIENTATION_LANDSCAPE) {
            rootView = inflater.inflate(ResourceHelper.getLayoutId("yd_adv_l"), container, false);
        }
        else if(orientation == YDAccount.ORIENTATION_PORTRAIT) {
            rootView = inflater.inflate(ResourceHelper.getLayoutId("yd_adv"), container, false);
        }
        else {
            rootView = inflater.inflate(ResourceHelper.getLayoutId("yd_adv"), container, false);
        }
        // loadAdvs must come before setCloseListener because it is what assigns closeButton.
        loadAdvs();
        setCloseListener();
        return rootView;
    }

    /**
     * One banner page. The bitmap is displayed and the url is opened on a tap; loadAdvs sets the
     * title to an empty string, and toString returns that title.
     */
    public static class AdvItem {
        public String title;
        public Bitmap bitmap;
        public String url;


        @Override
        public String toString() {
            return title;
        }
    }


    /**
     * Builds one ImageView for each banner item that BannerView asks for.
     */
    public static class AdvViewFactory implements BannerView.ViewFactory<AdvItem> {

        @Override
        public View makeView(final AdvItem item, int pos, ViewGroup parent) {

            ImageView imageView = new ImageView(parent.getContext());
            imageView.setAdjustViewBounds(true);
            imageView.setImageBitmap(item.bitmap);
            // Center-crop fills the page and trims the edges of any image whose aspect ratio
            // differs from the page.
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses the static appContext set in AdvFragment.onCreate, so an AdvFragment
                    // must already have been created.
                    SystemUtils.openInBrowser(appContext, item.url);
                }
            });
            return imageView;
        }
    }
}

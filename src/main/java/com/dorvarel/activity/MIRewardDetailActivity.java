/*
 * Shows one reward offer passed in through the intent: a brand header in the brand's colours, the
 * reward name, the expiry date, a QR code built from the offer's code string, and usage text. On
 * init it draws all of this from the passed offer and separately fetches the reward detail to fill
 * the terms text. The QR code is refreshed by refetching the offer list, from onResume (except the
 * first resume after init) and from refreshUI once qrRefresh minutes have passed since lastUpdate.
 * The refresh callback redraws the QR from the matching offer, or leaves the screen if no offer
 * matches. The share menu item requests a link only for transferrable offers.
 */
package com.dorvarel.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.view.MenuItemCompat;

import com.elvovia.base.data.Data;
import com.elvovia.util.IntentUtility;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.dorvarel.BaseActivity;
import com.dorvarel.android.R;
import com.dorvarel.api.URLRecords;
import com.dorvarel.data.Brand;
import com.dorvarel.data.Offer;
import com.dorvarel.data.OfferExtra;
import com.dorvarel.data.Reward;
import com.dorvarel.ui.BadgeActionProvider;
import com.dorvarel.util.AlertUtil;
import com.dorvarel.util.DateUtil;
import com.dorvarel.util.StartupManager;
import com.dorvarel.util.ViewUtil;
import com.dorvarel.util.share.ShareHelper;
import com.dorvarel.util.share.ShareRewardHelper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MIRewardDetailActivity extends BaseActivity {
    /**
     * Extra key written by start() and read back in init; both must use the same key.
     */
    private static final String INTENT_OFFER = "intent.offer";
    private Offer offer;
    /**
     * True while a QR refresh request is in flight, so overlapping requests are not sent; the
     * refresh callback clears it.
     */
    private boolean refreshing = false;
    /**
     * Refresh period in minutes; a value of 0 or less turns off the time-based refresh in
     * refreshUI.
     */
    private int qrRefresh;
    /**
     * Epoch milliseconds of the last refresh response with a body; set at init and in
     * refreshQRTimeStampCb.
     */
    private long lastUpdate = 0;
    /**
     * Set in init so the onResume that follows creation does not refetch a QR that init has just
     * drawn.
     */
    private boolean mSkipQRRefresh = false;

    @Override
    protected int getLayout() {
        return R.layout.activity_mireward_detail;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        // If the offer is missing, the screen shows a toast and closes; the return keeps the later
        // lines from using a null offer.
        offer = get(Offer.class, INTENT_OFFER);
        if (offer == null){
            showToast(R.string.msg_internal_error);
            finish();
            return;
        }
        qrRefresh = StartupManager.getDefault().getQrRefresh();
        lastUpdate = System.currentTimeMillis();
        mSkipQRRefresh = true;
        initAppBar(R.id.toolbar, R.string.offer_district);
        Toolbar toolbar = (Toolbar) aq.id(R.id.toolbar).getView();

        // The detail request only fills the terms text; updateContentLayout draws everything else
        // at once from the intent's offer.
        ajaxRewardDetail();
        updateContentLayout();
        track("Reward-Detail page");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mirreward_detail_share_menu, menu);
        MenuItem menuItem = menu.findItem(R.id.menu_mir_share);
        BadgeActionProvider share = (BadgeActionProvider) MenuItemCompat.getActionProvider(menuItem);
        // A null status leaves code at 0, so it takes the error branch. The share text uses an
        // empty reward name when the offer has no reward.
        share.setOnClickListener(0, new BadgeActionProvider.OnClickListener() {
            @Override
            public void onClick(int itemId) {
                if (offer != null){
                    OfferExtra offerExtra = offer.getExtra();
                    if (offerExtra == null || !offerExtra.isTransaferrable()){
                        AlertUtil.showAlert(MIRewardDetailActivity.this, null, getString(R.string.msg_reward_not_transferrable));
                        return;
                    }
                    ShareHelper shareHelper = new ShareRewardHelper(MIRewardDetailActivity.this, offer);
                    shareHelper.getLink(MIRewardDetailActivity.this, ah, getProgressDialog(), new ShareHelper.OnGetLinkListener() {
                        @Override
                        public void onGetLink(ShareHelper helper, String link, AjaxStatus status) {
                            String rewardName = "";
                            Reward reward = offer.getReward();
                            if (reward != null){
                                rewardName = reward.getName();
                            }
                            int code = 0;
                            if (status != null){
                                code = status.getCode();
                            }
                            if (code == HttpURLConnection.HTTP_OK){
                                IntentUtility.openShare(MIRewardDetailActivity.this, "",
                                        getString(R.string.send_gift_body2, link, "", rewardName));
                            }else {
                                AlertUtil.showAlertError(MIRewardDetailActivity.this, status);
                            }
                        }
                    });
                }
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.menu_mir_share);
        if (menuItem!=null){
            View view = menuItem.getActionView();
            // The menu item uses a custom action view; its icon is swapped for the share image on
            // a clear background, and its badge is always hidden.
            TextView badge = (TextView) view.findViewById(R.id.tv_badge1);
            ImageView icon = (ImageView) view.findViewById(R.id.iv_icon);
            if (icon!=null){

                icon.setImageResource(R.mipmap.image_mir_share);
                icon.setBackgroundResource(R.color.clear_color);
            }
            badge.setVisibility(View.GONE);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume after init only clears the flag; each later resume, such as returning
        // from another screen, refreshes the QR.
        if (mSkipQRRefresh == true) {
            mSkipQRRefresh = false;
        } else {
            refreshQRTimeStamp();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void updateContentLayout(){
        // Header
        Brand brand = offer.getBrand();
        if (brand != null) {
            String url = brand.getIcon("logo", 300);
            if (!TextUtils.isEmpty(url)) {
                aq.id(R.id.image_brand).image(url);
            }

            // Defaults are white background and black text. A colors map missing a key yields
            // null, which the empty checks below reset. For example, {"bg":"#123456"} gives that
            // background with black text. Values must be in a form Color.parseColor accepts.
            String bgColorText = "#FFFFFF";
            String textColorText = "#000000";
            Map<String, String> colors = brand.getColors();
            if (colors != null) {
                bgColorText = colors.get("bg");
                textColorText = colors.get("text");
            }
            if (TextUtils.isEmpty(bgColorText)) bgColorText = "#FFFFFF";
            if (TextUtils.isEmpty(textColorText)) textColorText = "#000000";
            int textColor = Color.parseColor(textColorText);

            CardView qrCardView = (CardView) aq.id(R.id.layout_qrcard).getView();
            if (qrCardView != null) qrCardView.setCardBackgroundColor(Color.parseColor(bgColorText));

            // Sizes are given in dp and converted to pixels for the screen density before being
            // passed to the dashed-line update.
            int dotLineWidth = AQUtility.dip2pixel(this, 1);
            int dotLineGap = AQUtility.dip2pixel(this,4);
            ImageView hLine = aq.id(R.id.image_hDotline).getImageView();
            if (hLine != null) {
                hLine.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                ViewUtil.updateDashedLineColor(aq.id(R.id.image_hDotline).getImageView(), textColor, dotLineWidth, dotLineGap);
            }
            aq.id(R.id.text_tipsToUseQR).textColor(textColor);
        }

        // Reward information
        Reward reward = offer.getReward();
        if (reward != null){
            aq.id(R.id.text_name).text(reward.getName());
        }
        // The offer's expiry is taken as epoch milliseconds.
        Date expire = new Date(offer.getExpire());
        String formatExpire = DateUtil.dateFormat.format(expire);
        aq.id(R.id.text_expire).text(getString(R.string.reward_effective_date, formatExpire));

        // QR Code
        updateQRCode(offer);

        // Offer extra
        OfferExtra extra = offer.getExtra();
        if (extra != null){
            aq.id(R.id.text_description).text(extra.getUsagedescription());
            aq.id(R.id.text_appliedShop).text(extra.getApplicableshop());
        }
    }

    private void updateQRCode(Offer offer){
        // The failure overlay is hidden on every redraw, so an earlier failure does not linger
        // over a fresh code. An empty code string leaves the current image unchanged.
        aq.id(R.id.layout_qr_failed_to_load).gone();
        String qrcode = offer.getQrcode();
        if (!TextUtils.isEmpty(qrcode)){
            Bitmap b = Create2DCode(qrcode);
            aq.id(R.id.image_qr_code).image(b);
        }
    }

    /**
     * Input the String then return QRcode as Bitmap
     * */
    public static Bitmap Create2DCode(String str) {
        // Builds a pixel array in row-major order from the matrix's reported size: dark modules
        // become opaque black and all others stay 0, which is fully transparent. For example, the
        // module at x=2, y=1 in a 130-wide matrix lands at index 1*130+2 = 132. On
        // WriterException, the method prints the trace and returns null.
        try {
            // generate BitMatrix image data, 130*130 pixels
            BitMatrix matrix = new MultiFormatWriter().encode(str,
                    BarcodeFormat.QR_CODE, 130, 130);
            int width = matrix.getWidth();
            int height = matrix.getHeight();

            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (matrix.get(x, y)) {
                        pixels[y * width + x] = 0xff000000;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Both request callbacks use this when the response is null: it clears any drawn code and
     * shows the failure layout.
     */
    private void showQRCodeFailedToLoadView() {
        ImageView imageView = aq.id(R.id.image_qr_code).getImageView();
        if (imageView != null) {
            imageView.setImageDrawable(null);
        }
        aq.id(R.id.layout_qr_failed_to_load).visible();
    }

    private void updateRewardTnc(Reward reward){
        String tnc = reward.getRestriction();
        // The restriction text is preferred; the instruction is shown only when the restriction is
        // null or empty.
        if (TextUtils.isEmpty(tnc)){
            tnc = reward.getInstruction();
        }
        aq.id(R.id.text_tnc).text(tnc);
    }

    private void ajaxRewardDetail(){
        Reward reward = offer.getReward();
        // Without a reward, no request is sent and the terms text stays unset. The id is placed
        // directly into the URL path.
        if (reward == null) return;
        Long id = reward.getId();
        String url = URLRecords.addUrlLocale(SECURE + "/api/v1/mx1/reward/" + id + ".json");
        aq.auth(ah).progress(getProgressDialog()).get(url, null, JSONObject.class, this, "ajaxRewardDetailCb");
    }

    public void ajaxRewardDetailCb(String url, JSONObject json, AjaxStatus status){
        if (json != null){
            JSONObject data = json.optJSONObject("data");
            if (data != null){
                Reward reward = Data.transform(Reward.class, data);
                updateRewardTnc(reward);
            }
        } else {
            // This request only supplies the terms, but a failure here still replaces the QR with
            // the failure view.
            AlertUtil.showAlertError(MIRewardDetailActivity.this, status);
            showQRCodeFailedToLoadView();
        }
    }

    public void tcClicked(View view){
        String url = StartupManager.getDefault().getUrl(StartupManager.LinkType.LOTTERY_TC);
        if (!TextUtils.isEmpty(url)){
            WebviewActivity.start(this, url, getString(R.string.terms_and_condition));
        }
    }

    @Override
    protected void refreshUI() {
        super.refreshUI();
        long d = System.currentTimeMillis();
        // Check refresh timing
        if (qrRefresh > 0 && d - lastUpdate > qrRefresh*60*1000){
            refreshQRTimeStamp();
        }
    }

    public void refreshQRTimeStamp(){
        if (refreshing) return;
        refreshing = true;
        String url = URLRecords.addUrlLocale(SECURE + "/api/v1/mx1/offer.json");
        // Requests the whole offer list with sort=1 and then looks for this offer's id in the
        // callback.
        Map<String, Object> params = new HashMap<>();
        params.put("sort", 1);
        aq.progress(getProgressDialog()).auth(ah).get(url, params, JSONObject.class, this, "refreshQRTimeStampCb");
    }

    public void refreshQRTimeStampCb(String url, JSONObject json, AjaxStatus status){
        // The flag is cleared before any checks, so a failed response does not block later
        // refreshes.
        refreshing = false;
        if (json != null && offer != null){
            boolean update = false;
            lastUpdate = System.currentTimeMillis();
            JSONArray data = json.optJSONArray("data");
            if (data != null) {
                List<Offer> offers = Data.transform(Offer.class, data);
                for (Offer offer : offers){
                    // The loop variable hides the field; this.offer is the displayed offer. Ids
                    // match ignoring case. The matched offer only redraws the QR, so the field
                    // keeps its original data.
                    if (offer.getId().equalsIgnoreCase(this.offer.getId())){
                        updateQRCode(offer);
                        update = true;
                        break;
                    }
                }
            }
            // No match, including a response without a data array, closes the screen through
            // onBackPressed.
            if (!update){
                onBackPressed();
            }
        }else {
            AlertUtil.showAlertError(MIRewardDetailActivity.this, status);
            showQRCodeFailedToLoadView();
        }
    }

    @Override
    protected int getUIRefreshInterval() {
        // The value is in milliseconds; it sets how often refreshUI runs its QR timing check.
        return 10000; // 10s
    }

    public static void start(Context context, Offer offer){
        Intent intent = new Intent(context, MIRewardDetailActivity.class);
        // The offer is stored under INTENT_OFFER, which init reads back with the same key.
        intent.putExtra(INTENT_OFFER, offer);
        context.startActivity(intent);
    }
}

/*
 * Shows the signed-in member's QR code, name and avatar, and keeps the code current by refetching
 * the profile. init draws the cached profile at once, onResume always fetches a fresh one, and
 * refreshUI refetches once qrRefresh minutes have passed since lastUpdate. Each successful fetch
 * goes through updateProfile, which encodes the CRM qrcode2 string into a recoloured bitmap; a
 * non-200 status instead wipes the image and reveals the failure layout. The refreshing flag and
 * lastUpdate are shared between the timed check and the fetch callback.
 */
package com.dorvarel.fragment;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvovia.util.ImageUtility;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.dorvarel.BaseFragment;
import com.dorvarel.activity.ScanQRActivity;
import com.dorvarel.android.R;
import com.dorvarel.data.Crm;
import com.dorvarel.data.Profile;
import com.dorvarel.util.AlertUtil;
import com.dorvarel.util.ProfileManager;
import com.dorvarel.util.StartupManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.util.HashMap;
import java.util.Map;

public class RewardQRMemberFragment extends BaseFragment {

    private ProgressDialog progressDialog;
    /**
     * Time in ms of the last fetch start or reply; starting at 0 makes the first refreshUI check
     * pass whenever qrRefresh is positive.
     */
    private long lastUpdate = 0;
    /**
     * True while a fetch is in flight, so refreshUI does not start a second one; onResume ignores
     * it.
     */
    private boolean refreshing = false ;

    /**
     * Refresh period in minutes from startup config; zero or below turns the timed refresh off.
     */
    private int qrRefresh ;

    public static RewardQRMemberFragment newInstance () {

        return new RewardQRMemberFragment() ;
    }

    @Override
    protected void init() {
        qrRefresh = StartupManager.getDefault().getQrRefresh() ;
        progressDialog = act.getProgressDialog() ;
        initView();
        // Draws whatever profile is already cached so the page is filled while onResume's fetch
        // runs; a null cache is skipped.
        preloadProfile();

        track("Member QR page");
    }

    private void initView () {
        String description_html = getResources().getString(R.string.spending_record_des_html);
        TextView t = aq.id(R.id.text_spend_rule).getTextView();
        Spanned span = Html.fromHtml(description_html);
        t.setText(span);

        // The failure panel starts hidden; only a non-200 reply reveals it.
        aq.id(R.id.layout_qr_failed_to_load).gone();
    }

    public void scanClicked(View view) {
        ScanQRActivity.start(getActivity());
    }

    private void preloadProfile () {
        Profile profile = ProfileManager.getDefault().getProfile();
        if ( profile != null ) {
            updateProfile(profile);
        }
    }

    private void ajaxProfile () {

        if (progressDialog != null) {
            progressDialog.show();
        }

        refreshing = true ;
        ProfileManager.getDefault().refresh(new ProfileManager.ProfileListener() {
            @Override
            public void profileCallback(Profile profile, AjaxStatus status) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                // Stamped on every reply, success or not, so a failing server is retried only
                // after another full qrRefresh period.
                lastUpdate = System.currentTimeMillis() ;
                refreshing = false ;

                if (status.getCode() == 200) {
                    if ( profile != null ) {
                        updateProfile(profile);
                    }else {
                        AlertUtil.showAlertError(act, status);
                    }
                }
                else {
                    AlertUtil.showAlertError(act, status);
                    clearQRCode();
                }
            }
        });
    }

    private void updateProfile ( Profile profile ) {
        // Without CRM data nothing is touched, so the QR, name and avatar keep what they showed
        // before.
        Crm crm = profile.getCrm();

        if ( crm == null ) {
            return ;
        }

        String qrcode2 = crm.getQrcode2();
        // An empty code leaves the previous QR image in place.
        if ( TextUtils.isEmpty(qrcode2) == false ) {
            aq.id(R.id.layout_qr_failed_to_load).gone();

            try {
                BarcodeEncoder barcodeEncoder =  new BarcodeEncoder();
                Map<EncodeHintType,Object> hints = new HashMap<>();
                // Level M error correction and no quiet zone, drawn as a 500x500 pixel square.
                hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M.toString());
                hints.put(EncodeHintType.MARGIN, "0");
                Bitmap bitmap_qr = barcodeEncoder.encodeBitmap(qrcode2, BarcodeFormat.QR_CODE, 500, 500, hints);
                // Black modules become the opaque colour 0xFF1E3259 and the source bitmap is
                // recycled, since only the recoloured one is displayed.
                Bitmap greenBitmap_QR = ImageUtility.replaceBitmapColor(bitmap_qr, Color.BLACK, 0xFF1E3259);
                bitmap_qr.recycle();
                aq.id(R.id.iv_qr).image(greenBitmap_QR);
            }catch (Exception e) {

            }
        }

        String fullName = crm.getFullName();
        if ( TextUtils.isEmpty(fullName) == false ) {
            aq.id(R.id.text_name).text(fullName);
        }

        String avatar = profile.getAvatarUrl();
        if ( TextUtils.isEmpty(avatar) == false ) {
            // AQuery load with memory and file caches both off, target width 300, and the sample
            // person icon as fallback.
            aq.id(R.id.image_avatar).image(avatar , false, false, 300, R.mipmap.sample_person_ic );
        }else {
            aq.id(R.id.image_avatar).image(R.mipmap.sample_person_ic);
        }
    }

    @Override
    protected void refreshUI() {
        long current = System.currentTimeMillis() ;
        // Holds milliseconds: qrRefresh 5 gives 5*60*1000 = 300000.
        int seconds = qrRefresh*60 * 1000 ;

        if ( qrRefresh > 0 ) {
            // Fetch only when none is running and more than the period has passed; with qrRefresh
            // 5, a check 301000 ms after lastUpdate fires, one at 299000 does not.
            if ( refreshing == false
                    && current - lastUpdate > seconds ) {
                AQUtility.debug("time to refresh");
                ajaxProfile();
                // Stamped at request time too, so the window counts from this fetch's start until
                // its callback stamps it again.
                lastUpdate = System.currentTimeMillis() ;
            }
        }



    }

    @Override
    protected int getUIRefreshInterval() {

        // Fixed at 10000 whatever qrRefresh is; the minutes-based check in refreshUI decides
        // whether a fetch actually happens.
        return 10000;
    }

    @Override
    protected int getContainerView() {
        return R.layout.fragment_rewardqr_memebr ;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetches on every resume, even if a timed fetch is already running.
        ajaxProfile();
    }

    private void clearQRCode () {
        ImageView ivQrImage = aq.id(R.id.iv_qr).getImageView();
        if (ivQrImage != null) {
            ivQrImage.setImageDrawable(null);
        }

        // A blank image plus the visible panel is the failure state; a later updateProfile with a
        // non-empty code hides the panel again.
        aq.id(R.id.layout_qr_failed_to_load).visible();
    }
}

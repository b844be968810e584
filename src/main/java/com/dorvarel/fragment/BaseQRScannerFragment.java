/*
 * Provides the shared flow for QR scanner fragments. Subclasses supply the camera through
 * createCameraSource and startCameraSource and pass decoded text to barCodeDetectedInScanner. The
 * mEnableScanning flag gates that flow: startScanning turns it on and starts the camera,
 * showScannerDialog turns it off while its dialog is open, and barCodeDetectedInScanner turns it
 * off before it handles a code. A handled code has its Base64 "v" parameter decoded into five
 * claim fields, which are sent to a redeem endpoint. ajaxQRCodeStatusCb then shows a result dialog
 * whose OK button either leaves for the spending record or restarts scanning.
 */
package com.dorvarel.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.UrlQuerySanitizer;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.elvovia.util.IntentUtility;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.dorvarel.BaseFragment;
import com.dorvarel.activity.RewardQRActivity;
import com.dorvarel.android.R;
import com.dorvarel.api.URLRecords;
import com.dorvarel.ui.dialog.BaseDialog;
import com.dorvarel.ui.dialog.ButtonProperties;
import com.dorvarel.ui.dialog.QRScannerDialog;
import com.dorvarel.util.PermissionHelper;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class BaseQRScannerFragment extends BaseFragment {

    public static final boolean DEBUG_MODE = false;
    protected static final int REQUEST_CODE_CAMERA = 7777;

    protected PermissionHelper cameraHelper;
    public boolean mEnableScanning = false;
    /**
     * Set once the camera permission has been requested, so the prompt is not repeated;
     * startScanning clears it.
     */
    public boolean mRequestedPermission = false;
    protected abstract void createCameraSource(boolean autoFocus, boolean useFlash);
    protected abstract void startCameraSource() throws SecurityException;
    private ProgressDialog pDialog;

    public  static BaseQRScannerFragment newInstance() {
        return null;
    }

    @Override
    protected int getContainerView() {
        return R.layout.fragment_rewardqr_scanner;
    }

    @Override
    protected void init(){
        cameraHelper = new PermissionHelper(Manifest.permission.CAMERA, REQUEST_CODE_CAMERA);
        // AQuery binds the click by method name, so showScannerDialog has to stay public and take
        // a single View parameter.
        aq.id(R.id.button_scanner_info).clicked(this, "showScannerDialog");
    }

    @SuppressWarnings("deprecation")
    protected void initView() {
        aq.id(R.id.text_scanner_box_title).text(R.string.scanner_scan_qr_code);
        String text = getResources().getString(R.string.spending_record_des_html);
        aq.id(R.id.text_spend_rule).getTextView().setText(Html.fromHtml(text));
    }

    /**
     * Returns null when the URL has no "v" parameter or when its value is not valid Base64, which
     * Base64.decode reports with IllegalArgumentException. Otherwise it returns the decoded bytes
     * read as UTF-8.
     */
    private String getQRClaimString(String inputURL){
        String vString = getQRQueryParameter(inputURL, "v");
        if(vString!=null){
            try {
                byte[] data = Base64.decode(vString, Base64.DEFAULT);
                String result = new String(data, "UTF-8");
                return result;
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    private String getQRQueryParameter(String inputURL, String parameter){
        UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(inputURL);
        String value = sanitizer.getValue(parameter);
        return value;
    }

    protected void barCodeDetectedInScanner(String qrCodeText) {
        if (!mEnableScanning) {
            return;
        }

        stopScanning();

        boolean parseResult = false;

        String claimString = getQRClaimString(qrCodeText);

        if(claimString!=null){
            // The decoded claim is a bare query string, so putting a placeholder host and "?" in
            // front lets the same URL parser read its fields. Example: "branch=1&order=2" becomes
            // "dummyPrefix.com?branch=1&order=2".
            String stringToParse = "dummyPrefix.com?"+claimString;

            String branch = getQRQueryParameter(stringToParse, "branch");
            String invoice = getQRQueryParameter(stringToParse, "order");
            String business = getQRQueryParameter(stringToParse, "date");
            String close = getQRQueryParameter(stringToParse, "close");
            String amount = getQRQueryParameter(stringToParse, "amount");

            // All five fields must be present; if any is missing the code counts as invalid and no
            // request is sent.
            parseResult = (branch != null && invoice != null && business != null && close != null && amount != null);

            if(parseResult){
                // The request renames two fields: "order" is sent as invoice and "date" as
                // business.
                String url = URLRecords.addUrlLocale(SECURE + "/api/v1/mx1/redeem.json");
                Map<String,String> params = new HashMap<String, String>();
                params.put("branch",branch);
                params.put("invoice",invoice);
                params.put("business",business);
                params.put("close",close);
                params.put("amount",amount);

                // AQuery delivers the response to ajaxQRCodeStatusCb by name, so that method's
                // name and signature must not change.
                aq.progress(act.getProgressDialog()).auth(ah)
                        .ajax(url, params, JSONObject.class,
                                this, "ajaxQRCodeStatusCb");

            }
        }

        // Covers both a missing or undecodable "v" and a claim with missing fields. Scanning is
        // already off at this point, and the failure dialog's OK button turns it back on.
        if (!parseResult) {
            //  Invalid QR code format, probably not our QR code
            showInvalidQRCodeFormatMessage();

        }
    }

    /**
     * Only HTTP 200 counts as success. On failure the message comes from the status error, or from
     * the status message when the error is empty.
     */
    public void ajaxQRCodeStatusCb(String url, JSONObject jo, AjaxStatus status) {

        if(status != null && status.getCode() == HttpURLConnection.HTTP_OK) {
            showQrCodeResultDialog(true, "");
        }
        else {
            String errMsg = status.getError();

            if(TextUtils.isEmpty(errMsg)){
                errMsg = status.getMessage();
            }

            showQrCodeResultDialog(false, errMsg);
        }
    }

    /**
     * Shows the intro dialog unless QRScannerDialog reports it disabled; either path ends in
     * startScanning.
     */
    public void readyScanner() {
        if(QRScannerDialog.isScannerDialogDisabled()) {
            startScanning();
        } else {
            showScannerDialog(null);
        }
    }

    public void startScanning() {
        mEnableScanning = true;
        mRequestedPermission = false;
        // Clearing mRequestedPermission lets each new scanning attempt ask for the camera again
        // after an earlier denial.
        startCameraSource();
    }

    public void stopScanning() { mEnableScanning = false; }

    protected boolean haveCameraPermission() {
        return PermissionHelper.havePermission(getContext(), Manifest.permission.CAMERA);
    }

    protected void askForCameraPermission() {
        if (!mRequestedPermission) {
            cameraHelper.checkPermission(getActivity());
            mRequestedPermission = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A grant calls createCameraSource with autofocus on and flash off. Denied and blocked
        // results both show the dialog that links to app settings.
        if (requestCode == REQUEST_CODE_CAMERA) {
            int result = cameraHelper.handleRequestResult(getActivity(), grantResults);
            if (result == PermissionHelper.RESULT_GRANTED) {
                createCameraSource(true, false);
            } else if (result == PermissionHelper.RESULT_DENIED) {
                AQUtility.debug("camera permission denied");
                showNoPermissionDialog();
            } else if (result == PermissionHelper.RESULT_BLOCKED) {
                AQUtility.debug("camera permission blocked");
                showNoPermissionDialog();
            }
        }
    }


    public void showScannerDialog(@Nullable View view) {
        // Scanning stays off while the dialog is open; its confirm button calls startScanning.
        mEnableScanning = false;

        Dialog scannerDialog = QRScannerDialog.createDialog(getContext(), new ButtonProperties.OnClickListener() {
            @Override
            public boolean onClick(DialogInterface dialog, int which) {
                startScanning();
                return true;
            }
        });

        aq.show(scannerDialog);

    }

    /**
     * The dialog cannot be cancelled, so the user has to press OK. On success OK goes to the
     * spending record; on failure OK restarts scanning.
     */
    public void showQrCodeResultDialog(boolean result, String errorMessage) {
        FragmentActivity activity = getActivity();

        BaseDialog.Builder builder = new BaseDialog.Builder(activity);
        builder.setCancelable(false)
                .setContentViewId(R.layout.dialog_base_custom_logo);

        int iconResId;

        if (result) {
            builder.setMessageHeader(R.string.sacnner_scan_code_okay)
                    .setPositiveButton(R.string.ok, new ButtonProperties.OnClickListener() {
                        @Override
                        public boolean onClick(DialogInterface dialog, int which) {
                            gotToSpendingRecord();
                            return true;
                        }
                    });
            iconResId = R.drawable.scan_success_popup_icon;
        } else {
            builder.setMessageHeader(R.string.sacnner_scan_code_failed)
                    .setMessage(errorMessage)
                    .setPositiveButton(R.string.ok, new ButtonProperties.OnClickListener() {
                        @Override
                        public boolean onClick(DialogInterface dialog, int which) {
                            startScanning();
                            return true;
                        }
                    });
            iconResId = R.drawable.scan_fail_popup_icon;
        }

        Dialog d = builder.create();

        // The icon is set after create because the custom logo view exists only in the built
        // dialog; the null check covers a layout without that view.
        ImageView imageLogo = (ImageView) d.findViewById(R.id.image_custom_logo);
        if (imageLogo != null) {
            imageLogo.setImageDrawable(getResources().getDrawable(iconResId));
        }

        aq.show(d);
    }

    @SuppressLint("StringFormatInvalid")
    private void showNoPermissionDialog() {
        String title = getString(R.string.sacnner_no_camera_permission_title);
        String message = getString(R.string.sacnner_no_camera_permission);
        final Context ctx = getActivity();

        BaseDialog.Builder builder = new BaseDialog.Builder(ctx);
        builder.setMessageHeader(title)
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(R.string.android_setting,
                        new ButtonProperties.OnClickListener() {
                            @Override
                            public boolean onClick(DialogInterface dialog, int which) {
                                // Opens the app's settings page, where the user can grant the
                                // camera permission after a denial or a block.
                                IntentUtility.openAppSettings(ctx);
                                return true;
                            }
                        })
                .setNegativeButton(R.string.cancel, null);

        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Casts the host activity, so this fragment must be hosted by RewardQRActivity; any other host
     * fails with ClassCastException.
     */
    public void gotToSpendingRecord() {
        ((RewardQRActivity) getActivity()).redirectToSpendRecordPage();
    }

    public void showInvalidQRCodeFormatMessage(){
        showQrCodeResultDialog(false, getString(R.string.qrcode_invalid_format));
    }
}

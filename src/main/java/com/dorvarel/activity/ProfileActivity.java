/*
 * Shows and edits the signed-in member's profile: it fetches the profile through ProfileManager,
 * copies it into read-only fields, and after an Edit tap unlocks some fields, validates them and
 * PUTs them to the member endpoint before reloading. The view flag chooses between the read-only
 * and edit layouts, and busy ignores a second save while one is in flight. Each successful server
 * change is followed by another profile fetch, so the cached profile feeds later requests. The
 * avatar upload, Facebook linking, the yuu id card, the push and marketing switches and the
 * birthday picker each send their own request and update only their part of the screen. Facebook
 * results arrive only if initFbSDK registered the callback and onActivityResult forwards the login
 * request code to the shared callback manager.
 */
package com.dorvarel.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import com.elvovia.base.callback.CameraCallback;
import com.elvovia.base.callback.GalleryCallback;
import com.elvovia.base.data.Link;
import com.elvovia.util.IntentUtility;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.dorvarel.BaseActivity;
import com.dorvarel.MainApplication;
import com.dorvarel.android.R;
import com.dorvarel.api.URLRecords;
import com.dorvarel.data.Crm;
import com.dorvarel.data.Group;
import com.dorvarel.data.Profile;
import com.dorvarel.ui.dialog.BaseDialog;
import com.dorvarel.ui.dialog.ButtonProperties;
import com.dorvarel.ui.dialog.ListContent;
import com.dorvarel.util.AlertUtil;
import com.dorvarel.util.NotificationUtil;
import com.dorvarel.util.PermissionHelper;
import com.dorvarel.util.ProfileManager;
import com.dorvarel.util.StartupManager;
import com.dorvarel.util.StringUtil;
import com.example.liangmutian.mypicker.DatePickerDialog;
import com.example.liangmutian.mypicker.DateUtil;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends BaseActivity {

    /**
     * Codes 1001 and 1002 are handed to the PermissionHelper instances and matched in
     * onRequestPermissionsResult; 1003 is matched in onActivityResult when CreatePasswordActivity
     * returns.
     */
    private static final int REQUEST_CODE_CAMERA = 1001;
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 1002;
    private static final int REQUEST_CODE_CREATE_PASSWORD = 1003;

    /**
     * Last profile returned by a refresh. It is null until the first response arrives, so click
     * handlers that need it return early or skip their work.
     */
    private Profile profile;
    /**
     * Set to true after a yuu id add request is sent and to false before a removal.
     * ajaxUpdateYuuIdCb reads it to decide which screen update to apply, and ajaxUpdateYuuId reads
     * it when building its parameters.
     */
    private boolean saveOrDelete = false;
    private ImageView openYuuId = null;
    /**
     * Set only after a successful save. While it is false, entering view mode in updateViews
     * empties the birth field before fillProfile writes it again.
     */
    private boolean updateProfile = false;

    private LinearLayout yuuIdBody;
    private LinearLayout yuu_id_remarks;
    private EditText birthMonth, einputYuuId;

    /**
     * True from the moment ajaxUpdate or ajaxUpdateMarketing sends until its callback runs.
     * saveClicked ignores taps in edit mode while it is set.
     */
    private boolean busy;
    /**
     * True means the read-only layout. saveClicked flips it to edit mode, and a successful save or
     * a back press sets it back to true.
     */
    private boolean view;
    private PermissionHelper cameraHelper;
    private PermissionHelper fileHelper;

    private StringUtil.MaskNumberTransformationMethod maskNumberTransformationMethod;
    /**
     * True while the octopus field shows masked text. The first focus clears the field and drops
     * the mask, so the number is typed anew; updateViews sets the flag back when the screen
     * returns to view mode.
     */
    private boolean maskOctopusNumber;

    /**
     * Both flags are recomputed in onResume, so coming back from the system settings screen
     * refreshes the push switch. canReceivePush holds only when system notifications are on and
     * the stored push preference is true.
     */
    private boolean appNotificationsEnabled;
    private boolean canReceivePush;

    /**
     * Chooses between the per-app notification settings screen on API 23 and later and the generic
     * app details screen on older versions.
     */
    private boolean isSDKCheck;
    /**
     * Last date picker built by showDateDialog; the birth field dismisses it when the field loses
     * focus.
     */
    private Dialog dateDialog;

    /**
     * Needs no extras, because init loads everything from ProfileManager.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, ProfileActivity.class));
    }

    @Override
    public void onResume() {
        super.onResume();
        this.appNotificationsEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled();
        this.canReceivePush = this.appNotificationsEnabled && NotificationUtil.canReceivePush();
        updateSwitchStatus();
    }

    @Override

    protected int getLayout() {
        return R.layout.activity_profile;

    }

    @Override
    protected void init(Bundle savedInstanceState) {
        // initView must run before updateViews, because updateViews and its masking act on the
        // views and listeners set up there. ajaxProfile is asynchronous, so the fields start empty
        // and fillProfile fills them when the response arrives.
        initAppBar(R.id.toolbar, R.string.profile);

        // to prevent duplicate click
        busy = false;

        // use view layout at the beginning
        view = true;

        // permission, use for camera and external storage
        cameraHelper = new PermissionHelper(Manifest.permission.CAMERA, REQUEST_CODE_CAMERA);
        fileHelper = new PermissionHelper(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_CODE_WRITE_EXTERNAL_STORAGE);

        // octopus number masking
        this.maskNumberTransformationMethod = new StringUtil.MaskNumberTransformationMethod();
        this.maskOctopusNumber = true;

        this.isSDKCheck = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        initView();
        initFbSDK();
        updateViews();
        ajaxProfile();
        track("Profile page");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the login request code goes to the shared Facebook callback manager, which then
        // calls the callback registered in initFbSDK.
        if (requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()) {
            MainApplication.getFacebookCallbackManager().onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == REQUEST_CODE_CREATE_PASSWORD) {
            // A new password does not disconnect Facebook by itself. A successful result only
            // reloads the profile; the refreshed isWithPassword decides what the next confirmation
            // in showConfirmDisconnectDialog does.
            if (resultCode == RESULT_OK) {
                ajaxProfile();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Removes the callback added in initFbSDK, so the shared manager stops calling into this
        // activity once it is destroyed.
        LoginManager.getInstance().unregisterCallback(MainApplication.getFacebookCallbackManager());
        super.onDestroy();
    }

    private void initFbSDK() {

        // facebook
        LoginManager.getInstance().registerCallback(MainApplication.getFacebookCallbackManager(),
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        AQUtility.debug("facebook on success");
                        // A successful login supplies the user id and token that ajaxFbConnect
                        // sends to the server. Cancel and error only log.
                        AccessToken token = loginResult.getAccessToken();
                        String accessToken = token.getToken();
                        String userId = token.getUserId();
                        ajaxFbConnect(userId, accessToken);
                    }

                    @Override
                    public void onCancel() {
                        AQUtility.debug("facebook on cancel");
                    }

                    @Override
                    public void onError(FacebookException e) {
                        AQUtility.debug("facebook error");
                    }
                });
    }

    /**
     * Wires the click handlers and focus listeners; this has to happen before updateViews or
     * fillProfile touch these views.
     */
    private void initView() {
        yuuID();
        // The string arguments are method names that AQuery calls on this activity by reflection,
        // so renaming saveClicked or the other public handlers breaks the click wiring.
        aq.id(R.id.tv_profile_update).clicked(this, "saveClicked");
        aq.id(R.id.iv_profile).clicked(this, "editPicClicked");
        aq.id(R.id.b_profile_password).clicked(this, "resetPasswordClicked").getView().setActivated(true);
        aq.id(R.id.profile_facebook_connect_layout).clicked(this, "facebookClicked");
        aq.id(R.id.profile_allowPushLayout).clicked(this, "receivePushClicked");
        aq.id(R.id.profile_receive_marketing).clicked(this, "receiveMarketingClicked");

        // The octopus field starts masked; the listener below removes the mask the first time the
        // field gains focus.
        applyNumberMasking(R.id.et_profile_octopus, true);
        EditText et = aq.id(R.id.et_profile_octopus).getEditText();
        if (et != null) {
            et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    AQUtility.debug("octopus number onFocusChange");
                    // Clearing the text means the masked stored number is never edited in place.
                    // valid() later compares whatever is typed with the stored CardNo1.
                    if (hasFocus && maskOctopusNumber) {
                        ((EditText) view).setText("");
                        maskOctopusNumber = false;
                        applyNumberMasking(R.id.et_profile_octopus, false);
                    }
                }
            });
        }

        // The birth field never takes the number mask; its text is written only by the picker and
        // by fillProfile.
        applyNumberMasking(R.id.et_profile_birth_month, false);
        birthMonth = aq.id(R.id.et_profile_birth_month).getEditText();
        birthMonth.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // With the soft keyboard off and any open keyboard closed, the field takes its
                // value only from the picker through onDateSelected.
                birthMonth.setShowSoftInputOnFocus(false);
                closeKeyboard();
                if (!hasFocus) {
                    // Losing focus, including the clearFocus issued by the picker's dismiss
                    // listener, closes the picker.
                    dateDialog.dismiss();
                } else {
                    // The field holds day/month text, so splitting on '/' gives the day first and
                    // the month second. For example, "07/03" becomes "2000-03-07" with the fixed
                    // year 2000. An empty field, or one holding the fixed literal checked here,
                    // opens the picker on 2000-01-01 instead.
                    if (!TextUtils.isEmpty(aq.id(R.id.et_profile_birth_month).getText().toString().trim())
                            && !"選擇日期".equals(aq.id(R.id.et_profile_birth_month).getText().toString())) {
                        String date = "2000-";
                        String dates[] = birthMonth.getText().toString().split("/");
                        date += dates[1] + "-" + dates[0];
                        showDateDialog(DateUtil.getDateForString(date), birthMonth);
                    } else {
                        showDateDialog(DateUtil.getDateForString("2000-01-01"), birthMonth);
                    }
                }
            }
        });
        applyNumberMasking(R.id.et_profile_phone, true);
        aq.id(R.id.profile_privacy).clicked(this, "privacyClicked");
        aq.id(R.id.profile_tnc).clicked(this, "tncClicked");

        final SpannableString ss = new SpannableString(getString(R.string.new_agree_privacy3));
        ss.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Group group = StartupManager.getDefault().getGroup();
                final String url;
                final String title;
                final Link link = group != null ? group.getLink("companyListTc") : null;
                if (link != null) {
                    url = link.getUrl();
                    title = link.getTitle();
                } else {
                    url = null;
                    title = null;
                }
                if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(title)) {
                    WebviewActivity.start(ProfileActivity.this.getApplicationContext(), url, title);
                }
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#0E57EA"));
            }
        }, 0, ss.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

    }

    /**
     * Each of the first three entries of ints is passed to the picker minus one. For instance,
     * [2000, 3, 7] preselects 1999, 2 and 6.
     */
    private void showDateDialog(List<Integer> ints, final EditText et) {
        DatePickerDialog.Builder builder = new DatePickerDialog.Builder(ProfileActivity.this);
        builder.setOnDateSelectedListener(new DatePickerDialog.OnDateSelectedListener() {
            @Override
            public void onDateSelected(int[] dateArray) {
                // Writes day/month, padding single digits with a zero, so dateArray[1]=3 and
                // dateArray[2]=7 give "07/03". The focus listener and ajaxUpdate both rely on this
                // day-first order.
                et.setText((dateArray[2] > 9 ? dateArray[2] : ("0" + dateArray[2])) + "/"
                        + (dateArray[1] > 9 ? dateArray[1] : ("0" + dateArray[1])));
            }

            @Override
            public void onCancel() {
            }
        }).setSelectYear(ints.get(0) - 1).setSelectMonth(ints.get(1) - 1).setSelectDay(ints.get(2) - 1);
        // The picker is capped at today's year, month and day as DateUtil reports them.
        builder.setMaxYear(DateUtil.getYear());
        builder.setMaxMonth(DateUtil.getDateForString(DateUtil.getToday()).get(1));
        builder.setMaxDay(DateUtil.getDateForString(DateUtil.getToday()).get(2));
        dateDialog = builder.create();
        dateDialog.show();
        // Clearing focus on dismiss lets the next tap focus the field again, and gaining focus is
        // the only event that reopens the picker.
        dateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                et.clearFocus();
            }
        });
    }

    public void receiveMarketingClicked(View view) {
        if (profile == null) {
            return;
        }
        // A true isNotRecPromoMesg shows the switch unchecked, so passing it as the Marketing
        // value requests the opposite of what the switch shows. A checked switch sends false and
        // an unchecked one sends true.
        boolean activated = profile.getCrm().isNotRecPromoMesg();
        ajaxUpdateMarketing(activated);
    }

    public void receivePushClicked(View view) {
        // When notifications are allowed, the tap only flips the stored preference and redraws the
        // switch. Otherwise it stores true and offers the system settings, and onResume recomputes
        // the switch on return.
        if (this.appNotificationsEnabled) {
            switchReceivePush();
            updateSwitchStatus();
        } else {
            // Set the preference to true so if the user re-enables push
            // from the notifications settings, it will be on.
            NotificationUtil.setReceivePush(true);
            BaseDialog.Builder builder = new BaseDialog.Builder(this);
            builder.setMessage(R.string.notice_message)
                    .setPositiveButton(getString(R.string.ok), appNotificationDialogListener)
                    .setNegativeButton(getString(R.string.cancel), appNotificationDialogListener);
            final Dialog dialog = builder.create();
            aq.show(dialog);
        }
    }

    /**
     * Shared by both buttons of the notification dialog built in receivePushClicked.
     */
    private ButtonProperties.OnClickListener appNotificationDialogListener = new ButtonProperties.OnClickListener() {
        @Override
        public boolean onClick(DialogInterface dialog, int which) {
            switch (which) {
                case Dialog.BUTTON_POSITIVE:
                    // API 23 and later open the per-app notification settings, passing the package
                    // name and uid as extras. Older versions open the app details screen, built
                    // from a package: URI.
                    if (isSDKCheck) {
                        Intent intent = new Intent();
                        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                        intent.putExtra("app_package", getPackageName());
                        intent.putExtra("app_uid", getApplicationInfo().uid);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent();
                        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivity(intent);
                    }
                    break;
                // Any other button, including cancel, dismisses the dialog explicitly.
                default:
                    dialog.dismiss();
                    break;
            }
            return true;
        }
    };

    private void switchReceivePush() {
        // Only the stored preference changes here. The system-level notification state stays as it
        // is and is read again in onResume.
        this.canReceivePush = !this.canReceivePush;
        NotificationUtil.setReceivePush(this.canReceivePush);
    }

    public void facebookClicked(View view) {
        AQUtility.debug("facebook clicked");
        // Taps before the profile has loaded are ignored. isConnectedFb decides between the link
        // flow and the confirm-then-unlink flow.
        if (this.profile != null) {
            if (this.profile.getCrm().isConnectedFb()) {
                disconnectFb();
            } else {
                connectFb();
            }
        }
    }

    /**
     * facebook connect
     */
    private void connectFb() {
        AQUtility.debug("connect facebook");
        // Only public_profile is requested. The result comes back through onActivityResult to the
        // callback registered in initFbSDK.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));
    }

    private void ajaxFbConnect(String facebookId, String token) {
        // Connect and disconnect share this endpoint and are told apart by the action parameter;
        // the locale is appended by URLRecords.
        String url = URLRecords.addUrlLocale(SECURE + "/api/v1/mx1/connect.json");
        Map<String, Object> params = new HashMap<>();
        params.put("facebookId", facebookId);
        params.put("token", token);
        params.put("action", "connect");
        aq.progress(getProgressDialog()).auth(ah).ajax(url, params, JSONObject.class, this, "ajaxFbConnectCb");
    }

    public void ajaxFbConnectCb(String url, JSONObject json, AjaxStatus status) {
        AQUtility.debug("ajaxFbConnectCb", json);

        // A non-null body counts as success: the profile is reloaded to show the linked state, and
        // the SDK login is ended once the ids have been sent.
        if (json != null) {
            ajaxProfile();
            LoginManager.getInstance().logOut();
        } else {
            AlertUtil.showAlertError(this, status);
        }
    }

    /**
     * facebook disconnect
     */
    private void disconnectFb() {
        showConfirmDisconnectDialog();
    }

    /**
     * show confirm dialog
     */
    private void showConfirmDisconnectDialog() {
        // One listener serves both buttons and acts only on BUTTON_POSITIVE. Accounts with a
        // password disconnect at once; accounts without one are sent to CreatePasswordActivity and
        // nothing is disconnected on that path.
        ButtonProperties.OnClickListener yesListener = new ButtonProperties.OnClickListener() {
            @Override
            public boolean onClick(DialogInterface dialog, int which) {
                if (which == Dialog.BUTTON_POSITIVE) {
                    if (profile != null) {
                        if (profile.getCrm().isWithPassword()) {
                            ajaxDisconnectFb();
                        } else {
                            CreatePasswordActivity.startForResult(ProfileActivity.this, REQUEST_CODE_CREATE_PASSWORD);
                        }
                    }
                }
                return true;
            }
        };

        final BaseDialog.Builder builder = new BaseDialog.Builder(this);
        builder.setMessage(R.string.alert_confirm_disconnect_facebook)
                .setPositiveButton(R.string.confirm, yesListener)
                .setNegativeButton(R.string.cancel, yesListener)
                .setCancelable(true);
        Dialog dialog = builder.create();
        aq.show(dialog);
    }

    private void ajaxDisconnectFb() {
        // Disconnect sends only the action and type; the user is identified by the authenticated
        // request, not by any Facebook id.
        String url = URLRecords.addUrlLocale(SECURE + "/api/v1/mx1/connect.json");
        Map<String, Object> params = new HashMap<>();
        params.put("action", "disconnect");
        params.put("type", "facebook");
        aq.progress(getProgressDialog()).auth(ah).ajax(url, params, JSONObject.class, this, "ajaxDisconnectFbCb");
    }

    public void ajaxDisconnectFbCb(String url, JSONObject json, AjaxStatus status) {
        AQUtility.debug("ajaxDisconnectFbCb", json);

        // Success reloads the profile, which unchecks the Facebook switch and hides the nickname
        // through fillProfile.
        if (json != null) {
            ajaxProfile();
        } else {
            AlertUtil.showAlertError(this, status);
        }
    }

    /**
     * Passing true applies one transformation instance, created here if the field is missing.
     * Passing false removes any transformation so the raw text shows.
     */
    private void applyNumberMasking(int resId, boolean masking) {
        AQUtility.debug("apply number masking", masking);
        EditText editText = aq.id(resId).getEditText();
        if (editText != null) {
            if (masking) {
                if (this.maskNumberTransformationMethod == null) {
                    this.maskNumberTransformationMethod = new StringUtil.MaskNumberTransformationMethod();
                }
                editText.setTransformationMethod(this.maskNumberTransformationMethod);
            } else {
                editText.setTransformationMethod(null);
            }
            AQUtility.debug("mask applied");
        }
    }

    public void privacyClicked(View view) {
        openWebViewActivity(getString(R.string.privacy_policy), StartupManager.LinkType.PRIVACY);
    }

    public void tncClicked(View view) {
        openWebViewActivity(getString(R.string.terms_and_condition), StartupManager.LinkType.APP_TC);
    }

    /**
     * Looks the URL up by link type in the startup data, and shows a toast instead of opening a
     * page when no URL is configured.
     */
    private void openWebViewActivity(String title, StartupManager.LinkType type) {
        final String url = StartupManager.getDefault().getUrl(type);
        if (TextUtils.isEmpty(url)) {
            showToast(R.string.prompt_no_url_found);
        } else {
            WebviewActivity.start(this, url, title, type);
        }
    }

    /**
     * In view mode the input fields are disabled and masking comes back. In edit mode only the
     * names, the octopus number and an unset birthday become editable; email and phone stay
     * disabled in both modes.
     */
    private void updateViews() {
        if (this.view) {
            aq.id(R.id.et_profile_first_name).enabled(false);
            aq.id(R.id.et_profile_last_name).enabled(false);
            aq.id(R.id.et_profile_email).enabled(false);
            aq.id(R.id.et_profile_phone).enabled(false);

            // Clearing focus means the next tap in edit mode fires the focus listener again, which
            // unmasks the octopus field or opens the date picker.
            aq.id(R.id.et_profile_octopus).enabled(false).getEditText().clearFocus();
            aq.id(R.id.et_profile_birth_month).enabled(false).getEditText().clearFocus();
            aq.id(R.id.tv_profile_update).text(R.string.edit);

            maskOctopusNumber = true;
            applyNumberMasking(R.id.et_profile_octopus, true);

            aq.id(R.id.tv_profile_resetpassword).getTextView()
                    .setBackgroundResource(R.drawable.bg_btn_profile_reset_pw_on);
            // Before any successful save this empties the birth field; at start-up, and after a
            // back press, fillProfile then writes the server value back.
            if (!updateProfile) {
                updateProfile = false;
                aq.id(R.id.et_profile_birth_month).text(null);
            }
        } else {
            aq.id(R.id.et_profile_first_name).enabled(true);
            aq.id(R.id.et_profile_last_name).enabled(true);
            aq.id(R.id.et_profile_octopus).enabled(true);

            // A birthday that already has a value stays disabled, so this screen lets it be set
            // only once. The check is the same empty-or-literal rule used by the focus listener.
            if (TextUtils.isEmpty(aq.id(R.id.et_profile_birth_month).getText().toString().trim())
                    || "選擇日期".equals(aq.id(R.id.et_profile_birth_month).getText().toString())) {
                aq.id(R.id.et_profile_birth_month).enabled(true);
                aq.id(R.id.tv_profile_birthday_hint).visible();
            }
            aq.id(R.id.tv_profile_update).text(R.string.done);
            // Edit mode always shows the octopus and birthday inputs and hides the unset labels
            // that fillProfile shows when the server value is empty.
            aq.id(R.id.et_profile_octopus).visible();
            aq.id(R.id.tv_profile_octopus_unset).gone();

            aq.id(R.id.et_profile_birth_month).visible();
            aq.id(R.id.tv_profile_birthday_unset).gone();

            aq.id(R.id.tv_profile_resetpassword).getTextView()
                    .setBackgroundResource(R.drawable.bg_btn_profile_reset_pw_off);

        }

        // Run after either branch so the push switch matches canReceivePush after every layout
        // change.
        updateSwitchStatus();
    }

    private void updateSwitchStatus() {
        aq.id(R.id.switchCompat).visible().checked(this.canReceivePush);
    }

    /**
     * Reloads with the default listener, which stores the result and fills the views.
     */
    private void ajaxProfile() {
        ajaxProfile(null);
    }

    private void ajaxProfile(ProfileManager.ProfileListener listener) {
        // A caller's own listener replaces this default, and then the cached profile and the views
        // are left as they are.
        if (listener == null) {
            listener = new ProfileManager.ProfileListener() {
                @Override
                public void profileCallback(Profile result, AjaxStatus status) {
                    if (result != null) {
                        profile = result;
                        fillProfile();
                    } else {
                        AlertUtil.showAlertError(ProfileActivity.this, status);
                    }
                }
            };
        }
        // The refresh completes asynchronously; the listener runs with either a profile or a null
        // result and the failing status.
        ProfileManager.getDefault().refresh(listener);
    }

    private void fillProfile() {
        Profile profile = this.profile;
        // set value on view
        if (profile != null) {
            String image = profile.getAvatarUrl();
            Crm crm = profile.getCrm();
            String email = crm.getEmail();
            String userName = crm.getUserName();
            String gender = crm.getGender();
            String phone = crm.getMobilePhone();
            String givenName = crm.getGivenName();
            String familyName = crm.getFamilyName();
            String octopus = crm.getCardNo1();
            boolean isPromo = crm.isNotRecPromoMesg();
            int birthMonth = crm.getBirthMonth();
            int birthDay = crm.getBirthDay();

            // The yuu id label gets an "ID:" prefix, which ajaxUpdate and ajaxUpdateMarketing
            // strip by splitting on ':' before sending CardNo2. For example, "ID:12345" sends
            // "12345". An empty CardNo2 leaves the label and icon as they were.
            if (!TextUtils.isEmpty(crm.getCardNo2())) {
                aq.id(R.id.tv_profile_show_yuu_id).text("ID:" + crm.getCardNo2());
                aq.id(R.id.img_profile_click_open_yuu_id).image(R.mipmap.yuuid_static);
            }


            if (!TextUtils.isEmpty(image)) {
                // AQuery loads the avatar with memory and file caching, a target width of 300
                // pixels and the sample image as fallback.
                aq.id(R.id.iv_profile).image(image, true, true, 300, R.mipmap.sample_person_ic);
            } else {
                aq.id(R.id.iv_profile).image(R.mipmap.sample_person_ic);
            }

            aq.id(R.id.et_profile_first_name).text(givenName);
            aq.id(R.id.et_profile_last_name).text(familyName);
            aq.id(R.id.et_profile_email).text(email);
            // An empty email is shown as a dash; the field is never editable, so the dash is never
            // sent back.
            if (TextUtils.isEmpty(email)) {
                aq.id(R.id.et_profile_email).text("---");
            }
            aq.id(R.id.et_profile_phone).text(phone);

            aq.id(R.id.et_profile_octopus).text(octopus);
            // An empty octopus number hides the input and shows the unset label. Edit mode
            // reverses this in updateViews so a number can be entered.
            if (TextUtils.isEmpty(octopus)) {
                aq.id(R.id.tv_profile_octopus_unset).visible();
                aq.id(R.id.et_profile_octopus).gone();

            } else {
                aq.id(R.id.et_profile_octopus).visible();
                aq.id(R.id.tv_profile_octopus_unset).gone();
            }
            // A month and day that are both zero count as no birthday, and the unset label
            // replaces the input. Otherwise the text is written day/month without padding; day 7,
            // month 3 becomes "7/3", which splits the same way as the picker's "07/03".
            if ("0".equals(String.valueOf(birthMonth)) && "0".equals(String.valueOf(birthDay))) {
                aq.id(R.id.tv_profile_birthday_unset).visible();
                aq.id(R.id.et_profile_birth_month).gone();
                aq.id(R.id.tv_profile_birthday_hint).gone();
            } else {
                aq.id(R.id.tv_profile_birthday_unset).gone();
                aq.id(R.id.et_profile_birth_month).visible();
                aq.id(R.id.tv_profile_birthday_hint).gone();
                aq.id(R.id.et_profile_birth_month).text(birthDay + "/" + birthMonth);
            }

            // The nickname shows only when the account is linked and a nickname came back;
            // otherwise it is hidden.
            String profileName = crm.getFBNickname();
            boolean isConnected = crm.isConnectedFb();
            AQUtility.debug("connected fb?", isConnected);
            aq.id(R.id.switchCompat_facebook_connect).checked(isConnected);
            if (isConnected) {
                if (TextUtils.isEmpty(profileName)) {
                    aq.id(R.id.profile_tv_facebook_nickname).gone();
                } else {
                    aq.id(R.id.profile_tv_facebook_nickname).text(profileName).visible();
                }
            } else {
                aq.id(R.id.profile_tv_facebook_nickname).gone();
            }
            updateMarketingSwitch();
        }
        // Closing the keyboard is wrapped so that a failure there does not break the profile
        // callback; the exception is only printed.
        try {
            closeKeyboard();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The switch shows the inverse of isNotRecPromoMesg, so it is checked when that flag is false.
     * A missing profile or CRM record leaves the switch untouched.
     */
    private void updateMarketingSwitch() {
        if (this.profile != null) {
            final Crm crm = this.profile.getCrm();
            if (crm != null) {
                boolean checked = !crm.isNotRecPromoMesg();
                aq.id(R.id.switchCompat_subscribePush).checked(checked);
            }
        }
    }

    public void resetPasswordClicked(View v) {
        // Works only in read-only mode; taps while editing are ignored.
        if (!view) {
            return;
        }

        String phone = null;
        if (this.profile != null) {
            Crm crm = this.profile.getCrm();
            phone = crm != null ? crm.getMobilePhone() : null;
            // Falls back to the profile's own phone when the CRM record has none. Nothing opens if
            // neither gives any text.
            if (phone == null) {
                phone = this.profile.getPhone();
            }
        }

        if (!TextUtils.isEmpty(phone)) {
            ResetPasswordActivity.start(this, phone);
        }
    }

    /* Switch for edit and save */
    public void saveClicked(View view) {
        // In edit mode the tap validates and saves, unless a save is already in flight.
        if (!this.view) {
            if (!busy) {
                if (valid()) {
                    ajaxUpdate();
                }
            }
        } else {
            // In view mode the tap only switches to the edit layout; nothing is sent.
            viewProfile(!this.view);
        }
    }

    private void viewProfile(boolean view) {
        this.view = view;
        updateViews();
    }

    public void editPicClicked(View view) {
        showSelectImageDialog();
    }

    private void showSelectImageDialog() {
        String[] options = new String[]{
                getString(R.string.upload_from_camera),
                getString(R.string.upload_from_gallery)};

        ListContent.OnItemClickListener<String> itemClickListener = new ListContent.OnItemClickListener<String>() {
            @Override
            public boolean onItemClick(DialogInterface dialog, AdapterView<?> parent, String item, int position, View view) {
                // Position 0 is the camera and 1 is the gallery, matching the order of the options
                // array. If checkPermission returns false, nothing opens here;
                // onRequestPermissionsResult opens the screen when the matching request code comes
                // back as RESULT_GRANTED.
                switch (position) {
                    case 0:
                        if (cameraHelper.checkPermission(ProfileActivity.this)) {
                            openCamera();
                        }
                        break;
                    case 1:
                        if (fileHelper.checkPermission(ProfileActivity.this)) {
                            openGallery();
                        }
                        break;
                }
                return true;
            }
        };

        BaseDialog.Builder builder = new BaseDialog.Builder(this);
        builder.setShowLogo(true)
                .setTitle(R.string.edit_profile_picture)
                .setItems(options, itemClickListener)
                .setCancelable(true)
                .setNegativeButton(R.string.cancel, ButtonProperties.Style.GRAY, null);
        Dialog dialog = builder.create();
        aq.show(dialog);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Each request code maps to its own helper: granted opens the matching screen, denied
        // shows a toast, and blocked offers the app settings page through showNoPermissionDialog.
        // Any other result does nothing.
        if (requestCode == REQUEST_CODE_CAMERA) {
            int result = cameraHelper.handleRequestResult(this, grantResults);
            if (result == PermissionHelper.RESULT_GRANTED) {
                openCamera();
            } else if (result == PermissionHelper.RESULT_DENIED) {
                AQUtility.debug("camera permission denied");
                showToast(R.string.camera_permission_denied);
            } else if (result == PermissionHelper.RESULT_BLOCKED) {
                AQUtility.debug("camera permission blocked");
                showNoPermissionDialog(getString(R.string.camera_permission_blocked));
            }
        } else if (requestCode == REQUEST_CODE_WRITE_EXTERNAL_STORAGE) {
            int result = fileHelper.handleRequestResult(this, grantResults);
            if (result == PermissionHelper.RESULT_GRANTED) {
                openGallery();
            } else if (result == PermissionHelper.RESULT_DENIED) {
                AQUtility.debug("write file permission denied");
                showToast(R.string.write_file_permission_denied);
            } else if (result == PermissionHelper.RESULT_BLOCKED) {
                AQUtility.debug("write file permission blocked");
                showNoPermissionDialog(getString(R.string.write_file_permission_blocked));
            }
        }
    }

    private void showNoPermissionDialog(String message) {
        BaseDialog.Builder builder = new BaseDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(R.string.android_setting, new ButtonProperties.OnClickListener() {
                    @Override
                    public boolean onClick(DialogInterface dialog, int which) {
                        // Opens this app's system settings page, where a blocked permission can be
                        // granted by hand.
                        IntentUtility.openAppSettings(ProfileActivity.this);
                        return true;
                    }
                })
                .setNegativeButton(R.string.cancel, null);
        Dialog noPermissionDialog = builder.create();
        aq.show(noPermissionDialog);
    }

    private void openCamera() {
        // The string names the method that receives the result, so cameraCb must keep that name
        // and signature.
        new CameraCallback(this, "cameraCb").async();
    }

    public void cameraCb(String url, File file, AjaxStatus status) {
        // A null file means no photo came back, so a toast is shown and nothing is uploaded.
        if (file == null) {
            showToast(R.string.failed_to_open_image);
        } else {
            ajaxProfilePic(file.getPath());
        }
    }

    private void openGallery() {
        new GalleryCallback(this, "galleryCb").async();
    }

    public void galleryCb(String url, Uri uri, AjaxStatus status) {
        if (uri == null) {
            showToast(R.string.failed_to_open_image);
        } else {
            AQUtility.debug("uri", uri);
            // Only the URI's path part is passed on, and ajaxProfilePic treats it as a file path.
            // An empty path makes it return without uploading.
            ajaxProfilePic(uri.getPath());
        }
    }

    private void ajaxProfilePic(String file) {
        if (TextUtils.isEmpty(file)) {
            return;
        }

        // The image is shrunk towards 300 pixels and re-encoded as PNG bytes, which are then sent
        // as the data parameter.
        byte[] data = getResizedImage(file, 300);
        AQUtility.debug("bytes length", data.length);
        String url = URLRecords.addUrlLocale(SECURE + "/api/v1/store/member/picture.json");

        Map<String, Object> params = new HashMap<>();
        params.put("data", data);
        aq.auth(ah).progress(getProgressDialog()).ajax(url, params, JSONObject.class, this, "ajaxProfilePicCb");
    }

    public void ajaxProfilePicCb(String url, JSONObject json, AjaxStatus status) {
        // Success reloads the profile, so fillProfile shows the new avatar from its URL.
        if (json != null) {
            ajaxProfile();
        } else {
            AlertUtil.showAlertError(this, status);
        }
    }

    private byte[] getResizedImage(String file, int resizeSize) {
        Bitmap bm = BitmapAjaxCallback.getResizedImage(file, null, resizeSize, true, ExifInterface.ORIENTATION_UNDEFINED, true);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect on the bytes produced.
        bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Checks run in a fixed order, and the first failure shows its alert and returns false: last
     * name, birthday, first name, the characters in both names, then the octopus number.
     */
    private boolean valid() {
        String lastName = aq.id(R.id.et_profile_last_name).getText().toString().trim();
        String firstName = aq.id(R.id.et_profile_first_name).getText().toString().trim();
        String octopus = aq.id(R.id.et_profile_octopus).getText().toString();
        String birth=aq.id(R.id.et_profile_birth_month).getText().toString();
        if (TextUtils.isEmpty(lastName)) {
            AlertUtil.showAlert(this, getString(R.string.alert), getString(R.string.prompt_no_last_name));
            return false;
        }
        if (TextUtils.isEmpty(birth)){
            AlertUtil.showAlert(this, getString(R.string.alert), "請輸入生日日期");
            return false;
        }
        if (TextUtils.isEmpty(firstName)) {
            AlertUtil.showAlert(this, getString(R.string.alert), getString(R.string.prompt_no_first_name));
            return false;
        }
        // Both names must pass, so a digit or punctuation mark in either one fails the check.
        boolean a = isSpecialChar(firstName);
        boolean b = isSpecialChar(lastName);
        if (!(a && b)) {
            AlertUtil.showAlert(this, getString(R.string.alert), "只限輸入中英文");
            return false;
        }
        String currentValue = null;
        if (this.profile != null) {
            currentValue = this.profile.getCrm().getCardNo1();
        }
        // An empty octopus number is allowed. A non-empty one is checked only if it differs from
        // the stored CardNo1 or nothing is stored; retyping the stored number skips both checks.
        if (!TextUtils.isEmpty(octopus)) {
            if (!TextUtils.isEmpty(currentValue)) {
                if (!currentValue.equals(octopus)) {
                    // Both the StringUtil format check and the check digit in verify must pass.
                    if (!StringUtil.isValidOctopusNumber(octopus)||!verify(octopus)){
                        AlertUtil.showAlert(this, getString(R.string.alert), getString(R.string.prompt_invalid_octopus_card));
                        return false;
                    }
                }
            } else {
                if (!StringUtil.isValidOctopusNumber(octopus)||!verify(octopus)) {
                    AlertUtil.showAlert(this, getString(R.string.alert), getString(R.string.prompt_invalid_octopus_card));
                    return false;
                }
            }
        }

        return true;
    }

    public static boolean isSpecialChar(String str) {
        // True only when the whole string is one or more characters from the CJK range U+4E00 to
        // U+9FA5, ASCII letters or spaces. "Chan Tai" passes, while "Chan2" and the empty string
        // fail.
        String regEx = "^[\\u4e00-\\u9fa5A-Za-z ]+$";
        if (!str.matches(regEx)) {
            return false;
        }
        return true;
    }

    /***
     * 保存信息
     */

    private void ajaxUpdate() {
        // busy is set before sending and cleared in ajaxUpdateCb whether or not the request
        // succeeds.
        busy = true;
        String url = URLRecords.addUrlLocale(SECURE + "/api/v1/mx1/member.json");

        Map<String, Object> params = new HashMap<>();
        params.put("FamilyName", aq.id(R.id.et_profile_last_name).getText().toString().trim());
        params.put("GivenName", aq.id(R.id.et_profile_first_name).getText().toString().trim());
        // The language and country code are fixed values. UserName and Gender are resent from the
        // cached profile, or sent as empty strings when no profile has loaded.
        params.put("PreferredLanguage", "TC");
        params.put("CardNo1", aq.id(R.id.et_profile_octopus).getText().toString().trim());
        if (!TextUtils.isEmpty(aq.id(R.id.tv_profile_show_yuu_id).getTextView().getText().toString())) {
            params.put("CardNo2", aq.id(R.id.tv_profile_show_yuu_id).getTextView().getText().toString().split(":")[1]);
        }
        params.put("countryCode", "852");
        // Day and month come from the day/month text. For "07/03", BirthMonth is 3 and BirthDay is
        // 7, because parseLong drops the leading zero.
        if (!TextUtils.isEmpty(birthMonth.getText().toString())) {
            String[] date = birthMonth.getText().toString().split("/");
            params.put("BirthMonth", Long.parseLong(date[1]));
            params.put("BirthDay", Long.parseLong(date[0]));
        }
        String name = "";
        String gender = "";
        Crm crm = this.profile != null ? this.profile.getCrm() : null;
        if (crm != null) {
            name = crm.getUserName();
            gender = crm.getGender();
            // The current marketing choice is resent unchanged; it is omitted when no profile has
            // loaded.
            params.put("Marketing", Boolean.valueOf(!profile.getCrm().isNotRecPromoMesg()));
        }

        params.put("UserName", name);
        params.put("Gender", gender);
        // Sent as PUT; the response arrives in ajaxUpdateCb.
        aq.progress(getProgressDialog()).auth(ah).put(url, params, JSONObject.class, this, "ajaxUpdateCb");
    }

    public void ajaxUpdateCb(String url, JSONObject json, AjaxStatus status) {
        busy = false;
        if (json != null) {
            // On success this flag stops updateViews from clearing the birth field, the layout
            // returns to read-only, and the profile is reloaded.
            updateProfile = true;
            viewProfile(true);
            ajaxProfile();
        } else if (status.getCode() == 607) {
            AlertUtil.showAlertError(this, getString(R.string.re_input), status, null);
        } else {
            AlertUtil.showAlertError(this, status);
        }
    }

    /**
     * Names come from the cached profile and fall back to the on-screen fields when they are
     * empty. The octopus number comes only from the cache, so unsaved edits to it are not sent.
     */
    private void ajaxUpdateMarketing(final boolean activated) {
        busy = true;
        String url = URLRecords.addUrlLocale(SECURE + "/api/v1/mx1/member.json");
        String lastName = null;
        String firstName = null;
        String octopus = null;

        if (profile != null) {
            Crm crm = this.profile.getCrm();
            if (profile.getCrm() != null) {
                lastName = crm.getFamilyName();
                firstName = crm.getGivenName();
                octopus = crm.getCardNo1();
            }
        }
        if (TextUtils.isEmpty(lastName)) {
            lastName = aq.id(R.id.et_profile_last_name).getText().toString().trim();
        }
        if (TextUtils.isEmpty(firstName)) {
            firstName = aq.id(R.id.et_profile_first_name).getText().toString().trim();
        }

        Map<String, Object> params = new HashMap<>();
        params.put("FamilyName", lastName);
        params.put("GivenName", firstName);
        params.put("CardNo1", octopus);
        params.put("Marketing", activated);
        if (!TextUtils.isEmpty(aq.id(R.id.tv_profile_show_yuu_id).getTextView().getText().toString())) {
            params.put("CardNo2", aq.id(R.id.tv_profile_show_yuu_id).getTextView().getText().toString().split(":")[1]);
        }
        aq.progress(getProgressDialog()).auth(ah).put(url, params, JSONObject.class, this, "ajaxUpdateMarketingCb");
    }

    public void ajaxUpdateMarketingCb(String url, JSONObject json, AjaxStatus status) {
        busy = false;
        if (json != null) {
            // After a success the profile is fetched again with a listener that copies only the
            // promo flag into the cached profile. Other cached fields stay as they were, and only
            // the marketing switch is redrawn.
            ProfileManager.ProfileListener listener = new ProfileManager.ProfileListener() {
                @Override
                public void profileCallback(Profile profile, AjaxStatus status) {
                    if (profile != null && profile.getCrm() != null) {
                        ProfileActivity.this.profile.getCrm().setNotRecPromoMesg(profile.getCrm().getNotRecPromoMesg());
                        updateMarketingSwitch();
                    }
                }
            };
            ProfileManager.getDefault().refresh(listener);
        } else {
            AlertUtil.showAlertError(this, status);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back key, so it also leaves edit mode before it
        // leaves the screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // In edit mode, back discards edits: the layout returns to read-only and fillProfile
        // rewrites the fields from the cached profile.
        if (this.view) {
            super.onBackPressed();
        } else {
            viewProfile(true);
            fillProfile();
        }
    }

    /**
    * 驗證八達通是否可用
    * */
    public boolean verify(String content)  {
        // Strings of 8 characters or fewer fail. The last character is the check digit. Walking
        // the rest from the right, the rightmost digit is added as it is, the one before it is
        // doubled and its digits summed, and so on alternately. The check digit must equal the
        // last digit of the sum times 9.
        if (content.length() <= 8) {
            return false;
        }
        String code = content.substring(0, content.length() - 1);
        String ver = content.substring(content.length() - 1);
        int sum = 0;
        // For "123456786", code is "12345678". The pairs give 7*2=14 -> 5 plus 8, 5*2=10 -> 1 plus
        // 6, 3*2=6 plus 4, and 1*2=2 plus 2, for a sum of 34. 34*9=306 ends in 6, so it passes,
        // while "123456789" fails.
        int i = code.length() - 2;
        int next = i + 1;
        // The loop runs code.length() times, but both indices go negative after about half the
        // passes, and the guards skip the rest. With an odd length, the last useful pass has i at
        // -1 and next at 0, so the first digit is added undoubled.
        for (int k = 0; k < code.length(); k++) {
            if (i >= 0) {
                String s = String.valueOf(stringToInt(code.substring(i, i + 1)) * 2);
                // A doubled digit is at most 18, so the two-character case adds 1 plus the units
                // digit.
                if (s.length() >= 2) {
                    for (int j = 0; j < s.length(); j++) {
                        sum += stringToInt(s.substring(j, j + 1));
                    }
                } else {
                    sum += stringToInt(s);
                }
            }
            if (next >= 0) {
                sum += stringToInt(code.substring(next, next + 1));
            }
            i = i - 2;
            next = i + 1;
        }
        // Nine times the sum ends in the same digit as ten minus the sum's units digit, taken
        // modulo 10. A sum of 34 gives 306, so the expected check digit is 6.
        String ss = String.valueOf(sum * 9);
        return ver.equals(ss.substring(ss.length() - 1));
    }
    /**
     * A non-numeric character counts as 0 after its stack trace is printed, so letters in the
     * octopus number do not throw here.
     */
    public int stringToInt(String str) {
        try {
            int num = Integer.parseInt(str);
            return num;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**id標簽處理**/
    private void yuuID() {
        // Keeps references to the yuu id icon, the form body and the remarks, so the click
        // handlers below and ajaxUpdateYuuIdCb can toggle them.
        openYuuId = aq.id(R.id.img_profile_click_open_yuu_id).getImageView();
        yuuIdBody = (LinearLayout) findViewById(R.id.profile_ll_yuu_id_body);
        yuu_id_remarks = (LinearLayout) findViewById(R.id.yuu_id_remarks);
        final TextView yuuId = aq.id(R.id.tv_profile_show_yuu_id).getTextView();

        /***
         * id的显示与關闭
         */
        findViewById(R.id.profile_click_open_or_close_yuu_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (yuuIdBody.getVisibility() == View.VISIBLE) {
                    yuuIdBody.setVisibility(View.GONE);
                    // The collapsed icon shows whether an ID is on file: static when the label has
                    // text, unfold when it is empty.
                    if (!TextUtils.isEmpty(yuuId.getText().toString())) {
                        aq.id(R.id.img_profile_click_open_yuu_id).image(R.mipmap.yuuid_static);
                    } else {
                        aq.id(R.id.img_profile_click_open_yuu_id).image(R.mipmap.yuuid_unfold);
                    }
                } else {
                    yuuIdBody.setVisibility(View.VISIBLE);
                    // Opening shows the add form and remarks when no ID is shown, or the remove
                    // form when there is one.
                    if (TextUtils.isEmpty(yuuId.getText().toString().trim())) {
                        aq.id(R.id.profile_ll_add_yuu_id_body).visible();
                        yuu_id_remarks.setVisibility(View.VISIBLE);
                        aq.id(R.id.profile_ll_remove_yuu_id_body).gone();
                        aq.id(R.id.img_profile_click_open_yuu_id).image(R.mipmap.yuuid_unfold);
                    } else {
                        aq.id(R.id.profile_ll_add_yuu_id_body).gone();
                        yuu_id_remarks.setVisibility(View.GONE);
                        aq.id(R.id.profile_ll_remove_yuu_id_body).visible();
                        aq.id(R.id.img_profile_click_open_yuu_id).image(R.mipmap.yuuid_open);
                    }
                }
            }
        });

        einputYuuId = aq.id(R.id.et_profile_get_yuu_id).getEditText();

        /**
         * yuu_id输入框的关闭和获取输入文本确认框
         */
        aq.id(R.id.profile_confirm_yuu_id_btn).getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input is ignored. Otherwise the code is checked for availability before
                // anything is saved.
                if (TextUtils.isEmpty(einputYuuId.getText().toString())) {
                    return;
                }
                String yuuidCode = einputYuuId.getText().toString();
                checkYuuId(yuuidCode, yuuIdBody);
            }
        });

        aq.id(R.id.btn_profile_cancel_yuu_id).getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only collapses the form; the typed text stays in the input.
                yuuIdBody.setVisibility(View.GONE);
                aq.id(R.id.img_profile_click_open_yuu_id).image(R.mipmap.yuuid_static);
            }
        });

        /**
         * 点击更新布局和YuuId删除按钮
         */
        aq.id(R.id.btn_profile_confirm_yuu_id).getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removal sends a null CardNo2 with saveOrDelete false, so on success the callback
                // clears the label and the input.
                saveOrDelete = false;
                ajaxUpdateYuuId(null);
            }
        });
    }

    /**
     * yuu id验證
     * @param yVuuid
     */

    public void checkYuuId(String yVuuid, final LinearLayout yuuIdBody) {
        // The code is URI-encoded into the query of the verify endpoint; the result arrives in
        // ajaxCheckYuuIdCb.
        String url = SECURE + "/mx1/yuuidverify.json?yuuid=" + Uri.encode(yVuuid);
        aq.progress(getProgressDialog()).get(url, null, JSONObject.class, this, "ajaxCheckYuuIdCb");
    }

    public void ajaxCheckYuuIdCb(String in, JSONObject json, AjaxStatus status) {
        // Only a 200 status with a body is handled. Anything else, and any Code other than 0 or 2,
        // ends with no message, while a JSON parsing error is only printed.
        if (status.getCode() == 200 && json != null) {
            try {
                json = json.getJSONObject("data");
                int i = json.getInt("Code");
                if (i == 0) {
                    // With Code 0, the save goes ahead only when Existed comes back as null; any
                    // other value shows an alert instead.
                    String a = json.getJSONObject("Data").getString("Existed");
                    if (a == null || a == "null") {
                        ajaxUpdateYuuId(einputYuuId.getText().toString());
                        // ajaxUpdateYuuIdCb reads this flag to apply the result as an add.
                        saveOrDelete = true;
                    } else {
                        AlertUtil.showAlert(this, "", "您輸入的yuu ID已經被登記，請重新輸入。");
                    }
                } else if (i == 2) {
                    AlertUtil.showAlert(this, "", "yuu ID不正確");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Names, CardNo1 and the marketing flag are resent from the cached profile together with the
     * card 2 value. When no profile has loaded, these values go as null and Marketing is left out.
     */
    private void ajaxUpdateYuuId(String yuuId) {
        String url = URLRecords.addUrlLocale(SECURE + "/api/v1/mx1/member.json");
        Map<String, Object> params = new HashMap<>();
        String familyName = null;
        String givenName = null;
        String cardNo1 = null;
        if (profile != null) {
            Crm crm = profile.getCrm();
            if (profile.getCrm() != null) {
                familyName = crm.getFamilyName();
                givenName = crm.getGivenName();
                cardNo1 = crm.getCardNo1();

                //是否接受信息通告，照原样传递
                params.put("Marketing", Boolean.valueOf(!profile.getCrm().isNotRecPromoMesg()));
            }
        }
        params.put("FamilyName", familyName);
        params.put("GivenName", givenName);
        params.put("CardNo1", cardNo1);
        if (saveOrDelete) {
            params.put("cardNo2", yuuId);
        } else {
            params.put("CardNo2", yuuId);
        }
        aq.progress(getProgressDialog()).auth(ah).put(url, params, JSONObject.class, this, "ajaxUpdateYuuIdCb");
    }

    public void ajaxUpdateYuuIdCb(String url, JSONObject json, AjaxStatus status) {
        // A successful add hides the form, shows the typed ID with the "ID:" prefix and shows the
        // static icon. A successful removal hides the form, clears the label and the input, and
        // shows the unfold icon. Any other outcome shows the error alert.
        if (status.getCode() == 200 && json != null) {
            if (saveOrDelete) {
                yuuIdBody.setVisibility(View.GONE);
                aq.id(R.id.tv_profile_show_yuu_id).text("ID:" + einputYuuId.getText().toString());
                aq.id(R.id.img_profile_click_open_yuu_id).image(R.mipmap.yuuid_static);
                closeKeyboard();
            } else {
                yuuIdBody.setVisibility(View.GONE);
                aq.id(R.id.tv_profile_show_yuu_id).text(null);
                aq.id(R.id.img_profile_click_open_yuu_id).image(R.mipmap.yuuid_unfold);
                einputYuuId.setText(null);
            }
        } else {
            AlertUtil.showAlertError(this, status);
        }
    }

    private void fillProfile(Profile profile) {
    }

    private void updateFacebookConnectionSwitch() {
    }
}

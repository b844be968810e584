/*
 * Builds a settings screen from a RecyclerView of SettingItem rows plus fixed language and link
 * rows in the layout, and routes every tap through itemClicked by the integer tag on the tapped
 * view. Link rows open WebviewActivity with a URL from StartupManager. Language rows set the app
 * locale, refresh startup data and then rebuild the task, or restore the old locale if the refresh
 * fails. Developer rows appear only when ProfileManager.isDeveloper() is true. They toggle
 * preferences, open the lab, or switch server and then relaunch the app after killing the process,
 * with the isDev field carrying the dialog choice between its listeners.
 */
package com.dorvarel.fragment;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvovia.util.AppUtility;
import com.elvovia.util.PrefUtility;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.dorvarel.BaseFragment;
import com.dorvarel.MainApplication;
import com.dorvarel.activity.GameInfoActivity;
import com.dorvarel.activity.LaunchActivity;
import com.dorvarel.activity.NavDrawerActivity;
import com.dorvarel.activity.SettingsActivity;
import com.dorvarel.activity.TestLinkBridgeActivity;
import com.dorvarel.activity.WebviewActivity;
import com.dorvarel.android.R;
import com.dorvarel.manager.LotteryManager;
import com.dorvarel.ui.DataRecyclerViewAdapter;
import com.dorvarel.util.AlertUtil;
import com.dorvarel.util.AppPrefUtil;
import com.dorvarel.util.ProfileManager;
import com.dorvarel.util.StartupManager;
import com.dorvarel.util.VersionChecker;
import com.facebook.login.LoginManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class SettingFragment extends BaseFragment {

    /**
     * Row identifiers stored as view tags and matched in itemClicked's switch; one handler serves
     * both list rows and fixed layout rows, so each value must be unique. Values are not list
     * positions: SWITCH_LANGUAGE is the sixth row, at position 5, but has value 11.
     */
    private static final int VERSION_INDEX          = 0;
    private static final int FAQ_INDEX              = 1;
    private static final int TUTORIAL_INDEX         = 2;
    private static final int PRIVACY_INDEX          = 3;
    private static final int TNC_INDEX              = 4;
    private static final int CONTACT_US_INDEX       = 5;
    private static final int DEV_SETTINGS_INDEX     = 6;
    private static final int DEV_LAB_INDEX          = 7;
    private static final int DEV_MENU_SETTINGS      = 8;
    private static final int DEV_SHOULD_CACHE_FOR_DEBUG = 9;
    private static final int NOTICE                 = 10;
    private static final int SWITCH_LANGUAGE        = 11;
    private static final int SWITCH_LANGUAGE_ZH     = 12;
    private static final int SWITCH_LANGUAGE_EN     = 13;

    /**
     * Created in initList; onResume calls notifyDataSetChanged on it with no null check, so it
     * relies on init having run before the fragment resumes.
     */
    private SettingRecyclerViewAdapter adapter;

    public static SettingFragment newInstance() {
        SettingFragment f = new SettingFragment();
        return f;
    }

    @Override
    protected int getContainerView() {
        return R.layout.fragment_setting;
    }

    @Override
    protected void init() {
        initView();
    }

    private void initView() {
        initList();
        // Any language code containing "zh" counts as Chinese; initList, itemClicked and drawView
        // repeat this same test and must stay in agreement with it.
        String languagePref = AppUtility.getAppLocale(MainApplication.getApp()).getLanguage();
        if(languagePref.contains("zh")) {
            aq.id(R.id.ic_zh_checked).visible();
            aq.id(R.id.ic_en_checked).gone();
        }
        else {
            aq.id(R.id.ic_zh_checked).gone();
            aq.id(R.id.ic_en_checked).visible();
        }
        // The tag is set on the same view that receives the click, which is how itemClicked later
        // tells the Chinese row from the English row.
        aq.id(R.id.rv_settings_language_zh).clicked(this, "itemClicked").getView().setTag(SWITCH_LANGUAGE_ZH);
        aq.id(R.id.rv_settings_language_en).clicked(this, "itemClicked").getView().setTag(SWITCH_LANGUAGE_EN);

        aq.id(R.id.tv_version_name).text(getString(R.string.title_version_name, VersionChecker.getAppVersion()));
        aq.id(R.id.rv_settings_faq).clicked(this, "itemClicked").getView().setTag(FAQ_INDEX);
        aq.id(R.id.rv_settings_privacy).clicked(this, "itemClicked").getView().setTag(PRIVACY_INDEX);
        aq.id(R.id.rv_settings_tnc).clicked(this, "itemClicked").getView().setTag(TNC_INDEX);
        aq.id(R.id.rv_settings_contact_us).clicked(this, "itemClicked").getView().setTag(CONTACT_US_INDEX);
    }

    /**
     * Server choice shared between the single-choice listener and the OK button in
     * showDevSettings, which first seeds it from the current preference so that pressing OK
     * without picking keeps the current server.
     */
    private boolean isDev = false;

    private void initList() {
        List<SettingItem> list = new ArrayList<>();
        // Passed with clickable false, so drawView hides its arrow; the row still gets the click
        // handler, but itemClicked has no case for index 0, so a tap only logs.
        list.add(new SettingItem(VERSION_INDEX,
                act.getString(R.string.about_app),
                act.getString(R.string.title_version_name, VersionChecker.getAppVersion()),
                false));
        list.add(new SettingItem(FAQ_INDEX, act.getString(R.string.faq)));
        list.add(new SettingItem(PRIVACY_INDEX, act.getString(R.string.privacy_policy)));
        list.add(new SettingItem(TNC_INDEX, act.getString(R.string.terms_and_condition)));
        list.add(new SettingItem(CONTACT_US_INDEX, act.getString(R.string.contact_us)));
        String langText;
        String languagePref = AppUtility.getAppLocale(MainApplication.getApp()).getLanguage();
        if(languagePref.contains("zh"))
            langText = act.getString(R.string.language_setting_switch_on_ch);
        else
            langText = act.getString(R.string.language_setting_switch_off_en);
        // Also non-clickable: drawView shows a switch on this row instead of an arrow, and the
        // description is fixed from the locale when the list is built.
        list.add(new SettingItem(SWITCH_LANGUAGE, act.getString(R.string.language_setting), langText, false));
        if(ProfileManager.isDeveloper()) {
            // Its description is computed once here, unlike the next two rows, which override
            // getDesc so that each redraw reads the current preference.
            list.add(new SettingItem(DEV_SETTINGS_INDEX, "Dev setting", PrefUtility.isLive() ? "LIVE" : "DEV"));
            list.add(new SettingItem(DEV_MENU_SETTINGS, "Menu ignore time?") {
                @Override
                public String getDesc() {
                    return AppPrefUtil.isMenuIgnoreTime() ? "YES" : "NO";
                }
            });
            list.add(new SettingItem(DEV_SHOULD_CACHE_FOR_DEBUG, "Should cache for debug?") {
                @Override
                public String getDesc() {
                    return AppPrefUtil.shouldCacheForDebug() ? "YES" : "NO";
                }
            });
            list.add(new SettingItem(DEV_LAB_INDEX, "Developer Lab"));
        }
        // The layout manager must be set before the RecyclerView can lay out any rows; the data is
        // handed over only after the adapter is attached.
        RecyclerView rv = (RecyclerView) aq.id(R.id.rv_setting).getView();

        adapter = new SettingRecyclerViewAdapter();

        rv.setLayoutManager(new LinearLayoutManager(rv.getContext()));
        rv.setAdapter(adapter);

        adapter.setData(list);
    }

    /**
     * Bound by name through clicked(this, "itemClicked"), so it must stay public with a single
     * View parameter, and renaming it breaks every row.
     */
    public void itemClicked(View v) {
        // Unboxes the Integer tag; every view wired to this handler must carry one, set in
        // initView or drawView, or the cast fails.
        int idx = (int) v.getTag();
        AQUtility.debug("item clicked, index=" + idx);

        String languagePref = AppUtility.getAppLocale(MainApplication.getApp()).getLanguage();
        boolean isTraditionalChinese = languagePref.contains("zh");

        switch (idx) {
            case PRIVACY_INDEX:
                 openWebViewActivity(getString(R.string.privacy_policy), StartupManager.LinkType.PRIVACY);
                break;
            case TNC_INDEX:
                 openWebViewActivity(getString(R.string.terms_and_condition), StartupManager.LinkType.APP_TC);
                break;
            case TUTORIAL_INDEX:
                 GameInfoActivity.start(act, LotteryManager.getBase());
                break;
            case FAQ_INDEX:
                 openWebViewActivity(getString(R.string.faq), StartupManager.LinkType.FAQ);
                break;
            case DEV_SETTINGS_INDEX:
                showDevSettings();
                break;
            case CONTACT_US_INDEX:
                openWebViewActivity(getString(R.string.contact_us), StartupManager.LinkType.CONTACT_US);
                break;
            case DEV_LAB_INDEX:
                doLab();
                break;
            case DEV_MENU_SETTINGS:
                // Flips the stored flag, then redraws so that the overridden getDesc shows the new
                // YES or NO.
                AppPrefUtil.setMenuIgnoreTime(!AppPrefUtil.isMenuIgnoreTime());
                if (adapter != null) adapter.notifyDataSetChanged();
                break;
            case DEV_SHOULD_CACHE_FOR_DEBUG:
                AppPrefUtil.setShouldCacheForDebug(!AppPrefUtil.shouldCacheForDebug());
                if (adapter != null) adapter.notifyDataSetChanged();
                break;
            case SWITCH_LANGUAGE_ZH:
                // Acts only when the app is not already Chinese. The locale is switched before the
                // refresh; a null json restores English and shows the error, while a success
                // finishes this activity, starts NavDrawerActivity in a cleared new task and
                // reopens settings without animation.
                if(!isTraditionalChinese)
                {
                    switchLanguageTo(true);

                    aq.show(act.getProgressDialog());
                    StartupManager.getDefault().refresh(act, new StartupManager.StartupListener() {
                        @Override
                        public void startupCallback(JSONObject json, AjaxStatus status) {
                            aq.dismiss();
                            if (json == null) {
                                switchLanguageTo(false);
                                AlertUtil.showAlertError(act, status);
                            } else {
                                act.finish();
                                Intent intent = new Intent(act, NavDrawerActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                SettingsActivity.startWithoutAnimation(act);
                            }
                        }
                    });
                }
                break;
            case SWITCH_LANGUAGE_EN:
                // Mirror of the Chinese case: it acts only when the app is currently Chinese and
                // restores Chinese if the refresh returns null json.
                if(isTraditionalChinese)
                {
                    switchLanguageTo(false);

                    aq.show(act.getProgressDialog());
                    StartupManager.getDefault().refresh(act, new StartupManager.StartupListener() {
                        @Override
                        public void startupCallback(JSONObject json, AjaxStatus status) {
                            aq.dismiss();
                            if (json == null) {
                                switchLanguageTo(true);
                                AlertUtil.showAlertError(act, status);
                            } else {
                                act.finish();
                                Intent intent = new Intent(act, NavDrawerActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                SettingsActivity.startWithoutAnimation(act);
                            }
                        }
                    });
                }
                break;
            case SWITCH_LANGUAGE:
                // Tapping anywhere on the language list row toggles its switch, which fires the
                // checked-change listener attached in drawView; that listener changes the locale.
                SwitchCompat switch_control = (SwitchCompat)v.findViewById(R.id.switchCompat);
                switch_control.toggle();
                break;
        }
    }

    /**
     * Keeps the check icons and the app locale in step; true maps to zh_HK and false to en_US. The
     * language cases use it both to apply a change and to undo it after a failed refresh.
     */
    private void switchLanguageTo(boolean isZh)
    {
        if(isZh) {
            aq.id(R.id.ic_zh_checked).visible();
            aq.id(R.id.ic_en_checked).gone();

            Locale locale = AppUtility.makeLocale("zh_HK");
            AppUtility.setAppLocale(MainApplication.getApp(), locale);
        }
        else
        {
            aq.id(R.id.ic_zh_checked).gone();
            aq.id(R.id.ic_en_checked).visible();

            Locale locale = AppUtility.makeLocale("en_US");
            AppUtility.setAppLocale(MainApplication.getApp(), locale);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws all rows so that overridden getDesc values and the switch state match
        // preferences that may have changed while the fragment was paused.
        adapter.notifyDataSetChanged();
    }

    private void trackWebViewPage() {
    }

    private void doLab() {
        // this will open up the test link bridge activity
        TestLinkBridgeActivity.start(act);
    }

    /**
     * Dialog callback; parses the request code and sends a simulated error request with it.
     */
    public void errorDialogCb(DialogInterface dialog, String reqCode) {
        // A non-numeric reqCode is only logged, and no request is sent.
        try {
            ajaxError(Integer.parseInt(reqCode));
        } catch (NumberFormatException e) {
            AQUtility.debug(e);
        }
    }

    /**
     * This sends a simulated error request to the server so as to test API.
     * @param code set in API to return according to this code
     */
    private void ajaxError(int code) {
        // The code goes as the "code" parameter; the response is delivered to ajaxErrorCb, which
        // is named by a string, so that method's name and signature must stay as they are.
        String url = SECURE + "/api/error";
        Map<String, Object> params = new HashMap<>();
        params.put("code", code);
        aq.progress(act.getProgressDialog())
                .ajax(url, params, JSONObject.class, this, "ajaxErrorCb");
    }

    /**
     * Shows the status alert whenever the status is non-null; the json body is not read.
     */
    public void ajaxErrorCb(String url, JSONObject json, AjaxStatus status) {
        if (status != null) {
            AlertUtil.showAlertError(act, status);
        }
    }

    private void openWebViewActivity(String title, StartupManager.LinkType type) {
        // A null or empty URL from StartupManager shows a toast instead of opening a blank page.
        String url = StartupManager.getDefault().getUrl(type);
        if (TextUtils.isEmpty(url)) {
            act.showToast(R.string.prompt_no_url_found);
        } else {
            WebviewActivity.start(act, url, title, type);
        }
    }

    /**
     * This shows a Dialog to let user choose which Server to connect.
     */
    private void showDevSettings() {
        // Position 0 is the test server and position 1 is production; index preselects whichever
        // one the preference currently names.
        String[] type = new String[2];
        type[0] = getString(R.string.dev_server_test);
        type[1] = getString(R.string.dev_server_prod);
        int index;
        if (PrefUtility.isDev()) {
            isDev = true;
            index = 0;
        } else {
            isDev = false;
            index = 1;
        }
        AlertDialog.Builder menuBuilder = new AlertDialog.Builder(act);
        menuBuilder.setTitle(R.string.dev_switch_to_server);
        menuBuilder.setSingleChoiceItems(type, index, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int item) {
                // Only records the choice; nothing is written until OK is pressed, so Cancel
                // leaves the preference unchanged.
                if (item == 0) {
                    isDev = true;
                } else {
                    isDev = false;
                }
            }
        });

        menuBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                // Stores "DEV" or "LIVE" under "server_name", then logs out locally and from
                // Facebook before the restart.
                if (isDev) {
                    PrefUtility.put("server_name", "DEV");
                } else {
                    PrefUtility.put("server_name", "LIVE");
                }
                ProfileManager.getDefault().logout();
                // Facebook logout failures are swallowed so that the dialog is still dismissed and
                // the app still restarts.
                try {
                    LoginManager.getInstance().logOut(); // also log out of Facebook
                } catch (Exception e) {
                    // ignored
                }
                // restartApp kills the process, so it must come last: nothing placed after it
                // would run.
                dialogInterface.dismiss(); // dismiss the dialog first
                act.finish(); // finish this activity
                restartApp(); // restart app
            }
        });
        menuBuilder.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        menuBuilder.show();
    }

    /**
     * Restart the App in 1 second.
     */
    private void restartApp() {
        // The alarm is held by AlarmManager, so it outlives the process killed below and launches
        // LaunchActivity 1000 ms after the current wall-clock time.
        Intent i = new Intent(act, LaunchActivity.class);
        PendingIntent pi = PendingIntent.getActivity(act, 123456, i, Intent.FLAG_ACTIVITY_NEW_TASK);
        AlarmManager mgr = (AlarmManager) act.getSystemService(Context.ALARM_SERVICE);
        // restart in 1 second
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pi);
        // Ends this process at once; the app comes back only through the alarm set above.
        Process.killProcess(Process.myPid());
    }

    /**
     * Adapter for the settings list. Clicks go to itemClicked through the handler set in initView.
     * Each bind tags the view with the bound item's index, so a recycled view always reports the
     * row it currently shows.
     */
    private class SettingRecyclerViewAdapter extends DataRecyclerViewAdapter<SettingItem> {
        @Override
        protected int getItemLayout() {
            return R.layout.list_item_setting;
        }

        @Override
        protected void initView(View view, int position) {
            aq2.recycle(view).clicked(SettingFragment.this, "itemClicked");
        }

        @Override
        protected void drawView(View view, int position) {
            SettingItem de = get(position);

            aq2.recycle(view).tag(de.getIndex());
            String title = de.getTitle();
            String desc = de.getDesc();
            aq2.id(R.id.tv_about_menu_name).text(title);
            // Rows built with the two-argument constructor have a null desc, so their description
            // view is hidden rather than left showing old text.
            if (TextUtils.isEmpty(desc)) {
                aq2.id(R.id.tv_about_menu_desc).gone();
            } else {
                aq2.id(R.id.tv_about_menu_desc).visible().text(desc);
            }
            if(de.isClickable()) {
                aq2.id(R.id.iv_item_about_arrow).visible();
            }
            else {
                aq2.id(R.id.iv_item_about_arrow).gone();

                // The switch is checked from the current locale. A change sets zh_HK or en_US and
                // restarts NavDrawerActivity in a cleared new task, without the startup refresh
                // that the fixed language rows perform first.
                if(de.getIndex() == SWITCH_LANGUAGE) {
                    boolean isTraditionalChinese = AppUtility.getAppLocale(MainApplication.getApp()).getLanguage().contains("zh");
                    aq2.id(R.id.switchCompat).visible().checked(isTraditionalChinese);
                    ((SwitchCompat) aq2.id(R.id.switchCompat).getView()).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            AQUtility.debug("lang settings", isChecked);
                            Locale locale = AppUtility.makeLocale(isChecked ? "zh_HK" : "en_US");
                            AppUtility.setAppLocale(MainApplication.getApp(), locale);
                            act.finish();
                            Intent intent = new Intent(act, NavDrawerActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                    });
                }
                else {
                    aq2.id(R.id.switchCompat).gone();
                }
            }
        }
    }

    /**
     * Row model for the list. The shorter constructors default desc to null and clickable to true,
     * and anonymous subclasses may override getDesc to give a value read on every redraw.
     */
    private static class SettingItem {
        private int index;
        private String title;
        private String desc;
        private boolean clickable;

        public SettingItem(int index, String title) {
            this(index, title, null);
        }

        public SettingItem(int index, String title, String desc) {
            this(index, title, desc, true);
        }

        public SettingItem(int index, String title, String desc, boolean clickable) {
            this.index = index;
            this.title = title;
            this.desc = desc;
            this.clickable = clickable;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public boolean isClickable() {
            return clickable;
        }

        public void setClickable(boolean clickable) {
            this.clickable = clickable;
        }
    }
}

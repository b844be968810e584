/*
 * Runs the first-launch introduction: a ViewPager of up to five image pages, a row of indicator
 * dots, buttons that lead to sign-in, registration or the main screen, and a Facebook sign-in
 * path. The static pages list and the static PAGE_COUNT are shared by the activity, the pager
 * adapter, the indicator adapter and the page fragments, and init sets PAGE_COUNT before any of
 * them read it. Pages advance on their own through refreshUI, and staying 5 seconds on the last
 * page, or the scroll check in onPageScrolled, opens NavDrawerActivity. Facebook login results
 * reach the application's CallbackManager through onActivityResult, then facebookLogin, then
 * ProfileManager, which answers in profileCallback; a 605 status there offers creating a new
 * account from Graph data or binding an existing one.
 */
package com.dorvarel.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elvovia.base.BaseFragment;
import com.elvovia.util.AppUtility;
import com.elvovia.util.PrefUtility;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.dorvarel.BaseActivity;
import com.dorvarel.MainApplication;
import com.dorvarel.android.R;
import com.dorvarel.data.Brand;
import com.dorvarel.data.Profile;
import com.dorvarel.data.Store;
import com.dorvarel.ui.dialog.BaseDialog;
import com.dorvarel.ui.dialog.ListContent;
import com.dorvarel.util.AlertUtil;
import com.dorvarel.util.ProfileManager;
import com.dorvarel.util.RegistrationData;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Walkthrough first-time launch screen to show product introduction.
 */
public class WalkthroughActivity extends BaseActivity implements ProfileManager.ProfileListener {
    /**
     * Extra keys written by the start overloads and read back under the same names in init and
     * signInClicked.
     */
    private static final String INTENT_NEW_VERSION = "intent.new.version";
    private static final String INTENT_BRAND_ID = "intent.brand.id";
    private static final String INTENT_STORE = "intent.store";
    private static final String INTENT_SIGN_IN = "intent.sign.in";
    private static final String INTENT_BRAND = "intent.brand";
    public static String WALKTHRU_KEY = "walkthru";

    /**
     * Request code for SigninActivity and RegisterActivity; onActivityResult finishes this screen
     * when either returns RESULT_OK under it.
     */
    private static final int USER_CODE = 100;
    /**
     * Pager size plus one. init resets it to pages.size() + 1, which is 6, or to 1 in the short
     * mode. Because it is static, the value from the last init is what every adapter and fragment
     * sees, so it has to be set before the adapters are attached.
     */
    private static int PAGE_COUNT = 6;
    /**
     * Image pages in display order, looked up by pager position; the pager count must not exceed
     * this list's size, which is 5 here, matching PAGE_COUNT - 1.
     */
    private static List<Page> pages = new ArrayList<Page>(PAGE_COUNT - 1);

    static {
        pages.add(new Page(R.color.new_start_page_1, R.mipmap.new_opening_1_cn, 0, 0));
        pages.add(new Page(R.color.new_start_page_2, R.mipmap.new_opening_2_cn, 0, 0));
        pages.add(new Page(R.color.new_start_page_1, R.mipmap.new_opening_3_cn, 0, 0));
        pages.add(new Page(R.color.new_start_page_2, R.mipmap.new_opening_4_cn, 0, 0));
        pages.add(new Page(R.color.new_start_page_1, R.mipmap.new_opening_5_cn, 0, 0));
    }

    /**
     * Kept from the last successful Facebook login so the Graph request in profileCallback can
     * still run after the server sign-in has failed.
     */
    private AccessToken fbAccessTokenObject;
    private String fbId, fbAccessToken;
    private ProgressDialog pDialog;
    /**
     * Filled from Graph data before being handed to RegisterActivity; initFb starts it with gender
     * O.
     */
    private RegistrationData facebookRegistrationData;
    /**
     * Set by the first zero-offset scroll callback on the last page and cleared on every
     * scroll-state change; a second such callback while it is set leaves the walkthrough.
     */
    private Boolean viewPagerScrolledFlag = false;
    /**
     * Timer and task for the delayed jump from the last page; both are cleared when another page
     * is selected, and the timer is cancelled in onDestroy.
     */
    private Timer mTimer = null;
    private TimerTask mTimerTask = null;

    private CirclePageIndicator indicator;
    private IndicatorAdapter indicatorAdapter;
    private ViewPager viewPager;
    /**
     * Time in milliseconds of the last page turn or scroll-state change; refreshUI waits more than
     * 5000 ms past it before turning a page.
     */
    private long lastPageChange;

    @Override
    protected void init(Bundle savedInstanceState) {
        // A non-empty "JumpFlagBit" preference switches to the short mode. PAGE_COUNT becomes 1,
        // so the pager and the indicator both report 1 - 1 = 0 pages, and the routine's close
        // button is shown while the sign-in and register buttons are hidden.
        PAGE_COUNT = pages.size() + 1;
        if (!TextUtils.isEmpty(PrefUtility.get("JumpFlagBit", null))) {
            PAGE_COUNT = 1;
            // closeRoutineClicked, the handler of the close button shown here, empties
            // JumpFlagBit, so the next launch of this screen runs the full walkthrough.
            aq.id(R.id.ll_walkthru).visible();
            aq.id(R.id.btn_skip).gone();
            aq.id(R.id.btn_close_routine).visible();
            aq.id(R.id.btn_sign_in1).gone();
            aq.id(R.id.btn_sign_in0).gone();
            aq.id(R.id.btn_register).gone();
        }

        setBoldText(R.id.login_Text_1);
        setBoldText(R.id.login_Text_2);

        // Let the window draw the system bar backgrounds
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        viewPager = (ViewPager) findViewById(R.id.vp_walkthru);
        WalkthruPager walkthruPager = new WalkthruPager(getSupportFragmentManager());
        viewPager.setAdapter(walkthruPager);
        // Keeps every page alive beside the current one, 4 neighbours for the 5 pages, so swiping
        // never rebuilds a fragment.
        viewPager.setOffscreenPageLimit(PAGE_COUNT - 1);
        initIndicator();
        // aq binds these handlers by method name, so renaming skipClicked or the other handlers
        // breaks the click without a compile error.
        aq.id(R.id.btn_skip).clicked(this, "skipClicked");
        aq.id(R.id.btn_sign_in_1).clicked(this, "signInClicked");
        // Alpha 165 of 255 makes this button's background partly see-through.
        aq.id(R.id.btn_sign_in_1).getView().getBackground().setAlpha(165);
        aq.id(R.id.btn_sign_in0).clicked(this, "signInClicked");
        aq.id(R.id.btn_register).clicked(this, "registerClicked");
        aq.id(R.id.btn_sign_in_2).clicked(this, "registerClicked");
        aq.id(R.id.btn_close_routine).clicked(this, "closeRoutineClicked");
        aq.id(R.id.btn_sign_in1).clicked(this, "touristsToVisitClicked");
        // The page listener is added only after initIndicator, because onPageScrollStateChanged
        // calls indicatorAdapter.
        initViewPager();
        if (getBoolean(INTENT_SIGN_IN, false)) {
            // Jumps without animation to the last page. In the normal mode PAGE_COUNT - 1 is 5,
            // one past the last index 4, and ViewPager clamps it to 4.
            viewPager.setCurrentItem(PAGE_COUNT - 1, false);
        }
        //Facebook Sign in
        initFb();
    }

    @Override
    protected void onResume() {
        // Reapplied on every resume, not only once, so coming back from another screen re-enters
        // full screen.
        hideBottomUIMenu();
        super.onResume();
    }

    /**
     * Fake bold thickens the stroke through the view's Paint, so it works whatever font the
     * TextView uses.
     */
    public void setBoldText(int id) {
        TextView textView = (TextView) findViewById(id);
        textView.getPaint().setFakeBoldText(true);
    }

    /**
     * Hides the navigation bar and enters full screen.
     */
    protected void hideBottomUIMenu() {
        //隐藏虚拟按键，并且全屏
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.GONE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            // Sticky immersive mode lets an edge swipe show the bars briefly, after which they
            // hide again.
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Wires the custom Facebook button and registers the login callback on the application's
     * CallbackManager; results reach that manager through onActivityResult, and onSuccess passes
     * on to facebookLogin. pDialog is created here and has to exist before facebookLogin shows it.
     */
    private void initFb() {
        aq.id(R.id.b_facebook_custom).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Birthday and email are among the permissions asked for here because the
                // create-account path later reads them from Graph.
                LoginManager.getInstance().logInWithReadPermissions(WalkthroughActivity.this, Arrays.asList("public_profile", "user_birthday", "email", "user_friends"));
            }
        });
        pDialog = getProgressDialog(getString(R.string.loading));

        CallbackManager callbackManager = MainApplication.getFacebookCallbackManager();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        AQUtility.debug("on success", loginResult);
                        facebookLogin(loginResult);
                    }

                    @Override
                    public void onCancel() {
                        AQUtility.debug("onCancel");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        AQUtility.debug("onError", exception);
                        // Every login error is reported with the no-connection alert.
                        AlertUtil.showAlert(WalkthroughActivity.this, getString(R.string.alert), getString(R.string.prompt_no_internet_connection));
                    }
                });
        facebookRegistrationData = new RegistrationData();
        facebookRegistrationData.setGender("O");//Default
    }

    /**
     * Stores the token for later use, shows the progress dialog, and clears any earlier phone or
     * Facebook credentials so the new sign-in starts from none. ProfileManager is given this
     * activity as listener, so its answer arrives in profileCallback.
     */
    private void facebookLogin(LoginResult loginResult) {
        AccessToken accessToken = loginResult.getAccessToken();
        fbAccessTokenObject = accessToken;
        String fbId = accessToken.getUserId();
        String fbAccessToken = accessToken.getToken();
        AQUtility.debug("auth with fbtoken", fbId + ":" + accessToken.getExpires());
        this.fbId = fbId;
        this.fbAccessToken = fbAccessToken;
        pDialog.show();
        ProfileManager pm = ProfileManager.getDefault();
        pm.logout();
        pm.setCredential(null, null);
        pm.setFBCredential(null, null);
        // as the phone sign-in does: while "isLogout" is "true" no profile request reaches the server
        PrefUtility.put("isLogout", "false");
        pm.signinFb(fbId, fbAccessToken, this);
    }

    /**
     * Answer to signinFb. Either way the progress dialog closes and the Facebook SDK session is
     * logged out, with any error from that ignored. A profile means success: RESULT_OK, finish,
     * main screen. Otherwise the local session is logged out and isLogout is set to true; status
     * 605 opens the create-or-bind chooser and every other status shows an error alert.
     */
    @Override
    public void profileCallback(Profile profile, AjaxStatus status) {
        pDialog.dismiss();
        try {
            LoginManager.getInstance().logOut();
        } catch (Exception e) {
        }
        if (profile != null) {
            AQUtility.debug("profile cb", profile);
            AQUtility.debug("Facebook signed in success!");
            setResult(Activity.RESULT_OK);
            finish();
            NavDrawerActivity.start(this);
        } else {
            ProfileManager.getDefault().logout();//If login failed need logout
            PrefUtility.put("isLogout", "true");
            if (status.getCode() == 605) {
                String[] types = new String[]{getString(R.string.facebook_create_new_account), getString(R.string.facebook_bind_existing_account)};
                Dialog dialog = new BaseDialog.Builder(this).setShowLogo(true)
                        .setItems(types, new ListContent.OnItemClickListener<Object>() {
                            @Override
                            public boolean onItemClick(DialogInterface dialog, AdapterView<?> parent, Object value, int position, View v) {
                                AQUtility.debug("click " + position);
                                switch (position) {
                                    case 0:
                                        // Create a new account: fetches the user's own Graph
                                        // record with the token kept in facebookLogin, then
                                        // prefills RegisterActivity from it.
                                        GraphRequest request = GraphRequest.newMeRequest(
                                                fbAccessTokenObject,
                                                new GraphRequest.GraphJSONObjectCallback() {

                                                    @Override
                                                    public void onCompleted(JSONObject object, GraphResponse response) {
                                                        // Closes the progress dialog shown through aq before
                                                        // the request ran.
                                                        aq.dismiss();
                                                        AQUtility.debug("FB SUCCESS RESPONSE", object);
                                                        if (object != null) {
                                                            String firstName = object.optString("first_name");
                                                            String lastName = object.optString("last_name");
                                                            String gender = object.optString("gender");
                                                            String birthday = object.optString("birthday");
                                                            String email = object.optString("email");
                                                            SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
                                                            // Stays 0 when the birthday is missing or not in
                                                            // MM/dd/yyyy form; optString gives an empty string
                                                            // for a missing field, which fails parsing and lands
                                                            // in the catch.
                                                            int birthMonth = 0;
                                                            try {
                                                                Date birthNewDate = format.parse(birthday);
                                                                Calendar cal = Calendar.getInstance();
                                                                cal.setTimeInMillis(birthNewDate.getTime());
                                                                // Calendar months count from 0, so 07/15/1990 gives
                                                                // 6 + 1 = 7.
                                                                birthMonth = cal.get(Calendar.MONTH) + 1;

                                                                AQUtility.debug("birthMonth", birthMonth);

                                                            } catch (ParseException e) {
                                                                AQUtility.debug(e);

                                                            }
                                                            facebookRegistrationData.setFirstName(firstName);
                                                            facebookRegistrationData.setLastName(lastName);
                                                            // male maps to M, female to F, and anything else,
                                                            // including an empty value, to O.
                                                            facebookRegistrationData.setGender("male".equals(gender) ? "M" : "female".equals(gender) ? "F" : "O");
                                                            facebookRegistrationData.setEmail(email);
                                                            // Hands the Facebook id and token over together with
                                                            // the prefilled data.
                                                            RegisterActivity.start(WalkthroughActivity.this, fbId, fbAccessToken, facebookRegistrationData);
                                                        } else {
                                                            AQUtility.debug("FB ERROR RESPONSE", response);
                                                            showToast(response.getError().getErrorMessage());
                                                            // Emptied, not dropped, for the next try.
                                                            facebookRegistrationData = new RegistrationData();
                                                        }
                                                    }

                                                });
                                        Bundle parameters = new Bundle();
                                        // Graph returns only the listed fields; of these,
                                        // first_name, last_name, gender, birthday and email are
                                        // read in onCompleted.
                                        parameters.putString("fields", "id,name,birthday,gender,email,verified,age_range,last_name,first_name");
                                        request.setParameters(parameters);
                                        ProgressDialog pd = getProgressDialog();
                                        // Shown through aq so that onCompleted can close it with
                                        // aq.dismiss().
                                        aq.show(pd);
                                        request.executeAsync();
                                        break;
                                    case 1:
                                        //Bind to an existing account
                                        SigninActivity.start(WalkthroughActivity.this, fbId, fbAccessToken);
                                        break;
                                    default:
                                        break;
                                }
                                return false;
                            }
                        }).create();
                aq.show(dialog);
            } else {
                AlertUtil.showAlertError(this, getString(R.string.re_input), status, null);
            }
        }
    }

    /**
     * The dots live in a RecyclerView whose horizontal layout manager refuses to scroll, so every
     * dot stays where the layout puts it.
     */
    private void initIndicator() {
        indicatorAdapter = new IndicatorAdapter();
        RecyclerView indicatorView = (RecyclerView) aq.id(R.id.recycler_indicator).getView();
        indicatorView.setAdapter(indicatorAdapter);
        indicatorView.setLayoutManager(new LinearLayoutManager(WalkthroughActivity.this, LinearLayoutManager.HORIZONTAL, false) {
            @Override
            public boolean canScrollHorizontally() {
                return false;
            }
        });
    }

    /**
     * Auto-advance turns to the next page once more than 5000 ms have passed since lastPageChange
     * and stops at the last page. Example: at item 2 with 6000 ms elapsed, next is 3, 3 < 5, so
     * the pager scrolls and lastPageChange resets; at item 4, next is 5, not below 5, so nothing
     * moves. A null adapter counts as 0 pages.
     */
    @Override
    protected void refreshUI() {
        long current = System.currentTimeMillis();
        if (current - lastPageChange > 5000) {
            if (viewPager != null) {
                PagerAdapter pagerAdapter = viewPager.getAdapter();
                int pageCount = pagerAdapter == null ? 0 : pagerAdapter.getCount();
                int nextPosition = viewPager.getCurrentItem() + 1;
                if (nextPosition < pageCount) {
                    viewPager.setCurrentItem(nextPosition, true);
                    lastPageChange = current;
                }
            }
        }
    }

    /**
     * Sets the start time for refreshUI and adds the listener that drives the indicator, the skip
     * button and both exits from the last page.
     */
    private void initViewPager() {
        lastPageChange = System.currentTimeMillis();
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    aq.id(R.id.recycler_indicator).visible();
                    // PAGE_COUNT - 2 is the last pager index, 4 in the normal mode; landing there
                    // starts a 5000 ms timer that opens the main screen and finishes this one.
                    if (position == PAGE_COUNT - 2) {
                        mTimer = new Timer();
                        mTimerTask = new TimerTask() {
                            @Override
                            public void run() {
                                // Runs on the Timer's background thread, not the main thread.
                                NavDrawerActivity.start(getApplicationContext());
                                finish();
                            }
                        };
                        mTimer.schedule(mTimerTask, 5000);
                    } else {
                        // Leaving the last page before 5000 ms cancels the pending jump.
                        if (mTimer != null) {
                            mTimer.cancel();
                            mTimer = null;
                        }
                        if (mTimerTask != null) {
                            mTimerTask.cancel();
                            mTimerTask = null;
                        }
                        // Hides the panel that init shows in the short mode once the user moves to
                        // another page.
                        aq.id(R.id.ll_walkthru).gone();

                        if (position == 1) {
                            aq.id(R.id.btn_skip).visible();
                        } else {
                            aq.id(R.id.btn_skip).visible();
                        }
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // Any drag, settle or idle event counts as activity, so refreshUI waits
                    // another 5000 ms; the dots are rebound to match the current item.
                    lastPageChange = System.currentTimeMillis();
                    indicatorAdapter.notifyDataSetChanged();
                    // Reset here so that only two zero-offset callbacks on the last page, with no
                    // state change between them, trigger the exit in onPageScrolled.
                    viewPagerScrolledFlag = false;
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // Last page with no offset: the first such callback arms the flag, and a
                    // second one in a row finishes this screen and opens the main screen.
                    if ((position + 1) == viewPager.getAdapter().getCount() && positionOffsetPixels == 0) {
                        if (viewPagerScrolledFlag) {
                            finish();
                            NavDrawerActivity.start(getApplicationContext());
                        }
                        viewPagerScrolledFlag = true;
                    }
                    super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            });
        }
    }

    /**
     * Skip goes straight to the main screen without signing in.
     */
    public void skipClicked(View view) {
        finish();
        NavDrawerActivity.start(this);
    }

    public void regClicked() {
    }

    /**
     * Opens registration for a result under USER_CODE; onActivityResult closes this screen on
     * RESULT_OK.
     */
    public void registerClicked(View view) {
        Intent intent = new Intent(this, RegisterActivity.class);
        startActivityForResult(intent, USER_CODE);
    }

    /**
     * Forwards the brand and store extras given to start. A brand object plus a store comes first.
     * A store alone goes with the brand id, which is -1 when none was passed, since the text of a
     * long is never empty. With no store, SigninActivity starts with no extras.
     */
    public void signInClicked(View view) {
        if (get(Brand.class, INTENT_BRAND) != null && get(Store.class, INTENT_STORE) != null) {
            Intent intent = new Intent(this, SigninActivity.class);
            intent.putExtra(INTENT_BRAND, (Serializable) get(Brand.class, INTENT_BRAND));
            intent.putExtra(INTENT_STORE, (Serializable) get(Store.class, INTENT_STORE));
            startActivityForResult(intent, USER_CODE);
        } else if (get(Store.class, INTENT_STORE) != null && !TextUtils.isEmpty(String.valueOf(getLong(INTENT_BRAND_ID, -1)))) {
            Intent intent = new Intent(this, SigninActivity.class);
            intent.putExtra(INTENT_BRAND_ID, getLong(INTENT_BRAND_ID, -1));
            intent.putExtra(INTENT_STORE, (Serializable) get(Store.class, INTENT_STORE));
            startActivityForResult(intent, USER_CODE);
        } else {
            startActivityForResult(new Intent(this, SigninActivity.class), USER_CODE);
        }
    }

    /**
     * Clears JumpFlagBit to an empty string, which TextUtils.isEmpty treats as unset, so the next
     * init runs the full walkthrough.
     */
    public void closeRoutineClicked(View view) {
        finish();
        PrefUtility.put("JumpFlagBit", "");
    }

    /**
     * Guest entry: drops any saved registration data and opens the main screen.
     */
    public void touristsToVisitClicked(View view) {
        finish();
        RegistrationData.clearSavedData();
        NavDrawerActivity.start(this);
    }

    @Override
    public void onBackPressed() {
        // Back is intentionally ignored on this screen.
    }

    @Override
    protected void onDestroy() {
        // The last page's jump must not open the main screen again once this screen has closed.
        if (mTimer != null) {
            mTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Refresh interval in milliseconds reported to the base activity; the 5000 ms gate in
     * refreshUI, not this value, decides when a page turns.
     */
    @Override
    protected int getUIRefreshInterval() {
        return 2000;
    }

    /**
     * Colour and image for one intro page; the fragments read only the background colour and the
     * drawable.
     */
    private static class Page {
        private int backgroundColorId;
        private int drawableId;
        private int titleId;
        private int messageId;

        public Page(int backgroundColorId, int drawableId, int titleId, int messageId) {
            this.backgroundColorId = backgroundColorId;
            this.drawableId = drawableId;
            this.titleId = titleId;
            this.messageId = messageId;
        }

        public int getBackgroundColorId() {
            return backgroundColorId;
        }

        public void setBackgroundColorId(int backgroundColorId) {
            this.backgroundColorId = backgroundColorId;
        }

        public int getDrawableId() {
            return drawableId;
        }

        public void setDrawableId(int icon) {
            this.drawableId = icon;
        }

        public int getTitleId() {
            return titleId;
        }

        public void setTitleId(int title) {
            this.titleId = title;
        }

        public int getMessageId() {
            return messageId;
        }

        public void setMessageId(int message) {
            this.messageId = message;
        }
    }

    /**
     * Holds the dot image of one indicator item, looked up once when the holder is created.
     */
    private class IndicatorViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;

        private IndicatorViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.image_indicator);
        }
    }

    private class IndicatorAdapter extends RecyclerView.Adapter<IndicatorViewHolder> {
        @Override
        public IndicatorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new IndicatorViewHolder(aq.inflate(null, R.layout.item_indicator, null));
        }

        @Override
        public void onBindViewHolder(IndicatorViewHolder holder, int position) {
            // A dot is lit only when its index equals the pager's current item;
            // onPageScrollStateChanged rebinds all dots.
            holder.imageView.setActivated(position == viewPager.getCurrentItem());
        }

        @Override
        public int getItemCount() {
            // One dot per pager page, matching WalkthruPager.getCount.
            return PAGE_COUNT - 1;
        }
    }

    /**
     * One intro page built from its position. The position travels in the arguments bundle, not a
     * constructor, so it is kept when FragmentStatePagerAdapter recreates the fragment.
     */
    public static class WalkthrougFragment extends BaseFragment {
        private int pagePosition = 0;

        public static WalkthrougFragment newInstance(int position) {
            WalkthrougFragment fragment = new WalkthrougFragment();
            Bundle args = new Bundle();
            args.putInt(WALKTHRU_KEY, position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        protected int getContainerView() {
            // pagePosition is read here and used by init, so if init ran first it would show page
            // 0. Position 0 gets its own layout, and every other position shares the common one.
            pagePosition = getArguments().getInt(WALKTHRU_KEY);
            if (pagePosition == 0) {
                return R.layout.fragment_first_walkthrough;
            } else {
                return R.layout.fragment_walkthrough;
            }
        }

        @Override
        protected void init() {
            Page page = pages.get(pagePosition);
            // With no hardware back or home key, the content is padded 25 dp at the top and 62 dp
            // at the bottom.
            if (hasNavigationBar()) {
                int top = AQUtility.dip2pixel(act, 25);
                int bottom = AQUtility.dip2pixel(act, 62);
                aq.id(R.id.parent).getView().setPadding(0, top, 0, bottom);
            }
            aq.id(R.id.parent).backgroundColorId(page.getBackgroundColorId());
            aq.id(R.id.iv_walkthru).image(page.getDrawableId());
        }
    }

    /**
     * Treats the device as having an on-screen navigation bar when either the back key or the home
     * key is missing as a hardware key.
     */
    private static boolean hasNavigationBar() {
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
        if (!hasBackKey || !hasHomeKey) {
            return true;
        }
        return false;
    }

    /**
     * Final sign-in page: picks one of two images from saved preferences and offers a language
     * switch.
     */
    public static class LastWalkthrFragment extends BaseFragment {

        public static LastWalkthrFragment newInstance() {
            LastWalkthrFragment fragment = new LastWalkthrFragment();
            return fragment;
        }

        @Override
        protected void init() {

            // The second image shows only when isLogout reads true, which is also the default when
            // it was never saved, and JumpFlagBit is non-empty; otherwise the first image shows.
            if ((Boolean.parseBoolean(PrefUtility.get("isLogout", "true")) && !TextUtils.isEmpty(PrefUtility.get("JumpFlagBit", null)))) {
                aq.id(R.id.iv_walkthru).gone();
                aq.id(R.id.iv_walkthru1).visible();
            } else {
                aq.id(R.id.iv_walkthru).visible();
                aq.id(R.id.iv_walkthru1).gone();
            }
            aq.id(R.id.b_walkthru).clicked(this, "languageClicked");

        }

        /**
         * Offers Chinese and English, preselecting Chinese when the current language contains zh.
         * Picking an item only relabels the button; OK applies the checked item.
         */
        public void languageClicked(View v) {
            final Locale currentLocale = AppUtility.getAppLocale(MainApplication.getApp());
            final String[] lang = new String[]{getString(R.string.chinese), getString(R.string.english)};
            int selectedIndex = currentLocale.getLanguage().contains("zh") ? 0 : 1;
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(act);
            builder.setSingleChoiceItems(lang, selectedIndex, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    aq.id(R.id.b_walkthru).text(lang[which]);
                }
            });
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Locale selected;
                    int selectedIndex = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                    // Index 0 means zh_HK; any other index means en_US.
                    if (selectedIndex != 0) {
                        selected = AppUtility.makeLocale("en_US");
                    } else {
                        selected = AppUtility.makeLocale("zh_HK");
                    }
                    AppUtility.setAppLocale(MainApplication.getApp(), selected);
                    dialog.dismiss();
                    // Restarts through LaunchActivity only when the locale changed. Example: from
                    // en_US, picking Chinese gives zh_HK, which differs, so the app restarts,
                    // while confirming English again just closes the dialog.
                    if (!selected.equals(currentLocale)) {
                        act.finish();
                        LaunchActivity.start(act);
                    }
                }
            });
            builder.show();
        }

        @Override
        protected int getContainerView() {
            return R.layout.fragment_last_walk_through;
        }
    }

    /**
     * Builds a fresh WalkthrougFragment for each position; FragmentStatePagerAdapter saves and
     * restores their state instead of keeping detached instances.
     */
    private class WalkthruPager extends FragmentStatePagerAdapter {
        public WalkthruPager(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return WalkthrougFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            // 5 in the normal mode; 0 in the short mode, where PAGE_COUNT is 1.
            return PAGE_COUNT - 1;
        }

    }

    @Override
    protected int getLayout() {
        return R.layout.activity_walkthrough;
    }

    /**
     * USER_CODE results come from sign-in or registration and close this screen on success. The
     * Facebook login request code is routed to the shared CallbackManager, which calls the
     * FacebookCallback registered in initFb. Any other request code goes to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == USER_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                finish();
            }
        } else if (requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()) {
            //For FB
            CallbackManager callbackManager = MainApplication.getFacebookCallbackManager();
            callbackManager.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Sends testVersion under INTENT_NEW_VERSION.
     */
    public static void start(Context context, String testVersion) {
        Intent i = new Intent(context, WalkthroughActivity.class);
        i.putExtra(INTENT_NEW_VERSION, testVersion);
        context.startActivity(i);
    }

    /**
     * The brand id and store reach SigninActivity through signInClicked's second branch.
     */
    public static void start(Context context, long brandId, Store store) {
        Intent i = new Intent(context, WalkthroughActivity.class);
        i.putExtra(INTENT_BRAND_ID, brandId);
        i.putExtra(INTENT_STORE, store);
        context.startActivity(i);
    }

    /**
     * The brand object and store reach SigninActivity through signInClicked's first branch.
     */
    public static void start(Context context, Brand brand, Store store) {
        Intent i = new Intent(context, WalkthroughActivity.class);
        i.putExtra(INTENT_BRAND, brand);
        i.putExtra(INTENT_STORE, store);
        context.startActivity(i);
    }

    /**
     * Plain launch that does not jump to the last page.
     */
    public static void start(Context context) {
        start(context, false);
    }

    /**
     * signIn true makes init open on the last page.
     */
    public static void start(Context context, boolean signIn) {
        Intent i = new Intent(context, WalkthroughActivity.class);
        i.putExtra(INTENT_SIGN_IN, signIn);
        context.startActivity(i);
    }
}

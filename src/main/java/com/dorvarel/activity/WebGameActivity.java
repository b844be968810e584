/*
 * Runs a web lottery game inside a WebView and sends the player to the rewards screen when the
 * page reports a result. The start overloads pack balance, game count and an optional pool id into
 * extras, and init rejects a missing count, builds the game URL and loads it. The page calls back
 * through onDone, which either finishes, shows a quit dialog, or parses won offers. The playing
 * flag links the two sides: loading sets it, load errors and a finished game clear it, and back
 * presses read it to decide whether to leave at once or ask the page first. Two shakes within a
 * second are forwarded to the page as a shake() call.
 */
package com.dorvarel.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elvovia.base.data.Data;
import com.elvovia.util.PrefUtility;
import com.androidquery.util.AQUtility;
import com.dorvarel.BaseActivity;
import com.dorvarel.android.R;
import com.dorvarel.api.URLRecords;
import com.dorvarel.data.Offer;
import com.dorvarel.ui.dialog.BaseDialog;
import com.dorvarel.ui.dialog.ButtonProperties;
import com.dorvarel.util.AccelerometerManager;
import com.dorvarel.util.ProfileManager;
import com.dorvarel.util.StartupManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebGameActivity extends BaseActivity implements AccelerometerManager.AccelerometerListener {

    /**
     * Extra keys written by the start overloads and read back in init.
     */
    private final static String INTENT_BALANCE = "intent.balance";
    private final static String INTENT_GAME_COUNT = "intent.game.count";
    private static final String INTENT_POOLD_ID = "intent.pool.id";

    /**
     * Passed to the rewards screen minus gameCount, e.g. balance 10 and count 3 pass 7.
     */
    private int balance;
    private int gameCount;
    private boolean gameOver;
    private String poolID;

    /**
     * Together with lastShake, counts shakes that arrive within a second of each other.
     */
    private int shakeCount;
    private long lastShake;

    private List<Offer> offers;

    /**
     * True from the moment the game URL is requested until a load error or gameDone; onBackPressed
     * uses it to choose between leaving and asking the page.
     */
    private boolean playing = false;

    @Override
    protected int getLayout() {
        return R.layout.activity_webgame;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        // A default of -1 marks a missing extra, so any negative count is treated as an internal
        // error.
        gameCount = getInteger(INTENT_GAME_COUNT, -1);
        poolID = getString(INTENT_POOLD_ID, "");
        if (gameCount < 0) {
            //noinspection WrongConstant
            showToast(R.string.msg_internal_error);
            // The return keeps a finishing activity from setting up and loading the WebView.
            finish();
            return;
        }

        playing = false;

        balance = getInteger(INTENT_BALANCE, 0);
        initView();

        //webview
        initAppBar(R.id.tb_webview, getResources().getString(R.string.wow_reward));
        WebView webView = aq.id(R.id.wv_detail).getWebView();

        // Load failures clear playing so that back leaves directly instead of asking a page that
        // may not have loaded.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                playing = false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                playing = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Below API 23 onReceivedHttpError is never called, so error pages are recognised
                // by their title: 404, 500, "error" in any case, or a fixed phrase.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
                    if (title.contains("404") || title.contains("500") || title.toLowerCase().contains("error") ||
                            title.contains("您所查詢的網頁不存在或已移除"))
                        playing = false;
            }
        });

        startGame(webView);
        // Script on the page reaches onDone under the name "Caller".
        webView.addJavascriptInterface(this, "Caller");
    }

    private void startGame(WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        int gc = gameCount;
        String pid = poolID;
        StartupManager.getDefault().getMX1Host();
        // The pool id is appended only when non-empty; with count 3 and no pool the query ends in
        // "&count=3", and addUrlLocale then adds the locale.
        String url = URLRecords.addUrlLocale(TextUtils.isEmpty(pid)
                ? PrefUtility.getServer() + "/mx1/lottery?sid=" + ah.getSid() + "&count=" + gc
                : PrefUtility.getServer() + "/mx1/lottery?sid=" + ah.getSid() + "&count=" + gc + "&poolId=" + pid);
        AQUtility.debug("webgame url", url);
        webView.loadUrl(url);
        // Set as soon as loading is requested, before the page has finished loading.
        playing = true;
    }

    private void initView() {
        initAppBar(R.id.tb_webview, "");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * JavascriptInterface methods run on a WebView thread rather than the UI thread, so UI work
     * here is posted through AQUtility.post.
     */
    @JavascriptInterface
    public void onDone(final String json) {
        AQUtility.debug(json);
        // Only the literal strings "back" and "dialog" are commands; anything else is parsed as a
        // JSON result.
        if ("back".equals(json)) {
            finish();
        } else if ("dialog".equals(json)) {
            AQUtility.post(new Runnable() {
                @Override
                public void run() {
                    showBackDialog();
                }
            });
        } else {
            try {
                JSONObject jo = new JSONObject(json);
                // optJSONArray returns null when "offers" is absent rather than throwing.
                JSONArray ja = jo.optJSONArray("offers");
                List<Offer> offers = Data.transform(Offer.class, ja);

                gameDone(offers);
            } catch (JSONException e) {
            }
        }
    }

    @Override
    public void onAccelerationChanged(float x, float y, float z) {

    }

    @Override
    public void onShake(float force) {
        AQUtility.debug("shark detected", force);
        long now = System.currentTimeMillis();
        // A gap over 1000 ms restarts the count. Shakes at 0 and 700 ms: the first raises the
        // count to 1, the second triggers shake(). Shakes at 0 and 1500 ms: the count resets, so
        // the second only raises it to 1.
        if (now - lastShake > 1000) {
            shakeCount = 0;
        }

        lastShake = now;
        if (shakeCount < 1) {
            shakeCount++;
        } else {
            shake();
            // Stops after one trigger; onResume is the only place listening starts again.
            stopListenShaking();
        }
    }

    private void shake() {
        aq.id(R.id.wv_detail).getWebView().loadUrl("javascript:shake()");
    }

    private void checkPlaying() {
        // The page checks its own playing variable and passes 'dialog' or 'back' to its
        // callAndroid function, the same two words onDone handles.
        aq.id(R.id.wv_detail).getWebView().loadUrl("javascript:callAndroid(playing? 'dialog':'back')");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (AccelerometerManager.isSupported(this)) {
            AQUtility.debug("start listening to shaking");
            // Shakes counted before the activity was paused do not carry over.
            shakeCount = 0;
            //Start Accelerometer Listening
            AccelerometerManager.startListening(this, this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopListenShaking();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // stopListenShaking checks isListening first, so calling it again after onStop does
        // nothing.
        stopListenShaking();
    }

    private void stopListenShaking() {
        if (AccelerometerManager.isListening()) {
            AQUtility.debug("stop listening to shaking");
            AccelerometerManager.stopListening();
        }
    }

    private void gameDone(final List<Offer> offers) {
        AQUtility.debug("gameDone", offers == null ? "offers is null" : "offers size" + offers.size());
        // Refreshes the profile because the game has just changed the user's balance and rewards.
        ProfileManager.getDefault().refresh();
        AQUtility.post(new Runnable() {
            @Override
            public void run() {
                playing = false;
                MIRewardsWonActivity.start(WebGameActivity.this, balance - gameCount, offers);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (!playing)
            super.onBackPressed();
        else
            checkPlaying();
    }

    private void showBackDialog() {
        ButtonProperties.OnClickListener listener = new ButtonProperties.OnClickListener() {
            @Override
            public boolean onClick(DialogInterface dialog, int which) {
                return true;
            }
        };

        // The dialog has a single OK button and can be cancelled; it does not finish the activity
        // itself.
        BaseDialog.Builder builder = new BaseDialog.Builder(this);
        builder.setTitle(R.string.title_quit_started_game)
                .setMessage(R.string.msg_quit_started_game)
                .setPositiveButton(R.string.ok, listener)
                .setCancelable(true);
        Dialog bd = builder.create();
        aq.show(bd);
    }

    /**
     * Without a pool id, init reads an empty string and the game URL has no poolId parameter.
     */
    public static void start(Context context, int balance, int count){
        Intent intent = new Intent(context, WebGameActivity.class);
        intent.putExtra(INTENT_BALANCE, balance);
        intent.putExtra(INTENT_GAME_COUNT, count);
        context.startActivity(intent);
    }

    public static void start(Context context, int balance, int count, String poolId){
        Intent intent = new Intent(context, WebGameActivity.class);
        intent.putExtra(INTENT_BALANCE, balance);
        intent.putExtra(INTENT_GAME_COUNT, count);
        intent.putExtra(INTENT_POOLD_ID, poolId);

        context.startActivity(intent);
    }
}

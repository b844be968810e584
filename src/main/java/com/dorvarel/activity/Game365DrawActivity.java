/*
 * Runs a shake-to-draw reward game. Once the accelerometer reports two shakes less than a second
 * apart, it sends one lottery request and spins the food image, then reveals the won image when
 * the spin ends. Shake listening starts in onResume and is stopped after the draw and again in
 * onStop and onDestroy. The gameOver flag keeps the request and animation to a single run. The
 * lottery response is handled in ajaxLotteryCb, which shows an error alert when no JSON arrives.
 */
package com.dorvarel.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import com.elvovia.base.data.Data;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.dorvarel.BaseActivity;
import com.dorvarel.android.R;
import com.dorvarel.data.Offer;
import com.dorvarel.util.AccelerometerManager;
import com.dorvarel.util.AlertUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Game365DrawActivity extends BaseActivity implements AccelerometerManager.AccelerometerListener {

    /**
     * Extra key for the count sent with the lottery request; when it is absent, draw() uses 1,
     * which is what start(Context) without a count leads to.
     */
    private static final String INTENT_COUNT = "intent.count";

    /**
     * Time in ms of the previous shake; starting at 0 makes the first shake look more than a
     * second old, so the count resets before it is counted.
     */
    private long lastShake;
    private int shakeCount;
    /**
     * Set by the first draw; any later draw returns at once.
     */
    private boolean gameOver;


    @Override
    protected void init(Bundle savedInstanceState) {
        initAppBar(R.id.toolbar, R.string.instant_reward_365);
        initView();
        lastShake = 0;
        shakeCount = 0;
        gameOver = false;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        aq.id(R.id.image_game_table).visible();
        aq.id(R.id.image_game_foods).visible();
        aq.id(R.id.rl_game_instruction).visible();
        aq.id(R.id.image_game_won).gone();
    }

    @Override
    public void onAccelerationChanged(float x, float y, float z) {

    }

    /**
     * Counts shakes in bursts: a gap over 1000 ms resets the count, the first shake of a burst
     * raises it to 1, and the next one within a second draws and stops listening. For example,
     * shakes at 0 and 600 ms trigger the draw, while shakes at 0 and 1500 ms leave the count at 1
     * after the second.
     */
    @Override
    public void onShake(float force) {
        AQUtility.debug("shark detected", force);
        long now = System.currentTimeMillis();
        if (now - lastShake > 1000) {
            shakeCount = 0;
        }
        lastShake = now;
        if (shakeCount < 1) {
            shakeCount++;
        } else {
            draw();
            stopListenShaking();
        }
    }

    /**
     * Guarded by gameOver because a shake can still arrive before listening stops; the count from
     * the intent goes to the lottery request before the spin starts, and the instruction panel is
     * hidden as the animation begins.
     */
    private void draw() {
        if (gameOver) {
            return;
        }
        gameOver = true;
        playLottery(getInteger(INTENT_COUNT, 1));
        ImageView image1 = aq.id(R.id.image_game_foods).getImageView();
        Animator.AnimatorListener listener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                aq.id(R.id.rl_game_instruction).gone();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                winGame();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        };
        // Four full turns (1440 degrees) over 3.5 s with easing in and out; when it ends, winGame
        // runs whatever the lottery response is.
        ObjectAnimator animatorRotate1 = ObjectAnimator.ofFloat(image1, View.ROTATION, 0, 1440);
        animatorRotate1.addListener(listener);
        animatorRotate1.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorRotate1.setDuration(3500);
        animatorRotate1.start();
    }

    private void winGame() {
        ImageView image = aq.id(R.id.image_game_won).visible().getImageView();
        ObjectAnimator animatorRotate1 = ObjectAnimator.ofFloat(image, View.ALPHA, 0, 1);
        animatorRotate1.setDuration(1500);
        animatorRotate1.start();
    }

    private void playLottery(int count) {
        ajaxLottery(count);
    }

    private void ajaxLottery(int count) {
        String url = SECURE + "/api/v1/mx1/lottery.json";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("count", count);
        aq.auth(ah).ajax(url, params, JSONObject.class, this, "ajaxLotteryCb");
    }

    /**
     * Its name appears as a string in ajaxLottery, so renaming it means changing that string too;
     * a null json shows an error alert built from status, otherwise the offers array is turned
     * into Offer objects.
     */
    public void ajaxLotteryCb(String url, JSONObject json, AjaxStatus status) {
        if (json != null) {
            JSONArray offerObject = json.optJSONArray("offers");
            List<Offer> data = Data.transform(Offer.class, offerObject);
            winLottery(data);
        } else {
            AlertUtil.showAlertError(this, status);
        }
    }

    private void winLottery(List<Offer> data) {
        if (data != null && data.size() != 0) {
            return;
        }
    }

    /**
     * Resets shakeCount so shakes from before a pause don't count, and only listens when the
     * device reports an accelerometer.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (AccelerometerManager.isSupported(this)) {
            AQUtility.debug("start listening to shaking");
            shakeCount = 0;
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
        stopListenShaking();
    }

    /**
     * Checks isListening first, so the calls after a draw, in onStop and in onDestroy can follow
     * each other without stopping twice.
     */
    private void stopListenShaking() {
        if (AccelerometerManager.isListening()) {
            AQUtility.debug("stop listening to shaking");
            AccelerometerManager.stopListening();
        }
    }

    public static void start(Context activity, int count) {
        activity.startActivity(new Intent(activity, Game365DrawActivity.class).putExtra(INTENT_COUNT, count));
    }

    public static void start(Context activity) {
        Intent intent = new Intent(activity, Game365DrawActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_game365_draw;
    }
}

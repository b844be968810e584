/*
 * Shows a QR code image full screen, loaded from a URL passed in the intent, at a requested screen
 * brightness. The brightness travels as a string and is parsed back in init. init also sets the
 * layout, but only after the URL has been checked.
 */
package com.dorvarel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import com.dorvarel.BaseActivity;
import com.dorvarel.android.R;

public class QRCodeFullActivity extends BaseActivity {

    private static final String INTENT_URL = "intent.url";
    private static final String INTENT_BRIGHTNESS = "intent.brightness";

    public static void start(Context context, String url, float brightness) {
        Intent intent = new Intent(context, QRCodeFullActivity.class);
        intent.putExtra(INTENT_URL, url);
        // The value is sent as text with an "f" suffix, so 0.5 becomes "0.5f", which
        // Float.parseFloat accepts when it is read back.
        intent.putExtra(INTENT_BRIGHTNESS, brightness + "f");
        context.startActivity(intent);
    }

    @Override
    protected int getLayout() {
        return 0;
    }


    @Override
    protected void init(Bundle savedInstanceState) {
        String url = getString(INTENT_URL, null);
        // With no brightness extra, the default "0.8f" parses to 0.8.
        Float brightness = Float.parseFloat(getString(INTENT_BRIGHTNESS, "0.8f"));
        // A missing or empty URL shows an error toast and closes the screen before any layout is
        // set.
        if (TextUtils.isEmpty(url)) {
            showToast(R.string.msg_internal_error);
            finish();
            return;
        }
        setContentView(R.layout.activity_qrcode_full);
        ImageView image = (ImageView) findViewById(R.id.qrcode_full);
        aq.id(R.id.qrcode_full).image(url, true, true);

        setBrightness(brightness);
    }

    public void onStart(Intent intent) {
        // Reads the "url" key rather than INTENT_URL.
        String url = (String) intent.getExtras().get("url");
        setContentView(R.layout.activity_qrcode_full);
        aq.id(R.id.qrcode_full).image(url, true, true);
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, QRCodeFullActivity.class);
        context.startActivity(intent);
    }
}

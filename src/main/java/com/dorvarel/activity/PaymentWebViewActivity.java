/*
 * Shows a payment page in the inherited web view and turns its result URLs into navigation. Each
 * page start is checked for a confirm or failed path. Either one closes this screen and opens the
 * matching result screen with the id taken from the URL. Load and HTTP errors show a retry button
 * only while the current URL is the payment endpoint, and retry reloads the web view. Both back
 * and the toolbar home button ask for confirmation before leaving.
 */
package com.dorvarel.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.androidquery.util.AQUtility;
import com.dorvarel.android.R;
import com.dorvarel.ui.dialog.BaseDialog;
import com.dorvarel.ui.dialog.ButtonProperties;

public class PaymentWebViewActivity extends WebviewActivity {

	public static void startPayment(Context context, String paymentUrl, String title) {
        Intent intent = new Intent(context, PaymentWebViewActivity.class);
        intent.putExtra("url.key", paymentUrl);
        intent.putExtra("title.key", title);
        context.startActivity(intent);
	}

    @Override
	protected void init(Bundle savedInstanceState) {
		super.init(savedInstanceState);
        initView();
	}

    private void initView() {
		// The shared submit button is relabelled as retry and bound by method name, so
		// retryClicked must stay public with a View parameter.
		aq.id(R.id.b_web_submit).text(R.string.retry).clicked(this, "retryClicked");
    }

    @Override
    public void onBackPressed() {
        showReturnDialog();
    }

    private void showReturnDialog() {
        // One listener serves both buttons; only the positive button finishes, and cancel just
        // closes the dialog.
        ButtonProperties.OnClickListener clickListener = new ButtonProperties.OnClickListener() {
            @Override
            public boolean onClick(DialogInterface dialog, int which) {
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    finish();
                }
                return true;
            }
        };
        BaseDialog.Builder builder = new BaseDialog.Builder(this);
        builder.setMessage(getString(R.string.cake_left_deal))
                .setPositiveButton(getString(R.string.ok), clickListener)
                .setNegativeButton(getString(R.string.cancel), clickListener);
        final Dialog popup = builder.create();
        aq.show(popup);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            showReturnDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void handleOnPageStarted(WebView view, String url, Bitmap favicon) {
        // Hidden at every page start so a retry button from an earlier failed load disappears once
        // a new load begins.
        showRetryButton(false);
        AQUtility.debug("url_url", url);
        String[] urlSplit = url.split("/");
        AQUtility.debug("urlSplit", urlSplit.length);
        if ((urlSplit.length == 5)) {
            if (urlSplit[3].equals("confirm")) {
                paymentSuccess(urlSplit[4]);
            } else if (urlSplit[3].equals("failed")) {
                paymentFailed(urlSplit[4]);
            }
        }
    }

    private void paymentSuccess(String paymentId) {
        // The result screen is started from this activity even after finish, which Android allows,
        // so the payment screen is not left on the back stack.
        finish();
        CakeConfirmationActivity.start(this, paymentId);
    }

    private void paymentFailed(String paymentId) {
        finish();
        CakePayErrorActivity.start(this, paymentId);
    }

    @Override
    protected void handleOnReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.handleOnReceivedError(view, request, error);
        // Both error overloads are handled because WebView reports load errors through either
        // signature depending on the platform level.
        if (canRetry()) {
            // show retry button only when the payment page fails to load
            showRetryButton(true);
        }
    }

    @Override
    protected void handleOnReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.handleOnReceivedError(view, errorCode, description, failingUrl);
        if (canRetry()) {
            // show retry button only when the payment page fails to load
            showRetryButton(true);
        }
    }

    @Override
    protected void handleOnReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.handleOnReceivedHttpError(view, request, errorResponse);
        // HTTP error responses on the payment endpoint offer the same retry as network errors.
        if(canRetry()) {
            showRetryButton(true);
        }
    }

    private boolean canRetry() {
        // currentUrl is inherited. Retry is offered only while it contains the payment API path,
        // so errors on the confirm or failed pages, or on other pages, leave the button hidden.
        return !TextUtils.isEmpty(currentUrl) && currentUrl.contains("/api/v1/cake/payment");
    }

    private void showRetryButton(boolean show) {
        if(show) {
            aq.id(R.id.b_web_submit).visible();
        } else {
            aq.id(R.id.b_web_submit).gone();
        }
    }

    public void retryClicked(View view) {
        aq.id(R.id.wv_detail).getWebView().reload();
    }

}

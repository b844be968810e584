/*
 * Shows the registration terms in a WebView and lets the user accept them. The agree button is
 * marked active only while the main terms checkbox is ticked. Tapping it with the box ticked
 * passes the no-promotion checkbox state to RegisterActivity; without the tick it shows a toast.
 * The terms load through CacheHelper and are shown either as HTML content with a fixed style
 * prefix or straight from their URL.
 */
package com.dorvarel.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dorvarel.BaseFragment;
import com.dorvarel.activity.RegisterActivity;
import com.dorvarel.android.R;
import com.dorvarel.ui.webview.CacheHelper;
import com.dorvarel.util.StartupManager;

public class TermsAndConditionFragment extends BaseFragment {

    /**
     * Set by onReceivedError; onPageStarted clears it only while redirectError is false.
     */
    private boolean error;
    private boolean redirectError;
    /**
     * Prepended to cached terms HTML so the text gets fixed colors, sizes and line height.
     */
    public static final String CSS_STYLE = "<style>* {line-height:20px;color:#808080;font-size:20px;} p{color:#808080;font-size:13px;}</style>";

    public TermsAndConditionFragment() {

    }

    public static TermsAndConditionFragment newInstance() {
        TermsAndConditionFragment instance = new TermsAndConditionFragment();
        return instance;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);
        initView();
        loadTerms();

        track("Register T&C page");
    }

    @Override
    protected int getContainerView() {
        return R.layout.fragment_terms_and_condition;
    }

    private void initView() {
        aq.id(R.id.btn_agree).clicked(this, "agreeClicked");

        // Both checkboxes share this listener, but the result depends only on the main terms
        // checkbox, so ticking the privacy box alone does not activate the button.
        CompoundButton.OnCheckedChangeListener l = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean checked = checkedRequiredFields();
                aq.id(R.id.btn_agree).getView().setActivated(checked);
            }
        };

        aq.id(R.id.checkbox_agree).getCheckBox().setOnCheckedChangeListener(l);
        aq.id(R.id.checkbox_agree_privacy).getCheckBox().setOnCheckedChangeListener(l);
        // Tapping the label toggles the main terms checkbox, which also fires the listener above.
        aq.id(R.id.check_agree_textView).getTextView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aq.id(R.id.checkbox_agree).getCheckBox().setChecked(!aq.id(R.id.checkbox_agree).isChecked());
            }
        });

        String termsTitle = StartupManager.getDefault().getTitle(StartupManager.LinkType.APP_TC);
        // The label is looked up in the activity's view hierarchy rather than the fragment's, and
        // its text is built from fixed text around the startup terms title.
        TextView termsBarTextView = (TextView) getActivity().findViewById(R.id.terms_bar_text_view);
        termsBarTextView.setText("必須瀏覽「");
        termsBarTextView.append(termsTitle);
        termsBarTextView.append("」全文");
    }

    private boolean checkedRequiredFields() {
        return aq.id(R.id.checkbox_agree).isChecked();
    }

    /**
     * An empty terms URL loads nothing, and the WebView stays blank.
     */
    private void loadTerms() {
        String termsUrl = StartupManager.getDefault().getUrl(StartupManager.LinkType.APP_TC);
        if (!TextUtils.isEmpty(termsUrl)) {
            CacheHelper.OnUrlLoadedListener listener = new CacheHelper.OnUrlLoadedListener() {
                @Override
                public void onLoaded(String url, String file) {
                    WebView webView = aq.id(R.id.webview_tc).getWebView();
                    // Cached content is rendered as HTML with the style prefix and no base URL;
                    // without it the WebView loads the URL itself.
                    if (!TextUtils.isEmpty(file)) {
                        webView.loadDataWithBaseURL(null, CSS_STYLE + file, "text/html", "UTF-8", null);
                    } else {
                        webView.loadUrl(url);
                    }

                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                            super.onPageStarted(view, url, favicon);
                            if (!redirectError) {
                                error = false;
                            }
                        }

                        @Override
                        public void onPageFinished(WebView view, String finishedUrl) {
                            super.onPageFinished(view, finishedUrl);
                            // The WebView cache is cleared after every page finishes, so later
                            // loads do not reuse it.
                            view.clearCache(true);
                            if (redirectError) {
                                return;
                            }
                            redirectError = false;

                            if (error) {

                            }
                        }

                        @Override
                        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                            super.onReceivedError(view, request, error);
                            // Sets both flags; once redirectError is true, onPageStarted no longer
                            // clears error and onPageFinished returns early.
                            TermsAndConditionFragment.this.error = true;
                            redirectError = true;
                        }
                    });
                }
            };

            CacheHelper cacheHelper = new CacheHelper(termsUrl, listener);
            cacheHelper.loadUrl(act);
        }
    }


    public void agreeClicked(View v) {
        if (checkedRequiredFields()) {
            // A ticked no-promotion box is passed to RegisterActivity as the "unlimited" flag.
            boolean unlimited = aq.id(R.id.checkbox_no_promotion).isChecked();

            ((RegisterActivity) act).agreeTermsAndCondition(unlimited);
        } else {
            act.showToast(R.string.no_agree_t_c);
        }
    }
}

package com.mivitra.taxidriver.client.feature.about;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.InjectView;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.utils.Messages;

public class TermOfUseActivity extends DriverActivity {

    @InjectView(R.id.wvTermOfUse)
    WebView wvTerm;

    @Override
    protected int getLayoutId() {
        return R.layout.term_of_use_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The progress shown below is closed only when a page finishes loading.
        wvTerm.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Messages.closeMessage();
            }
        });
        Messages.showProgress(TermOfUseActivity.this);
        // JavaScript is on for whatever page the link resources point to.
        wvTerm.getSettings().setJavaScriptEnabled(true);
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra reads as 0, which takes the privacy branch below.
            int action = intent.getIntExtra("fromAction", 0);

            if (action == 1) { // term and condition
                // These are two different fixed strings, so the comparison is always false and the
                // terms URL is always loaded directly.
                if ("taxigroupdrivermobile".equalsIgnoreCase("choferdriver")) {
                    wvTerm.loadUrl("http://docs.google.com/gview?embedded=true&url=" + getString(R.string.link_term));
                } else {
                    wvTerm.loadUrl(getString(R.string.link_term));
                }
            } else {
                // privacy
                setTitle(getString(R.string.privacy));
                wvTerm.loadUrl(getString(R.string.link_privacy));
            }
        }
    }

    /**
     * Every menu item, including home, closes the screen with the same exit animation as back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        overridePendingTransition(R.anim.from_right_to_left, 0);
        return true;
    }


    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.from_right_to_left, 0);
    }
}

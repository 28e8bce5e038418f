package com.mivitra.taxidriver.client.feature.about;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverFragment;
import com.mivitra.taxidriver.client.core.constants.Constants;
import com.mivitra.taxidriver.client.core.utils.JustifiedTextView;

public class AboutFragment extends DriverFragment {

    String supportEmail;
    @InjectView(R.id.app_version)
    TextView mAppVersion;
    @InjectView(R.id.tvIfYou)
    TextView tvIfYou;
    @InjectView(R.id.tvEmailSupport)
    TextView tvEmailSupport;
    @InjectView(R.id.txtTermsOfUsea)
    TextView txtTermsOfUse;
    @InjectView(R.id.firstText)
    JustifiedTextView textView;
    @InjectView(R.id.txtWebsite)
    TextView txtWebsite;
    int linkColor;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleRes(R.string.about);
        String supportEmailStr = getString(R.string.email_support_santa);
        // Drops a fixed 21-character prefix and 15-character suffix from the unformatted resource
        // text, e.g. a 50-character string keeps characters 21 to 34. A string shorter than 36
        // characters makes substring throw.
        supportEmail = supportEmailStr.substring(21, supportEmailStr.length() - 15);
        String version = getString(R.string.app_version) + " 4.6.1007 (R91309)";
        mAppVersion.setText(version);
        linkColor = getColor(R.color.link_color);
        // The same resource is a format string here, and its one argument is the link colour as a
        // decimal int string.
        tvEmailSupport.setText(Html.fromHtml(getString(R.string.email_support_santa, String.valueOf(linkColor))));
        textView.setText(getString(R.string.app_textRule));
        // The website link only becomes tappable outside the taxi-group build.
        if (!Constants.TAXI_GROUP)
            txtWebsite.setMovementMethod(LinkMovementMethod.getInstance());
        // The lead-in line is hidden when the extracted address is empty, which happens when the
        // resource is exactly 36 characters.
        if (TextUtils.isEmpty(supportEmail))
            tvIfYou.setVisibility(View.GONE);
        setupTermsLinks(txtTermsOfUse);
    }

    /**
     * Builds rule1 + terms + "and" + privacy + rule2. Every span offset comes from the builder
     * length right after an append, so the appends must stay in this order.
     */
    private void setupTermsLinks(TextView textView) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(getString(R.string.app_textRule1));
        // terms and conditions link
        ssb.append(getString(R.string.term_under));
        // The span covers only the terms text just appended, from (length - term length) to
        // length.
        ssb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                openTermsOfUse();
            }
        }, ssb.length() - getString(R.string.term_under).length(), ssb.length(), 0);

        // and text
        ssb.append(getString(R.string.and_text));
        // This equals the builder length before "and" was appended. For example, a 10-character
        // rule1 and a 5-character terms text give 15.
        int andStartIndex = getString(R.string.term_under).length() + getString(R.string.app_textRule1).length();
        ssb.setSpan(new ForegroundColorSpan(Color.WHITE), andStartIndex, ssb.length(), 0);

        // privacy text
        ssb.append(getString(R.string.privacy));
        ssb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                openPrivacyPolicy();
            }
        }, ssb.length() - getString(R.string.privacy).length(), ssb.length(), 0);

        // after text
        ssb.append(getString(R.string.app_textRule2));


        // ClickableSpan only receives taps when a LinkMovementMethod is set.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(ssb, TextView.BufferType.SPANNABLE);
    }

    /**
     * Does nothing when the terms link resource is empty. fromAction 1 selects the terms page in
     * TermOfUseActivity.
     */
    protected void openTermsOfUse() {
        if (!TextUtils.isEmpty(getString(R.string.link_term))) {
            Intent term = new Intent(getActivity(), TermOfUseActivity.class);
            term.putExtra("fromAction", 1);
            startActivity(term);
        }
    }

    /**
     * Does nothing when the privacy link resource is empty. Any fromAction other than 1 loads the
     * privacy page.
     */
    protected void openPrivacyPolicy() {
        if (!TextUtils.isEmpty(getString(R.string.link_privacy))) {
            Intent privacyIntent = new Intent(getActivity(), TermOfUseActivity.class);
            privacyIntent.putExtra("fromAction", 2); // for privacy
            startActivity(privacyIntent);
        }
    }

    @OnClick(R.id.tvEmailSupport)
    protected void onEmailSupportClick() {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{supportEmail});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
        // The message/rfc822 type limits the chooser to apps that handle email messages.
        emailIntent.setType("message/rfc822");
        startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.about_activity;
    }
}

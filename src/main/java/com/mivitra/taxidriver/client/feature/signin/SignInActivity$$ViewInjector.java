/*
 * Binds SignInActivity's views and their click, editor-action and text handlers. Each required
 * view is looked up in source by id, cast to its field type and assigned to target, and then
 * receives its listener. inject must run before the activity reads any of these fields. reset
 * nulls the fields again but leaves the listeners attached to the views. A missing view or a view
 * of the wrong type makes the finder throw, and the description string passed with each lookup
 * appears in that error.
 */
package com.mivitra.taxidriver.client.feature.signin;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mivitra.taxidriver.R;

/**
 * The type parameter lets the same injector serve subclasses of SignInActivity, since it only
 * touches members they inherit.
 */
public class SignInActivity$$ViewInjector<T extends SignInActivity> implements ButterKnife.Injector<T> {
    @Override
    public void inject(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // The quoted description is used only in the finder's error message when the id is absent
        // or the view has another type.
        view = (View) finder.findRequiredView(source, R.id.tvCountryFlag, "field 'tvCountryFlag' and method 'onClickCountry'");
        target.tvCountryFlag = (TextView) finder.castView(view, R.id.tvCountryFlag, "field 'tvCountryFlag'");
        // DebouncingOnClickListener ignores further clicks on any debounced view until the current
        // click has run and the next frame is posted, so a fast double tap calls onClickCountry
        // once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.onClickCountry();
            }
        });
        // The code label and the flag share one handler, so tapping either opens the country
        // picker for the sign-in panel.
        view = (View) finder.findRequiredView(source, R.id.tvCountryCode, "field 'tvCountryCode' and method 'onClickCountry'");
        target.tvCountryCode = (TextView) finder.castView(view, R.id.tvCountryCode, "field 'tvCountryCode'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.onClickCountry();
            }
        });
        // Only the action id is forwarded. The handler's boolean return tells the text view
        // whether the action was consumed.
        view = (View) finder.findRequiredView(source, R.id.phone, "field 'mPhoneEdit' and method 'onEditorActionPhone'");
        target.mPhoneEdit = (EditText) finder.castView(view, R.id.phone, "field 'mPhoneEdit'");
        ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView p0, int p1, KeyEvent p2) {
                return target.onEditorActionPhone(p1);
            }
        });
        // Only onTextChanged is forwarded, with the full new text, so the handler sees every edit,
        // including deletions. The before and after callbacks are left empty.
        view = (View) finder.findRequiredView(source, R.id.edtVerifyCode, "field 'mCodeVerify' and method 'onTextChangeVerifyCode'");
        target.mCodeVerify = (EditText) finder.castView(view, R.id.edtVerifyCode, "field 'mCodeVerify'");
        ((TextView) view).addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
                target.onTextChangeVerifyCode(p0);
            }
            @Override public void afterTextChanged(Editable p0) {
            }
            @Override public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
            }
        });
        // The list gets no listener here because SignInActivity attaches its own item click
        // listener in onCreate.
        view = (View) finder.findRequiredView(source, R.id.listCountryView, "field 'listCountryView'");
        target.listCountryView = (ListView) finder.castView(view, R.id.listCountryView, "field 'listCountryView'");
        // The send button and the phone field's editor action both end in the activity's
        // verify-code request.
        view = (View) finder.findRequiredView(source, R.id.btn_send, "field 'btnSignIn' and method 'onClickSend'");
        target.btnSignIn = (Button) finder.castView(view, R.id.btn_send, "field 'btnSignIn'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.onClickSend();
            }
        });
        // These forgot-password counterparts call onCountryCodeClickForgot, which marks the picker
        // as opened from the forgot panel.
        view = (View) finder.findRequiredView(source, R.id.tvCountryFlagForgot, "field 'tvCountryFlagForgot' and method 'onCountryCodeClickForgot'");
        target.tvCountryFlagForgot = (TextView) finder.castView(view, R.id.tvCountryFlagForgot, "field 'tvCountryFlagForgot'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.onCountryCodeClickForgot();
            }
        });
        view = (View) finder.findRequiredView(source, R.id.tvCountryCodeForgot, "field 'tvCountryCodeForgot' and method 'onCountryCodeClickForgot'");
        target.tvCountryCodeForgot = (TextView) finder.castView(view, R.id.tvCountryCodeForgot, "field 'tvCountryCodeForgot'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.onCountryCodeClickForgot();
            }
        });
        // The phone, password and checkbox views below are field-only bindings with no handler;
        // the activity reads them when building requests.
        view = (View) finder.findRequiredView(source, R.id.edtPhoneForgot, "field 'edtPhoneForgot'");
        target.edtPhoneForgot = (EditText) finder.castView(view, R.id.edtPhoneForgot, "field 'edtPhoneForgot'");
        view = (View) finder.findRequiredView(source, R.id.edtPassword, "field 'edtPassword'");
        target.edtPassword = (EditText) finder.castView(view, R.id.edtPassword, "field 'edtPassword'");
        view = (View) finder.findRequiredView(source, R.id.tvForgotPass, "field 'tvForgotPass' and method 'onForgotClick'");
        target.tvForgotPass = (TextView) finder.castView(view, R.id.tvForgotPass, "field 'tvForgotPass'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.onForgotClick();
            }
        });
        view = (View) finder.findRequiredView(source, R.id.cbTerm, "field 'cbTerm'");
        target.cbTerm = (CheckBox) finder.castView(view, R.id.cbTerm, "field 'cbTerm'");
        // One click runs both handlers in this order: onSubmitForgotClick first, then
        // onResetPassword. The button itself is not stored in a field.
        view = (View) finder.findRequiredView(source, R.id.btnSubmitForgot, "method 'onSubmitForgotClick' and method 'onResetPassword'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.onSubmitForgotClick();
                target.onResetPassword();
            }
        });
        // The terms link, privacy link and terms row get listeners but no fields, so reset has
        // nothing to clear for them.
        view = (View) finder.findRequiredView(source, R.id.tvTermOfUseSignup, "method 'onClickTermOfUse'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.onClickTermOfUse();
            }
        });
        view = (View) finder.findRequiredView(source, R.id.tvPrivacy, "method 'onClickPrivacy'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.onClickPrivacy();
            }
        });
        view = (View) finder.findRequiredView(source, R.id.llTOU, "method 'onCheckBox'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.onCheckBox();
            }
        });
    }

    /**
     * Clears every field that inject assigned so the activity stops holding views. The listeners
     * set in inject stay on the views.
     */
    @Override
    public void reset(T target) {
        target.tvCountryFlag = null;
        target.tvCountryCode = null;
        target.mPhoneEdit = null;
        target.mCodeVerify = null;
        target.listCountryView = null;
        target.btnSignIn = null;
        target.tvCountryFlagForgot = null;
        target.tvCountryCodeForgot = null;
        target.edtPhoneForgot = null;
        target.edtPassword = null;
        target.tvForgotPass = null;
        target.cbTerm = null;
    }
}

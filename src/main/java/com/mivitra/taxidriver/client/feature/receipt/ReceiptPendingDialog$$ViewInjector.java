/*
 * Binds each view field of a ReceiptPendingDialog to the view with the same id inside the given
 * source. It also hooks the fare, other-fee and toll-fee inputs and the heavy-traffic checkbox to
 * the dialog's handler methods. inject must run before the dialog touches any of these fields, and
 * the handlers receive the live target, so they read the fields set here. reset later sets every
 * field back to null but leaves the attached listeners on the views.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.mivitra.taxidriver.R;

/**
 * Implements ButterKnife's Injector contract for ReceiptPendingDialog targets, with T allowing any
 * subclass of the dialog to receive the same bindings.
 */
public class ReceiptPendingDialog$$ViewInjector<T extends ReceiptPendingDialog> implements ButterKnife.Injector<T> {
    /**
     * Each binding asks the finder for a required view, which fails with the quoted description
     * when the id is missing from source, then castView casts it to the field's declared type,
     * failing with that description on a mismatch.
     */
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        target.llAirportSurcharge = finder.castView((View) finder.findRequiredView(source, R.id.llAirportSurcharge, "field 'llAirportSurcharge'"), R.id.llAirportSurcharge, "field 'llAirportSurcharge'");
        target.llRushHour = finder.castView((View) finder.findRequiredView(source, R.id.llRushHour, "field 'llRushHour'"), R.id.llRushHour, "field 'llRushHour'");
        target.llHeavyTraffic = finder.castView((View) finder.findRequiredView(source, R.id.llHeavyTraffic, "field 'llHeavyTraffic'"), R.id.llHeavyTraffic, "field 'llHeavyTraffic'");
        target.llOthersFee = finder.castView((View) finder.findRequiredView(source, R.id.llOthersFee, "field 'llOthersFee'"), R.id.llOthersFee, "field 'llOthersFee'");
        target.llMeetDriver = finder.castView((View) finder.findRequiredView(source, R.id.llMeetDriver, "field 'llMeetDriver'"), R.id.llMeetDriver, "field 'llMeetDriver'");
        // The view is looked up once and kept in view so the same instance receives both the field
        // assignment and the text watcher.
        view = (View) finder.findRequiredView(source, R.id.edtFare, "field 'edtFare' and method 'onFareTextChanged'");
        target.edtFare = finder.castView(view, R.id.edtFare, "field 'edtFare'");
        ((TextView) view).addTextChangedListener(new TextWatcher() {
            // Only onTextChanged forwards, passing the current text as p0; the dialog reformats
            // and recomputes on every change.
            @Override public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
                target.onFareTextChanged(p0);
            }
            // Left empty because the dialog's handler only needs the text after each change.
            @Override public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
            }
            @Override public void afterTextChanged(Editable p0) {
            }
        });
        target.tvRushHour = finder.castView((View) finder.findRequiredView(source, R.id.tvRushHour, "field 'tvRushHour'"), R.id.tvRushHour, "field 'tvRushHour'");
        target.tvSubTotal = finder.castView((View) finder.findRequiredView(source, R.id.tvSubTotal, "field 'tvSubTotal'"), R.id.tvSubTotal, "field 'tvSubTotal'");
        // Same pattern as the fare field: one lookup shared by the field and the listener.
        view = (View) finder.findRequiredView(source, R.id.chbHeavyTraffic, "field 'chbHeavyTraffic' and method 'onHeavyTrafficChecked'");
        target.chbHeavyTraffic = finder.castView(view, R.id.chbHeavyTraffic, "field 'chbHeavyTraffic'");
        ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Neither the button nor the new state p1 is passed on; onHeavyTrafficChecked reads
            // chbHeavyTraffic itself when it recomputes the subtotal.
            @Override public void onCheckedChanged(CompoundButton p0, boolean p1) {
                target.onHeavyTrafficChecked();
            }
        });
        target.tvSubTotalMinimum = finder.castView((View) finder.findRequiredView(source, R.id.tvSubTotalMinimum, "field 'tvSubTotalMinimum'"), R.id.tvSubTotalMinimum, "field 'tvSubTotalMinimum'");
        // Other-fee input gets its own watcher, forwarding to onOtherTextChanged.
        view = (View) finder.findRequiredView(source, R.id.edtOtherFee, "field 'edtOtherFee' and method 'onOtherTextChanged'");
        target.edtOtherFee = finder.castView(view, R.id.edtOtherFee, "field 'edtOtherFee'");
        ((TextView) view).addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
                target.onOtherTextChanged(p0);
            }
            @Override public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
            }
            @Override public void afterTextChanged(Editable p0) {
            }
        });
        target.edtOtherFeeDetail = finder.castView((View) finder.findRequiredView(source, R.id.edtOtherFeeDetail, "field 'edtOtherFeeDetail'"), R.id.edtOtherFeeDetail, "field 'edtOtherFeeDetail'");
        target.tvMeetDriver = finder.castView((View) finder.findRequiredView(source, R.id.tvMeetDriver, "field 'tvMeetDriver'"), R.id.tvMeetDriver, "field 'tvMeetDriver'");
        target.tvAirport = finder.castView((View) finder.findRequiredView(source, R.id.tvAirport, "field 'tvAirport'"), R.id.tvAirport, "field 'tvAirport'");
        // The separator views skip castView because their fields are typed as plain View.
        target.view1 = (View) finder.findRequiredView(source, R.id.view1, "field 'view1'");
        target.view2 = (View) finder.findRequiredView(source, R.id.view2, "field 'view2'");
        target.view3 = (View) finder.findRequiredView(source, R.id.view3, "field 'view3'");
        target.view4 = (View) finder.findRequiredView(source, R.id.view4, "field 'view4'");
        target.view5 = (View) finder.findRequiredView(source, R.id.view5, "field 'view5'");
        target.view6 = (View) finder.findRequiredView(source, R.id.view6, "field 'view6'");
        target.view7 = (View) finder.findRequiredView(source, R.id.view7, "field 'view7'");
        target.llTollFee = finder.castView((View) finder.findRequiredView(source, R.id.llTollFee, "field 'llTollFee'"), R.id.llTollFee, "field 'llTollFee'");
        // Toll-fee input is bound last, with a watcher forwarding to onTollFeeChange.
        view = (View) finder.findRequiredView(source, R.id.edtTollFee, "field 'edtTollFee' and method 'onTollFeeChange'");
        target.edtTollFee = finder.castView(view, R.id.edtTollFee, "field 'edtTollFee'");
        ((TextView) view).addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
                target.onTollFeeChange(p0);
            }
            @Override public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
            }
            @Override public void afterTextChanged(Editable p0) {
            }
        });
    }

    /**
     * Drops every reference set by inject so the target no longer holds the views; the watchers
     * and checked listener added in inject stay on the views and still call into the target.
     */
    @Override public void reset(T target) {
        target.llAirportSurcharge = null;
        target.llRushHour = null;
        target.llHeavyTraffic = null;
        target.llOthersFee = null;
        target.llMeetDriver = null;
        target.edtFare = null;
        target.tvRushHour = null;
        target.tvSubTotal = null;
        target.chbHeavyTraffic = null;
        target.tvSubTotalMinimum = null;
        target.edtOtherFee = null;
        target.edtOtherFeeDetail = null;
        target.tvMeetDriver = null;
        target.tvAirport = null;
        target.view1 = null;
        target.view2 = null;
        target.view3 = null;
        target.view4 = null;
        target.view5 = null;
        target.view6 = null;
        target.view7 = null;
        target.llTollFee = null;
        target.edtTollFee = null;
    }
}

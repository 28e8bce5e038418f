/*
 * Binds the report screen's views to ReportFragment's fields and wires three click handlers to the
 * fragment's methods. inject looks up each view by resource id through the Finder in source, casts
 * it to the field's type and stores it on the target. The settlement view is looked up once and
 * serves both as a field and as the click source for onSettlementClick. reset nulls the same
 * thirteen fields that inject assigned; it leaves the click listeners on the views.
 */
package com.mivitra.taxidriver.client.feature.report;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mivitra.taxidriver.R;

public class ReportFragment$$ViewInjector<T extends ReportFragment> implements ButterKnife.Injector<T> {
    @Override
    public void inject(ButterKnife.Finder finder, T target, Object source) {
        // The description string passed to both findRequiredView and castView is the text
        // ButterKnife reports when the id is absent from source or the view has the wrong type, so
        // a layout change that drops or retypes a view fails here by naming the field.
        target.tvWhatDate = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.tvWhatDate, "field 'tvWhatDate'"), R.id.tvWhatDate, "field 'tvWhatDate'");
        target.tvTotalNetEarnings = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.tvTotalNetEarnings, "field 'tvTotalNetEarnings'"), R.id.tvTotalNetEarnings, "field 'tvTotalNetEarnings'");
        target.tvTotalRides = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.tvTotalRides, "field 'tvTotalRides'"), R.id.tvTotalRides, "field 'tvTotalRides'");
        target.tvTotalRidesPayment = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.tvTotalRidesPayment, "field 'tvTotalRidesPayment'"), R.id.tvTotalRidesPayment, "field 'tvTotalRidesPayment'");
        target.tvTotalTips = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.tvTotalTips, "field 'tvTotalTips'"), R.id.tvTotalTips, "field 'tvTotalTips'");
        target.tvGrossEarnings = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.tvGrossEarnings, "field 'tvGrossEarnings'"), R.id.tvGrossEarnings, "field 'tvGrossEarnings'");
        target.tvCashReceived = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.tvCashReceived, "field 'tvCashReceived'"), R.id.tvCashReceived, "field 'tvCashReceived'");
        target.tvTransactionFee = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.tvTransactionFee, "field 'tvTransactionFee'"), R.id.tvTransactionFee, "field 'tvTransactionFee'");
        target.tvNetEarningsBottom = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.tvNetEarningsBottom, "field 'tvNetEarningsBottom'"), R.id.tvNetEarningsBottom, "field 'tvNetEarningsBottom'");
        // The field is declared as a plain View, so the found view is stored without a castView
        // step.
        target.viewAboveSettlement = (View) finder.findRequiredView(source, R.id.viewAboveSettlement, "field 'viewAboveSettlement'");
        // One lookup covers the field and the click binding, which is why the description names
        // both the field and the method.
        View view = (View) finder.findRequiredView(source, R.id.tvSettlement, "field 'tvSettlement' and method 'onSettlementClick'");
        target.tvSettlement = (TextView) finder.castView(view, R.id.tvSettlement, "field 'tvSettlement'");
        // A debouncing listener drops rapid repeat taps, so a double tap does not show the
        // progress dialog or send the settlement-history request twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onSettlementClick();
            }
        });
        target.llTransactionFee = (LinearLayout) finder.castView((View) finder.findRequiredView(source, R.id.llTransactionFee, "field 'llTransactionFee'"), R.id.llTransactionFee, "field 'llTransactionFee'");
        target.llCashReceive = (LinearLayout) finder.castView((View) finder.findRequiredView(source, R.id.llCashReceive, "field 'llCashReceive'"), R.id.llCashReceive, "field 'llCashReceive'");
        ((View) finder.findRequiredView(source, R.id.tvBookingDetails, "method 'onBookingDetailsClick'")).setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onBookingDetailsClick();
            }
        });
        ((View) finder.findRequiredView(source, R.id.tvReceipt, "method 'onReceiptClick'")).setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onReceiptClick();
            }
        });
    }

    /**
     * Clears every view reference inject set so the fragment does not hold views after its layout
     * is gone; listeners stay on the views themselves.
     */
    @Override
    public void reset(T target) {
        target.tvWhatDate = null;
        target.tvTotalNetEarnings = null;
        target.tvTotalRides = null;
        target.tvTotalRidesPayment = null;
        target.tvTotalTips = null;
        target.tvGrossEarnings = null;
        target.tvCashReceived = null;
        target.tvTransactionFee = null;
        target.tvNetEarningsBottom = null;
        target.viewAboveSettlement = null;
        target.tvSettlement = null;
        target.llTransactionFee = null;
        target.llCashReceive = null;
    }
}

/*
 * Wires the views of the report detail layout into a ReportDetailActivity's fields. inject looks
 * up each id through the Finder, which fails with the given description if a required view is
 * missing. It then casts the view to the field's declared type and stores it, and it also gives
 * the no-result text a click handler that calls onRetryLoad. reset sets every bound field back to
 * null, so no view may be reached through these fields after it runs.
 */
package com.mivitra.taxidriver.client.feature.report;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mivitra.taxidriver.R;

/**
 * T may be ReportDetailActivity or a subclass of it. The fields are written directly from this
 * class, so they must stay non-private and in this package.
 */
public class ReportDetailActivity$$ViewInjector<T extends com.mivitra.taxidriver.client.feature.report.ReportDetailActivity> implements ButterKnife.Injector<T> {
  /**
   * source is whatever the Finder searches, so the layout holding all these ids must already be in
   * place when inject is called. A single missing id stops the binding with an exception instead
   * of leaving one field null.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.lvAllReport, "field 'lvReport'");
    target.lvReport = finder.castView(view, R.id.lvAllReport, "field 'lvReport'");
    view = finder.findRequiredView(source, R.id.tvTotalNumberOfReceiptAll, "field 'tvNumOfReceipt'");
    target.tvNumOfReceipt = finder.castView(view, R.id.tvTotalNumberOfReceiptAll, "field 'tvNumOfReceipt'");
    view = finder.findRequiredView(source, R.id.tvTotalMoneyFareAll, "field 'tvTotalFare'");
    target.tvTotalFare = finder.castView(view, R.id.tvTotalMoneyFareAll, "field 'tvTotalFare'");
    // Binding goes by id, not by name: the field tvTotalAirport receives the view with id
    // tvTotalMoneyASurchargeAll, and several other pairs below differ in the same way.
    view = finder.findRequiredView(source, R.id.tvTotalMoneyASurchargeAll, "field 'tvTotalAirport'");
    target.tvTotalAirport = finder.castView(view, R.id.tvTotalMoneyASurchargeAll, "field 'tvTotalAirport'");
    view = finder.findRequiredView(source, R.id.tvTotalRushHourAll, "field 'tvTotalRushHour'");
    target.tvTotalRushHour = finder.castView(view, R.id.tvTotalRushHourAll, "field 'tvTotalRushHour'");
    view = finder.findRequiredView(source, R.id.tvTotalHeavyTraficAll, "field 'tvTotalHeavyTraffic'");
    target.tvTotalHeavyTraffic = finder.castView(view, R.id.tvTotalHeavyTraficAll, "field 'tvTotalHeavyTraffic'");
    view = finder.findRequiredView(source, R.id.tvTotalMoneyBookFeeAll, "field 'tvTotalBookingFee'");
    target.tvTotalBookingFee = finder.castView(view, R.id.tvTotalMoneyBookFeeAll, "field 'tvTotalBookingFee'");
    view = finder.findRequiredView(source, R.id.tvTotalTipsAll, "field 'tvTotalTip'");
    target.tvTotalTip = finder.castView(view, R.id.tvTotalTipsAll, "field 'tvTotalTip'");
    view = finder.findRequiredView(source, R.id.tvTotalPromoAll, "field 'tvTotalPromo'");
    target.tvTotalPromo = finder.castView(view, R.id.tvTotalPromoAll, "field 'tvTotalPromo'");
    view = finder.findRequiredView(source, R.id.tvTotalAll, "field 'tvTotal'");
    target.tvTotal = finder.castView(view, R.id.tvTotalAll, "field 'tvTotal'");
    view = finder.findRequiredView(source, R.id.tvTotalOtherAll, "field 'tvTotalOtherFeesAll'");
    target.tvTotalOtherFeesAll = finder.castView(view, R.id.tvTotalOtherAll, "field 'tvTotalOtherFeesAll'");
    view = finder.findRequiredView(source, R.id.tvTotalTechFeeAll, "field 'tvTotalTechFeeAll'");
    target.tvTotalTechFeeAll = finder.castView(view, R.id.tvTotalTechFeeAll, "field 'tvTotalTechFeeAll'");
    view = finder.findRequiredView(source, R.id.tvTotalTaxAll, "field 'tvTotalTaxAll'");
    target.tvTotalTaxAll = finder.castView(view, R.id.tvTotalTaxAll, "field 'tvTotalTaxAll'");
    view = finder.findRequiredView(source, R.id.tvTotalSubtotalAll, "field 'tvTotalSubtotalAll'");
    target.tvTotalSubtotalAll = finder.castView(view, R.id.tvTotalSubtotalAll, "field 'tvTotalSubtotalAll'");
    // This view is bound both to a field and to a click method, so the description names both; it
    // appears in the error text if the view is absent.
    view = finder.findRequiredView(source, R.id.tvNoResultLM, "field 'tvNoResultLM' and method 'onRetryLoad'");
    target.tvNoResultLM = finder.castView(view, R.id.tvNoResultLM, "field 'tvNoResultLM'");
    // Taps that land while an earlier tap is still being handled are dropped, so a quick burst
    // does not fire several page requests.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View v
        ) {
          target.onRetryLoad();
        }
      });
    view = finder.findRequiredView(source, R.id.pbReport, "field 'mProgressBar'");
    // No cast is needed here because the field is a plain View; the activity only changes its
    // visibility.
    target.mProgressBar = view;
    view = finder.findRequiredView(source, R.id.tvTotalMoneyMeetDriverAll, "field 'tvTotalMoneyMeetDriverAll'");
    target.tvTotalMoneyMeetDriverAll = finder.castView(view, R.id.tvTotalMoneyMeetDriverAll, "field 'tvTotalMoneyMeetDriverAll'");
    view = finder.findRequiredView(source, R.id.tvTotalNetEarning, "field 'tvTotalNetEarning'");
    target.tvTotalNetEarning = finder.castView(view, R.id.tvTotalNetEarning, "field 'tvTotalNetEarning'");
    view = finder.findRequiredView(source, R.id.tvTotalRidePay, "field 'tvTotalRidePay'");
    target.tvTotalRidePay = finder.castView(view, R.id.tvTotalRidePay, "field 'tvTotalRidePay'");
    view = finder.findRequiredView(source, R.id.tvTotalGrossEarning, "field 'tvTotalGrossEarning'");
    target.tvTotalGrossEarning = finder.castView(view, R.id.tvTotalGrossEarning, "field 'tvTotalGrossEarning'");
    view = finder.findRequiredView(source, R.id.tvTotalTransactionFee, "field 'tvTotalTransactionFee'");
    target.tvTotalTransactionFee = finder.castView(view, R.id.tvTotalTransactionFee, "field 'tvTotalTransactionFee'");
    view = finder.findRequiredView(source, R.id.tvTotalTollFeeAll, "field 'tvTotalTollFeeAll'");
    target.tvTotalTollFeeAll = finder.castView(view, R.id.tvTotalTollFeeAll, "field 'tvTotalTollFeeAll'");
  }

  /**
   * Clears the same fields inject filled, one for one. A field added to inject should also be
   * cleared here, or the target keeps holding that view.
   */
  @Override public void reset(T target) {
    target.lvReport = null;
    target.tvNumOfReceipt = null;
    target.tvTotalFare = null;
    target.tvTotalAirport = null;
    target.tvTotalRushHour = null;
    target.tvTotalHeavyTraffic = null;
    target.tvTotalBookingFee = null;
    target.tvTotalTip = null;
    target.tvTotalPromo = null;
    target.tvTotal = null;
    target.tvTotalOtherFeesAll = null;
    target.tvTotalTechFeeAll = null;
    target.tvTotalTaxAll = null;
    target.tvTotalSubtotalAll = null;
    target.tvNoResultLM = null;
    target.mProgressBar = null;
    target.tvTotalMoneyMeetDriverAll = null;
    target.tvTotalNetEarning = null;
    target.tvTotalRidePay = null;
    target.tvTotalGrossEarning = null;
    target.tvTotalTransactionFee = null;
    target.tvTotalTollFeeAll = null;
  }
}

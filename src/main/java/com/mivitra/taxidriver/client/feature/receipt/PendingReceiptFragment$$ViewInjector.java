/*
 * Connects a PendingReceiptFragment to its inflated layout. inject looks up each view by resource
 * id through the ButterKnife Finder, casts it to the field's type and stores it on the fragment.
 * It then attaches listeners that forward clicks and text edits to the fragment's handler methods.
 * reset undoes only the field side by nulling every view field, so after reset those fields stay
 * null until inject runs again.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mivitra.taxidriver.R;

/**
 * Implements ButterKnife.Injector for any subclass T of PendingReceiptFragment, so the same
 * bindings apply to subclasses as well.
 */
public class PendingReceiptFragment$$ViewInjector<T extends PendingReceiptFragment> implements ButterKnife.Injector<T> {
  /**
   * Each findRequiredView call throws with the quoted description when the id is absent from
   * source, so fields after that point stay unset. Fields and listeners are set in the same pass,
   * so a non-null field means its listener is already attached.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    // castView converts the found View to the field's declared type, LinearLayout here; the id and
    // description only feed the error raised if the cast fails.
    target.rlTax = finder.castView((android.view.View) finder.findRequiredView(source, R.id.rlTax, "field 'rlTax'"), R.id.rlTax, "field 'rlTax'");
    target.rlBookingFee = finder.castView((android.view.View) finder.findRequiredView(source, R.id.rlBookingFee, "field 'rlBookingFee'"), R.id.rlBookingFee, "field 'rlBookingFee'");
    // viewBF is declared as a plain View, so it is stored without a cast.
    target.viewBF = finder.findRequiredView(source, R.id.viewBF, "field 'viewBF'");
    target.viewTax = finder.findRequiredView(source, R.id.viewTax, "field 'viewTax'");
    // One local is reused for every view that also gets a listener, so the listener lands on the
    // same instance that was stored in the field.
    View view;
    view = finder.findRequiredView(source, R.id.btnCustomerPay, "field 'mButtonCustomerPay' and method 'onCustomerPay'");
    target.mButtonCustomerPay = finder.castView(view, R.id.btnCustomerPay, "field 'mButtonCustomerPay'");
    // DebouncingOnClickListener ignores further clicks until it re-enables itself after the
    // current main-thread pass, so a double tap calls onCustomerPay once; the clicked view
    // argument is discarded.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(android.view.View p0) {
        target.onCustomerPay();
      }
    });
    view = finder.findRequiredView(source, R.id.btnFleetCard, "field 'btnFleetCard' and method 'onFleetCardPay'");
    target.btnFleetCard = finder.castView(view, R.id.btnFleetCard, "field 'btnFleetCard'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(android.view.View p0) {
        target.onFleetCardPay();
      }
    });
    view = finder.findRequiredView(source, R.id.btnCash, "field 'mButtonPayCash' and method 'onCashClick'");
    target.mButtonPayCash = finder.castView(view, R.id.btnCash, "field 'mButtonPayCash'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(android.view.View p0) {
        target.onCashClick();
      }
    });
    view = finder.findRequiredView(source, R.id.btnDirectBilling, "field 'btnDirectBilling' and method 'onDirectBillingPay'");
    target.btnDirectBilling = finder.castView(view, R.id.btnDirectBilling, "field 'btnDirectBilling'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(android.view.View p0) {
        target.onDirectBillingPay();
      }
    });
    view = finder.findRequiredView(source, R.id.btnPrePaid, "field 'btnPrePaid' and method 'onPrePaidClick'");
    target.btnPrePaid = finder.castView(view, R.id.btnPrePaid, "field 'btnPrePaid'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(android.view.View p0) {
        target.onPrePaidClick();
      }
    });
    view = finder.findRequiredView(source, R.id.btnInput, "field 'mButtonPayInput' and method 'onInputClick'");
    target.mButtonPayInput = finder.castView(view, R.id.btnInput, "field 'mButtonPayInput'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(android.view.View p0) {
        target.onInputClick();
      }
    });
    view = finder.findRequiredView(source, R.id.btnB2B, "field 'mButtonB2BTerminal' and method 'onB2BClick'");
    target.mButtonB2BTerminal = finder.castView(view, R.id.btnB2B, "field 'mButtonB2BTerminal'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(android.view.View p0) {
        target.onB2BClick();
      }
    });
    view = finder.findRequiredView(source, R.id.btnAirpay, "field 'mButtonAirpay' and method 'onAirpayClick'");
    target.mButtonAirpay = finder.castView(view, R.id.btnAirpay, "field 'mButtonAirpay'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(android.view.View p0) {
        target.onAirpayClick();
      }
    });
    target.tvPromotion = finder.castView((android.view.View) finder.findRequiredView(source, R.id.tvPromotion, "field 'tvPromotion'"), R.id.tvPromotion, "field 'tvPromotion'");
    // editTip gets a TextWatcher instead of a click listener; the view is cast to TextView because
    // addTextChangedListener is defined there.
    view = finder.findRequiredView(source, R.id.editTip, "field 'editTip' and method 'onTipTextChanged'");
    target.editTip = finder.castView(view, R.id.editTip, "field 'editTip'");
    ((android.widget.TextView) view).addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        // Only onTextChanged forwards, passing the new text; the start, before and count arguments
        // are dropped, and the fragment re-reads and rewrites the field itself.
        target.onTipTextChanged(p0);
      }

      // beforeTextChanged and afterTextChanged stay empty, so the fragment never sees the Editable
      // after a change.
      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    });
    target.rlTip = finder.castView((android.view.View) finder.findRequiredView(source, R.id.rlTip, "field 'rlTip'"), R.id.rlTip, "field 'rlTip'");
    target.viewTip = finder.findRequiredView(source, R.id.viewTip, "field 'viewTip'");
    target.tvBookingFee = finder.castView((android.view.View) finder.findRequiredView(source, R.id.tvBookingFee, "field 'tvBookingFee'"), R.id.tvBookingFee, "field 'tvBookingFee'");
    target.tvTechFee = finder.castView((android.view.View) finder.findRequiredView(source, R.id.tvTechFee, "field 'tvTechFee'"), R.id.tvTechFee, "field 'tvTechFee'");
    // The tvTax id is bound to the EditText field edtTax and to onTaxTextChanged.
    view = finder.findRequiredView(source, R.id.tvTax, "field 'edtTax' and method 'onTaxTextChanged'");
    target.edtTax = finder.castView(view, R.id.tvTax, "field 'edtTax'");
    ((android.widget.TextView) view).addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onTaxTextChanged(p0);
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    });
    target.tvTotalReceipt = finder.castView((android.view.View) finder.findRequiredView(source, R.id.tvTotalReceipt, "field 'tvTotalReceipt'"), R.id.tvTotalReceipt, "field 'tvTotalReceipt'");
    target.tvSubTotal = finder.castView((android.view.View) finder.findRequiredView(source, R.id.tvSubTotal, "field 'tvSubTotal'"), R.id.tvSubTotal, "field 'tvSubTotal'");
    // Edits to the basic fare forward to onBasicFareTextChanged, which recomputes every total on
    // the receipt.
    view = finder.findRequiredView(source, R.id.editBasicFare, "field 'editBasicFare' and method 'onBasicFareTextChanged'");
    target.editBasicFare = finder.castView(view, R.id.editBasicFare, "field 'editBasicFare'");
    ((android.widget.TextView) view).addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onBasicFareTextChanged(p0);
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    });
    target.rlTechFee = finder.castView((android.view.View) finder.findRequiredView(source, R.id.rlTechFee, "field 'rlTechFee'"), R.id.rlTechFee, "field 'rlTechFee'");
    target.viewBelowTF = finder.findRequiredView(source, R.id.viewBelowTF, "field 'viewBelowTF'");
    // imEdiTip is declared as View, so the found view is assigned directly with no castView step.
    view = finder.findRequiredView(source, R.id.imEdiTip, "field 'imEdiTip' and method 'onEditTipClick'");
    target.imEdiTip = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(android.view.View p0) {
        target.onEditTipClick();
      }
    });
    view = finder.findRequiredView(source, R.id.imvEditTax, "field 'imvEditTax' and method 'onEditTaxClick'");
    target.imvEditTax = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(android.view.View p0) {
        target.onEditTaxClick();
      }
    });
    target.tvSubTotalMinimum = finder.castView((android.view.View) finder.findRequiredView(source, R.id.tvSubTotalMinimum, "field 'tvSubTotalMinimum'"), R.id.tvSubTotalMinimum, "field 'tvSubTotalMinimum'");
    target.llTwoButtonAbove = finder.castView((android.view.View) finder.findRequiredView(source, R.id.llTwoButtonAbove, "field 'llTwoButtonAbove'"), R.id.llTwoButtonAbove, "field 'llTwoButtonAbove'");
    target.llTwoButtonBelow = finder.castView((android.view.View) finder.findRequiredView(source, R.id.llTwoButtonBelow, "field 'llTwoButtonBelow'"), R.id.llTwoButtonBelow, "field 'llTwoButtonBelow'");
    // imEdiSubTotal has only a click binding and no field, so reset has nothing to clear for it.
    view = finder.findRequiredView(source, R.id.imEdiSubTotal, "method 'onSubTotalClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(android.view.View p0) {
        target.onSubTotalClick();
      }
    });
  }

  /**
   * reset nulls the same fields inject assigned but does not detach listeners; those keep a
   * reference to the fragment for as long as the views live.
   */
  @Override public void reset(T target) {
    target.rlTax = null;
    target.rlBookingFee = null;
    target.viewBF = null;
    target.viewTax = null;
    target.mButtonCustomerPay = null;
    target.btnFleetCard = null;
    target.mButtonPayCash = null;
    target.btnDirectBilling = null;
    target.btnPrePaid = null;
    target.mButtonPayInput = null;
    target.mButtonB2BTerminal = null;
    target.mButtonAirpay = null;
    target.tvPromotion = null;
    target.editTip = null;
    target.rlTip = null;
    target.viewTip = null;
    target.tvBookingFee = null;
    target.tvTechFee = null;
    target.edtTax = null;
    target.tvTotalReceipt = null;
    target.tvSubTotal = null;
    target.editBasicFare = null;
    target.rlTechFee = null;
    target.viewBelowTF = null;
    target.imEdiTip = null;
    target.imvEditTax = null;
    target.tvSubTotalMinimum = null;
    target.llTwoButtonAbove = null;
    target.llTwoButtonBelow = null;
  }
}

/*
 * Connects the pickup fragment to its layout: it fills the fragment's view fields and attaches
 * click handlers for one source view tree. inject looks up each view by id through the Finder,
 * casts it to the field's type, stores it on the target, and wraps the click handlers in
 * DebouncingOnClickListener so each one forwards to a fragment method. reset clears only the
 * twelve view fields, so fields must not be used after it runs.
 */
package com.mivitra.taxidriver.client.feature.pickup;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mivitra.taxidriver.R;

/**
 * The generic bound lets the same code fill a PickUpFragment or any subclass of it, because every
 * field and method used is reached through T.
 */
public class PickUpFragment$$ViewInjector<T extends PickUpFragment> implements ButterKnife.Injector<T> {
  /**
   * findRequiredView fails when an id is missing from the source, and the description string names
   * the field or method so that failure can be traced. The lookups run in this order, and each one
   * finishes before the next starts.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // One lookup serves both the field and the click handler, so the view stays in the local
    // variable until its listener is attached.
    view = finder.findRequiredView(source, R.id.btnArrived, "field 'mButtonArrived' and method 'onArrivedClick'");
    target.mButtonArrived = finder.castView(view, R.id.btnArrived, "field 'mButtonArrived'");
    // Wrapping the handler in DebouncingOnClickListener filters rapid repeated taps before
    // onArrivedClick runs, which limits duplicate arrive requests.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
          View v
      ) {
        target.onArrivedClick();
      }
    });
    target.mCustomerNameView = finder.castView(finder.findRequiredView(source, R.id.tvCustomerName, "field 'mCustomerNameView'"), R.id.tvCustomerName, "field 'mCustomerNameView'");
    target.mTimePickUpView = finder.castView(finder.findRequiredView(source, R.id.tvTimePickUp, "field 'mTimePickUpView'"), R.id.tvTimePickUp, "field 'mTimePickUpView'");
    target.mNoteView = finder.castView(finder.findRequiredView(source, R.id.tvNote, "field 'mNoteView'"), R.id.tvNote, "field 'mNoteView'");
    target.mMeetGreetView = finder.castView(finder.findRequiredView(source, R.id.tvMeetGreet, "field 'mMeetGreetView'"), R.id.tvMeetGreet, "field 'mMeetGreetView'");
    target.mHourlyView = finder.castView(finder.findRequiredView(source, R.id.tvHourly, "field 'mHourlyView'"), R.id.tvHourly, "field 'mHourlyView'");
    target.mAddressFromView = finder.castView(finder.findRequiredView(source, R.id.tvAddressFrom, "field 'mAddressFromView'"), R.id.tvAddressFrom, "field 'mAddressFromView'");
    target.mFlightView = finder.castView(finder.findRequiredView(source, R.id.tvFlightInfo, "field 'mFlightView'"), R.id.tvFlightInfo, "field 'mFlightView'");
    target.mContainPickUpView = finder.castView(finder.findRequiredView(source, R.id.containPickUp, "field 'mContainPickUpView'"), R.id.containPickUp, "field 'mContainPickUpView'");
    // The field is declared as a plain View, so no castView step is needed and any view type with
    // this id is accepted.
    target.mButtonMessage = finder.findRequiredView(source, R.id.containMsg, "field 'mButtonMessage'");
    target.tvEstimatePickUp = finder.castView(finder.findRequiredView(source, R.id.tvEstimatePickUp, "field 'tvEstimatePickUp'"), R.id.tvEstimatePickUp, "field 'tvEstimatePickUp'");
    view = finder.findRequiredView(source, R.id.startTrip, "field 'startTrip' and method 'onStartTripClick'");
    target.startTrip = finder.castView(view, R.id.startTrip, "field 'startTrip'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
          View v
      ) {
        target.onStartTripClick();
      }
    });
    // The next four ids get only click handlers and no fields, so the fragment cannot reach these
    // buttons through this binding.
    view = finder.findRequiredView(source, R.id.btnNavigation, "method 'onNavigationClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
          View v
      ) {
        target.onNavigationClick();
      }
    });
    view = finder.findRequiredView(source, R.id.btnCall, "method 'onCallClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
          View v
      ) {
        target.onCallClick();
      }
    });
    view = finder.findRequiredView(source, R.id.btnMessage, "method 'onMessagesClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
          View v
      ) {
        target.onMessagesClick();
      }
    });
    view = finder.findRequiredView(source, R.id.btnPickUp, "method 'onPickUpClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
          View v
      ) {
        target.onPickUpClick();
      }
    });
  }

  /**
   * Only the fields are nulled here. Listeners already set on the views stay attached to those
   * view objects.
   */
  @Override public void reset(T target) {
    target.mButtonArrived = null;
    target.mCustomerNameView = null;
    target.mTimePickUpView = null;
    target.mNoteView = null;
    target.mMeetGreetView = null;
    target.mHourlyView = null;
    target.mAddressFromView = null;
    target.mFlightView = null;
    target.mContainPickUpView = null;
    target.mButtonMessage = null;
    target.tvEstimatePickUp = null;
    target.startTrip = null;
  }
}

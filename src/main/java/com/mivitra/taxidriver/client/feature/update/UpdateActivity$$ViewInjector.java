/*
 * Binds UpdateActivity's views and click handlers once its layout is in place. inject looks up
 * each required view by id, stores the remind button, the no button and the update text in the
 * target's fields, and attaches debouncing click listeners that call the target's handler methods.
 * reset clears those fields again so the activity no longer holds the views.
 */
package com.mivitra.taxidriver.client.feature.update;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mivitra.taxidriver.R;

public class UpdateActivity$$ViewInjector<T extends UpdateActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted description when the id is absent from the layout, so
    // any renamed view id or handler must be mirrored here.
    view = (View) finder.findRequiredView(source, R.id.btn_remind, "field 'btnRemind' and method 'onRemindClick'");
    target.btnRemind = finder.castView(view, R.id.btn_remind, "field 'btnRemind'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View v
      ) {
        target.onRemindClick();
      }
    });
    view = (View) finder.findRequiredView(source, R.id.btn_no, "field 'btnNo' and method 'onNoThanksClick'");
    target.btnNo = finder.castView(view, R.id.btn_no, "field 'btnNo'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View v
      ) {
        target.onNoThanksClick();
      }
    });
    target.txtUpdate = finder.castView((View) finder.findRequiredView(source, R.id.txtUpdate, "field 'txtUpdate'"), R.id.txtUpdate, "field 'txtUpdate'");
    // The update-now button only gets a listener; no field keeps it, so reset has nothing to clear
    // for it.
    view = (View) finder.findRequiredView(source, R.id.btn_update_now, "method 'onUpdateClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View v
      ) {
        target.onUpdateClick();
      }
    });
  }

  @Override public void reset(T target) {
    target.btnRemind = null;
    target.btnNo = null;
    target.txtUpdate = null;
  }
}

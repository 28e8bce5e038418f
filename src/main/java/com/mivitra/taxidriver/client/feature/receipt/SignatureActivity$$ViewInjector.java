/*
 * Binds the signature screen for ButterKnife. inject finds the signature container and the cancel,
 * clear and save buttons in the source, failing if any is missing, and sends each button's click
 * to the matching handler on the target. reset clears only the container field.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mivitra.taxidriver.R;

public class SignatureActivity$$ViewInjector<T extends SignatureActivity> implements ButterKnife.Injector<T> {

	public void inject(ButterKnife.Finder finder, final T target, Object source) {
		target.llSignature = (LinearLayout)finder.castView((View)finder.findRequiredView(source, R.id.llSignature, "field 'llSignature'"), R.id.llSignature, "field 'llSignature'");
		View view = (View) finder.findRequiredView(source, R.id.btnCancel, "method 'onCancelClick'");
		// DebouncingOnClickListener guards against rapid repeated taps, so one double tap on save
		// does not start two handlers.
		view.setOnClickListener(new DebouncingOnClickListener() {

			public void doClick(View p0) {
				target.onCancelClick();
			}

		});
		view = (View) finder.findRequiredView(source, R.id.btnClear, "method 'onClearClick'");
		view.setOnClickListener(new DebouncingOnClickListener() {

			public void doClick(View p0) {
				target.onClearClick();
			}

		});
		view = (View) finder.findRequiredView(source, R.id.btnSave, "method 'onSaveClick'");
		view.setOnClickListener(new DebouncingOnClickListener() {

			public void doClick(View p0) {
				target.onSaveClick();
			}

		});
	}

	public void reset(T target) {
		// The click listeners stay attached to the buttons; only the field reference is dropped.
		target.llSignature = null;
	}

}

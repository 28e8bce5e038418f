/*
 * Hooks the track-log button inside a TrackLogView to its onTrackLogClick through a debounced
 * listener. reset has nothing to clear because no fields are bound.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mivitra.taxidriver.R;

public class TrackLogView$$ViewInjector<T extends TrackLogView> implements ButterKnife.Injector<T> {

	public void inject(ButterKnife.Finder finder, final T target, Object source) {
		View view = (View) finder.findRequiredView(source, R.id.btnTrackLog, "method 'onTrackLogClick'");
		view.setOnClickListener(new DebouncingOnClickListener() {

			public void doClick(View p0) {
				target.onTrackLogClick();
			}

		});
	}

	public void reset(T target) {
	}

}

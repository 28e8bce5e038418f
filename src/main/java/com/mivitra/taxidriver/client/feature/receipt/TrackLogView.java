/*
 * A compound layout that inflates its own content in every constructor and forwards taps on its
 * track-log button to a single Listener set by its owner.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mivitra.taxidriver.R;

public class TrackLogView extends LinearLayout {

	private Listener listener;

	public TrackLogView(Context context) {
		super(context);
		init(context);
	}

	public TrackLogView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TrackLogView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	private void init(Context context) {
		// inflate attaches the layout under this view, so ButterKnife can then find the button
		// among its children.
		inflate(context, R.layout.track_log_view, this);
		ButterKnife.inject(this, this);
	}

	@OnClick(R.id.btnTrackLog) void onTrackLogClick() {
		// setListener must be called before the first tap, because the listener is invoked without
		// a check.
		listener.onTrackLog();
	}

	public interface Listener {
		void onTrackLog();
	}
}

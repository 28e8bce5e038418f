/*
 * Shows the driver's weekly shift. onCreate reads the stored Shift from OperationDB and writes
 * each weekday's value into its TextView. Both the toolbar home button and the back key finish the
 * activity with the same slide animation.
 */
package com.mivitra.taxidriver.client.feature.profile;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.database.OperationDB;
import com.mivitra.taxidriver.client.core.model.setting.Shift;

public class ShiftActivity extends DriverActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		showShifts();
	}

	/**
	 * A missing Shift record would throw here, because nothing in this method catches it.
	 */
	private void showShifts() {
        Shift shift = OperationDB.getInstance(this).getShift();
		((TextView) findById(R.id.tvMon)).setText(shift.getMon());
		((TextView) findById(R.id.tvTue)).setText(shift.getTue());
		((TextView) findById(R.id.tvWed)).setText(shift.getWed());
		((TextView) findById(R.id.tvThu)).setText(shift.getThu());
		((TextView) findById(R.id.tvFri)).setText(shift.getFri());
		((TextView) findById(R.id.tvSat)).setText(shift.getSat());
		((TextView) findById(R.id.tvSun)).setText(shift.getSun());
	}

    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
            case android.R.id.home:
			{
				finishWithSlide();
				return true;
			}
			default:
				break;
		}
		// Any item other than home goes to the default handling.
		return super.onOptionsItemSelected(item);
	}
	
	private void finishWithSlide() {
		finish();
		// overridePendingTransition is called right after finish so the slide applies to this
		// close. The 0 exit animation means none.
		overridePendingTransition(R.anim.from_right_to_left, 0);
	}
	
	@Override
	public void onBackPressed() {
		finishWithSlide();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.shift_activity;
	}

}

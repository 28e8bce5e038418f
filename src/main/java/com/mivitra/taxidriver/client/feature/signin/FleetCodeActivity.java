/*
 * Screen where the driver gives a fleet code before signing in, either by typing it or by picking
 * a city that fills in a preset code. On continue, the code is sent to verifyFleetCode and saved
 * through DeviceDB, and then SignInActivity is started and this activity finishes. onCreate uses
 * actionBar and edtFleetCode right after super.onCreate, so both must be injected by the time it
 * returns.
 */
package com.mivitra.taxidriver.client.feature.signin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.core.model.FleetResponse;
import com.mivitra.taxidriver.client.core.network.QUPWebServiceApi;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.library.network.QUpRestAdapter;

import java.util.HashMap;

import javax.inject.Inject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class FleetCodeActivity extends DriverActivity {

    @InjectView(R.id.edtFleetCode)EditText edtFleetCode;
    @InjectView(R.id.tvCitySelected) TextView tvCitySelected;
    @InjectView(R.id.llMain) LinearLayout llMain;
    @InjectView(R.id.tvSelectCity) RelativeLayout tvSelectCity;
    @Inject ActionBar actionBar;
    /**
     * showKeyboard posts this to the field's message queue, so showSoftInput runs on a later UI
     * pass, after requestFocus has taken effect.
     */
    private Runnable showKeyboardRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            //show keyboard
            InputMethodManager imm = (InputMethodManager) FleetCodeActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm != null)
            {
                imm.showSoftInput(edtFleetCode, 0);
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.fleet_code_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar.setTitle(getString(R.string.fleet_code));
        actionBar.setDisplayHomeAsUpEnabled(false);
        // getTestingInfo must return at least two entries, or reading index 1 throws. The second
        // entry pre-fills the field, and the selection is set to the text length so the cursor
        // sits at the end.
        String testingInfo [] = DeviceDB.getInstance(FleetCodeActivity.this).getTestingInfo();
        edtFleetCode.setText(testingInfo[1]);
        edtFleetCode.setSelection(edtFleetCode.length());
        showKeyboard(edtFleetCode);
    }

    @OnClick(R.id.tvSelectCity)
    void onSelectCityClick() {
        final AlertDialog.Builder builder = com.mivitra.taxidriver.client.core.utils.Messages.getBuilder(FleetCodeActivity.this);
        LayoutInflater layoutInflater = getLayoutInflater();
        @SuppressLint("InflateParams")
        final View v = layoutInflater.inflate(R.layout.dialog_select_city, null, false);
        builder.setView(v);
        NumberPicker numberPicker = v.findViewById(R.id.np);
        // Picker values run from 0 to data.length - 1, so data[numberPicker.getValue()] stays in
        // range; for example, value 1 selects the second name.
        final String [] data = new String[]{"Edmonton", "Calgary"};
        numberPicker.setMaxValue(data.length - 1);
        numberPicker.setMinValue(0);
        numberPicker.setDisplayedValues(data);
        // set negative button
        builder.setNegativeButton(getString(R.string.cancel), (dialogInterface, i) -> dialogInterface.dismiss());
        // set positive button
        builder.setPositiveButton(getString(R.string.set), (dialogInterface, i) -> {
            tvCitySelected.setText(data[numberPicker.getValue()]);
            // Each picker index writes its own fixed code into edtFleetCode, replacing whatever
            // was typed. A name added to data without a matching branch here would update the city
            // label but leave the code unchanged.
            if (numberPicker.getValue() == 0) {
                edtFleetCode.setText("tappcar");
            } else if (numberPicker.getValue() == 1) {
                edtFleetCode.setText("tappcar-calgary");
            }
        });

        AlertDialog alertDialog = builder.create();
        // The dialog closes only through its two buttons.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }
    @OnClick(R.id.btnContinueFleet)
    void OnContinueClick()
    {
        // Only an empty field is rejected; whitespace-only text passes and is sent as it is.
        if(TextUtils.isEmpty(edtFleetCode.getText().toString()))
        {
            com.mivitra.taxidriver.client.core.utils.Messages.showToast(FleetCodeActivity.this, R.string.input_fleet_code_error, false);
        }
        else
        {
            // The progress message is shown before the request, and both callbacks call
            // closeMessage, so it is dismissed on either outcome.
            Messages.showProgress(FleetCodeActivity.this);
            hideKeyboard(edtFleetCode);
            QUpRestAdapter restAdapter = new QUpRestAdapter();
            restAdapter.setEndpoint("https://dispatch.example:443");
            QUPWebServiceApi mwsApi = restAdapter.build().create(QUPWebServiceApi.class);
            HashMap<String, Object> map = new HashMap<>();
            // The request body is a map with the single key fleetId, holding the field text
            // untrimmed.
            map.put("fleetId", edtFleetCode.getText().toString());
            mwsApi.verifyFleetCode(map, new retrofit.Callback<FleetResponse>() {
                @Override
                public void success(FleetResponse fleetResponse, Response response) {
                    com.mivitra.taxidriver.client.core.utils.Messages.closeMessage();
                    // The decision rests on the returnCode in the response body, not on the HTTP
                    // status. With 200, the code and the isPassword flag are stored. Any other
                    // code leaves the user on this screen with a toast.
                    if (fleetResponse.getReturnCode() == 200) {
                        DeviceDB.getInstance(FleetCodeActivity.this)
                                .addFleetCodeAndPasswordSetting(edtFleetCode.getText().toString(), fleetResponse.isPassword());
                        // finish() after starting SignInActivity removes this screen from the back
                        // stack.
                        startActivityClass(SignInActivity.class);
                        finish();
                    } else {
                        com.mivitra.taxidriver.client.core.utils.Messages.showToast(FleetCodeActivity.this, R.string.error_input_fleet_code_invalid, false);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    com.mivitra.taxidriver.client.core.utils.Messages.closeMessage();
                    DeviceDB.getInstance(FleetCodeActivity.this).addFleetCode(edtFleetCode.getText().toString());
                    startActivityClass(SignInActivity.class);
                    finish();
                }
            });
        }

    }

    /**
     * Focus is requested first so that the posted runnable's showSoftInput targets the focused
     * field.
     */
    protected void showKeyboard(View editText)
    {
        editText.requestFocus();
        //make sure keyboard is displayed
        editText.post(showKeyboardRunnable);
    }

    /**
     * The keyboard is closed through the given view's window token.
     */
    protected void hideKeyboard(View editText)
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

}

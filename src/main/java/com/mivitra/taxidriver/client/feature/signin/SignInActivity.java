/*
 * Drives driver sign-in on one screen with four panels: phone entry, verification code, country
 * picker and forgot password. It switches between them by toggling view visibility and records the
 * current one in viewState. A background AsyncPhoneInitTask loads the country list from an asset
 * and picks a default country from the phone number, network or locale. A phone and country stored
 * in DeviceDB pre-fill the fields in onCreate. Sign-in sends a "register" RequestEvent through the
 * inherited callSocket, and onSocketResponse routes each returnCode to another screen, a message
 * or the verification panel. A passcode-guarded dialog edits server endpoints and the fleet id,
 * and password reset uses a REST call.
 */
package com.mivitra.taxidriver.client.feature.signin;

import android.Manifest;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.OnEditorAction;
import butterknife.OnTextChanged;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.app.event.FragmentEvent;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.core.database.OperationDB;
import com.mivitra.taxidriver.client.core.model.Country;
import com.mivitra.taxidriver.client.core.model.FleetResponse;
import com.mivitra.taxidriver.client.core.model.ResetPasswordResponse;
import com.mivitra.taxidriver.client.core.network.QUPWebServiceApi;
import com.mivitra.taxidriver.client.core.service.QUPService;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.core.utils.NumberUtils;
import com.mivitra.taxidriver.client.feature.about.TermOfUseActivity;
import com.mivitra.taxidriver.client.feature.agreement.AgreementActivity;
import com.mivitra.taxidriver.client.feature.home.SelectCarActivity;
import com.mivitra.taxidriver.client.feature.update.UpdateActivity;
import com.mivitra.taxidriver.library.map.QUpMap;
import com.mivitra.taxidriver.library.network.QUpRestAdapter;
import com.mivitra.taxidriver.library.util.DeviceUtils;
import com.mivitra.taxidriver.library.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class SignInActivity extends DriverActivity implements SearchView.OnCloseListener, SearchView.OnQueryTextListener {

    /**
     * Intent extra keys read in onCreate. PASSWORD_SETTING forces the password fields visible, and
     * CODE carries a status string such as "inActive".
     */
    public static final String  FROM                    = "from";
    public static final String  CODE                    = "msg";
    public static final String  PASSWORD_SETTING        = "password";
    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState. The two methods must
     * use the same keys or the restored values come back null.
     */
    private final String KEY_CURRENT_VIEW = "currentView";
    private final String KEY_REG_ID       = "regId";
    /**
     * Panel identifiers held in viewState. Each show*View method sets its own value, and
     * onRestoreInstanceState switches on the saved value to rebuild the panel. VIEW_PHONE_ENTRY is
     * restored as a no-op.
     */
    private static final int VIEW_SIGN_IN        = 0;
    private static final int VIEW_VERIFY_CODE    = 2;
    private static final int VIEW_COUNTRY_PICKER = 3;
    private static final int VIEW_PHONE_ENTRY    = 4;
    private static final int VIEW_FORGOT_PASSWORD = 5;
    private static final String KEY_LAST_PHONE = "mLastEnteredPhone";
    private static final String KEY_LAST_COUNTRY = "mLastPCountry";

    /**
     * One-thread scheduler used only by showVerifyCodeView to delay enabling the up arrow. Its
     * task re-posts to the UI thread before touching any view.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Request code for the phone-state permission asked in onCreate; onRequestPermissionsResult
     * matches on it.
     */
    private final int REQUEST_PHONE_PERMISSION = 102;
    /**
     * These views are assigned by SignInActivity$$ViewInjector, so they must stay non-private for
     * that class to set them.
     */
    @InjectView(R.id.tvCountryFlag)
    protected TextView tvCountryFlag;
    @InjectView(R.id.tvCountryCode)
    protected TextView tvCountryCode;
    @InjectView(R.id.phone)
    protected EditText mPhoneEdit;
    @InjectView(R.id.edtVerifyCode)
    protected EditText mCodeVerify;
    @InjectView(R.id.listCountryView)
    protected ListView listCountryView;
    @InjectView(R.id.btn_send)
    Button btnSignIn;
    @InjectView(R.id.tvCountryFlagForgot)
    TextView tvCountryFlagForgot;
    @InjectView(R.id.tvCountryCodeForgot)
    TextView tvCountryCodeForgot;
    @InjectView(R.id.edtPhoneForgot)
    EditText edtPhoneForgot;
    @InjectView(R.id.edtPassword)
    EditText edtPassword;
    @InjectView(R.id.tvForgotPass)
    TextView tvForgotPass;
    @InjectView(R.id.cbTerm)
    CheckBox cbTerm;

    /**
     * Countries grouped by numeric calling code and filled by AsyncPhoneInitTask. Several
     * countries can share one code, so each key maps to a list. showCountryPicker treats a
     * non-empty map as already loaded.
     */
    protected SparseArray<ArrayList<Country>> countriesByCode = new SparseArray<>();
    protected PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    /**
     * Country used in register requests, phone filters and the saved sign-in record. A country
     * picked while in forgot-password mode does not change it.
     */
    Country selectedCountry;
    protected CountryAdapter countryAdapter;
    /**
     * Assigned by SignInActivity$$InjectAdapter. Every show*View method and onCreateOptionsMenu
     * use it, so it must be set before they run.
     */
    @Inject
    ActionBar actionBar;

    /**
     * One watcher per phone field. refreshCountrySelection and the list click listener give each
     * watcher the current calling code.
     */
    private PhoneNumberTextWatcher phoneWatcher, forgotPhoneWatcher;
    /**
     * The full list in asset order. onQueryTextChange filters from it, so narrowing the adapter
     * never loses entries.
     */
    private ArrayList<Country> countries;

    /**
     * The menu kept from onCreateOptionsMenu so the panel methods can show or hide the search
     * item. It is null until the menu exists, which is why they null-check it.
     */
    private Menu searchMenu;

    /**
     * Push token sent as deviceToken. After registerDeviceAndSend runs it is never empty, because
     * the device id is the fallback. It survives recreation through KEY_REG_ID.
     */
    private String pushToken;

    /**
     * Starts at VIEW_SIGN_IN. Since onRestoreInstanceState runs after onCreate, onCreate's IME
     * switch always sees this starting value.
     */
    private int viewState = VIEW_SIGN_IN;
    /**
     * True while the country picker was opened from the forgot-password panel. It decides which
     * fields a list click updates and where the up item returns.
     */
    private boolean forgotCountryMode = false;

    /**
     * Set from the debug switch in the server dialog and saved with the testing info once the
     * fleet check passes.
     */
    int debugMode = 0;
	/**
	 * Working values of the server dialog, kept in fields so the asynchronous verifyFleetCode
	 * callback can store them.
	 */
	String fleetId, serverUrl, serverLocationUrl;

    /**
     * Picks the region in this order: the line-1 number parsed for its region, then the network
     * country ISO, then the configured locale's country. The result is upper-cased, so "us"
     * becomes "US". Without READ_PHONE_STATE, tm stays null and only the locale is used.
     */
    public static String getCountryRegionFromPhone(final Context context) {
        TelephonyManager tm = null;
        String strCountry = null;
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        String line1Number;

        // A blank line-1 number, or one made only of zeros such as "0000", is skipped because it
        // names no region.
        if ((tm != null) && (!TextUtils.isEmpty((line1Number = tm.getLine1Number()))) && !line1Number.matches("^0*$")) {
            strCountry = regionFromNumber(line1Number);
        }
        if (strCountry == null) {
            if (tm != null) {
                // Only a null value falls through to the locale; an empty ISO string from the
                // network is upper-cased and returned as it is.
                strCountry = tm.getNetworkCountryIso();
            }
            if (strCountry == null) {
                strCountry = context.getResources().getConfiguration().locale.getCountry();
            }
        }

        if (strCountry != null) {
            strCountry = strCountry.toUpperCase();
        }

        return strCountry;
    }

    /**
     * Parses with no default region, so libphonenumber only accepts numbers written in
     * international form with a leading "+". Any parse failure returns null, which makes the
     * caller try the network ISO.
     */
    private static String regionFromNumber(String source) {
        if (source == null) {
            return null;
        }

        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        String result;
        try {
            result = util.getRegionCodeForNumber(util.parse(source, null));
        } catch (NumberParseException e) {
            return null;
        }
        if (result == null) {
            return null;
        }else{
            return result;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Everything below uses the bound views and actionBar, and the layout comes from
        // getLayoutId through the inherited setup, so this call must come first.
        super.onCreate(savedInstanceState);

        // Index 0 holds the stored phone number and index 1 the country as JSON. When no number is
        // stored, the fields stay empty and the async task chooses the country.
        String [] phoneNumberAndCountry = DeviceDB.getInstance(this).getPhoneNumberAndCountry();
        phoneWatcher = new PhoneNumberTextWatcher();
        forgotPhoneWatcher = new PhoneNumberTextWatcher();
        if (phoneNumberAndCountry != null && phoneNumberAndCountry[0] != null) {
            mPhoneEdit.setText(phoneNumberAndCountry[0]);
            mPhoneEdit.setSelection(phoneNumberAndCountry[0].length());
            edtPhoneForgot.setText(phoneNumberAndCountry[0]);
            edtPhoneForgot.setSelection(phoneNumberAndCountry[0].length());

            try {
                // Rebuilds the Country from a comma-joined line of name, ISO and calling code,
                // plus its list index, the same shape AsyncPhoneInitTask builds from asset lines.
                // If that throws, the deserialized object is used directly.
                Country countryOld = new Gson().fromJson(phoneNumberAndCountry[1], Country.class);
                selectedCountry = new Country(countryOld.getName()+","+countryOld.getCountryISO()+","+countryOld.getCountryCode(), countryOld.getNum());
            } catch (Exception ex) {
                ThrowableExtension.printStackTrace(ex);
                Country countryOld = new Gson().fromJson(phoneNumberAndCountry[1], Country.class);
                selectedCountry = countryOld;
            }
            // Filters are built for the stored country so the US length rule applies from the
            // first keystroke.
            mPhoneEdit.setFilters(new InputFilter[] { createPhoneFilter(selectedCountry) });
            edtPhoneForgot.setFilters(new InputFilter[] { createPhoneFilter(selectedCountry) });
            refreshCountrySelection();
        }

        countryAdapter = new CountryAdapter(this);
        // The item click listener is attached here rather than by the view injector; it routes
        // picks to the sign-in or forgot panel.
        listCountryView.setOnItemClickListener(countryClickListener);
        listCountryView.setAdapter(countryAdapter);
        mPhoneEdit.addTextChangedListener(phoneWatcher);
        edtPhoneForgot.addTextChangedListener(forgotPhoneWatcher);
        switch (viewState){
            case VIEW_SIGN_IN:
                // viewState is still VIEW_SIGN_IN here, so only the phone field gets the send
                // action and its "continue" label.
                mPhoneEdit.setImeOptions(EditorInfo.IME_ACTION_SEND);
                mPhoneEdit.setImeActionLabel(getString(R.string.continues), EditorInfo.IME_ACTION_SEND);
                mPhoneEdit.setSelection(mPhoneEdit.getText().length());
                break;
            case VIEW_FORGOT_PASSWORD:
                edtPhoneForgot.setImeOptions(EditorInfo.IME_ACTION_SEND);
                edtPhoneForgot.setImeActionLabel(getString(R.string.continues), EditorInfo.IME_ACTION_SEND);
                edtPhoneForgot.setSelection(edtPhoneForgot.getText().length());
                break;
        }
        showKeyboard(mPhoneEdit);
        // Without this permission getCountryRegionFromPhone can only use the locale.
        // onRequestPermissionsResult reruns detection once the permission is granted.
        if ((ActivityCompat.checkSelfPermission(SignInActivity.this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED)) { //Asking User for Permission
            ActivityCompat.requestPermissions(SignInActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_PHONE_PERMISSION);
        }
        // Execute an async init for phones
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // On API 11 and newer the task runs on the thread pool, so it does not wait behind
            // other tasks queued on the default serial executor.
            new AsyncPhoneInitTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            new AsyncPhoneInitTask(this).execute();
        }
        // Shows the sign-in panel and resets the action bar even if a later restore switches to
        // another panel.
        showSignInView();
        // Long-pressing the toolbar opens the passcode dialog, which guards the server settings
        // dialog. Returning false leaves the long press unconsumed.
        toolbar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String KEY_ENVIR = "release";
                if("release".equalsIgnoreCase(KEY_ENVIR))
                    showPasscodeDialog();
                else
                    showServerDialog();
                return false;
            }
        });
        if("fleetdrivermobile".equalsIgnoreCase("partnerbrand")){
            findById(R.id.llTOU).setVisibility(View.GONE);
        }
        showKeyboard(mPhoneEdit);
        Intent intent = getIntent();
        if(intent != null){
            // The password fields appear when the caller asks for them, or when an earlier server
            // reply stored that this fleet needs a password.
            if(intent.getBooleanExtra(PASSWORD_SETTING, false) || DeviceDB.getInstance(this).isPasswordRequire()){
                showPasswordFields();
            }
            String message = intent.getStringExtra(CODE);
            if(!TextUtils.isEmpty(message)){
                // Only "inActive" is recognised; any other message is ignored.
                switch (message){
                    case "inActive":
                        Messages.showMessage(SignInActivity.this, R.string.user_inactivated);
                        break;
                }
            }
        }
        // Starts QUPService with startByUser false every time this screen is created.
        Intent startServiceIntent = new Intent(this, QUPService.class);
        startServiceIntent.putExtra("startByUser", false);
        startService(startServiceIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull String permissions[],@NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_PHONE_PERMISSION:
                // Reruns country detection only when no phone was stored, so a stored country
                // stays selected. selectedCountry is cleared first so the task takes its detection
                // branch.
                if (permissions.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Execute an async init for phones
                    String[] phoneNumberAndCountry = DeviceDB.getInstance(this).getPhoneNumberAndCountry();
                    if (phoneNumberAndCountry == null || phoneNumberAndCountry[0] == null) {
                        selectedCountry = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            new AsyncPhoneInitTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            new AsyncPhoneInitTask(this).execute();
                        }
                    }
                }
                break;
            default:break;
        }

    }
    /**
     * Asynchronous task that finds the user's locale and loads the relevant country list
     */

    protected class AsyncPhoneInitTask extends AsyncTask<Void, Void, ArrayList<Country>> {

        /** Application context */
        private Context context;

        /** Selected country index */
        private int selectedPosition = -1;

        /** Whether the selected country was already known before loading */
        private boolean countryPreselected;

        public AsyncPhoneInitTask(Context context) {
            this.context = context;
        }


        @Override
        protected ArrayList<Country> doInBackground(final Void... params) {

            // The capacity only presizes the list; the real count comes from the asset. Each line
            // becomes a Country whose num is its zero-based line index, and that index later
            // serves as the list position for setSelection.
            SignInActivity.this.countries = new ArrayList<>(233);

            BufferedReader reader = null;
            try {
                // Read errors are swallowed, which leaves whatever countries were read so far and
                // lets detection run on a partial list.
                reader = new BufferedReader(new InputStreamReader(context.getApplicationContext().getAssets().open("countries.dat"), "UTF-8"));

                // do reading, usually loop until end of file reading
                String line;
                int num = 0;

                while ((line = reader.readLine()) != null) {
                    final Country country = new Country(line, num);
                    SignInActivity.this.countries.add(country);

                    // Countries are grouped by calling code; the first country with a new code
                    // creates that code's list.
                    ArrayList<Country> list = countriesByCode.get(country.getCountryCode());
                    if (list == null) {
                        list = new ArrayList<>();
                        countriesByCode.put(country.getCountryCode(), list);
                    }
                    list.add(country);
                    num++;
                }
            } catch (IOException eio) {
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
            }

            // countryPreselected stays true when a country was already set from storage, so
            // showCountryList leaves the displayed selection alone.
            this.countryPreselected = true;

            if (selectedCountry == null) {
                this.countryPreselected = false;

                int code;

                final String country = getCountryRegionFromPhone(context);
                // For a null or unknown region, libphonenumber returns 0. That code finds no list
                // and takes the resource fallback below.
                code = phoneUtil.getCountryCodeForRegion(country);
                final ArrayList<Country> countryList = countriesByCode.get(code);
                if (countryList != null) {
                    // Among countries sharing the code, the first with priority 0 wins. If none
                    // has priority 0, selectedCountry stays null and selectedPosition stays -1.
                    for (final Country c : countryList) {
                        if (c.getPriority() == 0) {
                            selectedCountry = c;
                            this.selectedPosition = c.getNum();
                            break;
                        }
                    }
                } else {
                    // The fallback country comes from resources. selectedPosition stays -1, so
                    // showCountryList shows the default flag and the "+1" label instead of this
                    // country's own.
                    selectedCountry = new Country(getString(R.string.country_line), getResources().getInteger(R.integer.country_num));
                }
            } else {
                // A preselected country keeps its stored index so the list scrolls to it.
                this.selectedPosition = selectedCountry.getNum();
            }

            return SignInActivity.this.countries;
        }

        @Override
        protected void onPostExecute(final ArrayList<Country> countries) {
            // onPostExecute runs on the UI thread, so the adapter and views can be changed here.
            showCountryList(countries);
        }

        /**
         * Displays the country list
         *
         */
        protected void showCountryList(final ArrayList<Country> countries) {
			try {
                countryAdapter.clear();
                countryAdapter.addAll(countries);

                listCountryView.setSelection(selectedPosition);

                // -1 means detection produced no indexed country. Both panels then show the
                // default flag and plus_one label, and the watchers take selectedCountry's code.
                if (selectedPosition == -1) {
                    tvCountryFlag.setBackgroundResource(R.drawable.flag);
                    Log.e(tag, "getResId 4:" + selectedCountry.getResId(getResources()));
                    tvCountryCode.setText(R.string.plus_one);
                    phoneWatcher.setCountryCode(selectedCountry.getCountryCodeStr());

                    tvCountryFlagForgot.setBackgroundResource(R.drawable.flag);
                    tvCountryCodeForgot.setText(R.string.plus_one);
                    forgotPhoneWatcher.setCountryCode(selectedCountry.getCountryCodeStr());
                } else if (!countryPreselected) {
                    refreshCountrySelection();
                    mPhoneEdit.setFilters(new InputFilter[]{createPhoneFilter(selectedCountry)});
                    edtPhoneForgot.setFilters(new InputFilter[]{createPhoneFilter(selectedCountry)});
                }
            }catch (Exception ex){
				ThrowableExtension.printStackTrace(ex);
			}
        }
    }

    /**
     * Builds an InputFilter for the given country, used for both phone fields. It returns "" to
     * reject an edit and null to accept it unchanged.
     */
    private InputFilter createPhoneFilter(final Country country) {
        return new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                try {
                    Log.e("pmqaz","source:"+source+"start:"+start+"end:"+end
                            +"dest:"+dest+"dstart:"+dstart+"dstart:"+dend);
                    // For US numbers, once the existing text holds more than 9 characters after
                    // removing spaces and dashes, a one-character insert is rejected. For example,
                    // "555-010-0000" becomes 10 digits, so typing another digit returns "" and
                    // nothing is added. Multi-character pastes (end above 1) skip this rule.
                    if(country.getCountryISO().equalsIgnoreCase("US")
                            &&dest.toString().replace(" ","").replace("-","").trim().length()>9
                            &&end==1){
                        return "";
                    }
                    // Text inserted at position 0 may contain anything, which lets a leading "+"
                    // in. At any later position, a single non-digit rejects the whole insert.
                    for (int i = start; i < end; i++) {
                        char curChar = source.charAt(i);
                        if (dstart > 0 && !Character.isDigit(curChar)) {
                            return "";
                        }
                    }
                    // null tells Android to keep the source as typed. Any exception also falls
                    // back to accepting the edit.
                    return null;
                }catch (Exception e){
                    ThrowableExtension.printStackTrace(e);
                    return null;
                }
            }
        };
    };

    /**
     * Copies selectedCountry's code and flag to both the sign-in and forgot-password labels and to
     * both watchers. With null, nothing changes.
     */
    private void refreshCountrySelection() {
        if (selectedCountry != null) {
            tvCountryCode.setText(selectedCountry.getCountryCodeStr());
            tvCountryFlag.setBackgroundResource(selectedCountry.getResId(getResources()));
            Log.e(tag, "getResId 3:" + selectedCountry.getResId(getResources()));

            tvCountryCodeForgot.setText(selectedCountry.getCountryCodeStr());
            tvCountryFlagForgot.setBackgroundResource(selectedCountry.getResId(getResources()));

            phoneWatcher.setCountryCode(selectedCountry.getCountryCodeStr());
            forgotPhoneWatcher.setCountryCode(selectedCountry.getCountryCodeStr());
        }
    }

    /**
     * Shows the password input, forgot link and divider and relabels the button.
     * hidePasswordFields reverses each step, so the two must change together.
     */
    void showPasswordFields(){
        edtPassword.setVisibility(View.VISIBLE);
        tvForgotPass.setVisibility(View.VISIBLE);
        btnSignIn.setText(getString(R.string.signIn));
        findById(R.id.viewUnderPass).setVisibility(View.VISIBLE);
    }

    void hidePasswordFields(){
        btnSignIn.setText(getString(R.string.continues));
        edtPassword.setVisibility(View.GONE);
        tvForgotPass.setVisibility(View.GONE);
        findById(R.id.viewUnderPass).setVisibility(View.GONE);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A hidden sign-in panel (l1) means another panel is showing, so the up item acts as back.
        // It disconnects the socket when leaving the verification panel and returns to the panel
        // the picker was opened from. On the sign-in panel, the item opens the passcode dialog
        // instead.
        if(!findById(R.id.l1).isShown()){
            if(viewState == VIEW_VERIFY_CODE)
                disconnectSocket();
            if(forgotCountryMode){
                showForgotPasswordView();
            }else{
                showSignInView();
            }
        }else {

            String KEY_ENVIR = "release";
            if("release".equalsIgnoreCase(KEY_ENVIR))
                showPasscodeDialog();
            else
                showServerDialog();
        }
        // Returning false reports the item as not consumed, so other handlers may still see it.
        return false;
    }

    private void disconnectSocket() {
        // Mode 5 with no payload. callSocket and the meaning of the mode are inherited.
        RequestEvent requestEvent = new RequestEvent("disconnect", 5, null);
        callSocket(requestEvent);
    }

    private void showPasscodeDialog() {
        View passCode = this.getLayoutInflater().inflate(R.layout.dialog_pass_code, null, false);
        final EditText edtPassCode = (EditText) passCode.findViewById(R.id.edtPassCode);
        AlertDialog.Builder builder = Messages.getBuilder(this);
        builder.setView(passCode)
                .setPositiveButton(R.string.yes, null)
                .setNegativeButton(R.string.no, null);
        final AlertDialog passcodeDialog = builder.create();
        // The positive button's listener is replaced in onShow, once the buttons exist. That way a
        // wrong passcode keeps the dialog open, while a builder listener would dismiss it on any
        // click.
        passcodeDialog.setOnShowListener(new DialogInterface.OnShowListener(){
            @Override
            public void onShow(DialogInterface dialogInterface) {
                passcodeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        String passcode = edtPassCode.getText().toString();
                        // On a match the server dialog opens and this dialog is cancelled. Empty
                        // input shows the wrong-passcode toast.
                        if (!TextUtils.isEmpty(passcode) && Integer.parseInt(passcode) == 7620) {
                            showServerDialog();
                            passcodeDialog.cancel();
                        } else {
                            Messages.showToast(SignInActivity.this, R.string.wrong_passcode,false);
                        }
                    }
                });
            }
        });
        passcodeDialog.show();
	}

    private void showServerDialog() {
        View serverDialog = this.getLayoutInflater().inflate(R.layout.dialog_change_server, null, false);
        final EditText edtServer = (EditText) serverDialog.findViewById(R.id.edtServer);
        final EditText edtPort = (EditText) serverDialog.findViewById(R.id.edtPort);
        final EditText edtFleetId    = (EditText) serverDialog.findViewById(R.id.edtFleetId);

        final EditText edtServerLocation = (EditText) serverDialog.findViewById(R.id.edtServerLocation);
        final EditText edtLocationPort   = (EditText) serverDialog.findViewById(R.id.edtPortLocation);

        final Switch swDebug = (Switch) serverDialog.findViewById(R.id.swDebug);
        swDebug.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {

                } else {

                }
            }
        });
        // testInfo index 0 is the server, index 1 the fleet id and index 2 the maps server. These
        // match the values addTestingInfo stores after a successful check.
        String[] testInfo = DeviceDB.getInstance(this).getTestingInfo();
        fillServerFields(edtServer, edtPort, edtFleetId, testInfo[0], testInfo[1]);

        fillHostAndPort(edtServerLocation, edtLocationPort, testInfo[2]);

        // Picking a preset overwrites the host and port fields but keeps the typed fleet id.
        RadioGroup rGroup = (RadioGroup) serverDialog.findViewById(R.id.rgServer);
        rGroup.setOnCheckedChangeListener(
                (group, checkedId) ->
                        applyServerPreset(edtFleetId, edtServer, edtPort, edtServerLocation, edtLocationPort, group, checkedId));

        AlertDialog.Builder builder = Messages.getBuilder(this);
        builder.setView(serverDialog)
                .setPositiveButton(R.string.yes, null)
                .setNegativeButton(R.string.no, null);

        final AlertDialog changeServerDialog = builder.create();
        // As with the passcode dialog, the positive click is handled after show, so this dialog
        // stays open until the fleet check succeeds.
        changeServerDialog.setOnShowListener(new DialogInterface.OnShowListener(){

            @Override
            public void onShow(final DialogInterface dialogInterface) {
                changeServerDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        final String server = edtServer.getText().toString();
                        final String port   = edtPort.getText().toString();

                        final String mapsServer = edtServerLocation.getText().toString();
                        final String mapsPort   = edtLocationPort.getText().toString();

                        fleetId = edtFleetId.getText().toString();
                        // Server and port must both be filled; the maps host and port are joined
                        // without checks.
                        if (!TextUtils.isEmpty(server)) {
                            if (!TextUtils.isEmpty(port)) {
                                serverUrl = server + ":" + port;
                                serverLocationUrl = mapsServer + ":" + mapsPort;
                                if (swDebug.isChecked()) {
                                    debugMode = 1;
                                } else {
                                    debugMode = 0;
                                }
                                // A separate REST adapter aimed at the entered endpoint checks the
                                // fleet before anything is stored. It uses snake-case field names
                                // and FleetResponse's own type adapter.
                                QUpRestAdapter restAdapter = new QUpRestAdapter();
                                restAdapter.setEndpoint(serverUrl);
                                GsonBuilder gsonBuilder = new GsonBuilder();
                                gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
                                gsonBuilder.registerTypeAdapter(FleetResponse.class, new FleetResponse.FleetResponseTypeAdapter());
                                Gson gson = gsonBuilder.create();
                                restAdapter.setConverter(new GsonConverter(gson));
                                QUPWebServiceApi webServiceApi = restAdapter.build().create(QUPWebServiceApi.class);
                                HashMap<String, Object> params = new HashMap<>();
                                params.put("fleetId", fleetId);
                                webServiceApi.verifyFleetCode(params, new Callback<FleetResponse>() {
                                    @Override
                                    public void success(FleetResponse fleetResponse, Response response) {
                                        // Only return code 200 saves the endpoints, fleet id,
                                        // debug flag and the fleet's password requirement. The
                                        // field toggle goes to the UI thread. Any other code keeps
                                        // the dialog open and shows an error toast.
                                        if(fleetResponse.getReturnCode() == 200){
                                            DeviceDB.getInstance(SignInActivity.this).addTestingInfo(serverUrl, fleetId, debugMode, fleetResponse.isPassword(), serverLocationUrl);
                                            dialogInterface.cancel();
                                            runOnUiThread(() -> {
                                                if(fleetResponse.isPassword())
                                                    showPasswordFields();
                                                else
                                                    hidePasswordFields();
                                            });
                                        }else{
                                            Messages.showToast(SignInActivity.this, R.string.error_input_fleet_code_invalid,false);
                                        }
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                        // On a network failure nothing is stored and the dialog
                                        // stays open for another attempt.
                                        Messages.showToast(SignInActivity.this, R.string.error_connection,false);
                                    }
                                });
                            } else {
                                Toast.makeText(SignInActivity.this, "Please input port !!!", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(SignInActivity.this, "Please input server !!!", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
        changeServerDialog.show();
	}

    /**
     * Each radio id maps to a fixed pair of dispatch and maps endpoints, and any other id reloads
     * the stored ones. The typed fleet id is read first so refilling the fields keeps it.
     */
    final void applyServerPreset(EditText edtFleetId, EditText edtServer, EditText edtPort, EditText edtServerLocation,
                                 EditText edtLocationPort, RadioGroup rgroup, int checkedId) {
        String strServer;
        String strlocaltionServer;
        final String inputCode = edtFleetId.getText().toString();
        switch (checkedId) {
            case R.id.btnServerQUpv2:
                strServer = "https://dispatch.example:443";
                strlocaltionServer = "https://maps.example:443";
                break;
            case R.id.btnServerAVIS:
                strServer = "https://dispatch-partner.example:443";
                strlocaltionServer = "https://maps-partner.example:443";
                break;
            case R.id.btnServerASAP:
                strServer = "https://dispatch-vn.example:443";
                strlocaltionServer = "https://maps-vn.example:443";
                break;
            case R.id.server214:
                strServer = "http://192.168.2.85:1337";
                strlocaltionServer = "http://192.168.2.52:1333";
                break;
            case R.id.btnServerLab:
                strServer = "https://dispatcher.lab.example:443";
                strlocaltionServer ="https://maps.lab.example:443";
                break;
            case R.id.btnServerBeta:
                strServer = "https://dispatch.beta.example:443";
                strlocaltionServer = "https://maps.beta.example:443";
                break;
            default:
                strServer = DeviceDB.getInstance(this).getServer();
                strlocaltionServer = DeviceDB.getInstance(this).getServerLocation();
                break;
        }
        fillServerFields(edtServer, edtPort, edtFleetId, strServer, inputCode);
        fillHostAndPort(edtServerLocation, edtLocationPort, strlocaltionServer);
    }

    private void fillServerFields(EditText edtServer, EditText edtPort, EditText edtFleetId, String server, String fleetId) {
        int index = server.lastIndexOf(":");
        if (server.contains("//") && index == 4) {
            edtServer.setText(server);
        } else if (index > 0) {
            edtServer.setText(server.substring(0, index));
            edtPort.setText(server.substring(index + 1, server.length()));
        } else {
            edtServer.setText(server);
        }
        edtFleetId.setText(fleetId);
        edtServer.setSelection(edtServer.length());
    }

    /**
     * Splits the maps endpoint the same way as fillServerFields, without touching a fleet id.
     */
    private void fillHostAndPort(EditText edtHost, EditText edtPort, String fullHost) {
        int index = fullHost.lastIndexOf(":");
        if (fullHost.contains("//") && index == 4) {
            edtHost.setText(fullHost);
        } else if (index > 0) {
            edtHost.setText(fullHost.substring(0, index));
            edtPort.setText(fullHost.substring(index + 1, fullHost.length()));
        } else {
            edtHost.setText(fullHost);
        }
        edtHost.setSelection(edtHost.length());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_search, menu);

        // The search view drives onQueryTextChange filtering. It starts expanded, but its item
        // stays hidden until showCountryPicker makes it visible.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.actionSearch));
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconified(false);

        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);

        // Stored so the show*View methods can toggle and clear the search item later.
        searchMenu = menu;
        menu.findItem(R.id.actionSearch).setVisible(false);
        actionBar.setDisplayHomeAsUpEnabled(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting does nothing extra, because filtering already runs on every change.
        return false;
    }

    @OnEditorAction(R.id.phone)
    boolean onEditorActionPhone(int actionId){
        // The keyboard's send action follows the same path as the send button. Returning true
        // consumes it; other actions return false and get default handling.
        if(actionId==EditorInfo.IME_ACTION_SEND) {
            /*
             * If the device has google play services, check the device
			 * Registration ID, otherwise directly launch the actual request
			 */
            requestVerifyCode();
            return true;
        }else{
            return false;
        }
    }

    @OnTextChanged(R.id.edtVerifyCode)
    void onTextChangeVerifyCode(CharSequence s){
        // The request goes out as soon as exactly four characters are present. Because the view is
        // VIEW_VERIFY_CODE, sendRegisterRequest adds the code and uses mode 6.
        if(!TextUtils.isEmpty(s) && s.length() == 4){
            Messages.showProgress(this);
            hideKeyboard(mCodeVerify);
            sendRegisterRequest();
        }
    }

    @OnClick(R.id.tvTermOfUseSignup)
    void onClickTermOfUse(){
        // The terms screen opens only when the link resource is non-empty. It passes fromAction 1
        // here and 2 from onClickPrivacy.
        if(!TextUtils.isEmpty(getString(R.string.link_term))) {
            Intent intent = new Intent(SignInActivity.this, TermOfUseActivity.class);
            intent.putExtra("fromAction", 1);
            startActivity(intent);
        }
    }

    @OnClick(R.id.tvPrivacy)
    void onClickPrivacy(){
        if(!TextUtils.isEmpty(getString(R.string.link_privacy))) {
            Intent intent = new Intent(SignInActivity.this, TermOfUseActivity.class);
            intent.putExtra("fromAction", 2);
            startActivity(intent);
        }
    }

    @OnClick(R.id.tvForgotPass)
    void onForgotClick(){
        showForgotPasswordView();
    }

    /**
     * Sends the register request
     *
     */

    private void sendRegisterRequest() {
		// Builds the register payload from the current fields, the stored fleet id and the push
		// token. selectedCountry must be set, because its ISO code goes into the phone object. The
		// reply arrives in onSocketResponse.
		try {
            JSONObject data = new JSONObject();
			data.put("password", edtPassword.getText().toString());
			JSONObject phone = new JSONObject();
            phone.put("country", selectedCountry.getCountryISO());
            phone.put("number", mPhoneEdit.getText().toString());
            data.put("phone", phone);
			data.put("fleetId", DeviceDB.getInstance(this).getFleetId());
			data.put("deviceToken", pushToken);
			data.put("appType", "driver");
			data.put("platform", "android");
			// This rv value matches the version onSocketResponse compares against and the one sent
			// from onRestoreInstanceState.
			data.put("rv", "4.6.1007");
			data.put("appName", "fleet_d");
            data.put("ime", DeviceUtils.getDeviceId(this));
			RequestEvent requestEvent;
			// In the verification panel the typed code is added and mode 6 is used. Anywhere else,
			// mode 4 starts the sign-in and may be answered with code 2 to ask for a code.
			if (viewState == VIEW_VERIFY_CODE) {
				data.put("verifyCode", mCodeVerify.getText().toString());
				requestEvent = new RequestEvent(data, "register", this);
				requestEvent.setMode(6);
			} else {
				requestEvent = new RequestEvent(data, "register", this);
				requestEvent.setMode(4);
			}
			callSocket(requestEvent);
		} catch (JSONException e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

    @OnClick(R.id.btn_send)
    void onClickSend(){
        requestVerifyCode();
    }

    @OnClick(R.id.btnSubmitForgot)
    void onSubmitForgotClick(){

    }

    /**
     * Runs after onSubmitForgotClick for the same button. Like requestVerifyCode, it stops with a
     * toast on empty input or a lone "+".
     */
    @OnClick(R.id.btnSubmitForgot)
    void onResetPassword(){
        try {
            hideKeyboard(edtPhoneForgot);
            edtPhoneForgot.setError(null);
            String phoneStr = edtPhoneForgot.getText().toString();
            if (TextUtils.isEmpty(phoneStr) || phoneStr.equals("+")) {
                Messages.showToast(this, R.string.fill_phone,false);
                return;
            }
            // ResetPassword shows progress and then starts the REST request, using the thread pool
            // on API 11 and newer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new ResetPassword().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else {
                new ResetPassword().execute();
            }


        }catch (Exception e){
            ThrowableExtension.printStackTrace(e);
        }
    }

    @OnClick({R.id.tvCountryFlag, R.id.tvCountryCode})
    void onClickCountry(){
        // The picker opens first and the flag is set after. A list click reads the flag later, so
        // the order within this method does not matter.
        showCountryPicker();
        forgotCountryMode = false;
    }

    @OnClick({R.id.tvCountryFlagForgot, R.id.tvCountryCodeForgot})
    void onCountryCodeClickForgot(){
        showCountryPicker();
        forgotCountryMode = true;
    }

    /**
     * Requests a verification code to the backend side
     *
     */

    protected void requestVerifyCode() {
        // Validates the phone, then the terms checkbox, then asks the user to confirm the number
        // shown as "(code)number". On yes, an attempt with no push token yet goes through
        // registerDeviceAndSend; later attempts send directly.
        try {
            hideKeyboard(mPhoneEdit);
            mPhoneEdit.setError(null);
            String phoneStr = mPhoneEdit.getText().toString();
            if (TextUtils.isEmpty(phoneStr) || phoneStr.equals("+")) {
                Messages.showToast(this, R.string.fill_phone,false);
                return;
            }
            // The terms box must be checked before anything is sent; the phone field regains focus
            // alongside the message.
            if(!cbTerm.isChecked() && !"fleetdrivermobile".equalsIgnoreCase("partnerbrand")){
                mPhoneEdit.requestFocus();
                Messages.showMessage(this, R.string.check_term);
                return;
            }
            Messages.showMessageConfirm(this,
                String.format(getString(R.string.confirm_phone_number), "("+tvCountryCode.getText().toString()+")" + mPhoneEdit.getText().toString()),
                R.string.no,
                R.string.yes,()->{
                    if (pushToken == null) {
                        registerDeviceAndSend();
                    } else {
                        Messages.showProgress(this);
                        sendRegisterRequest();
                    }
                });

        }catch (Exception e){
            ThrowableExtension.printStackTrace(e);
        }
    }

    @OnClick(R.id.llTOU)
    void onCheckBox(){
        // Tapping anywhere on the terms row toggles the checkbox.
        cbTerm.setChecked(!cbTerm.isChecked());
    }
    /**
     * Check Play Services availability and if available tries to register the
     * device and then make the actual request
     *
     */

    private void registerDeviceAndSend() {
		// Takes the Firebase token when Play Services are available. A missing or empty token is
		// replaced by the device id, so deviceToken is never blank.
		Messages.showProgress(this);
		if (QUpMap.checkPlayServices(this)) {
			pushToken = FirebaseInstanceId.getInstance().getToken();
		}
		if (TextUtils.isEmpty(pushToken))
			pushToken = DeviceUtils.getDeviceId(this);
		sendRegisterRequest();
	}

    @Override
    public void onSocketResponse(String request, Object data) {

		try {
            // Any progress or message dialog is closed before branching on returnCode. Codes not
            // listed are ignored, and a payload without returnCode is logged and dropped.
            Messages.closeMessage();
			JSONObject jsonData = (JSONObject) data;
			int returnCode = jsonData.getInt("returnCode");
			switch (returnCode) {
                // Accepted: the phone, country JSON and trimmed password are saved for the next
                // launch. If NumberUtils.isOlderVersion holds for currentRev against this build's
                // version and no reminder was given, UpdateActivity opens. Otherwise a stored
                // plate number goes straight to the main screen, and no plate leads to car
                // selection.
                case 1: // accepted
                    Log.d(tag, "onSocketResponse");
                    Gson gson = new Gson();
                    DeviceDB.getInstance(this).addPhoneNumberAndCountry(mPhoneEdit.getText().toString(), gson.toJson(selectedCountry), edtPassword.getText().toString().trim());
                    String rev = jsonData.getString("currentRev");
                    if (NumberUtils.isOlderVersion(rev, "4.6.1007")
                            && !DeviceDB.getInstance(this).isUpdateAppReminded()) {
                        Intent intent = new Intent(this, UpdateActivity.class);
                        intent.putExtra("from", 1);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    } else {
                        String plateNumber = OperationDB.getInstance(this).getPlateNumber();
                        if (TextUtils.isEmpty(plateNumber)) {
                            startActivityClass(SelectCarActivity.class);
                            finish();
                        } else {
                            startActivityWithEvent(QUpMainActivity.class, new FragmentEvent(1));
                        }
                    }
                    break;
                case 2: // verification code required
                    // false starts the 30-second delay before the up arrow appears in the
                    // verification panel.
                    showVerifyCodeView(false);
                    break;
                case 4:
                    disconnectSocket();
                    Messages.showToast(this, R.string.error_sign_not_operation,true);
                    break;
                case 5:
                    disconnectSocket();
                    Messages.showToast(this, R.string.incorrect_phone_number, true);
                    break;
                // Wrong code: the up arrow is enabled at once, so the user can go back without
                // waiting out the delay.
                case 3:
                    runOnUiThread(() -> {
                       actionBar.setDisplayHomeAsUpEnabled(true);
                       Messages.showToast(this, R.string.incorrect_verify_code, false);
                    });
                    break;
                // -1 offers a retry that resends the request built from the current fields.
                case -1:
                    Messages.showMessageConfirm(this, R.string.error_connection, R.string.cancel, R.string.try_again, () -> {
                        // displays a progress dialog
                        Messages.showProgress(this);
                        sendRegisterRequest();
                    });
                    break;
                // 19 saves the sign-in data as code 1 does, but sends the user to
                // AgreementActivity.
                case 19: {
                    DeviceDB.getInstance(this).addPhoneNumberAndCountry(mPhoneEdit.getText().toString(),
                            new Gson().toJson(selectedCountry), edtPassword.getText().toString().trim());
                    startActivityClass(AgreementActivity.class);
                    finish();
                    break;
                }

                case 7: // new version
                    disconnectSocket();
                    startActivityClass(UpdateActivity.class);
                    finish();
                    break;

                case 6:
                    disconnectSocket();
                    Messages.showToast(this, R.string.server_maintenance,true);
                    break;
                case 8:
                    disconnectSocket();
                    Messages.showToast(this, R.string.user_inactivated, true);
                    break;
                case 0:
                    disconnectSocket();
                    Messages.showToast(this, R.string.server_unavailable, false);
                    break;
                // The password requirement is stored so later launches show the fields. The
                // sign-in panel then returns with them visible.
                case 9: // password required
                    disconnectSocket();
                    DeviceDB.getInstance(this).addPasswordSetting(true);
                    runOnUiThread(()->{
                        showSignInView();
                        showPasswordFields();
                    });
                    break;
                // Keeps the stored requirement set and shows the fields again, in case they were
                // hidden.
                case 11: // password incorrect
                    disconnectSocket();
                    DeviceDB.getInstance(this).addPasswordSetting(true);
                    runOnUiThread(this::showPasswordFields);
                    Messages.showToast(this, R.string.password_incorrect, true);
                    break;
                case 10: // message from server
                    disconnectSocket();
                    // Code 10 shows the server's own text from "msg" as it is.
                    String strMess = jsonData.getString("msg");
                    Messages.showToast(this, strMess,true);
                    break;
			}
		} catch (JSONException e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

    @Override
    public void onBackPressed() {
        // Back always closes the screen, even from the picker, verification or forgot panels. The
        // up item moves between panels instead.
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the panel, phone text, country ISO and push token; onRestoreInstanceState reads
        // them back.
        outState.putInt(KEY_CURRENT_VIEW, viewState);
        outState.putString(KEY_LAST_PHONE, mPhoneEdit.getText().toString());
        outState.putString(KEY_LAST_COUNTRY, selectedCountry != null ? selectedCountry.getCountryISO() : null);
        outState.putString(KEY_REG_ID, pushToken);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedState) {
        super.onRestoreInstanceState(savedState);

        // Rebuilds the saved panel. For the verification panel it resends a mode-4 register
        // request built from the saved phone and country ISO rather than from selectedCountry.
        viewState = savedState.getInt(KEY_CURRENT_VIEW);
        pushToken = savedState.getString(KEY_REG_ID);
        switch (viewState) {
            case VIEW_SIGN_IN:
                showSignInView();
                break;
            case VIEW_FORGOT_PASSWORD:
                showForgotPasswordView();
                break;
            case VIEW_VERIFY_CODE:
                // true enables the up arrow at once, with no 30-second delay.
                showVerifyCodeView(true);
                try {
                    final JSONObject data = new JSONObject();
                    data.put("password", edtPassword.getText().toString());
                    final JSONObject phone = new JSONObject();
                    phone.put("country", savedState.getString(KEY_LAST_COUNTRY));
                    phone.put("number", savedState.getString(KEY_LAST_PHONE));
                    data.put("phone", phone);
                    data.put("fleetId", DeviceDB.getInstance(this).getFleetId());
                    data.put("deviceToken", pushToken);
                    data.put("appType", "driver");
                    data.put("platform", "android");
                    data.put("rv", "4.6.1007");
                    data.put("appName", "fleet_d");
                    data.put("ime", DeviceUtils.getDeviceId(this));

                    final RequestEvent requestEvent = new RequestEvent(data, "register", this);
                    requestEvent.setMode(4);
                    callSocket(requestEvent);
                } catch (JSONException e) {
                    ThrowableExtension.printStackTrace(e);
                }
                break;
            case VIEW_COUNTRY_PICKER:
                showCountryPicker();
                break;
            case VIEW_PHONE_ENTRY:
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        hideKeyboard(mPhoneEdit);
    }

    /**
     * Clears and hides the search item, resets the title, hides the other three panels and shows
     * l1. Every show*View method hides all the others the same way, so adding a panel means
     * updating each of them.
     */
    private void showSignInView(){
        if (searchMenu != null) {
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenu.findItem(R.id.actionSearch));
            searchView.setQuery("", false);
            searchMenu.findItem(R.id.actionSearch).setVisible(false);
        }

        actionBar.setTitle(getString(R.string.app_name));
        actionBar.setDisplayHomeAsUpEnabled(false);
        viewState = VIEW_SIGN_IN;
        findById(R.id.l4).setVisibility(View.GONE);
        findById(R.id.l2).setVisibility(View.GONE);
        findById(R.id.llForgotPass).setVisibility(View.GONE);
        findById(R.id.l1).setVisibility(View.VISIBLE);
        showKeyboard(mPhoneEdit);
    }
    private void showCountryPicker(){
        if (searchMenu != null) {
            searchMenu.findItem(R.id.actionSearch).setVisible(true);
        }
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.your_country));
        viewState = VIEW_COUNTRY_PICKER;
        // Countries are reloaded only when the map is empty, such as after a failed read.
        // Otherwise the loaded list is kept.
        if (countriesByCode != null && countriesByCode.size() > 0) {
            // Do nothing, keep loaded data
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new AsyncPhoneInitTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else {
                new AsyncPhoneInitTask(this).execute();
            }
        }

        findById(R.id.l1).setVisibility(View.GONE);
        findById(R.id.l2).setVisibility(View.GONE);
        findById(R.id.llForgotPass).setVisibility(View.GONE);
        findById(R.id.l4).setVisibility(View.VISIBLE);
    }

    private void showForgotPasswordView(){
        if (searchMenu != null) {
            searchMenu.findItem(R.id.actionSearch).setVisible(false);
        }
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.title_forgot_pass));
        viewState = VIEW_FORGOT_PASSWORD;
        // Resetting the flag here makes the up item on this panel lead back to sign-in.
        forgotCountryMode = false;
        findById(R.id.l1).setVisibility(View.GONE);
        findById(R.id.l2).setVisibility(View.GONE);
        findById(R.id.l4).setVisibility(View.GONE);
        findById(R.id.llForgotPass).setVisibility(View.VISIBLE);
    }

    /**
     * A fresh entry delays the up arrow by 30 seconds. The scheduled task posts to the UI thread
     * through l2 and acts only if the user is still in the verification panel. Panel changes go
     * through runOnUiThread because the caller may be off the UI thread.
     */
    private void showVerifyCodeView(boolean restored){
        if(restored)
            actionBar.setDisplayHomeAsUpEnabled(true);
        else
            scheduler.schedule(() -> findById(R.id.l2).post(() -> {
                if (viewState == VIEW_VERIFY_CODE) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }), 30, TimeUnit.SECONDS);

        viewState = VIEW_VERIFY_CODE;
        runOnUiThread(() -> {
            findById(R.id.l1).setVisibility(View.GONE);
            findById(R.id.l4).setVisibility(View.GONE);
            findById(R.id.llForgotPass).setVisibility(View.GONE);
            findById(R.id.l2).setVisibility(View.VISIBLE);
            // The title shows the number being verified, and the code field is emptied so the
            // four-character trigger starts from zero.
            actionBar.setTitle("("+tvCountryCode.getText().toString()+")" + mPhoneEdit.getText().toString());
            mCodeVerify.setText("");
            mCodeVerify.requestFocus();
            showKeyboardForCode(mCodeVerify);
        });
    }

    @Override
    public boolean onClose() {
        // Returning false keeps the search view's default close handling.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
		try {
			// Filters the full country list by a case-insensitive substring of the name, so "ger"
			// matches "Germany". An empty query matches every entry and restores the full list.
			runOnUiThread(() -> {
                ArrayList<Country> cs = new ArrayList<>();
                for (Country item : countries) {
                    if (item.getName().toUpperCase().contains(s.toUpperCase())) {
                        cs.add(item);
                    }
                }
				countryAdapter.clear();
				countryAdapter.addAll(cs);
            });
		}catch (Exception ex){
			ThrowableExtension.printStackTrace(ex);
		}
        // Returning false lets the search view apply its own handling as well.
        return false;
    }

    protected void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Focus is requested now, and the keyboard is shown on the view's next message-loop pass. The
     * posted task always targets mPhoneEdit, whatever view is passed.
     */
    protected void showKeyboard(View view) {
        view.requestFocus();
        view.post(showPhoneKeyboardTask);
    }

    /**
     * Same pattern as showKeyboard, but the posted task always targets mCodeVerify.
     */
    protected void showKeyboardForCode(View view) {
        view.requestFocus();
        view.post(showCodeKeyboardTask);
    }

    private Runnable showPhoneKeyboardTask = new Runnable() {

        @Override
        public void run() {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(mPhoneEdit, 0);
            }
        }

    };

    private Runnable showCodeKeyboardTask = new Runnable() {

        @Override
        public void run() {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(mCodeVerify, 0);
            }
        }

    };

    /**
     * In forgot mode only the forgot-password labels, watcher and filter change, and
     * selectedCountry is kept. Otherwise selectedCountry is replaced and the sign-in panel
     * returns. New filters apply only to later edits, not to text already in the field.
     */
    protected AdapterView.OnItemClickListener countryClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if(forgotCountryMode){
                Country country = (Country) listCountryView.getItemAtPosition(position);
                tvCountryCodeForgot.setText(country.getCountryCodeStr());
                tvCountryFlagForgot.setBackgroundResource(country.getResId(getResources()));

                forgotPhoneWatcher.setCountryCode(country.getCountryCodeStr());
                showForgotPasswordView();
                edtPhoneForgot.setFilters( new InputFilter[] { createPhoneFilter(country) });
            }else{
                selectedCountry = (Country) listCountryView.getItemAtPosition(position);
                tvCountryCode.setText(selectedCountry.getCountryCodeStr());
                tvCountryFlag.setBackgroundResource(selectedCountry.getResId(getResources()));

                phoneWatcher.setCountryCode(selectedCountry.getCountryCodeStr());
                showSignInView();
                mPhoneEdit.setFilters(new InputFilter[] { createPhoneFilter(selectedCountry) });
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 4 with result 0 (RESULT_CANCELED) shows the Play-Services-required toast.
        // Code 4 never reaches the base class.
        switch (requestCode) {
            case 4:
                if (resultCode == 0) {
                    Toast.makeText(this, R.string.google_play_required, Toast.LENGTH_SHORT).show();
                }
                return;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected int getLayoutId() {
        // The layout that holds the l1, l2, l4 and llForgotPass panels the show*View methods
        // toggle.
        return R.layout.signin_activity;
    }

    /**
     * Shows progress before running. The background step only starts the REST call, whose callback
     * reports the outcome, so nothing useful reaches onPostExecute.
     */
    public class ResetPassword extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            Messages.showProgress(SignInActivity.this);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            return doResetInBackground(params);
        }

        @Override
        protected void onPostExecute(final String str) {
            onResetFinished(str);
        }

        /**
         * Sends the reset password request to the server
         * @return always null
         */
        protected String doResetInBackground(Void... params) {
            try {
                requestPasswordReset();
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
            return null;
        }

        protected void onResetFinished(String result) {

        }

    }

    /**
     * Builds the full phone from the forgot panel's code label and the typed number with dashes
     * and spaces removed, so "+1" and "555 010-0000" give "+15550100000". It sends this with the
     * stored fleet id to the stored server.
     */
    private void requestPasswordReset(){
        QUpRestAdapter restAdapter = new QUpRestAdapter();
        restAdapter.setEndpoint(DeviceDB.getInstance(this).getServer());
        QUPWebServiceApi webServiceApi = restAdapter.build().create(QUPWebServiceApi.class);
        HashMap<String, Object> options = new HashMap<>();
        String phone = tvCountryCodeForgot.getText().toString() +
                            edtPhoneForgot.getText().toString().replace("-","").replace(" ","").trim();
        options.put("phone", phone);
        options.put("fleetId", DeviceDB.getInstance(this).getFleetId());
        options.put("appType", "driver");

        webServiceApi.resetPassword(options, new Callback<ResetPasswordResponse>() {
            @Override
            public void success(ResetPasswordResponse resetPasswordResponse, Response response) {
                // 1 confirms the reset and returns to sign-in after the message. -1 means an
                // unknown number and 0 an unavailable server. Any other code offers a retry that
                // runs a fresh ResetPassword.
                switch (resetPasswordResponse.getCode()){
                    case 1:
                        Messages.showMessage(SignInActivity.this, String.format(getString(R.string.reset_password_sucess), phone), () -> {
                            showSignInView();
                        });
                        break;
                    case -1:
                        Messages.showMessage(SignInActivity.this, R.string.reset_password_wrong_number);
                        break;
                    case 0:
                        Messages.showMessage(SignInActivity.this, R.string.server_unavailable);
                        break;
                    default:
                        Messages.showMessageConfirm(SignInActivity.this, R.string.error_connection, R.string.cancel, R.string.try_again, ()->{},()->{
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                new ResetPassword().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            else {
                                new ResetPassword().execute();
                            }
                        });
                        break;
                }
                Log.e(tag, resetPasswordResponse.toString());
            }

            @Override
            public void failure(RetrofitError error) {
                // A network failure offers the same retry, starting a new ResetPassword task.
                Messages.showMessageConfirm(SignInActivity.this, R.string.error_connection, R.string.cancel, R.string.try_again, ()->{},()->{
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        new ResetPassword().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    else {
                        new ResetPassword().execute();
                    }
                });
            }
        });
    }
}

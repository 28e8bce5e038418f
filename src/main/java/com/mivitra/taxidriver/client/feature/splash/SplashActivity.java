/*
 * Runs the driver app's start-up routing: it waits for GPS or for messages to close, then checks
 * the stored fleet code over REST before starting QUPService or opening sign-in. It then reacts to
 * the socket reply's returnCode by opening the update, car-selection, main, fleet-code or sign-in
 * screen, or by showing a dialog. startupTask is the shared Runnable that onResume and
 * closeMessages post on one main-thread handler and that onPause cancels. Every path that leaves
 * the splash calls finish afterwards.
 */
package com.mivitra.taxidriver.client.feature.splash;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.app.event.FragmentEvent;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.core.database.OperationDB;
import com.mivitra.taxidriver.client.core.database.UserInfoDB;
import com.mivitra.taxidriver.client.core.model.FleetResponse;
import com.mivitra.taxidriver.client.core.model.user.UserInfo;
import com.mivitra.taxidriver.client.core.network.QUPWebServiceApi;
import com.mivitra.taxidriver.client.core.service.QUPService;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.core.utils.NumberUtils;
import com.mivitra.taxidriver.client.core.utils.ServiceUtils;
import com.mivitra.taxidriver.client.feature.home.SelectCarActivity;
import com.mivitra.taxidriver.client.feature.notification.NetworkChangeReceiver;
import com.mivitra.taxidriver.client.feature.signin.FleetCodeActivity;
import com.mivitra.taxidriver.client.feature.signin.SignInActivity;
import com.mivitra.taxidriver.client.feature.update.UpdateActivity;
import com.mivitra.taxidriver.library.network.QUpRestAdapter;
import com.mivitra.taxidriver.library.util.Log;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class SplashActivity extends DriverActivity {

	/**
	 * Bound to the main looper, so startupTask and its REST setup start on the UI thread; reusing
	 * one Runnable instance lets onPause remove whatever is still pending.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Invokes the network-change receiver directly with no Intent, so its handling runs once
		// at creation and not only on a broadcast.
		new NetworkChangeReceiver().onReceive(this, null);

		//Check whether Activity is created by system icon
		if (!isTaskRoot()) {
			Intent intent = getIntent();
			String intentAction = intent.getAction();
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
					&& intentAction != null
					&& intentAction.equals(Intent.ACTION_MAIN)) {
				// When the launcher starts the app again while a task is already running, this
				// extra splash closes and the user is returned to the existing task.
				finish();
				return;
			}
		}
	}

	@Override
	protected void closeMessages()
	{
		super.closeMessages();
		// The second entry point for startup besides onResume, which only schedules the task when
		// GPS is on.
		handler.postDelayed(startupTask, 1000);
	}


	@Override
	protected int getLayoutId() {
		return R.layout.splash_activity;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Without GPS nothing is scheduled here.
		if(isGpsEnabled())
			handler.postDelayed(startupTask, 1000);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Cancels a pending start-up, including a retry posted from the failure dialog, so it
		// cannot fire while the activity is paused.
		handler.removeCallbacks(startupTask);
	}

	@Override
	public void onSocketResponse(final String action, Object response) {
		try {
			// The response must be a JSONObject with an int "returnCode"; a missing key throws
			// JSONException, which is only printed, leaving the splash on screen.
			JSONObject jResult = (JSONObject) response;
			int returnCode = jResult.getInt("returnCode");

			// Except for 1 and -1, each code disconnects the socket first; -1 keeps the connection
			// and offers a retry.
			switch (returnCode){
				case 0:
					disconnectSocket();
					// Runs on the UI thread so the dialog is built on the main thread; its
					// callback finishes the activity.
					runOnUiThread(()->Messages.showMessage(this, R.string.server_unavailable, this::finish));
					break;
				case 1: {
					Log.d(tag, "onSocketResponse");
					String currentRev = jResult.getString("currentRev");
					// The server's currentRev is compared with "4.6.1007": if older and no update
					// reminder is stored, UpdateActivity opens with from=2. Otherwise an empty
					// stored plate number leads to SelectCarActivity, and a stored plate leads to
					// the main screen with FragmentEvent(1).
					if (NumberUtils.isOlderVersion(currentRev, "4.6.1007") && !DeviceDB.getInstance(this).isUpdateAppReminded()) {
						Intent intent = new Intent(this, UpdateActivity.class);
						intent.putExtra("from", 2);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					} else {
						String plateNumber = OperationDB.getInstance(this).getPlateNumber();
						if (TextUtils.isEmpty(plateNumber))
							startActivityClass(SelectCarActivity.class);
						else
							startActivityWithEvent(QUpMainActivity.class, new FragmentEvent(1));
					}
					finish();
					break;
				}
				case 6:
					disconnectSocket();
					runOnUiThread(()->Messages.showMessage(this, R.string.server_maintenance, this::finish));
					break;
				case 7:
					disconnectSocket();
					startActivityClass(UpdateActivity.class);
					finish();
					break;
				case 10: {
					disconnectSocket();
					String message = jResult.getString("msg");
					runOnUiThread(()->Messages.showMessage(this, message, this::finish));
					break;
				}
				case 11: {
					disconnectSocket();
					// Stores that a password is required before sign-in opens with password=true.
					DeviceDB.getInstance(this).addPasswordSetting(true);

					Intent intent = new Intent(this, SignInActivity.class);
					intent.putExtra("password", true);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
					break;
				}
				case -1:
					showReconnectDialog();
					break;
				default:
					disconnectSocket();
					// Any other code wipes the stored user info. It then picks FleetCodeActivity
					// when no fleet id is saved and SignInActivity otherwise.
					QUPService.clearAllUserInfo(this);
					String fleetId = DeviceDB.getInstance(this).getFleetId();
					if (TextUtils.isEmpty(fleetId)) {
						startActivityClass(FleetCodeActivity.class);
					} else {
						startActivityClass(SignInActivity.class);
					}
					finish();
					break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onRequestNetworkError() {
		Messages.showMessageConfirm(this, R.string.error_connection, R.string.cancel, R.string.try_again,
				this::finish,
				() -> {
					// Try again rebuilds the authorise payload from the stored user and resends
					// "register" with mode 4, the same as the retry in showReconnectDialog.
					JSONObject jSAuthorise = ServiceUtils.getJSONAuthorise(UserInfoDB.getInstance(SplashActivity.this).getUserInfo(), this);
					RequestEvent event = new RequestEvent(jSAuthorise, "register", SplashActivity.this);
					event.setMode(4);
					callSocket(event);
				});
	}

	/**
	 * With a stored fleet id, it verifies that id over REST and either starts QUPService or sends
	 * the driver to sign-in; with none, it starts the service directly.
	 */
	private Runnable startupTask = new Runnable() {
		@Override
		public void run() {
			String fleetId = DeviceDB.getInstance(SplashActivity.this).getFleetId();
			if (!TextUtils.isEmpty(fleetId)) {
				// verify the stored fleet code against the server
				QUpRestAdapter mQUpRestAdapter = new QUpRestAdapter();
				mQUpRestAdapter.setEndpoint(DeviceDB.getInstance(SplashActivity.this).getServer());
				GsonBuilder gsonBuilder = new GsonBuilder();
				// The converter maps underscore JSON names and parses FleetResponse with its own
				// type adapter.
				gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
				gsonBuilder.registerTypeAdapter(FleetResponse.class, new FleetResponse.FleetResponseTypeAdapter());
				mQUpRestAdapter.setConverter(new GsonConverter(gsonBuilder.create()));
				QUPWebServiceApi mQUPWebServiceApi = mQUpRestAdapter.build().create(QUPWebServiceApi.class);
				HashMap<String, Object> mInput = new HashMap<>();
				mInput.put("fleetId", DeviceDB.getInstance(SplashActivity.this).getFleetId());
				mQUPWebServiceApi.verifyFleetCode(mInput, new Callback<FleetResponse>() {
					@Override
					public void success(FleetResponse mResult, Response response) {
						if (mResult.getReturnCode() == 200) {
							UserInfo userInfo = UserInfoDB.getInstance(SplashActivity.this).getUserInfo();
							// The old stored password flag is read before the new one is saved.
							// For example, stored false and server true gives passwordSettingSame
							// false, so sign-in opens with password=true even when user info
							// exists.
							boolean passwordSettingSame = DeviceDB.getInstance(SplashActivity.this).isPasswordRequire() == mResult.isPassword();
							DeviceDB.getInstance(SplashActivity.this).addPasswordSetting(mResult.isPassword());
							if (userInfo != null && passwordSettingSame) {
								Intent intent = new Intent(SplashActivity.this, QUPService.class);
								intent.putExtra("startByUser", true);
								startService(intent);
							} else {
								Intent intent = new Intent(SplashActivity.this, SignInActivity.class);
								intent.putExtra("password", mResult.isPassword());
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								finish();
							}
						} else {
							//wrong fleet code -> show message
							Messages.showToast(SplashActivity.this, R.string.error_input_fleet_code_invalid, false);
						}
					}

					@Override
					public void failure(RetrofitError error) {
						// Cancel finishes the splash; Try again posts startupTask again after 500
						// ms on the same handler.
						Messages.showMessageConfirm(SplashActivity.this, R.string.error_connection, R.string.cancel, R.string.try_again, SplashActivity.this::finish,
								() -> handler.postDelayed(startupTask, 500));
					}
				});
			} else {
				// No fleet id is stored, so the service is started without verification.
				Intent intent = new Intent(SplashActivity.this, QUPService.class);
				intent.putExtra("startByUser", true);
				startService(intent);
			}
		}
	};

	private void disconnectSocket() {
		// Sends a "disconnect" request through callSocket without a listener.
		callSocket(new RequestEvent("disconnect", 5, null));
	}

	/**
	 * Cancel disconnects and closes the splash. Try again rebuilds the authorise payload from the
	 * stored user and resends "register" with mode 4.
	 */
	private void showReconnectDialog() {
		Messages.showMessageConfirm(this, R.string.error_connection, R.string.cancel, R.string.try_again,
				() -> {
					disconnectSocket();
					finish();
				},
				() -> {
					JSONObject jSAuthorise = ServiceUtils.getJSONAuthorise(UserInfoDB.getInstance(this).getUserInfo(), this);
					RequestEvent eventRequest = new RequestEvent(jSAuthorise, "register", this);
					eventRequest.setMode(4);
					callSocket(eventRequest);
				});
	}

}

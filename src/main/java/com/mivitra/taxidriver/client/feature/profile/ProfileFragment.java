/*
 * Shows the driver's profile from locally stored data and offers avatar editing, a password
 * screen, a shift view and plate selection. The avatar flow starts with a dialog choice, either
 * the camera with a permission check or a gallery pick. It passes through onActivityResult into
 * CropActivity, whose returned bytes are Base64-encoded and sent as an "editProfile" socket
 * request. onSocketResponse then shows the bitmap, stores the new avatar name and evicts Picasso's
 * cached copy. avatarBitmap and captureUri carry state between these callbacks, and plate changes
 * arrive as a bus event.
 */
package com.mivitra.taxidriver.client.feature.profile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverFragment;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.control.RoundedImageView;
import com.mivitra.taxidriver.client.core.database.BookDB;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.core.database.FleetInfoDB;
import com.mivitra.taxidriver.client.core.database.OperationDB;
import com.mivitra.taxidriver.client.core.database.UserInfoDB;
import com.mivitra.taxidriver.client.core.image.CropActivity;
import com.mivitra.taxidriver.client.core.model.setting.Operation;
import com.mivitra.taxidriver.client.core.model.setting.PlateNumber;
import com.mivitra.taxidriver.client.core.model.setting.Vehicle;
import com.mivitra.taxidriver.client.core.model.user.UserInfo;
import com.mivitra.taxidriver.client.core.utils.Base64;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.core.utils.ServiceUtils;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends DriverFragment {

	/**
	 * The injection adapter fills this field before the fragment is used.
	 */
	@Inject
    Picasso picasso;

    @InjectView(R.id.tvFirstNameProfile) TextView tvFirstName;
    @InjectView(R.id.tvLastNameProfile) TextView tvLastName;
    @InjectView(R.id.tvPhoneProfile) TextView tvPhone;
    @InjectView(R.id.tvShiftProfile) TextView tvShift;
    @InjectView(R.id.tvTaxiIDProfile) TextView tvPlateNumber;
    @InjectView(R.id.tvEmailProfile) TextView tvEmailProfile;
    @InjectView(R.id.btnChangePass) Button btnChangePass;
    @InjectView(R.id.imvAvatarEditProfile)
    RoundedImageView imgAvatar;
    @InjectView(R.id.prgAvatar)
    View prgAvatar;
    @InjectView(R.id.imvMedal)
    ImageView imvMedal;
    @InjectView(R.id.tvLikePF) TextView tvLikePF;
    @InjectView(R.id.tvDisLikePF) TextView tvDislike;
    @InjectView(R.id.tvCarType) TextView tvCarType;
    @InjectView(R.id.llButtonChangePass)
    LinearLayout llButtonChangePass;
    @InjectView(R.id.tvCarNumber)
    TextView tvCarNumber;

    /**
     * avatarBitmap holds the decoded crop result until the server confirms the upload. captureUri
     * records where the camera was told to write, so the capture result can find the photo.
     */
    private Bitmap avatarBitmap;
    private Uri captureUri;
    /**
     * These request codes tell results apart in onActivityResult. Because they are final and set
     * to constants, they can serve as case labels.
     */
    private final int captureRequestCode = 0;
    private final int cropRequestCode = 1;
    private final int pickRequestCode = 2;
    private final int permissionRequestCode = 102;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    	// The profile is refilled every time the view is created, so returning to this fragment
    	// rereads the stored data.
    	populateProfile();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    
    /**
     * Reads UserInfo, Operation, Shift and Vehicle from the local stores and writes them into the
     * views. Any exception, such as a missing record, is caught and printed. The views after the
     * failing step keep their layout defaults.
     */
    private void populateProfile()
    {
    	setTitleRes(R.string.menuProfile);
    	try {
            FragmentActivity activity = getActivity();
    		UserInfo userInfo = UserInfoDB.getInstance(activity).getUserInfo();
            Operation operation = OperationDB.getInstance(activity).getOperation();
			tvFirstName.setText(userInfo.getFirstName());
			tvLastName.setText(userInfo.getLastName());
			tvPhone.setText(userInfo.getPhoneFormat().getFull());
			tvEmailProfile.setText(userInfo.getEmail());

            tvLikePF.setText(String.valueOf(operation.getLiked()));
            tvDislike.setText(String.valueOf(operation.getDisLiked()));
            // Likes map to medal tiers: under 300 hides the medal, 300 to 799 is bronze, 800 to
            // 1599 is silver, 1600 to 3199 is gold, and 3200 or more is platinum. For example, 950
            // likes fails the 300 and 800 checks, passes the 1600 check and shows silver.
            if(operation.getLiked() < 300)
            {
                imvMedal.setVisibility(View.GONE);
            }
            else if (operation.getLiked() < 800)
            {
                imvMedal.setBackgroundResource(R.drawable.medal_bronze);
            }
            else if (operation.getLiked() < 1600)
            {
                imvMedal.setBackgroundResource(R.drawable.medal_silver);
            }
            else if (operation.getLiked() < 3200)
            {
                imvMedal.setBackgroundResource(R.drawable.medal_gold);
            }
            else
            {
                imvMedal.setBackgroundResource(R.drawable.medal_platinum);
            }
            // The progress view is hidden in both callbacks, so the spinner stops whether the load
            // succeeds or fails. With no avatar stored, it is hidden at once.
            if(!TextUtils.isEmpty(userInfo.getAvatar())) {
                Callback imageCallback = new Callback() {
                    @Override
                    public void onSuccess() {
                        prgAvatar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {
                        prgAvatar.setVisibility(View.GONE);
                    }
                };
                String imageUrl = DeviceDB.getInstance(activity).getImageUrl();
                // The stored avatar value is appended directly to the base image URL, with no
                // separator added.
                String imgUrl = imageUrl + userInfo.getAvatar();
                // NO_CACHE skips the disk cache, but Picasso's memory cache is still consulted.
                // handleProfileUpdate evicts that memory entry after an upload.
                picasso
                        .load(imgUrl)
                        .noFade()
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .into(imgAvatar,imageCallback);
            }
            else
                prgAvatar.setVisibility(View.GONE);

			tvShift.setText(OperationDB.getInstance(activity).getShift().getName());

            Vehicle vehicle = OperationDB.getInstance(activity).getVehicle();

            tvCarType.setText(vehicle.getType());
            tvPlateNumber.setText(vehicle.getPlateNumber());

            // The change-password row is only ever made visible here, so its hidden state comes
            // from the layout.
            if(DeviceDB.getInstance(activity).isPasswordRequire())
                llButtonChangePass.setVisibility(View.VISIBLE);

            tvCarNumber.setText(vehicle.getVhcId());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    }

    @OnClick(R.id.llShiftProfile)
    void onShiftClick()
    {
        openActivity(ShiftActivity.class);
    }

    @OnClick(R.id.btnChangePass)
    void onChangePassClick()
    {
        openActivity(ChangePasswordActivity.class);
    }

    /**
     * Plate selection opens only when the fleet allows it and there is no current booking.
     * Otherwise a toast reports the active job. The 2 is passed through to PlateNumberActivity as
     * given.
     */
    @OnClick(R.id.tbPlateNumber)
    void onPlateClick()
    {
        FragmentActivity activity = getActivity();
        if(FleetInfoDB.getInstance(activity).getPlateNumberClickable()) {
            if(BookDB.getInstance(activity).getBooking() == null)
                startActivity(PlateNumberActivity.getIntent(activity, 2));
            else
                Messages.showToast(activity, R.string.have_job, false);
        }
    }

    /**
     * This Otto subscriber receives a PlateNumber posted on the bus and updates the three vehicle
     * views. It does not write anything to the stores.
     */
    @Subscribe
    public void onPlateNumberResult(PlateNumber plateNumber)
    {
        tvPlateNumber.setText(plateNumber.getPlateNumber());
        tvCarType.setText(plateNumber.getType().getName());
        tvCarNumber.setText(plateNumber.getVhcId());
    }

    @OnClick({R.id.rvImage, R.id.imvAvatarEditProfile})
    void onEditAvatarClick()
    {
        final Activity activity = getActivity();
        // The activity can be null while the fragment is detached. In that case the tap is
        // ignored.
        if (activity != null) {
            if(FleetInfoDB.getInstance(activity).getAvatarEditable()) {
                AlertDialog.Builder editAvatar = Messages.getBuilder(activity);
                // The item index follows the order of the edit_avatar array: 0 opens the camera
                // and 1 opens the gallery.
                editAvatar.setItems(R.array.edit_avatar, (dialog, which) -> {
                    switch (which) {
                        case 0://open camera
                            int camPermissionCheck = ActivityCompat.checkSelfPermission(activity,
                                    Manifest.permission.CAMERA);
                            if (camPermissionCheck == PackageManager.PERMISSION_GRANTED) {
                                launchCamera();
                            } else {
                                String[] cameraPermissions = {
                                        Manifest.permission.CAMERA
                                };
                                // The fragment's own requestPermissions is used, so the answer
                                // comes back to this fragment's onRequestPermissionsResult, which
                                // resumes launchCamera.
                                requestPermissions(
                                        cameraPermissions,
                                        permissionRequestCode
                                );
                            }
                            break;
                        case 1: //open gallery
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_PICK);
                            try {
                                // If starting the chooser throws, the exception is printed and
                                // nothing else happens.
                                startActivityForResult(Intent.createChooser(intent, "Select Picture"), pickRequestCode);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                });
                // The positive button carries the cancel label and only dismisses the dialog.
                editAvatar.setPositiveButton(R.string.cancel, (dialog, which) -> dialog.cancel());

                AlertDialog alert = editAvatar.create();
                alert.show();
            }
        }
    }

    private void launchCamera()
    {
        File photoFile = createImageFile();
        if (photoFile != null) {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The target Uri is kept in a field, because with EXTRA_OUTPUT set the capture result
            // is read from this Uri rather than from the returned intent.
            captureUri = Uri.fromFile(photoFile);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
            startActivityForResult(cameraIntent, captureRequestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case permissionRequestCode:
                // The camera starts only when the first result is granted. A denial does nothing.
                if (permissions.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchCamera();
                }
        }
    }

    /**
     * Builds a target file named IMG_ followed by the yyyyMMdd_HHmmss timestamp and .jpg. It uses
     * the public DCIM/Camera folder, or the app's files directory when that folder is missing and
     * cannot be created. Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
     */
    private File createImageFile() {
        File photoFile;
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "Camera");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);
        String timeStamp = sdf.format(new Date());
        String imageFileName = "IMG_" + timeStamp + ".jpg";

        // Because of short-circuiting, mkdirs runs only when the folder does not exist yet.
        if (!storageDir.exists() && !storageDir.mkdirs()) {
            photoFile = new File(getActivity().getFilesDir() + File.separator + imageFileName);
        } else {
            photoFile = new File(storageDir.getPath() + File.separator + imageFileName);
        }

        return photoFile;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK, such as a cancelled camera or crop, are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case captureRequestCode:
                    if (captureUri != null)
                        cropCapturedImage(captureUri);
                    break;
                case cropRequestCode:
                    // CropActivity returns the cropped bytes in the "data" extra, because
                    // cropCapturedImage asked for return-data.
                    if (data != null && data.hasExtra("data")) {
                        byte[] byteArray = data.getByteArrayExtra("data");
                        // The bitmap is decoded now but shown only after the server reports
                        // success in handleProfileUpdate.
                        avatarBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                        String base64Avatar = Base64.encodeBytes(byteArray);
                        // The progress dialog shown here is closed in onSocketResponse when the
                        // "editProfile" reply arrives.
                        Messages.showProgress(getActivity());
                        JSONObject json = ServiceUtils.getJSONUpdatePassengerInfo(base64Avatar);
                        // The event name "editProfile" must match the case in onSocketResponse, or
                        // the reply is ignored.
                        callSocket(new RequestEvent(json, "editProfile", this));
                    }
                    break;
                case pickRequestCode:
                    if (data != null && data.getData() != null) {
                        if (data.getData().toString().startsWith("content://com.google.android.apps.photos.content")
                                ) {
                            cropCapturedImage(Uri.parse(data.getData().toString()));
                        } else
                            cropCapturedImage(data.getData());
                    }
                    break;
            }
        }
    }

    @Override
    public void onSocketResponse(String event, Object response) {
        // Only "editProfile" replies are handled. Other events fall through with no effect.
        switch (event) {
            case "editProfile":
                Messages.closeMessage();
                handleProfileUpdate(response);
                break;
        }
    }

    private void handleProfileUpdate(Object response) {
        // Responses that are not JSONObject are ignored silently, and the progress dialog is
        // already closed by then.
        if (response instanceof JSONObject) {
                JSONObject responseObject = (JSONObject) response;
                try {
                    // A returnCode of "200" means success. Any other code shows a failure toast
                    // and leaves the old avatar in place.
                    switch (responseObject.getString("returnCode")) {
                        case "200":
                            // The bitmap is set through runOnActivityThread so the view is changed
                            // on the activity's thread.
                            runOnActivityThread(() -> {
                                imgAvatar.setImageBitmap(avatarBitmap);
                            });
                            // A missing "response" or "avatar" key throws a JSONException, which
                            // is caught below. The new bitmap has already been posted to the view
                            // by that point.
                            JSONObject jsonResponse = responseObject.getJSONObject("response");
                            String avatar = jsonResponse.getString("avatar");
                            FragmentActivity activity = getActivity();
                            String imageUrl = DeviceDB.getInstance(activity).getImageUrl();
                            String imgUrl = imageUrl + avatar;
                            // Evicting the cached image for the new URL makes the next
                            // populateProfile load the fresh image.
                            picasso.invalidate(imgUrl);
                            UserInfoDB.getInstance(activity).updateAvatar(avatar);
                            break;
                        default:
                            Messages.showToast(getActivity(), R.string.update_profile_fail, false);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
    }

    /**
     * Sends the image to CropActivity for a square 1:1 crop scaled to 96 by 96. return-data asks
     * for the result as bytes in the returned intent. Failures to start the crop are printed, and
     * nothing happens when the fragment has no activity.
     */
    public void cropCapturedImage(Uri capturedImgUri) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            Intent cropIntent = new Intent(activity, CropActivity.class);
            cropIntent.setDataAndType(capturedImgUri, "image/*");
            cropIntent.putExtra("crop", "true");
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            cropIntent.putExtra("outputX", 96);
            cropIntent.putExtra("outputY", 96);
            cropIntent.putExtra("noFaceDetection", true);
            cropIntent.putExtra("return-data", true);
            try {
                startActivityForResult(cropIntent, cropRequestCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.profile_activity;
    }
}

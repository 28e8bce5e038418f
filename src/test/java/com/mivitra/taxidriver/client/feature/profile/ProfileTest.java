/*
 * Drives the driver's profile screens against DispatchServer and checks both what the app shows
 * and what the server received or stored. Each test signs in the same driver and opens the profile
 * from the drawer. From there it works the shift, avatar, password or plate screen. setUp resets
 * the server to its default seed before every test, so a password or vehicle changed in one test
 * never carries into the next. The two helpers at the end open the password screen and overwrite
 * all three of its fields.
 */
package com.mivitra.taxidriver.client.feature.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.core.database.UserInfoDB;
import com.mivitra.taxidriver.client.core.image.CropActivity;
import com.mivitra.taxidriver.host.AppHost;
import com.mivitra.taxidriver.host.DispatchServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private DispatchServer server;
    private AppHost host;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        server = DispatchServer.start();
        // A reset with no seed restores the default data, so every test starts from the same
        // driver, vehicle and password.
        server.reset();
        host = new AppHost();
        main = host.signIn(server, "2025550101", "secret1");
        host.waitForBanners();
        host.openDrawerItem(R.string.menuProfile);
        // Opening the screen is not enough: the test waits until the driver's data is drawn, so
        // every check runs on a loaded profile.
        host.waitFor("profile", () -> host.visibleTexts().contains("[Alex]"));
    }

    @Test
    public void profileShowsDriverVehicleAndShift() {
        String texts = host.visibleTexts();
        // visibleTexts wraps each view's text in brackets, so "[12]" needs a view holding exactly
        // 12 and cannot match a longer number or plate.
        for (String shown : new String[] {"[Morgan]", "[+1 2025550101]", "[alex.morgan@example.com]", "[12]", "[All week]", "[Sedan]", "[DMO-101]"}) {
            assertTrue(shown + " in " + texts, texts.contains(shown));
        }
        // The shift row opens its own screen, which lists the full-day range of the all-week
        // shift.
        main.findViewById(R.id.llShiftProfile).performClick();
        host.waitForScreen(ShiftActivity.class);
        assertTrue(host.visibleTexts().contains("[00:00 - 23:59]"));
    }

    @Test
    public void changeAvatarFromGalleryThroughCrop() throws Exception {
        main.findViewById(R.id.rvImage).performClick();
        // This click opens the avatar source list; item 1 is then clicked with a null view, which
        // is enough for the list to run its item listener.
        host.pump();
        ((AlertDialog) host.latestDialog()).getListView().performItemClick(null, 1, 1);
        host.pump();
        // host.outside keeps the intents the app launched outward; the last one is the image
        // chooser, and the result must be delivered against that same intent.
        Intent chooser = host.outside.get(host.outside.size() - 1);
        Uri picked = Uri.parse("content://media/external/images/1");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 200×100 PNG is registered under the picked URI, so the app's read through the
        // content resolver finds image bytes it can decode.
        Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(host.app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        host.pump();
        CropActivity crop = host.waitForScreen(CropActivity.class);
        crop.findViewById(R.id.btnCropDone).performClick();
        host.pump();
        // Robolectric does not hand an activity's result back to its caller by itself, so the crop
        // screen's result code and intent are forwarded to main by hand.
        shadowOf(main).receiveResult(crop.getIntent(), shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        host.waitFor("avatar saved", () -> "avatars/d1001.png".equals(UserInfoDB.getInstance(host.app).getUserInfo().getAvatar()));
        // Only checks that the encoded image in the editProfile payload is longer than 100
        // characters, which an empty upload would fail.
        assertTrue(((JSONObject) server.lastReceived("editProfile")).getString("dataObjEncode").length() > 100);
    }

    @Test
    public void changePassword() throws Exception {
        ChangePasswordActivity screen = openChangePassword();
        fill(screen, "secret1", "secret9", "secret9");
        shadowOf(screen).clickMenuItem(R.id.actionSave);
        // The success message shows in a dialog that must be confirmed before the password screen
        // closes.
        host.waitFor("changed", () -> host.visibleTexts().contains(screen.getString(R.string.change_pass_ok)));
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        host.waitFor("back on profile", () -> host.current() == main);
        // Checks both copies: the password kept on the device and the one in the server's stored
        // driver record.
        assertEquals("secret9", DeviceDB.getInstance(host.app).getPass());
        assertEquals("secret9", server.state().getJSONObject("state").getJSONArray("drivers").getJSONObject(0).getString("password"));
    }

    @Test
    public void passwordChecksStopBadInput() throws Exception {
        ChangePasswordActivity screen = openChangePassword();
        // One row per check, as old, new, confirm and the expected toast. The driver signed in
        // with secret1, so row five reuses the old password as the new one, and row six gives a
        // wrong current password.
        String[][] cases = {
            {"", "secret9", "secret9", screen.getString(R.string.null_old_pass)},
            {"secret1", "", "secret9", screen.getString(R.string.null_new_pass)},
            {"secret1", "secret9", "", screen.getString(R.string.null_confirm_pass)},
            {"secret1", "secret9", "secret8", screen.getString(R.string.confirm_not_match)},
            {"secret1", "secret1", "secret1", screen.getString(R.string.newP_match_oldP)},
            {"secret2", "secret9", "secret9", screen.getString(R.string.current_pass_incorrect)},
        };
        for (String[] c : cases) {
            fill(screen, c[0], c[1], c[2]);
            shadowOf(screen).clickMenuItem(R.id.actionSave);
            host.pump();
            // Each row is judged by the latest toast alone, so every row must raise its own toast,
            // or the previous row's text would be read again.
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        // Even the wrong current password is caught on the device: no row sends a changePassword
        // request.
        assertNull(server.lastReceived("changePassword"));
    }

    @Test
    public void choosePlateNumberBooksIn() throws Exception {
        main.findViewById(R.id.tbPlateNumber).performClick();
        PlateNumberActivity plates = host.waitForScreen(PlateNumberActivity.class);
        host.waitFor("cars", () -> host.visibleTexts().contains("101-DMO-101"));
        // Calls the search listener directly instead of typing; filtering by 102 must drop the
        // DMO-101 row.
        plates.onQueryTextChange("102");
        host.waitFor("search", () -> !host.visibleTexts().contains("DMO-101"));
        ListView list = plates.findViewById(R.id.lvPlateNumber);
        // After filtering, child 0 is the matching car, and its radio button selects it.
        list.getChildAt(0).findViewById(R.id.rdbPlate).performClick();
        host.pump();
        shadowOf(plates).clickMenuItem(R.id.action_save_plate);
        host.waitFor("back on profile", () -> host.current() == main);
        // The setVehicle payload is the bare vehicle id string, not a JSON object.
        assertEquals("v102", server.lastReceived("setVehicle"));
        assertTrue(server.lastReceived("bookIn") != null);
        host.waitFor("new car shown", () -> host.visibleTexts().contains("[DMO-102]") && host.visibleTexts().contains("[Van]"));
    }

    private ChangePasswordActivity openChangePassword() {
        main.findViewById(R.id.btnChangePass).performClick();
        return host.waitForScreen(ChangePasswordActivity.class);
    }

    /**
     * Sets every field on every call, so a blank field in one case is truly empty and not left
     * over from the case before.
     */
    private static void fill(Activity screen, String old, String fresh, String confirm) {
        ((EditText) screen.findViewById(R.id.edtOldPass)).setText(old);
        ((EditText) screen.findViewById(R.id.edtNewPass)).setText(fresh);
        ((EditText) screen.findViewById(R.id.edtConfirmPass)).setText(confirm);
    }
}

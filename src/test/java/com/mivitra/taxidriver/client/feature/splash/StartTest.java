package com.mivitra.taxidriver.client.feature.splash;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.feature.signin.SignInActivity;
import com.mivitra.taxidriver.host.AppHost;
import com.mivitra.taxidriver.host.DispatchServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private DispatchServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        server = DispatchServer.start();
        server.reset();
        host = new AppHost();
        DeviceDB.getInstance(host.app).updateServer(server.url);
    }

    @Test
    public void signInWithPhoneAndPasswordReachesMyJob() {
        host.launch(SplashActivity.class);
        SignInActivity signIn = host.waitForScreen(SignInActivity.class);
        ((EditText) signIn.findViewById(R.id.phone)).setText("2025550101");
        ((EditText) signIn.findViewById(R.id.edtPassword)).setText("secret1");
        ((CheckBox) signIn.findViewById(R.id.cbTerm)).setChecked(true);
        signIn.findViewById(R.id.btn_send).performClick();
        host.pump();
        ((AlertDialog) host.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitForScreen(QUpMainActivity.class);
        assertTrue(host.visibleTexts(), host.visibleTexts().contains("[Available]"));
    }
}

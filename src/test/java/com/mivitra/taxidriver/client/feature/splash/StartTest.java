package com.mivitra.taxidriver.client.feature.splash;

import static org.junit.Assert.assertTrue;

import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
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
    }

    @Test
    public void signInWithPhoneAndPasswordReachesMyJob() {
        assertTrue(host.signIn(server, "2025550101", "secret1") instanceof QUpMainActivity);
        assertTrue(host.visibleTexts(), host.visibleTexts().contains("[Available]"));
    }
}

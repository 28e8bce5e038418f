/*
 * Tests the drawer's About and Exit items for a signed-in driver. setUp signs in and waits for the
 * banners before any drawer item is opened. The About test checks the version line, the support
 * mail chooser, and the two links in the terms text, each of which must open TermOfUseActivity
 * with its URL. The Exit test checks the server, the socket and the stored user after signing out.
 */
package com.mivitra.taxidriver.client.feature.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.database.UserInfoDB;
import com.mivitra.taxidriver.client.feature.signin.SignInActivity;
import com.mivitra.taxidriver.host.AppHost;
import com.mivitra.taxidriver.host.DispatchServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    private DispatchServer server;
    private AppHost host;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        server = DispatchServer.start();
        server.reset();
        host = new AppHost();
        main = host.signIn(server, "2025550101", "secret1");
        host.waitForBanners();
    }

    @Test
    public void aboutShowsVersionMailsSupportAndOpensTermsAndPrivacy() {
        host.openDrawerItem(R.string.about);
        host.waitFor("about", () -> host.visibleTexts().contains("[Version 4.6.1007 (R91309)]"));
        main.findViewById(R.id.tvEmailSupport).performClick();
        // pump lets the click's intent be recorded in host.outside before the loop scans it.
        host.pump();
        Intent mail = null;
        // Intents leaving the app are collected in host.outside. The chooser wraps the mail intent
        // in EXTRA_INTENT, and if several choosers were sent the last one wins.
        for (Intent outside : host.outside) {
            if (Intent.ACTION_CHOOSER.equals(outside.getAction())) {
                mail = outside.getParcelableExtra(Intent.EXTRA_INTENT);
            }
        }
        assertEquals("support@taxi-service.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        TextView terms = main.findViewById(R.id.txtTermsOfUsea);
        // The spans are taken in text order: index 0 must open the terms page and index 1 the
        // privacy page.
        ClickableSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class);
        String[] pages = {main.getString(R.string.link_term), main.getString(R.string.link_privacy)};
        for (int i = 0; i < 2; i++) {
            links[i].onClick(terms);
            TermOfUseActivity page = host.waitForScreen(TermOfUseActivity.class);
            assertEquals(pages[i], shadowOf((WebView) page.findViewById(R.id.wvTermOfUse)).getLastLoadedUrl());
            // Back must return to the same About activity instance before the next link is
            // clicked, or links[i] would act on a stale view.
            page.onBackPressed();
            host.waitFor("back on about", () -> host.current() == main);
        }
    }

    @Test
    public void exitSignsOut() throws Exception {
        host.openDrawerItem(R.string.exit);
        host.waitForScreen(SignInActivity.class);
        // Exit must send logout, leave no driver connected on the server, and wipe the stored
        // user.
        assertTrue(server.lastReceived("logout") != null);
        assertEquals(0, server.state().getJSONArray("connected").length());
        assertEquals(null, UserInfoDB.getInstance(host.app).getUserInfo());
    }
}

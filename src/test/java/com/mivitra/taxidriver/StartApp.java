/*
 * A single Robolectric run that drives the app through sign-in and prints what it saw, then
 * renders the last screen to a PNG under target.
 */
package com.mivitra.taxidriver;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.mivitra.taxidriver.host.AppHost;
import com.mivitra.taxidriver.host.DispatchServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the dispatch stand-in, runs the app from its launcher
 * screen under Robolectric, signs in as the seed's first driver, and reports each screen reached
 * with its texts, and a PNG of the last one. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void run() throws Exception {
        DispatchServer server = DispatchServer.start();
        System.out.println("Dispatch stand-in at " + server.url);
        AppHost host = new AppHost();
        // Phone and password come from the phone and password system properties, falling back to
        // the seed values.
        host.signIn(server, System.getProperty("phone", "2025550101"), System.getProperty("password", "secret1"));
        // The screen reached after sign-in is added to the journal here, so the printed list ends
        // with it.
        host.journal.add(host.current().getClass().getSimpleName() + ": " + host.visibleTexts());
        for (String screen : host.journal) {
            System.out.println("Screen " + screen);
        }
        View view = host.current().getWindow().getDecorView();
        // The bitmap takes the decor view's size, and drawing into it gives real pixels because
        // the class runs in NATIVE graphics mode.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File png = new File("target/last-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Last screen drawn to " + png.getAbsolutePath());
    }
}

package com.mivevex.androix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivevex.androix.root.RootActivity;
import com.mivevex.androix.view.SplashActivity;
import com.mivevex.shared.network.API;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

/**
 * The start: the host (Robolectric) creates FanApp and launches the launcher activity against the
 * stand-in server; SplashActivity bootstraps and opens RootActivity on the feed. Prints the screen
 * and, where native graphics load, writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer(0);
        server.start();
        API.setDevSubdomain("127.0.0.1:" + server.getPort());
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void splashBootstrapsAndOpensTheFeed() throws Exception {
        ActivityController<RootActivity> root = launch();
        StringBuilder screen = new StringBuilder();
        describe(root.get().getWindow().getDecorView(), screen, "");
        System.out.println("== Screen ==\n" + screen);
        writePicture(root.get());
        assertTrue(screen.toString(), screen.length() > 0);
    }

    /** Launches SplashActivity and follows its start of RootActivity, waiting for the network. */
    static ActivityController<RootActivity> launch() throws InterruptedException {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            idle(100);
            next = shadowOf(splash.get()).getNextStartedActivity();
        }
        assertNotNull("SplashActivity started nothing", next);
        assertEquals(RootActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<RootActivity> root = Robolectric.buildActivity(RootActivity.class, next).setup();
        idle(3000);
        return root;
    }

    /** Runs the main looper while background requests finish. */
    static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void describe(View view, StringBuilder out, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        out.append(indent).append(view.getClass().getSimpleName());
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        out.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out, indent + "  ");
            }
        }
    }

    static void writePicture(Activity activity) {
        try {
            View decor = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                    Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(new File("target", "start-screen.png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Throwable e) {
            System.out.println("No picture of the screen: " + e);
        }
    }
}

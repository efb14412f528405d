/*
 * Drives the app end to end: after StandIn.start, each activity is built from the intent the
 * previous one queued, from the launcher to the sign-in screen to the main screen, and save
 * renders the decor view into a PNG. The steps must run in this order, because each
 * getNextStartedActivity call reads what the activity before it started.
 */
package com.elvaza.kate;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import standin.StandIn;
import su.ynd.kate81.R;

/**
 * The README's start command: the stand-in server on this machine, then the app as Android starts it (the
 * application, then the manifest's launcher), signed in on its sign-in screen with the seed account; each main
 * tab is saved as a PNG under target/start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "ru-w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        StandIn.start();
        Context context = RuntimeEnvironment.getApplication();
        // The launcher's intent comes from the package manager, so the manifest decides which
        // class opens first.
        Activity launcher = launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        Activity login = launch(shadowOf(launcher).getNextStartedActivity());
        save(login, "sign_in.png");
        ((EditText) login.findViewById(R.id.et_login)).setText("user@example.com");
        ((EditText) login.findViewById(R.id.et_password)).setText("secret");
        login.findViewById(R.id.btn_login).performClick();
        // The sign-in work has to finish first, or no next activity would have been started yet.
        AppTest.idle();
        Activity main = launch(shadowOf(login).getNextStartedActivity());
        // tabs and names are paired by index, so tab i is saved as names[i] + ".png", e.g.
        // news.png.
        int[] tabs = {R.id.action_news, R.id.action_profile, R.id.action_messages, R.id.action_friends};
        String[] names = {"news", "profile", "messages", "friends"};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            AppTest.settle();
            save(main, names[i] + ".png");
        }
    }

    private static Activity launch(Intent intent) throws Exception {
        // getComponent() must be set, so an implicit intent fails here. setup() takes the activity
        // through create, start and resume, so its views are laid out before save measures them.
        Activity a = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        AppTest.idle();
        return a;
    }

    private static void save(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        // createBitmap rejects a width or height of 0, so an unlaid view fails here.
        Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bmp));
        File file = new File("target/start", name);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // compress returns false if encoding fails, which fails the test.
            assertTrue(bmp.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("saved " + file.getAbsolutePath());
    }
}

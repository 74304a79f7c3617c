/*
 * A single test starts the server, points SupabaseService.baseUrl at it through the system
 * property and only then builds any activity, so every request the app makes goes to that server.
 * The activity class is found from the package's launch intent rather than named. The decor view's
 * visible texts are printed depth-first, then the view is drawn into a bitmap and saved as PNG.
 * The finally block stops the server whether or not the launch succeeds.
 */
package com.lanvovik.mwattendance;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import supabase.SupabaseStandIn;

/**
 * The start: Robolectric hosts the app. It runs the Supabase stand-in, points the app's server
 * setting at it, launches the manifest's launcher activity, prints the texts on its screen and
 * writes a picture of it to target/start/screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        SupabaseStandIn server = new SupabaseStandIn(0).start();
        // baseUrl reads this property on each call, so it must be set before the activity makes
        // its first request.
        System.setProperty("mw.supabase.url", server.url());
        try {
            Context app = RuntimeEnvironment.getApplication();
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // The launch intent names the class by string, so it is loaded and checked to be an
            // Activity before Robolectric can build it.
            Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName())
                    .asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
            View screen = activity.getWindow().getDecorView();
            System.out.println("Launched " + main.getSimpleName() + " against " + server.url());
            printTexts(screen);

            // The bitmap matches the decor view's laid-out size; native graphics mode makes the
            // drawing real pixels.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/start/screen.png");
            // The target/start folder is created if it does not exist yet.
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to " + png.getAbsolutePath());
        } finally {
            // Stopping here also runs after an exception, so no server is left running.
            server.stop();
        }
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Only non-empty texts are printed, indented by two spaces.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}

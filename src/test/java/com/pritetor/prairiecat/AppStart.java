package com.pritetor.prairiecat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (not one of the tests): launches the app the way Android does, from the manifest's
 * launcher entry with its application class, against the stand-in services. It prints the texts
 * the library picker shows and saves a picture of it, taps Next, and does the same for Home.
 * The pictures go to target/start/. README.md gives the command.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart extends AppTestCase {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The launcher entry is read from the manifest, so this follows whatever activity the
        // manifest declares instead of naming one.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcherActivity = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity picker = Robolectric.buildActivity(launcherActivity, launcher).setup().get();
        // Lets posted work, such as the configuration fetch, run before the screen is printed and
        // drawn.
        shadowOf(Looper.getMainLooper()).idle();
        show(picker, "picker");

        tap(picker, "Next");
        // next() passes over other started intents until it finds Home.
        show(next(picker, HomeActivity.class), "home");
    }

    private static void show(Activity screen, String name) throws Exception {
        View decor = screen.getWindow().getDecorView();
        System.out.println("== " + screen.getClass().getSimpleName() + " (" + name + ".png)");
        printTexts(decor);

        // The decor has a size from the @Config qualifiers; native graphics mode is what makes
        // draw() render real pixels.
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        // The start.output system property must be set, or new File(null) throws
        // NullPointerException.
        File folder = new File(System.getProperty("start.output"));
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, name + ".png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printTexts(View view) {
        // Hidden views and everything under them are skipped, so only what the user sees is
        // printed.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

/*
 * Follows the same hand-off a user sets off, with Robolectric playing the gallery: the pick intent
 * that MainActivity starts is answered with RESULT_OK and a file URI, and the editor is built from
 * the intent MainActivity starts next, so it gets exactly the extras the launcher set.
 */
package com.cyderel.faceswap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.cyderel.faceswap.Activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command, not a test: starts the launcher in Robolectric, hands it the photo
 * named by -Dphoto as the gallery's pick, opens the editor that MainActivity asks for, and writes
 * a PNG of each screen to target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        screenshot(main, "1-main.png");

        main.findViewById(R.id.pick).performClick();
        ShadowActivity shadow = shadowOf(main);
        // Without -Dphoto, getProperty returns null and new File(null) throws
        // NullPointerException; a relative path is made absolute against the working directory.
        Uri photo = Uri.fromFile(new File(System.getProperty("photo")).getAbsoluteFile());
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(photo));
        ScreenEditing editor = Robolectric.buildActivity(ScreenEditing.class, shadow.getNextStartedActivity()).setup().get();
        screenshot(editor, "2-editor.png");
    }

    static void screenshot(Activity activity, String name) throws Exception {
        // Relative to the working directory; mkdirs does nothing when the folder already exists,
        // and a PNG with the same name is overwritten.
        File screens = new File("target/screens");
        screens.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(screens, name))) {
            AppJobsTest.drawn(activity.getWindow().getDecorView()).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + new File(screens, name).getAbsolutePath());
    }
}

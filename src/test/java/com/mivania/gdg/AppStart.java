package com.mivania.gdg;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.mivania.mediaclassicbase.MediaClassicActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: launches the app as Android would, does the host's part, prints the texts on screen
 * and writes target/screen.png. Run with `mvn -q test -Dtest=AppStart` (serve stubs/server first
 * for covers and the refreshed catalogue).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        MediaClassicActivity activity = AppHarness.launch();
        // The condition is never true, so this just runs the looper for 3 s while covers and the
        // refreshed catalogue arrive.
        AppHarness.waitFor(() -> false, 3000);

        for (String text : AppHarness.texts(activity))
            System.out.println(text);

        View root = activity.getWindow().getDecorView();
        // The decor view has its laid-out size by now. A zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument does not change the image.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
    }
}

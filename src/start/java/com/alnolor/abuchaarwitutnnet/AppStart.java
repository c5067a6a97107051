/*
 * Builds an AppHost, launches the launcher activity and, when start.screen is set, replaces it
 * with the screen opened from the list. The chosen activity's decor view is then measured and laid
 * out at the display size, and its visible texts are printed depth-first. The same view is drawn
 * into a bitmap, which is written as a PNG named after the activity class.
 */
package com.alnolor.abuchaarwitutnnet;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start, with Robolectric as its Android host: launches the launcher activity through the
 * MAIN/LAUNCHER intent, and with -Dstart.screen=CLASS opens that screen from the launcher's list as
 * a user would. It prints the texts on the screen and saves a picture of it in target/start/.
 * Run it with: mvn test -Dtest=AppStart [-Dstart.screen=com.alnolor.abuchaarwitutnnet.Audio94243]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Activity activity = host.launch().get();
        // An unset property gives the empty string, which keeps the launcher as the pictured
        // screen.
        String screen = System.getProperty("start.screen", "");
        if (screen.length() > 0) {
            activity = host.openScreen(activity, screen).get();
        }
        View decor = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // Measured and laid out by hand at exactly the display size, so the view has that size
        // when it is drawn.
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        System.out.println("Screen: " + activity.getClass().getName());
        printTexts(decor);
        File picture = new File("target/start/" + activity.getClass().getSimpleName() + ".png");
        // Creates target/start when it is missing.
        picture.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(picture)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + picture.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // isShown() also requires every ancestor to be visible, so texts in hidden containers are
        // skipped, as are empty texts.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

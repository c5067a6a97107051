/*
 * Checks how AspectRatioImageView measures a 200 by 100 image under AT_MOST bounds. view() and
 * measure() set each case up, one for each value of the adjustableDimensions attribute, plus a
 * case with a reference ancestor scaling the bounds.
 */
package com.alnolor.abuchaarwitutnnet;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AspectRatioImageView view(String adjust) {
        AttributeSet attributes = Robolectric.buildAttributeSet().addAttribute(R.attr.adjustableDimensions, adjust).build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attributes);
        // A 2:1 drawable, so every expected height is half the width.
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }

    private static void measure(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
    }

    @Test
    public void bothDimensionsFitTheWholeImageInTheBounds() {
        AspectRatioImageView view = view("width|height");
        measure(view, 400, 300);
        // Both adjustable: width 400 gives height 200, which fits under 300, so the whole image
        // fills the width.
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void oneDimensionFollowsTheOtherBound() {
        AspectRatioImageView width = view("width");
        measure(width, 300, 1000);
        // Only width: the 300 bound gives a height of 300 × 100 / 200 = 150.
        assertEquals(150, width.getMeasuredHeight());

        AspectRatioImageView height = view("height");
        measure(height, 1000, 200);
        // Only height: the 200 bound gives a width of 200 × 200 / 100 = 400.
        assertEquals(400, height.getMeasuredWidth());
    }

    @Test
    public void aReferenceAncestorCapsTheBounds() {
        AttributeSet attributes = Robolectric.buildAttributeSet().addAttribute(R.attr.adjustableDimensions, "width|height")
                .addAttribute(R.attr.referenceView, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attributes);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        FrameLayout reference = new FrameLayout(activity);
        // The id matches the @id/recycler reference, so this FrameLayout is the ancestor the view
        // looks up.
        reference.setId(R.id.recycler);
        reference.setLayoutParams(new FrameLayout.LayoutParams(300, 1000));
        reference.addView(view);
        measure(view, 1000, 1000);
        // widthRatio 0.5 of the reference's 300 gives 150 wide, then 75 high, even though the
        // measure bound is 1000.
        assertEquals(150, view.getMeasuredWidth());
        assertEquals(75, view.getMeasuredHeight());
    }
}

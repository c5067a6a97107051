/*
 * Acts as an ordinary LinearLayout, but on its first draw copies the canvas's bitmap size limits
 * into the static TextureLimits fields, then switches its own drawing off.
 */
package com.alnolor.abuchaarwitutnnet;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Records the maximum bitmap width and height of a hardware-accelerated
 * canvas at first draw.
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // LinearLayout skips onDraw by default, so without this the limits would never be
        // recorded.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Older platforms and software canvases leave TextureLimits unchanged, and since drawing
        // is still switched off below, later draws never retry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated())
        {
            TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }

        setWillNotDraw(true);    // avoids wasting time in `onDraw`
    }
}

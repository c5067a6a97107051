/*
 * Image view that sizes itself to its drawable's aspect ratio. XML attributes choose which
 * dimensions may be adjusted and, optionally, an ancestor view whose size, scaled by the width and
 * height ratios, caps the available space. onMeasure takes the available content width and height
 * from the measure specs minus padding and lowers them to those caps. It then computes exact sizes
 * from the drawable's intrinsic dimensions and passes them to ImageView's own measurement.
 */
package com.alnolor.abuchaarwitutnnet;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	/**
	 * Bit value 2 of adjustableDimensions; on its own it makes onMeasure derive the width from the
	 * available height.
	 */
	private boolean adjustHeight;
	/**
	 * Bit value 1; on its own it makes onMeasure derive the height from the available width, and
	 * with the other bit the image is fitted inside both limits.
	 */
	private boolean adjustWidth;
	private int referenceViewId;
	/**
	 * Multipliers applied to the reference view's size; when both are 1 the reference view is
	 * ignored entirely.
	 */
	private double widthRatio;
	private double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);

		int adjustableDimensions = a.getInt(R.styleable.AspectRatioImageView_adjustableDimensions, 0);
		// Bit flags: a value of 3 sets both, 1 sets only adjustWidth and 2 only adjustHeight.
		adjustWidth = (adjustableDimensions & 0x00000001) == 0x00000001;
		adjustHeight = (adjustableDimensions & 0x00000002) == 0x00000002;

		// Without a reference view the id is NO_ID, and both ratios default to 1.
		referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

		// Recycling returns the TypedArray to the shared pool, so no attribute may be read from it
		// after this.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int totalHPadding = getPaddingLeft() + getPaddingRight();
		int totalVPadding = getPaddingTop() + getPaddingBottom();

		// The spec's size is taken whatever its mode, and padding is removed so the limits
		// describe content space only.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - totalHPadding;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - totalVPadding;

		View widget;
		// The ancestor search runs only when a reference id is set and at least one ratio differs
		// from 1.
		if (referenceViewId != View.NO_ID && (widthRatio != 1f || heightRatio != 1f)) {
			// The walk starts at the direct parent, so the view's own id is never matched.
			widget = (View) (this.getParent());
			while (widget != null) {
				if (widget.getId() == referenceViewId) {
					ViewGroup.LayoutParams lp = widget.getLayoutParams();
					if (lp != null) {
						// A positive layout width takes precedence over the measured width,
						// because MATCH_PARENT and WRAP_CONTENT are negative. Example: width 400,
						// ratio 0.5 and padding 20 give a cap of 180.
						double ref = lp.width > 0
								// Explicit layout size
								? (lp.width * widthRatio) - totalHPadding
								// Measured size
								: (widget.getMeasuredWidth() * widthRatio) - totalHPadding;
						// The cap only ever lowers the limit; a cap of zero or less, such as one
						// from an ancestor not yet measured, is ignored.
						if (ref > 0 && maxWidth > ref) {
							maxWidth = ref;
						}
						ref = lp.height > 0
								// Explicit layout size
								? (lp.height * heightRatio) - totalVPadding
								// Measured size
								: (widget.getMeasuredHeight() * heightRatio) - totalVPadding;
						if (ref > 0 && maxHeight > ref) {
							maxHeight = ref;
						}
					}
					// Only the first matching ancestor is used.
					break;
				}
				widget = (View) widget.getParent();
			}
		}

		Drawable drawable = getDrawable();
		if (drawable != null) {
			if (adjustWidth && adjustHeight) {
				double assignedHeight;
				double assignedWidth;
				double scale;
				double imageWidth = drawable.getIntrinsicWidth();
				double imageHeight = drawable.getIntrinsicHeight();

				if (imageWidth > 0 && imageHeight > 0) {
					// The tighter of the two ratios wins so the image fits both limits; Math.abs
					// turns a negative limit into its magnitude. Example: limits 300x300 with a
					// 600x400 image give ratios 0.5 and 0.75, scale 0.5, and a size of 300x200.
					double widthRatio = Math.abs(maxWidth / imageWidth);
					double heightRatio = Math.abs(maxHeight / imageHeight);
					scale = Math.min(widthRatio, heightRatio);

					// Adding 0.5 before the int cast rounds to the nearest pixel.
					assignedWidth = (imageWidth * scale) + 0.5;
					assignedHeight = (imageHeight * scale) + 0.5;

					// Padding is added back so the EXACTLY specs cover the whole view, not just
					// its content.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) assignedWidth + totalHPadding, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) assignedHeight + totalVPadding, MeasureSpec.EXACTLY));
				}
				else {
					// Image has no intrinsic size
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (adjustWidth) {
				double assignedHeight;
				double imageWidth = drawable.getIntrinsicWidth();

				if (imageWidth > 0) {
					double imageHeight = drawable.getIntrinsicHeight();
					// The height follows the width limit at the image's ratio, for example a limit
					// of 300 with a 600x400 image gives 200; the width spec passes through
					// unchanged.
					assignedHeight = (maxWidth * imageHeight / imageWidth) + 0.5;
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int) assignedHeight + totalVPadding, MeasureSpec.EXACTLY));
				}
				else {
					// Width is not set by image
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (adjustHeight) {
				double assignedWidth;
				double imageHeight = drawable.getIntrinsicHeight();

				if (imageHeight > 0) {
					double imageWidth = drawable.getIntrinsicWidth();
					// Mirrors the branch above: the width follows the height limit, for example a
					// limit of 200 with a 600x400 image gives 300.
					assignedWidth = (maxHeight * imageWidth / imageHeight) + 0.5;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) assignedWidth + totalHPadding, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				}
				else {
					// Height is not set by image
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else {
				// Neither width nor height are to be adjusted
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			// No image content to measure so leave exact measurements intact
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}

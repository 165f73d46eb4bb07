/*
 * Sizes an image view so its content area keeps the drawable's width-to-height proportion. The
 * constructor reads, once, which dimensions follow the drawable, plus an optional ancestor id with
 * width and height scale factors. onMeasure first shrinks the available space to those fractions
 * of that ancestor's size. It then turns the drawable's intrinsic proportions into exact measure
 * specs for the base measurement.
 */
package com.telrefen.burung.parkit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that maintains the aspect ratio of the image.
 */
public class AspectRatioImageView extends ImageView {
	final private boolean useDrawableWidth;
	final private boolean useDrawableHeight;
	final private int parentViewId;
	final private double heightRatio;
	final private double widthRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		// Read parameters from attributes.
		// Dimensions to match: bit 1 width, bit 2 height.
		TypedArray attributes = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		// The same attribute is read twice and masked: 3 sets both flags, 1 only width, 2 only
		// height, and 0 neither, which leaves the base ImageView measuring unchanged.
		useDrawableWidth = ((attributes.getInt(R.styleable.AspectRatioImageView_aspectDimensionsToMatch, 0) & 1) == 1);
		useDrawableHeight = ((attributes.getInt(R.styleable.AspectRatioImageView_aspectDimensionsToMatch, 0) & 2) == 2);
		// NO_ID turns off the ancestor size cap in onMeasure.
		parentViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_aspectParentViewId, NO_ID);
		// Both ratios default to 1.0, and when both stay at 1.0 the ancestor cap is skipped even
		// if an ancestor id is set.
		widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1.0f);
		heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1.0f);
		attributes.recycle();
	}

	@Override
	protected void onMeasure(int w, int h) {
		// Padding is taken off the spec sizes so dw and dh describe only the content box; it is
		// added back when the exact specs are built.
		int mw = getPaddingLeft() + getPaddingRight();
		int mh = getPaddingTop() + getPaddingBottom();
		double dw = MeasureSpec.getSize(w) - mw;
		double dh = MeasureSpec.getSize(h) - mh;
		if (parentViewId != NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View sizeParent = (View) getParent();
			while (sizeParent != null) {
				if (sizeParent.getId() == parentViewId) {
					ViewGroup.LayoutParams params = sizeParent.getLayoutParams();
					if (params != null) {
						double maxWidth = 0.0;
						// A positive layout width is a fixed size and wins; MATCH_PARENT and
						// WRAP_CONTENT are negative, so they fall back to the ancestor's last
						// measured width.
						if (params.width > 0) {
							maxWidth = params.width;
						} else {
							maxWidth = sizeParent.getMeasuredWidth();
						}
						// Example: an ancestor 400 wide, widthRatio 0.5 and 20 of horizontal
						// padding give a cap of 400*0.5-20 = 180.
						maxWidth = (maxWidth * widthRatio) - mw;

						double maxHeight = 0.0;
						if (params.height > 0) {
							maxHeight = params.height;
						} else {
							maxHeight = sizeParent.getMeasuredHeight();
						}
						maxHeight = (maxHeight * heightRatio) - mh;
						// Caps can only shrink the space, and a cap of zero or less is ignored.
						if (maxWidth > 0 && dw > maxWidth)
							dw = maxWidth;
						if (maxHeight > 0 && dh > maxHeight)
							dh = maxHeight;
					}
					break;
				} else
					sizeParent = (View) sizeParent
							.getParent();
			}
		}
		final Drawable drawable = getDrawable();
		// If we have an image
		if (drawable != null) {
			// Resize to fit in specified dimensions, keeping aspect.
			if (useDrawableWidth && useDrawableHeight) {
				double dbw = drawable.getIntrinsicWidth();
				double dbh = drawable.getIntrinsicHeight();
				// Drawables without an intrinsic size report non-positive values and get plain
				// measuring.
				if (dbw > 0 && dbh > 0) {
					// The smaller fit keeps the image inside both bounds: 300x300 of space and a
					// 200x100 drawable give f = min(1.5, 3) = 1.5, so 300x150 plus padding.
					double f = Math.min(
							Math.abs(1.0 * dw / dbw),
							Math.abs(1.0 * dh / dbh));
					// Adding 0.5 before the int cast rounds to the nearest pixel.
					w = MeasureSpec.makeMeasureSpec((int) (dbw * f + 0.5)
							+ mw, MeasureSpec.EXACTLY);
					h = MeasureSpec.makeMeasureSpec((int) (dbh * f + 0.5)
							+ mh, MeasureSpec.EXACTLY);
					super.onMeasure(w, h);
				} else
					super.onMeasure(w, h);
			}
			// Resize to fit in specified width, keeping aspect.
			else if (useDrawableWidth) {
				double dbw = drawable.getIntrinsicWidth();
				if (dbw > 0) {
					double dbh = drawable.getIntrinsicHeight();
					// The width spec is kept and the height is derived from it: dw 300 with a
					// 200x100 drawable gives 150 plus vertical padding.
					h = MeasureSpec.makeMeasureSpec(
							(int) (0.5 + (1.0 * dw * dbh) / dbw)
									+ mh, MeasureSpec.EXACTLY);
					super.onMeasure(w, h);
				} else
					super.onMeasure(w, h);
			}
			// Resize to fit in specified height, keeping aspect.
			else if (useDrawableHeight) {
				double dbh = drawable.getIntrinsicHeight();
				if (dbh > 0) {
					double dbw = drawable.getIntrinsicWidth();
					// The height spec is kept and the width follows the drawable's proportion.
					w = MeasureSpec.makeMeasureSpec(
							(int) (0.5 + (1.0 * dh * dbw) / dbh)
									+ mw, MeasureSpec.EXACTLY);
					super.onMeasure(w, h);
				} else
					super.onMeasure(w, h);
			} else {
				super.onMeasure(w, h);
			}
		} else {
			super.onMeasure(w, h);
		}
	}
}

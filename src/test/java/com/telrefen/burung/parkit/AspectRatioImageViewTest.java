/*
 * Checks how AspectRatioImageView sizes itself against a 200 by 100 drawable under different
 * measure specs and attributes. Each case builds the view from an attribute set naming which
 * dimensions follow the drawable's ratio. It then measures the view with the given width and
 * height specs and compares the result as one "w x h" string.
 */
package com.telrefen.burung.parkit;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

/** AspectRatioImageView measures itself to the drawable's aspect ratio, within its share of a parent view. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void keepsTheDrawableAspectForWidthHeightAndBoth() {
		// With width exactly 300 and height unspecified, height follows the 2:1 ratio: 300 / 2 =
		// 150.
		assertMeasured(300, 150, view(attrs("width")), exactly(300), unspecified());
		// With height exactly 100, width follows: 100 * 2 = 200.
		assertMeasured(200, 100, view(attrs("height")), unspecified(), exactly(100));
		// With both limited, 300 wide would need 150 high, over the 120 limit, so height binds and
		// width becomes 120 * 2 = 240.
		assertMeasured(240, 120, view(attrs("width|height")), atMost(300), atMost(120));
	}

	@Test
	public void staysWithinItsShareOfTheParentView() {
		FrameLayout parent = new FrameLayout(context);
		// The view finds this frame through the aspectParentViewId attribute set below.
		parent.setId(R.id.recycler);
		// The parent is never measured here, so these layout params are its only size.
		parent.setLayoutParams(new ViewGroup.LayoutParams(400, 600));
		FrameLayout row = new FrameLayout(context);
		parent.addView(row);
		AspectRatioImageView view = view(attrs("width|height")
				.addAttribute(R.attr.aspectParentViewId, "@id/recycler")
				.addAttribute(R.attr.aspectWidthRatio, "0.5")
				.addAttribute(R.attr.aspectHeightRatio, "0.1"));
		row.addView(view);
		// 400 * 0.5 = 200 wide, 600 * 0.1 = 60 high: the height binds
		assertMeasured(120, 60, view, atMost(1000), atMost(1000));
	}

	private static AttributeSetBuilder attrs(String dimensionsToMatch) {
		return Robolectric.buildAttributeSet().addAttribute(R.attr.aspectDimensionsToMatch, dimensionsToMatch);
	}

	/** The view as inflated from those attributes, showing a 200 x 100 drawable. */
	private AspectRatioImageView view(AttributeSetBuilder attrs) {
		AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
		GradientDrawable drawable = new GradientDrawable();
		drawable.setSize(200, 100);
		view.setImageDrawable(drawable);
		return view;
	}

	private static void assertMeasured(int width, int height, AspectRatioImageView view, int widthSpec, int heightSpec) {
		view.measure(widthSpec, heightSpec);
		// Comparing one string puts both numbers in any failure message.
		assertEquals(width + " x " + height, view.getMeasuredWidth() + " x " + view.getMeasuredHeight());
	}

	private static int exactly(int size) {
		return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
	}

	private static int atMost(int size) {
		return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
	}

	private static int unspecified() {
		return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
	}
}

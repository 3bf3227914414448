/*
 * Robolectric tests of how AspectRatioImageView measures itself. Each test builds the view from an
 * attribute set with fit flags and gives it a ShapeDrawable of a set intrinsic size. It then
 * measures the view with given specs and checks both measured sides. The cases cover the width
 * flag, the height flag, both flags, an ancestor limit, and a drawable with no size.
 */
package com.Velsarel.SibadLagiTampan;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
    /**
     * One activity, set up through its lifecycle, serves as the context and as the host in the
     * ancestor test.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Builds the view in code from attributes instead of a layout file; fit takes the flag names
     * as written in XML.
     */
    private AspectRatioImageView inflate(String fit, int drawableWidth, int drawableHeight)
    {
        AspectRatioImageView view = new AspectRatioImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit).build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(drawableWidth);
        drawable.setIntrinsicHeight(drawableHeight);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void assertMeasured(AspectRatioImageView view, int widthSpec, int heightSpec,
            int width, int height)
    {
        // Measures directly, without a layout pass.
        view.measure(widthSpec, heightSpec);
        assertEquals(width, view.getMeasuredWidth());
        assertEquals(height, view.getMeasuredHeight());
    }

    private static int exactly(int size)
    {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void widthFlagKeepsTheWidthAndDerivesTheHeight()
    {
        // The width of 200 is fixed, and the drawable's 2:1 ratio gives a height of 200 × 50 / 100
        // = 100.
        assertMeasured(inflate("width", 100, 50), exactly(200),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 200, 100);
    }

    @Test
    public void heightFlagKeepsTheHeightAndDerivesTheWidth()
    {
        // The height of 100 is fixed, and the 2:1 ratio gives a width of 200, within the 500
        // allowed.
        assertMeasured(inflate("height", 100, 50),
                MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST), exactly(100), 200, 100);
    }

    @Test
    public void bothFlagsFitTheDrawableInsideTheBox()
    {
        // The 600 × 400 drawable is 3:2. Fitting it into 300 × 300 keeps the width at 300 and
        // gives a height of 300 × 400 / 600 = 200.
        assertMeasured(inflate("width|height", 600, 400), exactly(300), exactly(300), 300, 200);
    }

    @Test
    public void ancestorWithTheGivenIdCapsTheBoxByItsRatio()
    {
        // relativeTo names the ancestor's id, and widthRatio the share of that ancestor's width
        // the view may take.
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, "width|height")
                .addAttribute(R.attr.relativeTo, "@id/contentAdLayout")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.contentAdLayout);
        FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent);
        parent.addView(view);
        // The ancestor gets a 400 × 400 layout inside the activity's content.
        activity.setContentView(ancestor, new FrameLayout.LayoutParams(400, 400));

        // The expected 200 is half of the ancestor's 400 and below the 300 box; the 2:1 drawable
        // then gives a height of 100.
        assertMeasured(view, exactly(300), exactly(300), 200, 100);
    }

    @Test
    public void drawableWithoutIntrinsicSizeMeasuresAsAPlainImageView()
    {
        // An intrinsic size of -1 means none, so the view keeps the exact sizes it was given.
        assertMeasured(inflate("width|height", -1, -1), exactly(120), exactly(80), 120, 80);
    }
}

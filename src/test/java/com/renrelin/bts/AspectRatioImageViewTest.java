/*
 * Measures AspectRatioImageView under Robolectric with a 100x50 picture and checks the size each
 * adjust mode gives. Each test builds the view through measure, which puts it in a 400x400
 * FrameLayout carrying the id that ancestorId names, then measures it with an exact width and an
 * at-most height. The expected sizes follow from the picture's 2:1 ratio, the padding and the
 * widthRatio share of the ancestor's width.
 */
package com.renrelin.bts;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** The view as the README's layout makes it, with a 100x50 drawable, measured in a width x height box. */
    private static AspectRatioImageView measure(String adjust, String widthRatio, int padding, boolean picture,
                                                int width, int height) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust)
                        .addAttribute(R.attr.ancestorId, "@id/recycler")
                        .addAttribute(R.attr.widthRatio, widthRatio).build());
        FrameLayout box = new FrameLayout(RuntimeEnvironment.getApplication());
        box.setId(R.id.recycler);
        box.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        box.addView(view);
        view.setPadding(padding, padding, padding, padding);
        if (picture) {
            ShapeDrawable drawable = new ShapeDrawable();
            drawable.setIntrinsicWidth(100);
            drawable.setIntrinsicHeight(50);
            view.setImageDrawable(drawable);
        }
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void heightFollowsTheWidthByThePicturesRatio() {
        // 280 wide at the 2:1 ratio gives 140 high, well under the 1000 limit.
        AspectRatioImageView view = measure("height", "1.0", 0, true, 280, 1000);
        assertEquals(280, view.getMeasuredWidth());
        assertEquals(140, view.getMeasuredHeight());
    }

    @Test
    public void widthFollowsTheHeightAndBothFitInsideTheBox() {
        // With the height capped at 60 the width becomes 60 x 2 = 120 instead of the 1000 offered.
        AspectRatioImageView wide = measure("width", "1.0", 0, true, 1000, 60);
        assertEquals(120, wide.getMeasuredWidth());
        // 280 wide would need 140 high, above the 100 limit, so the height stays 100 and the width
        // shrinks to 100 x 2 = 200.
        AspectRatioImageView both = measure("height|width", "1.0", 0, true, 280, 100);
        assertEquals(200, both.getMeasuredWidth());
        assertEquals(100, both.getMeasuredHeight());
    }

    @Test
    public void paddingAndTheAncestorBoundTheContent() {
        // 300 less 2 x 10 of padding leaves 280 for the picture, so 140 high plus 20 of padding
        // gives 160.
        AspectRatioImageView padded = measure("height", "1.0", 10, true, 300, 1000);
        assertEquals(160, padded.getMeasuredHeight());
        // Ancestor 400 wide x 0.5 less 20 of padding leaves 180 for the picture.
        AspectRatioImageView bounded = measure("height|width", "0.5", 10, true, 400, 1000);
        // The 180 for the picture plus 20 of padding gives 200 wide; its 90 of height plus 20
        // gives 110.
        assertEquals(200, bounded.getMeasuredWidth());
        assertEquals(110, bounded.getMeasuredHeight());
    }

    @Test
    public void anAncestorIdThatNoAncestorHasLeavesTheSizeToThePicture() {
        AspectRatioImageView view = measure("height", "0.5", 0, true, 280, 1000);
        // Clearing the box's id and hosting it in an activity leaves no ancestor with that id, so
        // the 0.5 ratio is not applied and the height is 140 as with ratio 1.0.
        View box = (View) view.getParent();
        box.setId(View.NO_ID);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(box);
        view.measure(MeasureSpec.makeMeasureSpec(280, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(140, view.getMeasuredHeight());
    }

    @Test
    public void withoutAPictureItMeasuresAsAnImageView() {
        AspectRatioImageView view = measure("height", "1.0", 0, false, 280, 1000);
        assertEquals(280, view.getMeasuredWidth());
        // With no drawable there is no ratio to follow, and the height comes out 0 under the
        // at-most spec.
        assertEquals(0, view.getMeasuredHeight());
    }
}

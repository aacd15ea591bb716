/*
 * Checks two listeners that act on a BottomSheetBehavior. The click listener sets its fixed state
 * and reports the click as handled. The animator listener copies the animated value into the
 * sheet's shape interpolation, but only once a shape is set.
 */
package com.google.android.material.bottomsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.animation.ValueAnimator;
import android.view.View;

import com.google.android.material.shape.MaterialShapeDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BottomSheetListenersTest {
    @Test
    public void clickMovesTheSheetToItsStateAndCountsAsHandled() {
        BottomSheetBehavior<View> behavior = new BottomSheetBehavior<>();
        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        BottomSheetClickListener listener = new BottomSheetClickListener(behavior, BottomSheetBehavior.STATE_EXPANDED);
        // perform gets a null second argument and must still return true.
        assertTrue(listener.perform(new View(RuntimeEnvironment.getApplication()), null));
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, behavior.getState());
    }

    @Test
    public void animatedValuesReachTheSheetsShapeOnlyWhenItHasOne() {
        BottomSheetBehavior<View> behavior = new BottomSheetBehavior<>();
        BottomSheetAnimatorListener listener = new BottomSheetAnimatorListener(behavior);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setCurrentFraction(0.25f);
        // No shape drawable is set yet, so this call must simply not throw.
        listener.onAnimationUpdate(animator);

        MaterialShapeDrawable shape = new MaterialShapeDrawable();
        // The field is private, so the test sets it by reflection. The expected interpolation is
        // 0.25, the current value of ofFloat(0, 1).
        ReflectionHelpers.setField(behavior, "materialShapeDrawable", shape);
        listener.onAnimationUpdate(animator);
        assertEquals((float) animator.getAnimatedValue(), shape.getInterpolation(), 0.001f);
    }
}

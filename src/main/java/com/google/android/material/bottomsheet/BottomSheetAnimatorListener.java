/*
 * Forwards each animation frame's value to the bottom sheet's shape drawable as its interpolation,
 * so the sheet's shape follows the running animator.
 */
package com.google.android.material.bottomsheet;

import android.animation.ValueAnimator;

import com.google.android.material.shape.MaterialShapeDrawable;

public final class BottomSheetAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
    public final BottomSheetBehavior bottomSheet;

    public BottomSheetAnimatorListener(BottomSheetBehavior behavior) {
        this.bottomSheet = behavior;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        // The cast assumes a float-valued animator; an animator built with int values would throw
        // ClassCastException here.
        float value = (float) animator.getAnimatedValue();
        MaterialShapeDrawable shapeDrawable = this.bottomSheet.getMaterialShapeDrawable();
        // The shape drawable may be unset, in which case the frame is ignored.
        if (shapeDrawable != null) shapeDrawable.setInterpolation(value);
    }
}

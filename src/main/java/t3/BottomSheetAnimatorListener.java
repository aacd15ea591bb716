package t3;

import android.animation.ValueAnimator;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import l4.f_2;

public final class BottomSheetAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
    public final BottomSheetBehavior bottomSheet;

    public BottomSheetAnimatorListener(BottomSheetBehavior behavior) {
        this.bottomSheet = behavior;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        // The cast only holds for an animator that produces float values; any other animator
        // throws ClassCastException here.
        float value = (float) animator.getAnimatedValue();
        f_2 bottomSheetCallback = this.bottomSheet.h_3;
        // The callback may be unset, in which case the frame is ignored.
        if (bottomSheetCallback != null) bottomSheetCallback.p(value);
    }
}

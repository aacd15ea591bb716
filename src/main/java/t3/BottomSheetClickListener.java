package t3;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import m0.f_2;

public final class BottomSheetClickListener implements f_2 {
    public final BottomSheetBehavior bottomSheetBehavior;
    public final int targetState;

    public BottomSheetClickListener(BottomSheetBehavior bottomSheetBehavior, int targetState) {
        this.bottomSheetBehavior = bottomSheetBehavior;
        this.targetState = targetState;
    }

    /**
     * Asks the behavior to move to targetState and returns true so the action counts as handled.
     */
    @Override
    public final boolean a(View view) {
        this.bottomSheetBehavior.B(this.targetState);
        return true;
    }
}

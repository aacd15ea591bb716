/*
 * Accessibility command that moves a bottom sheet to a state fixed at construction, so each
 * action, such as expand or collapse, gets its own instance.
 */
package com.google.android.material.bottomsheet;

import android.view.View;

import androidx.core.view.accessibility.AccessibilityViewCommand;

public final class BottomSheetClickListener implements AccessibilityViewCommand {
    public final BottomSheetBehavior bottomSheetBehavior;
    public final int targetState;

    public BottomSheetClickListener(BottomSheetBehavior bottomSheetBehavior, int targetState) {
        this.bottomSheetBehavior = bottomSheetBehavior;
        this.targetState = targetState;
    }

    @Override
    public final boolean perform(View view, CommandArguments arguments) {
        this.bottomSheetBehavior.setState(this.targetState);
        // Always reports the command as handled, whatever the arguments.
        return true;
    }
}

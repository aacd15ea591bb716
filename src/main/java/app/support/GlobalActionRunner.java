/*
 * Runnable that asks the given accessibility service to perform the system take-screenshot global
 * action when run; the boolean result is ignored.
 */
package app.support;

import android.accessibilityservice.AccessibilityService;

import torretec.trieu.assistant.AccessService;

public final class GlobalActionRunner implements Runnable {
    public final AccessService service;

    public GlobalActionRunner(AccessService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_TAKE_SCREENSHOT);
    }
}

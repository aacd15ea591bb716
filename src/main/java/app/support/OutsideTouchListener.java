/*
 * Touch listener that reacts only to ACTION_OUTSIDE, which a window receives for touches beyond
 * its bounds when it watches for them, by calling showButton on the service and consuming the
 * event. Every other event returns false and is passed on.
 */
package app.support;

import android.view.MotionEvent;
import android.view.View;

import java.util.Objects;

import torretec.trieu.assistant.TouchService;

public final class OutsideTouchListener implements View.OnTouchListener {
    public final TouchService service;

    public OutsideTouchListener(TouchService service) {
        this.service = service;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        Objects.requireNonNull(service);
        boolean consumed = false;
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            service.showButton();
            consumed = true;
        }
        return consumed;
    }
}

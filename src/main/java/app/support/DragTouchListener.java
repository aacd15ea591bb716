package app.support;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.Timer;

import torretec.trieu.assistant.TouchService;

public final class DragTouchListener implements View.OnTouchListener {
    public final TouchService service;
    public Timer timer;

    public DragTouchListener(TouchService service) {
        this.service = service;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // The gesture detector sees every event first. If it consumes one, the drag logic is
        // skipped and true is returned.
        boolean gestureHandled = service.gestureDetector.onTouchEvent(event);
        boolean consumed = true;
        if (!gestureHandled) {
            // Other actions the detector leaves return false.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                WindowManager.LayoutParams layoutParams = service.buttonLayoutParams;
                if (layoutParams != null) {
                    // On release, slide the button to the nearest screen edge over 300 ms
                    service.snapTimeLeft = 300;
                    int x = layoutParams.x;
                    int halfWidth = service.buttonHalfWidth;
                    int screenWidth = service.screenWidth;
                    // Compares the button's centre with the screen's middle to choose the nearer
                    // edge.
                    if (x + halfWidth <= screenWidth / 2) {
                        service.snapToLeft = true;
                        // Step per 10 ms tick is the distance divided over 30 ticks. For example,
                        // x = 150 gives 5 px.
                        service.snapStep = (x * 10) / 300;
                    } else {
                        service.snapToLeft = false;
                        // Distance to the right edge excludes the full button width. For example,
                        // (1080 - 600 - 120) * 10 / 300 = 12 px.
                        service.snapStep = ((screenWidth - x - halfWidth * 2) * 10) / 300;
                    }
                    // Each release gets a fresh timer, and the task cancels it when the snap ends.
                    // A snap still running is cancelled first, so only one timer moves the button.
                    if (timer != null) {
                        timer.cancel();
                    }
                    timer = new Timer();
                    timer.schedule(new SnapToEdgeTask(service, timer), 10L, 10L);
                }
            } else {
                consumed = false;
            }
        }
        return consumed;
    }
}

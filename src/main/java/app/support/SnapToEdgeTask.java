/*
 * Timer task run every 10 ms to slide the floating button toward a screen edge. Each tick shifts
 * buttonLayoutParams.x by snapStep and posts message 100 to the service handler, so the window
 * itself is moved on the handler's thread. When snapTimeLeft reaches zero it sets x exactly on the
 * edge and cancels its own timer.
 */
package app.support;

import java.util.Timer;
import java.util.TimerTask;

import torretec.trieu.assistant.TouchService;

public final class SnapToEdgeTask extends TimerTask {
    public final TouchService service;
    public final Timer timer;

    public SnapToEdgeTask(TouchService service, Timer timer) {
        this.service = service;
        this.timer = timer;
    }

    @Override
    public final void run() {
        int timeLeft = service.snapTimeLeft;
        if (timeLeft > 0) {
            // Move one step toward the edge every tick
            int remaining = timeLeft - 10;
            service.snapTimeLeft = remaining;
            if (service.snapToLeft) {
                service.buttonLayoutParams.x = service.buttonLayoutParams.x - service.snapStep;
            } else {
                service.buttonLayoutParams.x = service.buttonLayoutParams.x + service.snapStep;
            }
            service.handler.obtainMessage(100).sendToTarget();
            return;
        }
        // Time is up: place the button exactly on the edge and stop
        if (service.snapToLeft) {
            // Setting x exactly here also absorbs any remainder lost when snapStep was rounded
            // down.
            service.buttonLayoutParams.x = 0;
        } else {
            service.buttonLayoutParams.x = service.screenWidth - (service.buttonHalfWidth * 2);
        }
        service.handler.obtainMessage(100).sendToTarget();
        timer.cancel();
    }
}

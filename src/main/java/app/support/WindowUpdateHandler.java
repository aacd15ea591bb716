/*
 * Handler on the given looper that, for message 100, applies buttonLayoutParams to the button
 * window and records the new x and y in savedX and savedY. Nothing is applied or saved while
 * buttonShown is false.
 */
package app.support;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import torretec.trieu.assistant.TouchService;

public final class WindowUpdateHandler extends Handler {
    public final TouchService service;

    public WindowUpdateHandler(TouchService service, Looper looper) {
        super(looper);
        this.service = service;
    }

    @Override
    public final void handleMessage(Message message) {
        if (message.what == 100) {
            if (service.buttonShown) {
                service.windowManager.updateViewLayout(service.buttonLayout, service.buttonLayoutParams);
                service.savedX = service.buttonLayoutParams.x;
                service.savedY = service.buttonLayoutParams.y;
            }
        }
        // Every message, including 100, is then passed to the base Handler, which does nothing
        // with it.
        super.handleMessage(message);
    }
}

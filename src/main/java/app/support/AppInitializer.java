package app.support;

import callbacks.InitCallback;

import torretec.trieu.assistant.App;

/**
 * Holds no state, so the single shared instance serves every caller.
 */
public final class AppInitializer implements InitCallback {
    public static final AppInitializer instance = new AppInitializer();

    @Override
    public final void onAppInit() {
        int i = App.initialState;
    }
}

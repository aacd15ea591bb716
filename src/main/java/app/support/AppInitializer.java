/*
 * Supplies one shared InitCallback instance whose onAppInit returns without doing anything.
 */
package app.support;

import callbacks.InitCallback;

public final class AppInitializer implements InitCallback {
    public static final AppInitializer instance = new AppInitializer();

    @Override
    public final void onAppInit() {
    }
}

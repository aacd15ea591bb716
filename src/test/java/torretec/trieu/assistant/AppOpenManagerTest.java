/*
 * Drives AppOpenManager through the app's real start. App.onCreate registers it, activity
 * callbacks track the current activity, and process start and stop from ProcessLifecycleOwner load
 * and show the ad. The second test sets loadTime by hand to check the two-hour freshness rule, and
 * calls the load and show callbacks directly.
 */
package torretec.trieu.assistant;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.google.android.gms.ads.interstitial.InterstitialAd;

import adbase.AdLoadError;
import adbase.AdShowError;

@RunWith(RobolectricTestRunner.class)
public class AppOpenManagerTest {
    private Application app;

    @Before
    public void setUp() {
        app = Host.reset();
    }

    /** The manager that App.onCreate registered for this application's activity callbacks. */
    private AppOpenManager registeredManager() {
        // Reads the framework Application's private callback list by reflection. Returns the first
        // AppOpenManager in it, or null if App registered none.
        List<?> callbacks = ReflectionHelpers.getField(app, "mActivityLifecycleCallbacks");
        for (Object callback : callbacks) {
            if (callback instanceof AppOpenManager) return (AppOpenManager) callback;
        }
        return null;
    }

    @Test
    public void appStartRegistersTheManagerThatShowsAnAdWhenTheAppComesBack() {
        AppOpenManager manager = registeredManager();
        assertNotNull(manager);
        assertSame(app, manager.app);
        // The host creates the manifest's lifecycle provider; Robolectric leaves that to its caller.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // setup runs create, start and resume, and idling lets the first ad load finish.
        ShadowLooper.idleMainLooper();
        assertSame(controller.get(), manager.currentActivity);
        InterstitialAd first = manager.appOpenAd;
        assertNotNull(first);
        assertTrue(manager.isAdAvailable());

        // Android counts the app as in the background 700 ms after its last activity pauses.
        controller.pause();
        // One second passes the 700 ms delay, so the process stop is dispatched before start
        // brings the app back and triggers the show.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        controller.stop().start();
        // Shown in the current activity and dismissed at once by the stand-in: used up, the next is asked for.
        assertNull(manager.appOpenAd);
        assertFalse(AppOpenManager.isShowingAd);
        // Idling runs the reload requested after the dismissal.
        ShadowLooper.idleMainLooper();
        assertNotNull(manager.appOpenAd);
        assertNotSame(first, manager.appOpenAd);
        controller.resume().pause().stop().destroy();
        assertNull(manager.currentActivity);
    }

    @Test
    public void anAdIsFreshForTwoHoursAndAFailedShowOnlyResetsTheFlag() {
        AppOpenManager manager = registeredManager();
        manager.onStart(ProcessLifecycleOwner.get());
        ShadowLooper.idleMainLooper();
        InterstitialAd ad = manager.appOpenAd;
        assertNotNull(ad);

        // 2 * 3600000 ms is two hours. An ad loaded one minute short of that is still fresh, so
        // loadAd keeps it.
        manager.loadTime = new Date().getTime() - 2 * 3600000L + 60000;
        manager.loadAd();
        ShadowLooper.idleMainLooper();
        assertSame(ad, manager.appOpenAd);
        // One millisecond past two hours the ad counts as stale, and the next loadAd replaces it.
        manager.loadTime = new Date().getTime() - 2 * 3600000L - 1;
        assertFalse(manager.isAdAvailable());
        manager.loadAd();
        ShadowLooper.idleMainLooper();
        assertNotSame(ad, manager.appOpenAd);
        assertTrue(manager.isAdAvailable());

        ad = manager.appOpenAd;
        AppOpenManager.isShowingAd = true;
        // While isShowingAd is set, a return to the foreground neither shows nor replaces the ad.
        manager.onStart(ProcessLifecycleOwner.get());
        assertSame(ad, manager.appOpenAd);
        manager.fullScreenCallback.onAdFailedToShowFullScreenContent(new AdShowError("not shown"));
        assertFalse(AppOpenManager.isShowingAd);
        assertSame(ad, manager.appOpenAd);

        // A failed load clears the ad, so isAdAvailable turns false.
        manager.loadCallback.onAdFailedToLoad(new AdLoadError("no fill"));
        assertNull(manager.appOpenAd);
        assertFalse(manager.isAdAvailable());
    }
}

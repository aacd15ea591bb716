package torretec.trieu.assistant;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import androidx.fragment.app.r_2;
import androidx.lifecycle.b_2;
import androidx.lifecycle.s_2;

import d3.cq;
import d3.h70;
import d3.hl;
import d3.iz;
import d3.lr;
import d3.q70;
import d3.sp;

import e2.b4_2;
import e2.f2_2;
import e2.f_2;
import e2.i0_2;
import e2.k_2;
import e2.n;
import e2.u3_2;
import e2.v3_2;

import java.util.Date;

import v2.m_2;

import x1.e_2;
import x1.j_2;

import z1.a_2;

/**
 * Shows an app open ad when c runs, preloads the next one, and tracks the current activity to show
 * it in.
 */
public class AppOpenManager implements b_2, Application.ActivityLifecycleCallbacks {

    private static final String TAG = "TOUCH/AppOpen";
    public a_2 appOpenAd = null;
    public a_2.a_3 loadCallback;
    public final App app;
    /**
     * Static, so it is shared across all instances and stops a second show while one ad is on
     * screen.
     */
    public static boolean isShowingAd = false;

    public long loadTime = 0;
    public Activity currentActivity;
    public r_2 fullScreenCallback;

    public AppOpenManager(App app) {
        this.fullScreenCallback = new r_2() {
            @Override
            public void h() {
                // The shown ad is used up. Clear it so it is never shown twice, then request a
                // fresh one.
                Log.d(TAG, "Dismiss");
                AppOpenManager.this.appOpenAd = null;
                isShowingAd = false;
                loadAd();
            }

            @Override
            public void j(x1.a_2 adError) {
                Log.d(TAG, "Show error: " + adError.toString());
                // Only the flag is reset. The ad stays loaded, so the next c call may try it
                // again.
                isShowingAd = false;
            }

            @Override
            public void l() {
                Log.d(TAG, "Show");
                isShowingAd = true;
            }
        };

        this.loadCallback = new a_2.a_3() {
            @Override
            public void k(Object o) {
                a_2 ad = (a_2) o;
                Log.d(TAG, "Oke");

                AppOpenManager.this.appOpenAd = ad;
                // Load time is stamped for the two-hour freshness check in isAdAvailable.
                AppOpenManager.this.loadTime = new Date().getTime();
            }

            @Override
            public void i(j_2 loadAdError) {
                Log.d(TAG, "fail." + loadAdError.toString());
                // A failed load leaves nothing to show, so isAdAvailable is false until a later
                // load works.
                AppOpenManager.this.appOpenAd = null;
            }
        };

        this.app = app;
        app.registerActivityLifecycleCallbacks(this);
        // Registers this object as a lifecycle observer so c gets called.
        s_2.p.m.a(this);
    }

    @Override
    public void c() {
        // Shows only when no ad is already on screen and a fresh ad is loaded. Otherwise it
        // requests one for next time.
        if(!isShowingAd && isAdAvailable()) {
            Log.d(TAG, "Will show");
            appOpenAd.a(fullScreenCallback);
            appOpenAd.b(currentActivity);
        } else {
            Log.d(TAG, "Can not show");
            loadAd();
        }

        Log.d(TAG, "onStart");
    }

    /**
     * Requests one app open ad. The result arrives through loadCallback, which stores it or clears
     * it.
     */
    public void loadAd() {
        // Do not load an ad while an unused one is still fresh.
        if (isAdAvailable()) {
            return;
        }

        e_2.a_2 requestBuilder = new e_2.a_2();
        e_2 request = new e_2(requestBuilder);
        App context = this.app;
        a_2.a_3 callback = this.loadCallback;
        // Preconditions: the context must not be null and the call must be on the main thread.
        m_2.g(context, "Context cannot be null.");
        m_2.c("#008 Must be called on the main UI thread.");
        cq.c(context);
        // When both flags are set, the load is handed to an executor instead.
        if ((Boolean) lr.d.e()) {
            sp flag = cq.E7;
            if ((Boolean) n.d.c.a(flag)) {
                h70.b.execute(new z1.b_2(context, request, callback));
                return;
            }
        }
        f2_2 requestData = request.a;
        iz creator = new iz();
        u3_2 converter = u3_2.a;
        try {
            v3_2 size = v3_2.c();
            k_2 factory = e2.m_2.f.b;
            // When no loader comes back, no request is sent and loadCallback is never invoked.
            i0_2 loader = (i0_2) new f_2(factory, context, size, "ca-app-pub-0000000000000000/0000000000", creator).d(context, false);
            b4_2 options = new b4_2(1);
            if (loader != null) {
                loader.l3(options);
                loader.L2(new hl(callback, "ca-app-pub-0000000000000000/0000000000"));
                loader.h2(converter.a(context, requestData));
            }
        } catch (RemoteException e) {
            // The failure is only logged. Neither callback runs, so appOpenAd keeps its previous
            // value.
            q70.i("#007 Could not call remote method.", e);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Cleared so a destroyed activity is not held or used to show an ad.
        currentActivity = null;
    }


    public boolean isAdAvailable() {
        // Fresh means loaded less than 2 * 3,600,000 ms ago, which is 7,200,000 ms or two hours.
        return appOpenAd != null && (new Date().getTime() - loadTime < 2 * 3600000L);
    }
}

/*
 * Checks Api and its ClientBuilder. The constructor keeps the name and builder it is given. A
 * builder that overrides nothing throws UnsupportedOperationException from both build methods.
 * buildClientLegacy hands its six arguments unchanged to buildClient.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    /**
     * No-op callbacks: only their identity matters, checked by assertSame.
     */
    private static final GoogleApiClient.ConnectionCallbacks CALLBACKS = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle bundle) {
        }

        @Override
        public void onConnectionSuspended(int cause) {
        }
    };
    private static final GoogleApiClient.OnConnectionFailedListener FAILED = result -> {
    };

    @Test
    public void aBuilderThatDoesNotBuildThrowsAndTheLegacyOverloadForwards() {
        // Overrides nothing, so both calls below reach the base class behaviour.
        Api.ClientBuilder<Api.AnyClient, Api.ApiOptions.NoOptions> plain = new Api.ClientBuilder<Api.AnyClient, Api.ApiOptions.NoOptions>() {
        };
        Api<Api.ApiOptions.NoOptions> api = new Api<>("Plain.API", plain, new Api.ClientKey<>());
        assertEquals("Plain.API", api.name);
        assertSame(plain, api.clientBuilder);
        Context context = RuntimeEnvironment.getApplication();
        Looper looper = Looper.getMainLooper();
        assertThrows(UnsupportedOperationException.class,
                () -> plain.buildClient(context, looper, null, Api.ApiOptions.NO_OPTIONS, CALLBACKS, FAILED));
        assertThrows(UnsupportedOperationException.class,
                () -> plain.buildClientLegacy(context, looper, null, Api.ApiOptions.NO_OPTIONS, CALLBACKS, FAILED));

        // The anonymous builder cannot assign locals, so it copies its arguments into this
        // effectively final array.
        Object[] received = new Object[6];
        Api.ClientBuilder<Api.AnyClient, Api.ApiOptions.NoOptions> building = new Api.ClientBuilder<Api.AnyClient, Api.ApiOptions.NoOptions>() {
            @Override
            public Api.AnyClient buildClient(Context c, Looper l, ClientSettings s, Api.ApiOptions.NoOptions o,
                                             ConnectionCallbacks cb, OnConnectionFailedListener f) {
                Object[] args = {c, l, s, o, cb, f};
                System.arraycopy(args, 0, received, 0, 6);
                // The returned client is not checked; only the received arguments matter.
                return null;
            }
        };
        building.buildClientLegacy(context, looper, null, Api.ApiOptions.NO_OPTIONS, CALLBACKS, FAILED);
        Object[] expected = {context, looper, null, Api.ApiOptions.NO_OPTIONS, CALLBACKS, FAILED};
        // assertSame per slot checks both the order and the identity of the forwarded arguments,
        // including the null ClientSettings.
        for (int i = 0; i < 6; i++) assertSame(expected[i], received[i]);
    }
}

package app.api;

import android.accounts.Account;
import android.content.Context;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.util.Set;

/**
 * Pairs an API name with the builder that creates its clients.
 *
 * @param <O> the API's options type
 */
public final class Api<O extends Api.ApiOptions> {

    /**
     * Builder given to the constructor; Api keeps it so clients of this API can be built later.
     */
    public final ClientBuilder<?, O> clientBuilder;
    public final String name;

    /**
     * Builds clients of type {@code T} for an API.
     *
     * @param <T> The type of the client built by this builder.
     * @param <O> The type of options the service accepts for this configuration.
     */
    public static abstract class ClientBuilder<T extends AnyClient, O> extends BaseClientBuilder<T, O> {

        /**
         * Builds a client. The default implementation throws, so subclasses must override it.
         */
        public T buildClient(Context context, Looper looper, ClientSettings clientSettings, O apiOptions, ConnectionCallbacks callbacks, OnConnectionFailedListener onFailedListener) {
            throw new UnsupportedOperationException("buildClient must be implemented");
        }

        /**
         * Older overload that forwards to {@link #buildClient}.
         */
        @Deprecated
        public T buildClientLegacy(Context context, Looper looper, ClientSettings clientSettings, O apiOptions, GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener onFailedListener) {
            // Passes everything straight to buildClient, so unless a subclass overrides
            // buildClient this throws as well.
            return buildClient(context, looper, clientSettings, apiOptions, callbacks, onFailedListener);
        }
    }

    public static abstract class BaseClientBuilder<T, O> {
    }

    public static class AnyClientKey<C> {

    }
    public static final class ClientKey<C extends AnyClient> extends AnyClientKey<C> {
    }

    public static interface ApiOptions {
        /**
         * One shared instance for APIs that take no options.
         */
        NoOptions NO_OPTIONS = new NoOptions();

        public static final class NoOptions implements ApiOptions {
            public NoOptions() {
            }
        }

        /**
         * Options for APIs that need the signed-in Google account to build a client.
         */
        public static interface HasGoogleSignInAccountOptions extends ApiOptions {
            public GoogleSignInAccount getGoogleSignInAccount();
        }
        /**
         * Options for APIs that need a plain Android account to build a client.
         */
        public static interface HasAccountOptions extends ApiOptions {
            public Account getAccount();
        }
    }
    /**
     * Contract every client built by a ClientBuilder must meet: connection state, feature and
     * scope needs, and connect and disconnect calls.
     */
    public interface AnyClient {
        boolean isConnected();

        int getMinApkVersion();

        Feature[] getAvailableFeatures();

        boolean requiresSignIn();

        String getEndpointPackageName();

        String getAttributionTag();

        boolean isConnecting();

        Set<Scope> getRequiredScopes();

        void disconnect(String reason);

        void checkAvailability(BaseGmsClient.SignOutCallbacks listener);

        void connect(BaseGmsClient.ConnectionProgressReportCallbacks listener);

        boolean isAccountRequired();

        void getRemoteService(IAccountAccessor accessor, Set<Scope> scopes);
    }



    /**
     * The shared type C makes the builder and the key refer to the same client type.
     */
    public <C extends Api.AnyClient> Api(String name, ClientBuilder<C, O> builder, ClientKey<C> key) {
        this.name = name;
        clientBuilder = builder;
    }
}

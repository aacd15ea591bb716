// Stand-in for Play services' ads SDK, which is not served here: told when the SDK is ready.
package callbacks;

public interface InitCallback {
    void onAppInit();
}

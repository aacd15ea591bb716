// Stand-in for Play services' ads SDK, which is not served here: why an ad did not load.
package adbase;

public final class AdLoadError {
    public final String message;

    public AdLoadError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}

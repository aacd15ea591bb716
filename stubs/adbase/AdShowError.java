// Stand-in for Play services' ads SDK, which is not served here: why an ad could not be shown.
package adbase;

public final class AdShowError {
    public final String message;

    public AdShowError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}

// Stand-in for Play services' ads SDK, which is not served here: the full-screen ad callback,
// under the name the app's code uses. h() dismissed, j(error) failed to show, l() shown.
package androidx.fragment.app;

import adbase.AdShowError;

public abstract class r_2 {
    public void h() {
    }

    public void j(AdShowError error) {
    }

    public void l() {
    }
}

/*
 * Exposes the Status that describes how an operation ended.
 */
package app.api;

import com.google.android.gms.common.api.Status;

public interface Result {
    Status getStatus();
}

/*
 * Device admin receiver that supplies the warning text shown when the user asks to disable admin
 * rights. It shows a long toast, prefixed with the app name, when admin is enabled or disabled.
 */
package torretec.trieu.assistant;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class AdminReceiver extends DeviceAdminReceiver {

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        // The returned text is shown to the user as the warning in the disable confirmation.
        return context.getString(R.string.popup_deny_permission);
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        Toast.makeText(context, context.getString(R.string.app_name) + ": " + context.getString(R.string.turn_off_permission), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        Toast.makeText(context, context.getString(R.string.app_name) + ": " + context.getString(R.string.thank_for_permission_admin), Toast.LENGTH_LONG).show();
    }
}

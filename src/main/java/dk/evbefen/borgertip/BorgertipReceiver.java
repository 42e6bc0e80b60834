package dk.evbefen.borgertip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands every broadcast it gets to BorgertipService, tagged with the TRY_UPLOAD category.
 */
public class BorgertipReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Start a new intent and boot the service to try and upload
        Intent service = new Intent(context, BorgertipService.class);
        service.addCategory("dk.evbefen.borgertip.TRY_UPLOAD");
        context.startService(service);
    }
}

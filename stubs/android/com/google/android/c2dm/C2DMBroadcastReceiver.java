package com.google.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the C2DM client library's broadcast receiver: the push service's REGISTRATION and
 * RECEIVE broadcasts reach the app here, and each is handed on, as it came, to the app's
 * C2DMBaseReceiver service, C2DMReceiver in the app's package.
 */
public class C2DMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setClassName(context.getPackageName(), context.getPackageName() + ".C2DMReceiver");
        context.startService(service);
    }
}

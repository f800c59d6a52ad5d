/*
 * Restarts the app once a newly installed package is in place: each broadcast carries an expected
 * APK hash, and the receiver compares it with the installed one. On a match, it cancels the
 * matching pending broadcast and relaunches the launcher activity.
 */
package com.torveria.android;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class NinjaReceiver extends BroadcastReceiver {

	@Override
    public void onReceive(Context context, Intent intent) {
		Log.e("PUSHLINK", "NINJA - NinjaReceiver called...");
		
		String hash = intent.getStringExtra("hash");
		
		HashHandler oHashHandler = new HashHandler(context);
		
		// On a mismatch the new package is not installed yet, so it returns and waits for a later
		// broadcast.
		if(!hash.equals(oHashHandler.getCurrentInstalledApkHash())){
			Log.e("PUSHLINK", "NINJA - waiting for the new package installation...");
			return;
		}
		
		// cancel the pending broadcast
		PendingIntent oPendingIntent = PendingIntent.getBroadcast(context, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_CANCEL_CURRENT);
		// Cancelling stops further deliveries of any broadcast scheduled with an equal intent.
		oPendingIntent.cancel();
		
		Log.e("PUSHLINK", "NINJA - Restarting application...");

		Intent oRebootIntent = context.getPackageManager().getLaunchIntentForPackage( context.getPackageName());
		// Clears activities above the launcher activity if it is already in the task.
		oRebootIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(oRebootIntent);

    }
	
}

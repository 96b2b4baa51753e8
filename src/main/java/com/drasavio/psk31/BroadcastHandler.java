/*
 * Handles only headset plug broadcasts: it reads the plug state, device name and microphone flag
 * from the intent extras and passes them to String.format.
 */
package com.drasavio.psk31;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class BroadcastHandler extends BroadcastReceiver {
	
	public void onReceive(Context context, Intent intent) {
		// Any other broadcast action is ignored.
		if (intent.getAction().equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)) {
			String scheme = intent.getDataString();
			Bundle extraData = intent.getExtras();
			Object st = extraData.get("state");
			String nm = intent.getStringExtra("name");
			Object mic = extraData.get("microphone");
			String.format("st=%s, nm=%s, mic=%s", st, nm, mic);
		}
	}

}

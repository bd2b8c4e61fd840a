/*
 * A Runnable for one Audio488915 screen that ends a failed track info request.
 */
package com.ixvelia.ringtonewallpaperfreefire;

import android.widget.Toast;

final class Audio488915_TrackInfoFailed implements Runnable {

	final Audio488915 activity;

	Audio488915_TrackInfoFailed(final Audio488915 activity) {
		this.activity = activity;
	}

	/**
	 * Failure path that closes dialog 3 and shows a long toast instead of an info dialog.
	 */
	@Override
	public final void run() {
		activity.removeDialog(3);
		// It sets no track info field, infoTask or pendingItem, unlike the two paths that show
		// dialog 2.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

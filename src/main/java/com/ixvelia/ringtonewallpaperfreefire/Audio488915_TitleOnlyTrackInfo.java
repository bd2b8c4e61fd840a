/*
 * A Runnable bound to one Audio488915 screen and one AudioItem; running it ends any info request
 * and opens the track info dialog from the item alone.
 */
package com.ixvelia.ringtonewallpaperfreefire;

final class Audio488915_TitleOnlyTrackInfo implements Runnable {

	final Audio488915 activity;

	final AudioItem item;

	Audio488915_TitleOnlyTrackInfo(Audio488915 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Fallback that shows dialog 2 with only the item's title and description, leaving the fields
	 * a TrackInfo would fill blank.
	 */
	@Override
	public final void run() {
		// removeDialog, unlike dismissDialog, drops the managed dialog, so a later showDialog(3)
		// builds it afresh.
		activity.removeDialog(3);
		activity.infoTask = null;

		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		// Reset so the dialog does not open at the previous track's scroll offset.
		activity.trackInfoScrollY = 0;

		// Set before showDialog(2), so the flag already reads true while the dialog is built.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}

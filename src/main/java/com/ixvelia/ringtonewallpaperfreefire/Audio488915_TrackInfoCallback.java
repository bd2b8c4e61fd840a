/*
 * The TrackInfoCallback for one Audio488915 screen and one AudioItem: when the track info arrives,
 * it copies it into the screen's dialog fields.
 */
package com.ixvelia.ringtonewallpaperfreefire;

final class Audio488915_TrackInfoCallback implements TrackInfoCallback {

	final Audio488915 activity;

	final AudioItem item;

	Audio488915_TrackInfoCallback(final Audio488915 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Closes dialog 3, fills the track info fields and shows dialog 2. A null TrackInfo leaves
	 * artist, album and year blank, while title and description still come from the item.
	 */
	@Override
	public final void onTrackInfo(TrackInfo t) {
		// Runs first, so dialog 3 is closed and infoTask cleared whatever TrackInfo brings.
		activity.removeDialog(3);
		activity.infoTask = null;

		// use track info if returned, else empty details
		activity.trackInfoTitle = item.title;
		if (t != null) {
			activity.trackInfoArtist = t.artist;
			activity.trackInfoAlbum = t.album;
			activity.trackInfoYear = t.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The shoutcast text is always blank on this path.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;

		activity.showingTrackInfo = true;
		// pendingItem is cleared only after the fields are filled, and showDialog(2) comes last so
		// the dialog reads the finished fields.
		activity.pendingItem = null;
		activity.showDialog(2);
	}
}

/*
 * Carries a MetadataTask's result back to one Audio488915 screen for the one AudioItem it was made
 * for.
 */
package com.ixvelia.ringtonewallpaperfreefire;

/**
 * Metadata listener for one item. Return codes -3 and -1 keep the reason text in lastBadHtml, and
 * any other error is ignored.
 */
final class Audio488915_MetadataListener implements MetadataTask.Listener {

	final Audio488915 activity;

	final AudioItem item;

	Audio488915_MetadataListener(Audio488915 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamInfo track) {
		// The stored item goes along with the tags, so the screen knows which track they belong
		// to.
		activity.showTrackInfoDialog(item, track);
	}

	@Override
	public final void onError(String reason, int retCode) {
		switch (retCode) {
		case -3:
		case -1:
			activity.lastBadHtml = reason;
			break;
		// Any other code leaves lastBadHtml unchanged.
		default:
			break;
		}
	}
}

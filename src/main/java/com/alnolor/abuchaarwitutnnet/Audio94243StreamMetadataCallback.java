/*
 * Ties one AudioItem to its Audio94243 screen so that a finished stream lookup shows that item's
 * info. updateId is ignored, and an error never reaches the user from here.
 */
package com.alnolor.abuchaarwitutnnet;

/**
 * Passes stream metadata on to Audio94243 for display.
 */
final class Audio94243StreamMetadataCallback implements TrackInfoTaskCallbacks {final Audio94243 owner;
	final AudioItem item;

	Audio94243StreamMetadataCallback (final Audio94243 owner, final AudioItem item) {
		this.owner = owner; this.item = item;
	}

	@Override
	public final void onDoneGettingTrackInfo(int updateId, MediaInfo mediaInfo) {
		owner.showTrackInfo(item, mediaInfo);
	}

	@Override
	public final void onMetadataError(String error, int errorType) {
		switch (errorType) {
			// Only error types -3 and -1 keep the error text; all others are dropped.
			case -3:
			case -1:
				owner.lastBadHtml = error;
				break;

			default:
				break;
		}
	}
}

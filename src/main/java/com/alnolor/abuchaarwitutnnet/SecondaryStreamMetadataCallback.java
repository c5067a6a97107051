/*
 * Ties one track-info lookup to the Audio94245 screen and the track it was started for, so the
 * result reaches the screen together with that track.
 */
package com.alnolor.abuchaarwitutnnet;

// Passes the metadata fetched for an item to the activity and keeps the status text on error codes -3 and -1.

final class SecondaryStreamMetadataCallback implements TrackInfoTaskCallbacks {
	final Audio94245 activity;

	final AudioItem item;

	SecondaryStreamMetadataCallback(Audio94245 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onDoneGettingTrackInfo(int updateId, MediaInfo result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onMetadataError(String status, int errorCode) {
		// Other codes, such as -2 from TrackInfoTask, leave lastBadHtml as it is.
		switch (errorCode) {
			case -3:
			case -1:
				activity.lastBadHtml = status;
		}
	}
}

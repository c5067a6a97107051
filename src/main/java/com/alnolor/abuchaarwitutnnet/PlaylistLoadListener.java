package com.alnolor.abuchaarwitutnnet;

// Passes the metadata fetched for an item to the activity and keeps the status text on error codes -3 and -1.
final class PlaylistLoadListener implements IcecastMetadataTask.Callback {
	final Audio94244 activity;

	final AudioItem item;

	PlaylistLoadListener(Audio94244 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(MediaInfo result) {
		activity.playStation(item, result);
	}

	@Override
	public final void onStatusChanged(String status, int errorCode) {
		switch (errorCode) {
			case -3:
			case -1:
				activity.lastHtml = status;
		}
	}
}

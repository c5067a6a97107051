package com.alnolor.abuchaarwitutnnet;

// Passes the metadata fetched for an item to the activity and keeps the status text on error codes -3 and -1.

final class SecondaryPlaylistLoadListener implements IcecastMetadataTask.Callback {
	final Audio94245 activity;

	final AudioItem item;

	SecondaryPlaylistLoadListener(Audio94245 activity, AudioItem item) {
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

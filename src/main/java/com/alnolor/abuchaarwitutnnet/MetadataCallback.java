package com.alnolor.abuchaarwitutnnet;

final class MetadataCallback implements TrackInfoTaskCallbacks {
	final Audio94246 audio;
	final AudioItem item;
	
	MetadataCallback(Audio94246 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onDoneGettingTrackInfo(int updateId, MediaInfo metadata) {
		audio.onMetadataExtracted(item, metadata);
	}
    
	@Override
	public final void onMetadataError(String html, int status) {
		// Only statuses -3 and -1 store the HTML in audio.lastBadHtml. Other codes leave it
		// unchanged.
		switch (status) {
		case -3:
		case -1:
			audio.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}

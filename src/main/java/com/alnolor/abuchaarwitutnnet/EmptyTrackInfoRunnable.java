/*
 * Shows the track-info dialog for an item that has no fetched metadata. It closes dialog 3 and the
 * progress display, takes title and description from the item, blanks the other fields, then shows
 * dialog 2.
 */
package com.alnolor.abuchaarwitutnnet;

final class EmptyTrackInfoRunnable implements Runnable {
	final Audio94246 audio;
	final AudioItem item;
	
	EmptyTrackInfoRunnable(Audio94246 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
	    audio.removeDialog(3);
	    audio.hideTrackProgress();
	    audio.updateTrackInfoViews();
	    audio.trackInfoTitle = item.title;
	    audio.trackInfoArtist = "";
	    audio.trackInfoAlbum = "";
	    audio.trackInfoYear = "";
	    audio.trackInfoShoutcast = "";
	    audio.trackInfoDescription = item.description;
	    audio.switchMainContainerVisibility();
	    audio.showingTrackInfo = true;
	    audio.showDialog(2);
	}
}

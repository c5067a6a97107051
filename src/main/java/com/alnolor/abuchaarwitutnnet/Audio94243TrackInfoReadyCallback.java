/*
 * Fills Audio94243's track-info fields when a tag lookup finishes, then swaps progress dialog 3
 * for info dialog 2. Title and description always come from the item, artist, album and year from
 * the lookup result, and the stream section is cleared.
 */
package com.alnolor.abuchaarwitutnnet;

final class Audio94243TrackInfoReadyCallback implements TrackInfoTaskCallbacks {
	final Audio94243 owner;
	final AudioItem item;


	Audio94243TrackInfoReadyCallback (final Audio94243 owner, final AudioItem item) {
		this.owner = owner; this.item = item;
	}

	@Override
	public final void onDoneGettingTrackInfo(int updateId, MediaInfo info) {
		owner.removeDialog(3);
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			// Without info, these fields are blanked so values from an earlier track do not carry
			// over.
			owner.trackInfoArtist =
			owner.trackInfoAlbum =
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}

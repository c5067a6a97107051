/*
 * Ends a failed track-info lookup on Audio94243. The info dialog is never opened here, so
 * showingTrackInfo and the trackInfo fields stay as they were.
 */
package com.alnolor.abuchaarwitutnnet;

final class Audio94243TrackInfoErrorRunnable implements Runnable {final Audio94243 owner;


	Audio94243TrackInfoErrorRunnable (final Audio94243 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Closes dialog 3, then reports the failure in a toast.
		owner.removeDialog(3);
		android.widget.Toast.makeText(owner, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
	}
}

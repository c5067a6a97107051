package com.alnolor.abuchaarwitutnnet;

import android.widget.Toast;

// Closes the progress dialog and reports that the track info could not be fetched.

final class SecondaryTrackInfoErrorRunnable implements Runnable {
	final Audio94245 activity;

	SecondaryTrackInfoErrorRunnable(Audio94245 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Removes dialog 3 first, so it is no longer open when the toast appears.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

/*
 * Closes dialog 3 and shows a long toast saying track information could not be obtained.
 */
package com.alnolor.abuchaarwitutnnet;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	final Audio94246 audio;
	
	UnableToGetTrackInfoRunnable(Audio94246 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
	    audio.removeDialog(3);
	    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

/*
 * Runnable that removes dialog 3 from Radio201249 and shows the unable_to_get_track_info string as
 * a long toast.
 */
package com.evvono.quran.Yoruba.translation;

import android.widget.Toast;

final class Radio201249TrackInfoErrorRunnable implements Runnable {

	final Radio201249 radio;

	Radio201249TrackInfoErrorRunnable(final Radio201249 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}

}

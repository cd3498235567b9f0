/*
 * Runnable that shows dialog 2 after removing dialog 3, with only the item's title and description
 * filled in and the artist, album, year and Shoutcast text left blank.
 */
package com.evvono.quran.Yoruba.translation;

final class Radio201249TrackInfoRunnable implements Runnable {

	final Radio201249 radio;
	private final AudioItem item;

	Radio201249TrackInfoRunnable(final Radio201249 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.resetTrackInfo();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
        radio.refreshTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
	}

}

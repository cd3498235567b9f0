/*
 * Callback that fills the Radio201249 track-info fields for one AudioItem and shows dialog 2 in
 * place of dialog 3. The title and description always come from the item, and the Shoutcast text
 * is cleared.
 */
package com.evvono.quran.Yoruba.translation;

final class Radio201249InfoListener implements PodcastInfoListener {

	final Radio201249 radio;
	final AudioItem item;

    Radio201249InfoListener(final Radio201249 radio, final AudioItem item) {
    	this.radio = radio;
    	this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = this.item.title;
        // Without a TrackInfo, the artist, album and year are left blank.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        radio.refreshTrackInfo();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
	}

}

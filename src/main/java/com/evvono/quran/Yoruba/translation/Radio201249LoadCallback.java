package com.evvono.quran.Yoruba.translation;

/**
 * Forwards metadata results for one item to radio.
 */
final class Radio201249LoadCallback implements MetadataTask.LoadCallback {

    final Radio201249 radio;
 	final AudioItem item;

 	Radio201249LoadCallback(final Radio201249 radio, final AudioItem item) {
 		this.radio = radio;
 		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
 		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String error, int type) {
 		// Types -1 and -3 keep the error text (the stream whose page was bad) in radio.lastBadHtml.
		// A failed lookup (-1, -2, -3) still opens the info dialog with the playlist title and
		// description; a cancelled one (0) is ignored.
 		switch (type) {
            case -1:
                radio.lastBadHtml = error;
                radio.showTrackInfo(item, LoadResult.empty());
                break;
            case -3:
                radio.lastBadHtml = error;
                radio.showTrackInfo(item, LoadResult.empty());
                break;
            case -2:
                radio.showTrackInfo(item, LoadResult.empty());
                break;
            case 0:
                break;
            default:
                break;
        }
	}

}

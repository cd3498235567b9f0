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
 		// NOT_STATUS_PAGE and PARSE_FAILED keep the error text (the stream whose page was bad) in
		// radio.lastBadHtml. A failed lookup (those two and CONNECTION_FAILED) still opens the info
		// dialog with the playlist title and description; a cancelled one is ignored.
 		switch (type) {
            case MetadataTask.NOT_STATUS_PAGE:
                radio.lastBadHtml = error;
                radio.showTrackInfo(item, LoadResult.empty());
                break;
            case MetadataTask.PARSE_FAILED:
                radio.lastBadHtml = error;
                radio.showTrackInfo(item, LoadResult.empty());
                break;
            case MetadataTask.CONNECTION_FAILED:
                radio.showTrackInfo(item, LoadResult.empty());
                break;
            case MetadataTask.CANCELLED:
                break;
            default:
                break;
        }
	}

}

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
 		// Types -1 and -3 keep the stream's uri in radio.lastBadHtml, which isNewStatus then rejects.
 		// All other types are ignored.
 		switch (type) {
            case -1:
                radio.lastBadHtml = item.uri;
                break;
            case -3:
                radio.lastBadHtml = item.uri;
                break;
            case -2:
                break;
            case 0:
                break;
            default:
                break;
        }
	}

}

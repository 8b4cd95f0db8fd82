/*
 * Routes the lookup callbacks for one AudioItem back to the outer activity. A result is handed to
 * showLookupResult together with the item. Only parse and read errors record the failing uri in
 * the outer activity's lastBadHtml.
 */
package com.ixlerel.dev2092.app59576;

final class Audioplayer_1577707766_607dfc7475_3c4a9a530f_LookupListener implements ShoutcastInfoTask.LookupListener {
	final Audioplayer_1577707766_607dfc7475_3c4a9a530f outer;
	final AudioItem item;
	Audioplayer_1577707766_607dfc7475_3c4a9a530f_LookupListener(Audioplayer_1577707766_607dfc7475_3c4a9a530f outerP, AudioItem itemP) {
		outer = outerP;
		item = itemP;
	}
	
    @Override 
    public final void onResult(ShoutcastMetadata result) {
		Audioplayer_1577707766_607dfc7475_3c4a9a530f.showLookupResult(outer, item, result);
    }

    @Override
    public final void onError(String uri, int resultCode) {
        // Only parse and read failures keep the stream uri in lastBadHtml; other errors are ignored.
        if ((resultCode == ShoutcastInfoTask.ERROR_PARSE) || (resultCode == ShoutcastInfoTask.ERROR_READ)) {
            outer.lastBadHtml = uri;
        }
    }
}

/*
 * Handles the result of a ShoutcastInfoTask lookup for one AudioItem. A result is passed with the
 * item to the activity's showLookupResult, while some errors store the uri in the activity's
 * lastBadHtml.
 */
package com.ixlerel.dev2092.app59576;

final class Audioplayer_1577708685_e130cd6031_30d1a689dd_LookupListener
implements ShoutcastInfoTask.LookupListener {
    final AudioItem item;
    final Audioplayer_1577708685_e130cd6031_30d1a689dd activity;

    Audioplayer_1577708685_e130cd6031_30d1a689dd_LookupListener(Audioplayer_1577708685_e130cd6031_30d1a689dd activity,
            AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastMetadata shoutcastMetadata) {
        Audioplayer_1577708685_e130cd6031_30d1a689dd.showLookupResult(this.activity, this.item, shoutcastMetadata);
    }

    /**
     * Any error code other than ERROR_PARSE or ERROR_READ leaves the activity unchanged and shows
     * nothing.
     */
    @Override
    public final void onError(String uri, int code) {
        // Only a page that could not be read or parsed records the stream's uri.
        if (code == ShoutcastInfoTask.ERROR_PARSE || code == ShoutcastInfoTask.ERROR_READ) {
            this.activity.lastBadHtml = uri;
        }
    }
}

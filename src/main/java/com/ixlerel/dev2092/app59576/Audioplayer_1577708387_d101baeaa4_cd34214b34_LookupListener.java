/*
 * Receives the outcome of a Shoutcast lookup and hands it back to the player and item captured at
 * construction. A result goes to the player's static display method, and an error may record the
 * failing uri on the player.
 */
package com.ixlerel.dev2092.app59576;

final class Audioplayer_1577708387_d101baeaa4_cd34214b34_LookupListener
    implements ShoutcastInfoTask.LookupListener
{

    final Audioplayer_1577708387_d101baeaa4_cd34214b34 audioplayer;
    final AudioItem item;

    @Override
    public final void onResult(ShoutcastMetadata lookupresult)
    {
        // The player and item are passed explicitly because the display method is static.
        Audioplayer_1577708387_d101baeaa4_cd34214b34.showLookupResult(audioplayer, item, lookupresult);
    }

    @Override
    public final void onError(String uri, int code)
    {
        // Only these two error codes store the failed uri on the player; other errors are ignored.
        if (code == ShoutcastInfoTask.ERROR_PARSE || code == ShoutcastInfoTask.ERROR_READ)
        {
           audioplayer.lastBadHtml = uri;
        }
    }

    Audioplayer_1577708387_d101baeaa4_cd34214b34_LookupListener(Audioplayer_1577708387_d101baeaa4_cd34214b34 player, AudioItem audioitem)
    {
        audioplayer = player;
        item = audioitem;
    }
}

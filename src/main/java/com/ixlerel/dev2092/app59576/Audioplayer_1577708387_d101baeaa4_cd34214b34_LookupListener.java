package com.ixlerel.dev2092.app59576;

/**
 * Listener for a remote lookup on one item; it holds the player and the item it was created for.
 */
final class Audioplayer_1577708387_d101baeaa4_cd34214b34_LookupListener
    implements ShoutcastInfoTask.LookupListener
{

    final Audioplayer_1577708387_d101baeaa4_cd34214b34 audioplayer;
    final AudioItem item;

    @Override
    public final void onResult(ShoutcastMetadata lookupresult)
    {
        Audioplayer_1577708387_d101baeaa4_cd34214b34.showLookupResult(audioplayer, item, lookupresult);
    }

    @Override
    public final void onError(String paramString, int retCode)
    {
        // Only these two return codes store a message on the player; other errors are ignored.
        if (retCode == -3 || retCode == -1)
        {
           audioplayer.lastBadHtml = paramString;
        }
    }

    Audioplayer_1577708387_d101baeaa4_cd34214b34_LookupListener(Audioplayer_1577708387_d101baeaa4_cd34214b34 audioplayer1, AudioItem audioitem)
    {
        audioplayer = audioplayer1;
        item = audioitem;
    }
}

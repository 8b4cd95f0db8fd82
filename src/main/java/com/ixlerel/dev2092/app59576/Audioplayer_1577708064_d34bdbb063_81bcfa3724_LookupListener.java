/*
 * Passes the Shoutcast metadata lookup result for one AudioItem to the player's static
 * showLookupResult. On a parse or read error it records the failed uri in the player's
 * lastBadHtml.
 */
package com.ixlerel.dev2092.app59576;

final class Audioplayer_1577708064_d34bdbb063_81bcfa3724_LookupListener implements ShoutcastInfoTask.LookupListener
{

    Audioplayer_1577708064_d34bdbb063_81bcfa3724_LookupListener(Audioplayer_1577708064_d34bdbb063_81bcfa3724 player, AudioItem audioitem)
    {
        audioPlayer = player;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastMetadata result)
    {
        // Uses the player and item captured when the listener was built.
        Audioplayer_1577708064_d34bdbb063_81bcfa3724.showLookupResult(audioPlayer, item, result);
    }

    @Override
    public final void onError(String uri, int code)
    {
        // Only parse and read failures keep the stream uri; other codes are dropped.
        if (code == ShoutcastInfoTask.ERROR_PARSE || code == ShoutcastInfoTask.ERROR_READ)
        {
            audioPlayer.lastBadHtml = uri;
        }
    }

    final Audioplayer_1577708064_d34bdbb063_81bcfa3724 audioPlayer;
    final AudioItem item;
}

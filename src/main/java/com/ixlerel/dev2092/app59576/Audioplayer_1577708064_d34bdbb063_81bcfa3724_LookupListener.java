package com.ixlerel.dev2092.app59576;

/**
 * Forwards lookup results for one item back to the player.
 */
final class Audioplayer_1577708064_d34bdbb063_81bcfa3724_LookupListener implements ShoutcastInfoTask.LookupListener
{

    Audioplayer_1577708064_d34bdbb063_81bcfa3724_LookupListener(Audioplayer_1577708064_d34bdbb063_81bcfa3724 player, AudioItem audioitem)
    {
        audioPlayer = player;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastMetadata lookupresult)
    {
        Audioplayer_1577708064_d34bdbb063_81bcfa3724.showLookupResult(audioPlayer, item, lookupresult);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only failures with code -3 or -1 keep the returned HTML; other codes are dropped.
        if (code == -3 || code == -1)
        {
            audioPlayer.lastBadHtml = html;
        }
    }

    final Audioplayer_1577708064_d34bdbb063_81bcfa3724 audioPlayer;
    final AudioItem item;
}

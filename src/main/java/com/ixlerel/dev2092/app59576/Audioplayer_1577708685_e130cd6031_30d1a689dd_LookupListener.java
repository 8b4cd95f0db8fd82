package com.ixlerel.dev2092.app59576;

final class Audioplayer_1577708685_e130cd6031_30d1a689dd_LookupListener
implements ShoutcastInfoTask.LookupListener {
    final /* synthetic */ AudioItem val$a;
    final /* synthetic */ Audioplayer_1577708685_e130cd6031_30d1a689dd this$0;

    Audioplayer_1577708685_e130cd6031_30d1a689dd_LookupListener(Audioplayer_1577708685_e130cd6031_30d1a689dd audioplayer_1577708685_e130cd6031_30d1a689dd,
            AudioItem audioItem) {
        this.this$0 = audioplayer_1577708685_e130cd6031_30d1a689dd;
        this.val$a = audioItem;
    }

    @Override
    public final void onResult(ShoutcastMetadata shoutcastMetadata) {
        // Metadata goes back to the outer activity together with the item the lookup was started
        // for.
        Audioplayer_1577708685_e130cd6031_30d1a689dd.showLookupResult(this.this$0, this.val$a, shoutcastMetadata);
    }

    @Override
    public final void onError(String string, int n) {
        // Only status codes -3 and -1 keep their message.
        if (n == -3 || n == -1) {
            this.this$0.lookupMessage = string;
        }
    }
}

package com.ixlerel.dev2092.app59576;

final class Audioplayer_1577708685_e130cd6031_30d1a689dd_ShowBasicTrackInfo
implements Runnable {
    final /* synthetic */ AudioItem val$a;
    final /* synthetic */ Audioplayer_1577708685_e130cd6031_30d1a689dd this$0;

    Audioplayer_1577708685_e130cd6031_30d1a689dd_ShowBasicTrackInfo(Audioplayer_1577708685_e130cd6031_30d1a689dd audioplayer_1577708685_e130cd6031_30d1a689dd,
            AudioItem audioItem) {
        this.this$0 = audioplayer_1577708685_e130cd6031_30d1a689dd;
        this.val$a = audioItem;
    }

    @Override
    public final void run() {
        // This fallback fills the info dialog with only the item's title and location, leaving the
        // other fields empty.
        this.this$0.removeDialog(3);
        Audioplayer_1577708685_e130cd6031_30d1a689dd.clearTrackInfoTask(this.this$0);
        Audioplayer_1577708685_e130cd6031_30d1a689dd.clearTrackInfoItem(this.this$0);
        this.this$0.infoTitle = this.val$a.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoDetails = "";
        this.this$0.infoComment = "";
        this.this$0.infoLocation = this.val$a.uri;
        Audioplayer_1577708685_e130cd6031_30d1a689dd.resetTrackInfoScroll(this.this$0);
        this.this$0.infoReady = true;
        this.this$0.showDialog(2);
    }
}

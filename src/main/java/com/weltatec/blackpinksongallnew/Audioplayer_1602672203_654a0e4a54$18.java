package com.weltatec.blackpinksongallnew;

final class Audioplayer_1602672203_654a0e4a54$18 implements Runnable {
    final AudioItem item;
    final Audioplayer_1602672203_654a0e4a54 this$0;

    Audioplayer_1602672203_654a0e4a54$18(Audioplayer_1602672203_654a0e4a54 audioplayer_1602672203_654a0e4a54, AudioItem item1) {
        this$0 = audioplayer_1602672203_654a0e4a54;
        item = item1;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audioplayer_1602672203_654a0e4a54.access$4900(this$0);
        Audioplayer_1602672203_654a0e4a54.access$5100(this$0);
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoPath = item.path;
        Audioplayer_1602672203_654a0e4a54.access$4700(this$0);
        // Marked ready even though only title and path are known, so dialog 2 still opens.
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }
}

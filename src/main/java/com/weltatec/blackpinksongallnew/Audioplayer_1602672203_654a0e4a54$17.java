package com.weltatec.blackpinksongallnew;

final class Audioplayer_1602672203_654a0e4a54$17 implements MetadataListener {
    final AudioItem item;
    final Audioplayer_1602672203_654a0e4a54 this$0;

    Audioplayer_1602672203_654a0e4a54$17(Audioplayer_1602672203_654a0e4a54 audioplayer_1602672203_654a0e4a54, AudioItem item1) {
        this$0 = audioplayer_1602672203_654a0e4a54;
        item = item1;
    }

    @Override
    public final void onMetadata(Metadata metadata) {
        // Removes dialog 3 before the info fields are filled and dialog 2 is shown.
        this$0.removeDialog(3);
        Audioplayer_1602672203_654a0e4a54.access$4900(this$0);
        this$0.infoTitle = item.title;
        // Without metadata, artist, album and genre are blanked so no values from an earlier track
        // remain. The comment is always cleared.
        if (metadata != null) {
            this$0.infoArtist = metadata.artist;
            this$0.infoAlbum = metadata.album;
            this$0.infoGenre = metadata.genre;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoPath = item.path;
        Audioplayer_1602672203_654a0e4a54.access$4700(this$0);
        // Set before access$5100 and showDialog(2) run.
        this$0.trackInfoReady = true;
        Audioplayer_1602672203_654a0e4a54.access$5100(this$0);
        this$0.showDialog(2);
    }
}

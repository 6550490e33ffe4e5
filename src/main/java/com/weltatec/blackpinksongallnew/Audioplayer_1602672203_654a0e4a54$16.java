package com.weltatec.blackpinksongallnew;

final class Audioplayer_1602672203_654a0e4a54$16 implements TrackInfoLoader.Callback {
    final AudioItem item;
    final Audioplayer_1602672203_654a0e4a54 this$0;

    Audioplayer_1602672203_654a0e4a54$16(Audioplayer_1602672203_654a0e4a54 audioplayer_1602672203_654a0e4a54, AudioItem item1) {
        this$0 = audioplayer_1602672203_654a0e4a54;
        item = item1;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Hands the loaded track info for this item to access$3200 on the outer object.
        Audioplayer_1602672203_654a0e4a54.access$3200(this$0, item, trackInfo);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only codes -3 and -1 record the message; any other code leaves trackInfoError unchanged.
        if (errorCode == -3 || errorCode == -1) {
            this$0.trackInfoError = errorMessage;
        }
    }
}

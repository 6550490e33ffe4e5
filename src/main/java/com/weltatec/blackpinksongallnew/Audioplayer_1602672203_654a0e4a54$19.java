package com.weltatec.blackpinksongallnew;

import android.widget.Toast;

final class Audioplayer_1602672203_654a0e4a54$19 implements Runnable {
    final Audioplayer_1602672203_654a0e4a54 this$0;

    Audioplayer_1602672203_654a0e4a54$19(Audioplayer_1602672203_654a0e4a54 audioplayer_1602672203_654a0e4a54) {
        this$0 = audioplayer_1602672203_654a0e4a54;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // this$0 supplies the Context. Dialog 3 is removed first so it does not stay up behind the
        // toast.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

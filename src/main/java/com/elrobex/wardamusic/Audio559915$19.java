package com.elrobex.wardamusic;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast; 1 equals Toast.LENGTH_LONG.
 */
final class Audio559915$19 implements Runnable {
    final Audio559915 this$0;

    Audio559915$19( Audio559915 aaudio559915 ) {
        this$0 = aaudio559915;
    }

    @Override
    public final void run() {
        this$0.removeDialog( 3 );
        Toast.makeText( this$0, R.string.unable_to_get_track_info, 1 )
                .show();
    }
}

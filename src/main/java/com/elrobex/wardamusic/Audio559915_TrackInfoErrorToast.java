/*
 * Error path for a track info request; because it touches the activity's dialogs and shows a
 * Toast, it has to run on the main thread.
 */
package com.elrobex.wardamusic;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast.
 */
final class Audio559915_TrackInfoErrorToast implements Runnable {
    final Audio559915 activity;

    Audio559915_TrackInfoErrorToast( Audio559915 activity ) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog( 3 );
        Toast.makeText( activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG )
                .show();
    }
}

/*
 * Robolectric tests of the Audio559915 screen, each starting a fresh ScreenHost and screen through
 * start(). Tests act on list rows, the toolbar menu and the long-press dialog and check the
 * screen's text, colours, toasts and the intents it sends. Services the screen starts after setup
 * stay in Robolectric's queue until host.run is called, so a test can read a start intent itself
 * or have it run. longPress returns the entries of the dialog a long press opens, and sharedText
 * consumes the next started activity and returns its shared text.
 */
package com.elrobex.wardamusic;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private ScreenHost host;
    private Audio559915 activity;

    private void start() {
        host = new ScreenHost();
        activity = host.start();
    }

    private RecyclerView list() {
        return (RecyclerView)activity.findViewById(R.id.recycler);
    }

    private Menu optionsMenu() {
        return ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so only
     * visible rows can be pressed; idling lets the dialog show before its list adapter is read.
     */
    private ListAdapter longPress(int row) {
        list().findViewHolderForAdapterPosition(row).itemView.performLongClick();
        shadowOf(getMainLooper()).idle();
        return ((AlertDialog)ShadowDialog.getLatestDialog()).getListView().getAdapter();
    }

    private String sharedText() {
        // Takes the next started activity off the queue, so each call checks one share and fails
        // unless it was ACTION_SEND.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void startShowsTitleRowsAndIdleControlsInToolbarColours() {
        start();
        Toolbar toolbar = (Toolbar)activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.Audio559915_activity_title), toolbar.getTitle().toString());
        assertEquals("Morning Tone", ((TextView)list().findViewHolderForAdapterPosition(0).itemView).getText().toString());
        assertEquals("No track", ((TextView)activity.findViewById(R.id.track_title)).getText().toString());
        // The music controls must share the toolbar's background colour, and both backgrounds must
        // be ColorDrawables for the casts to hold.
        assertEquals(((ColorDrawable)toolbar.getBackground()).getColor(),
                ((ColorDrawable)activity.findViewById(R.id.music_controls).getBackground()).getColor());
    }

    @Test
    public void tapOnRowPlaysIt() {
        start();
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        // The tap only queues the start and host.run is not called, so the PLAY intent is read
        // straight from the queue with its track index of 1.
        Intent play = shadowOf(host.app).getNextStartedService();
        assertEquals("com.elrobex.wardamusic.audio.action.PLAY", play.getAction());
        assertEquals(1, play.getIntExtra("com.elrobex.wardamusic.extra.TRACK_INDEX", -1));

        // The service's state broadcast redraws the list with the tapped row as the current track.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("com.elrobex.wardamusic.broadcast.STATE_CHANGED")
                .putExtra("com.elrobex.wardamusic.extra.STATE", "Preparing"));
        // LocalBroadcastManager delivers on the main looper, so the list is only redrawn once the
        // looper is idled.
        shadowOf(getMainLooper()).idle();
        TextView row = (TextView)list().findViewHolderForAdapterPosition(1).itemView;
        assertEquals(activity.getResources().getColor(R.color.current_track), ((ColorDrawable)row.getBackground()).getColor());
        // Only the current row gets a colour background; row 0 keeps a background that is not a
        // ColorDrawable.
        assertFalse(list().findViewHolderForAdapterPosition(0).itemView.getBackground() instanceof ColorDrawable);
    }

    @Test
    public void optionsMenuChecksSavedModesRefreshesAndShares() {
        // Written before start because the screen reads these modes when it is set up; the file
        // name and keys must match the ones the screen uses.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.elrobex.wardamusic.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ONE_TRACK").commit();
        start();
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        MenuItem refresh = menu.findItem(R.id.refresh);
        // The refresh stays expanded until the work it started has run through host.run.
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertFalse(refresh.isActionViewExpanded());

        menu.performIdentifierAction(R.id.goto_current_track, 0);
        // Nothing is playing yet, so the screen shows a toast instead of scrolling.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        menu.performIdentifierAction(R.id.share, 0);
        assertEquals("Listening to Warda Music", sharedText());
    }

    @Test
    public void longPressShowsTrackMenuWhoseShareSendsTheTrack() {
        start();
        ListAdapter entries = longPress(2);
        Set<Integer> groups = new HashSet<>();
        int share = -1;
        for (int i = 0; i < entries.getCount(); i++) {
            MenuItem item = (MenuItem)entries.getItem(i);
            // Every entry carries the pressed row's position as its item id, and its group picks
            // the action.
            assertEquals(2, item.getItemId());
            groups.add(item.getGroupId());
            // Group 4 is the share entry, found by position so it can be clicked below.
            if (item.getGroupId() == 4)
                share = i;
        }
        // Only presence is checked, not order or count; in the other tests group 6 is track info
        // and groups 1 to 3 set ringtone, notification and alarm sounds.
        for (int group : new int[] { 11, 12, 13, 14, 16, 17, 18, 19, 6, 2, 3, 4 })
            assertTrue("group " + group, groups.contains(group));

        // The choice goes through the window's context menu callback to onContextItemSelected.
        ((AlertDialog)ShadowDialog.getLatestDialog()).getListView().performItemClick(null, share, 0);
        // Sharing a track sends its title followed by its address.
        assertEquals("Listening to Night Song https://www.example.com/audio/night_song.mp3", sharedText());
    }

    @Test
    public void liveStreamMenuHasNoCacheEntries() {
        start();
        // Row 3 is the live stream, whose menu must lack groups 11, 12, 13 and 19.
        ListAdapter entries = longPress(3);
        for (int i = 0; i < entries.getCount(); i++) {
            int group = ((MenuItem)entries.getItem(i)).getGroupId();
            assertFalse("group " + group, group == 11 || group == 12 || group == 13 || group == 19);
        }
    }

    @Test
    @Config(qualifiers = "h300dp")
    public void listPositionSurvivesPauseAndRestart() {
        start();
        LinearLayoutManager layout = (LinearLayoutManager)list().getLayoutManager();
        list().scrollToPosition(list().getAdapter().getItemCount() - 1);
        shadowOf(getMainLooper()).idle();
        int first = layout.findFirstCompletelyVisibleItemPosition();
        // A first fully visible row above 0 proves the scroll took place.
        assertTrue(first > 0);
        // Tearing down through pause, stop and destroy gives the screen its full exit path; the
        // new screen started next must show the same first row.
        host.controller.pause().stop().destroy();

        start();
        assertEquals(first, ((LinearLayoutManager)list().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }
}

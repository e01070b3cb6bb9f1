/*
 * Tests setting a playlist track as the ringtone, notification or alarm sound through context-menu
 * groups 1, 2 and 3 of Audio559915. The screen checks storage, phone and the write-settings
 * permission, showing a toast or dialog when one is missing, and otherwise starts
 * SetRingtoneService, which runRingtoneService runs on the spot. Media answers the MediaStore
 * authority and records inserted rows, and a receiver registered before the screen starts collects
 * the service's success and error broadcasts. setUp grants everything, so each test takes away
 * what it checks.
 */
package com.elrobex.wardamusic;

import static android.provider.MediaStore.Audio.AudioColumns.*;
import static com.elrobex.wardamusic.SetRingtoneService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.*;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

import java.io.File;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /** The part of the media provider that the service uses. */
    public static class Media extends ContentProvider {
        /**
         * One entry per insert, in call order, so row i belongs to the i-th sound set.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the row count after adding, so the first insert gets id 1 and the third
            // gets id 3, which the test expects as i + 1.
            return ContentUris.withAppendedId(uri, rows.size());
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private Media media;
    private Audio559915 screen;

    @Before
    public void setUp() {
        // Registered under MediaStore.AUTHORITY so the service's media inserts reach this
        // provider.
        media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setCanWrite(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
        filter.addAction(ACTION_ERROR);
        // Registered through ScreenHost.broadcasts so it sits on the manager for this application;
        // the ScreenHost created next finds that manager current and keeps it with this receiver.
        ScreenHost.broadcasts(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        screen = new ScreenHost().start();
    }

    // The user's "modify system settings" switch for the app
    private void setCanWrite(boolean allowed) {
        // MODE_ERRORED makes the write-settings check fail and MODE_ALLOWED makes it pass.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void choose(int group, int position) {
        // The position becomes the item id, which the screen reads as the row, and the group picks
        // the kind of sound.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        // Idled so toasts and dialogs posted by the choice are shown before the test checks them.
        ShadowLooper.idleMainLooper();
    }

    // Runs the next start of SetRingtoneService as the system would; null without one
    private Intent runRingtoneService() {
        Intent intent;
        // Other queued starts, such as the audio service's, are taken off the queue and dropped
        // while searching.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
                ShadowLooper.idleMainLooper();
                return intent;
            }
        }
        return null;
    }

    @Test
    public void setsAnAssetAsEachKindOfSound() {
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        String[] flags = { IS_RINGTONE, IS_NOTIFICATION, IS_ALARM };
        for (int i = 0; i < 3; i++) {
            // Group i + 1 on row 0 sets the same track as type i.
            choose(i + 1, 0);
            Intent intent = runRingtoneService();
            assertEquals("morning.wav", ((AudioItem)intent.getParcelableExtra(EXTRA_AUDIO_ITEM)).uri);
            assertEquals("Audio559915/playlist_1002012_821325_559915", intent.getStringExtra(EXTRA_AUDIO_FOLDER));
            assertEquals(types[i], intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0));

            File file = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "morning.wav");
            // The copy in the public folder for that kind must hold the track's full 4044 bytes.
            assertEquals(4044, file.length());
            ContentValues row = media.rows.get(i);
            assertEquals(file.getPath(), row.getAsString(MediaStore.MediaColumns.DATA));
            for (int j = 0; j < 3; j++)
                assertEquals(i == j, row.getAsBoolean(flags[j]));
            // The default now points at the id Media gave the i-th insert.
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(file.getPath()), i + 1),
                    RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }
        // Three successes and no error, in order.
        assertEquals(Collections.nCopies(3, ACTION_RINGTONE_SET), broadcasts);
    }

    @Test
    public void withoutWriteSettingsOpensSettingsAndRefusalDropsTheRequest() {
        setCanWrite(false);
        choose(2, 0);
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The screen expects its result under request code 50.
        assertEquals(50, settings.requestCode);

        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // A later grant no longer carries the dropped request through
        setCanWrite(true);
        // The same cancelled result with the permission now allowed finds no pending request, so
        // no service is started.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNull(runRingtoneService());
    }

    @Test
    public void liveStreamMissingStorageAndNoPhoneGiveToasts() {
        // Row 3 is the live stream, refused before any service starts.
        choose(2, 3);
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // Storage is checked before anything is copied, with the toast naming the alarm sound.
        choose(3, 0);
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A device without a phone cannot take a ringtone, while other kinds are not checked for
        // it.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(1, 0);
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());
        // None of the three refusals started the service.
        assertNull(runRingtoneService());
    }

    @Test
    public void trackNotOnTheDeviceSendsError() {
        // Row 2's file is missing, so the service sends only ACTION_ERROR and leaves the
        // notification default unset.
        choose(2, 2);
        runRingtoneService();
        assertEquals(Collections.singletonList(ACTION_ERROR), broadcasts);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}

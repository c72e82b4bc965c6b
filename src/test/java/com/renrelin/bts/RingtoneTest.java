/*
 * Checks how the activity's per-track context menu sets a ringtone, notification or alarm sound,
 * and how the SetRingtoneService it starts does the work. The constructor registers a receiver
 * that appends the action of each RINGTONE_SET or ERROR broadcast to results, so the tests wait on
 * that list and compare it. The permission tests control the write-settings app op through
 * canWrite and the storage permission through the shadow application, then answer the activity's
 * dialogs, which are found by their message text. choice(row, group) builds a row's context menu
 * the way a long press would; the tests use group 1 for the ringtone, 2 for the notification sound
 * and 3 for the alarm sound.
 */
package com.renrelin.bts;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The external storage permission the activity asks for once write settings is allowed.
     */
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private final Host host = new Host();
    /**
     * Actions of the service's broadcasts in the order they were received; filled by the receiver
     * registered in the constructor.
     */
    private final List<String> results = new ArrayList<>();
    private Audio249363 activity;

    public RingtoneTest() {
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
    }

    @Test
    public void ringtoneIsSetAfterTheSettingsScreenAndTheStorageRationale() throws Exception {
        // Write settings is not yet allowed, so choosing the ringtone asks for it first.
        start(false);
        activity.onContextItemSelected(choice(0, 1));
        click(R.string.write_settings_permission_request, BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        // The positive button opens the system's write-settings screen for a result.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        canWrite(true);
        // With a rationale due, a dialog explaining the storage request comes before the request
        // itself.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        click(R.string.file_save_permission_request, BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
        shadowOf(host.app).grantPermissions(STORAGE);
        // 0 is PackageManager.PERMISSION_GRANTED; with both permissions held, the service runs and
        // reports through the broadcast awaited next.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0});
        assertTrue(host.waitFor(() -> !results.isEmpty(), 10000));
        assertEquals(List.of(SetRingtoneService.RINGTONE_SET), results);
        // The new default ringtone is a media store row flagged as a ringtone, whose file lies in
        // a Ringtones folder and matches the tone.ogg asset.
        assertDefault(TYPE_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE, "Ringtones");
    }

    /** Refused in any way, the choice is forgotten: a later return with both permissions sets nothing. */
    @Test
    public void refusedPermissionsSetNothingAndForgetTheChoice() throws Exception {
        start(true);
        // Four ways of refusing, each followed by a settings result with both permissions granted:
        // way 0 cancels the settings screen, way 1 presses the dialog's negative button, way 2
        // dismisses the dialog, and way 3 allows write settings but denies storage.
        for (int way = 0; way < 4; way++) {
            // Only way 3 begins with write settings allowed, so it goes straight to the storage
            // request.
            canWrite(way == 3);
            activity.onContextItemSelected(choice(0, 3));
            if (way == 0) {
                click(R.string.write_settings_permission_request, BUTTON_POSITIVE);
                Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
                shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
            } else if (way == 1) {
                click(R.string.write_settings_permission_request, BUTTON_NEGATIVE);
            } else if (way == 2) {
                dialog(R.string.write_settings_permission_request).cancel();
                // Idling the main looper lets the handling of the cancel run before the next step.
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                // -1 is PackageManager.PERMISSION_DENIED.
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {-1});
            }
            canWrite(true);
            shadowOf(host.app).grantPermissions(STORAGE);
            // A settings result now finds both permissions granted, and still no service may be
            // started.
            activity.onActivityResult(50, Activity.RESULT_OK, null);
            assertNull("way " + way, shadowOf(host.app).peekNextStartedService());
            // Storage is denied again, so the next way begins without it.
            shadowOf(host.app).denyPermissions(STORAGE);
        }
    }

    @Test
    public void liveStreamsPhonelessRingtonesAndMissingStorageAreRefused() throws Exception {
        start(true);
        shadowOf(host.app).grantPermissions(STORAGE);
        // Row 2's notification choice is refused with the live-stream message, even with both
        // permissions granted.
        activity.onContextItemSelected(choice(2, 2));
        assertEquals(activity.getString(R.string.unable_to_set_live_stream,
                activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        // Taken before the phone type changes, because afterwards the menu no longer offers a
        // ringtone entry.
        MenuItem ringtone = choice(0, 1);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(choice(0, 1));
        // Selecting the held entry anyway is refused with the Wi-Fi message.
        activity.onContextItemSelected(ringtone);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // With external storage removed, the alarm choice is refused with a message naming the
        // alarm sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        activity.onContextItemSelected(choice(0, 3));
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        // None of the three refusals started the service.
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    /** A remote file is fetched by HTTP; a missing asset or an unreachable file gives ERROR and sets nothing. */
    @Test
    public void serviceFetchesRemoteFilesAndReportsTracksItCannotHave() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        byte[] tone = asset();
        // Port 0 lets the system pick a free port on the loopback address, and every request gets
        // the asset's bytes with status 200.
        HttpServer server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, tone.length);
            exchange.getResponseBody().write(tone);
            exchange.close();
        });
        server.start();
        // Binding and then closing a socket yields a port that nothing listens on, so fetching
        // from it fails to connect.
        ServerSocket closed = new ServerSocket(0, 1, loopback);
        closed.close();
        String base = "http://" + loopback.getHostAddress() + ":";
        try {
            set(base + server.getAddress().getPort() + "/tone.ogg", TYPE_NOTIFICATION);
            set("missing.ogg", TYPE_ALARM);
            set(base + closed.getLocalPort() + "/tone.ogg", TYPE_ALARM);
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges to finish.
            server.stop(0);
        }
        // One broadcast for each set() call, in order: the remote fetch succeeds, then the missing
        // asset and the refused connection each fail.
        assertEquals(List.of(SetRingtoneService.RINGTONE_SET, SetRingtoneService.ERROR, SetRingtoneService.ERROR), results);
        assertDefault(TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION, "Notifications");
        // The failed alarm attempts leave no default alarm sound.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPE_ALARM));
        try (Cursor rows = host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            // Only the notification's copy was added to the media store.
            assertEquals(1, rows.getCount());
        }
    }

    private void start(boolean canWrite) throws Exception {
        canWrite(canWrite);
        activity = Robolectric.buildActivity(Audio249363.class).setup().get();
        host.settle();
    }

    private void canWrite(boolean allowed) {
        // Write settings is governed by this app op for the app's own uid and package;
        // MODE_ERRORED makes it refused.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The entry of this group in the context menu a long press on the row builds; null when absent. */
    private MenuItem choice(int row, int group) {
        // A fresh menu builder on each call, so items from earlier calls never linger.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        // The first item in the group wins.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private AlertDialog dialog(int message) {
        // Takes the latest dialog and checks its message, so a step fails early if a different
        // dialog is showing.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    private void click(int message, int button) {
        dialog(message).getButton(button).performClick();
        // Idles the main looper so that work posted by the click runs before the caller checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void set(String uri, int type) throws Exception {
        // Only the uri is set on the item, and the service receives it together with the ringtone
        // type.
        AudioItem.Builder item = new AudioItem.Builder();
        item.uri = uri;
        // Counts the broadcasts already received, so the wait ends on this call's own result.
        int count = results.size();
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, item.build()).putExtra(SetRingtoneService.RINGTONE_TYPE, type));
        assertTrue(host.waitFor(() -> results.size() > count, 10000));
    }

    /** The default of this type is a media store row with the flag and a copy of the asset in the folder. */
    private void assertDefault(int type, String flag, String folder) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        // Queries the flag and file path columns of the default's row and opens its content in one
        // try block, so both are closed afterwards.
        try (Cursor row = host.app.getContentResolver().query(uri, new String[] {flag, MediaStore.MediaColumns.DATA},
                null, null, null); InputStream in = host.app.getContentResolver().openInputStream(uri)) {
            assertTrue(row.moveToFirst());
            // The flag column holds 1 when the row carries that type's own flag.
            assertEquals(1, row.getInt(0));
            assertTrue(row.getString(1).contains("/" + folder + "/"));
            assertArrayEquals(asset(), in.readAllBytes());
        }
    }

    private byte[] asset() throws Exception {
        // tone.ogg from the app's assets is the expected content of every sound that is set.
        try (InputStream in = host.app.getAssets().open("tone.ogg")) {
            return in.readAllBytes();
        }
    }
}

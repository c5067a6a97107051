/*
 * Tests the long-press menu of track rows. longPress opens the menu and reads its titles from the
 * latest alert dialog, and choose clicks an item by its title. Each choice is followed to a track
 * info dialog, a ringtone change, a permission question, a toast or a share intent. Track info
 * shows a ProgressDialog while the lookup runs as an AsyncTask, then a support AlertDialog, which
 * waitForInfoDialog waits for. infoText returns an empty string for hidden fields, so details that
 * are not shown compare as empty.
 */
package com.alnolor.abuchaarwitutnnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.widget.Adapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackContextMenuTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    /**
     * Long-presses the row and returns the titles of the context menu it opens.
     */
    private static String[] longPress(Activity screen, int position) {
        // performLongClick must report the press as handled; otherwise no menu opened.
        assertTrue(Screens.row(screen, position).performLongClick());
        Adapter items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
        String[] titles = new String[items.getCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = items.getItem(i).toString();
        }
        return titles;
    }

    private static void choose(Activity screen, int position, String title) {
        // Each call long-presses again and opens a new menu, and the title must be one of that
        // menu's items.
        int index = Arrays.asList(longPress(screen, position)).indexOf(title);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    private static String infoText(Dialog dialog, int id) {
        TextView text = (TextView) dialog.findViewById(id);
        // isShown also looks at the parent views, so a field inside a hidden section reads as
        // empty too.
        return text.isShown() ? text.getText().toString() : "";
    }

    private Dialog waitForInfoDialog() {
        // Both the type and isShowing are checked, because the ProgressDialog shown first stays
        // the latest dialog until the lookup ends.
        host.waitFor("the track info", () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void trackInfoShowsTheStreamsServerSurvivesARotationAndAFailedLookupToasts() throws Exception {
        ActivityController<? extends Activity> controller = host.openScreen(host.launch().get(), Audio94243.class.getName());
        // Row 3 of Audio94243 is a live stream and still offers the ringtone items. The menu is
        // dismissed because choose opens it again.
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share this track"),
                Arrays.asList(longPress(controller.get(), 3)));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        choose(controller.get(), 3, "Track info");
        // The progress dialog shows right away, before the lookup ends.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Dialog info = waitForInfoDialog();
        assertEquals("Live radio\n\nremote_stream.wav", infoText(info, R.id.title_text));
        // The listener count can change, so only the start and the end of the server text are
        // fixed.
        assertTrue(infoText(info, R.id.shoutcast_text).startsWith("Server is online\nListeners: "));
        assertTrue(infoText(info, R.id.shoutcast_text).endsWith("\nMax listeners: 32\nBitrate: 64 kbps"));
        assertEquals("The live stream of the server", infoText(info, R.id.description_text));
        assertEquals("", infoText(info, R.id.artist_text));

        // Robolectric keeps managed dialogs itself and does not save them, so the restored
        // screen is asked for dialog 2 as Android asks it after a rotation.
        controller.recreate();
        // The new instance must know it was showing track info, and dialog 2 must rebuild with the
        // same title text.
        assertTrue(((Audio94243) controller.get()).showingTrackInfo);
        controller.get().showDialog(2);
        assertEquals("Live radio\n\nremote_stream.wav", infoText(ShadowDialog.getLatestDialog(), R.id.title_text));
        ShadowDialog.getLatestDialog().dismiss();

        // The retriever fails for row 2's URL opened with an empty header map. That lookup must
        // end in a toast, with no info dialog showing.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://127.0.0.1:47613/tracks/remote_3.wav",
                new HashMap<String, String>()), new IllegalArgumentException("cannot open"));
        choose(controller.get(), 2, "Track info");
        host.waitFor("the error toast", () -> "Could not get the media info".equals(ShadowToast.getTextOfLatestToast()));
        host.waitFor("the lookup to end", () -> true);
        assertFalse(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aFileShowsItsTitleAndDescriptionAndCancelStopsTheLookup() throws Exception {
        Activity screen = host.openScreen(host.launch().get(), Audio94245.class.getName()).get();
        choose(screen, 0, "Track info");
        Dialog info = waitForInfoDialog();
        assertEquals("Short chime", infoText(info, R.id.title_text));
        assertEquals("A short tone stored in the app", infoText(info, R.id.description_text));
        info.dismiss();

        List<Runnable> lookups = new ArrayList<>();
        // Lookups are captured instead of run, so the cancel happens while the lookup is still
        // pending.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        choose(screen, 1, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        progress.cancel();
        host.waitFor("the cancel", () -> !progress.isShowing());
        // The captured lookup runs only after the cancel. No new dialog may follow, so the
        // cancelled progress dialog stays the latest one.
        lookups.forEach(Runnable::run);
        host.waitFor("the lookup to end", () -> true);
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aTrackBecomesARingtoneOnceSettingsAndStorageMayBeWritten() throws Exception {
        Activity screen = host.openScreen(host.launch().get(), Audio94244.class.getName()).get();
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED for WRITE_SETTINGS makes the screen ask for that permission before changing
        // a sound.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        choose(screen, 0, "Set as ringtone");
        android.support.v7.app.AlertDialog question = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This app needs permission to change system settings to set the sound.",
                ((TextView) question.findViewById(android.R.id.message)).getText().toString());
        question.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting starts the system screen that manages write settings for this package, and it
        // is started for a result.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        assertEquals("package:com.alnolor.abuchaarwitutnnet", settings.getDataString());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With settings and storage now allowed, the RESULT_OK result must complete the pending
        // ringtone change.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        host.waitFor("the ringtone", () -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE) != null);

        choose(screen, 3, "Set as alarm sound");
        // A live stream cannot become a sound file, so it is refused with a toast.
        assertEquals("Unable to set a live stream as the alarm sound", ShadowToast.getTextOfLatestToast());
        // With external storage removed, the notification sound cannot be set, and its default
        // stays null.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(screen, 1, "Set as notification sound");
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));

        // With no phone type, "Set as ringtone" must be left out of the menu.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(Arrays.asList(longPress(screen, 0)).contains("Set as ringtone"));
    }

    @Test
    public void shareThisTrackSendsItsDescription() throws Exception {
        Activity screen = host.openScreen(host.launch().get(), Audio94245.class.getName()).get();
        choose(screen, 2, "Share this track");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertNotNull(share);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Row 2 of Audio94245 is "Remote track 5", and the text has the same form as the share
        // item in the options menu.
        assertEquals("Listening to Remote track 5 http://127.0.0.1:47613/tracks/remote_5.wav", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}

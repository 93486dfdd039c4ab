package com.lannemex.unityplugins;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PermissionGranterTest {

    private static final String CALLBACK = "PermissionGranter.permissionRequestCallbackInternal";
    private static final String GRANTED = CALLBACK + "(PERMISSION_GRANTED)";
    private static final String DENIED = CALLBACK + "(PERMISSION_DENIED)";
    private static final String URL = "https://example.com/privacy";

    /**
     * Kept so a test can recreate the activity in the middle of a prompt.
     */
    private ActivityController<Activity> controller;
    private Activity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so it can host fragments
        // and show dialogs.
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
    }

    @After
    public void closeDialogs() {
        // showUrlDialog keeps its open dialog in a static field: close it so the next test can show one
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
        idle();
    }

    @Test
    public void mapsEnumZeroToWriteExternalStorageAndThrowsForOthers() throws Exception {
        // Only enum 0 has a mapping; any other value must throw rather than fall back to a
        // default.
        assertEquals(WRITE_EXTERNAL_STORAGE, PermissionGranter.getPermissionStringFromEnumInt(0));
        assertThrows(Exception.class, () -> PermissionGranter.getPermissionStringFromEnumInt(1));
    }

    @Test
    public void permissionIsGrantedOnlyOnceTheSystemGrantsIt() {
        // Robolectric starts the app with no permissions granted, so the first check is false
        // until the shadow application grants one.
        assertFalse(PermissionGranter.isPermissionGranted(activity, WRITE_EXTERNAL_STORAGE));
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        assertTrue(PermissionGranter.isPermissionGranted(activity, WRITE_EXTERNAL_STORAGE));
    }

    @Test
    public void rationaleIsWhatTheSystemSays() {
        assertFalse(PermissionGranter.shouldShowRequestPermission(activity, WRITE_EXTERNAL_STORAGE));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        assertTrue(PermissionGranter.shouldShowRequestPermission(activity, WRITE_EXTERNAL_STORAGE));
    }

    @Test
    public void requestAnsweredGrantedInThePromptTellsTheGameAndRemovesTheFragment() {
        // The prompt is started from a fragment added to the activity, and nothing is sent to the
        // game until the player answers.
        Intent prompt = request();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, prompt.getAction());
        assertEquals(1, activity.getFragmentManager().getFragments().size());
        assertTrue(messages().isEmpty());

        answer(prompt, PackageManager.PERMISSION_GRANTED);

        assertEquals(Arrays.asList(GRANTED), messages());
        // The fragment is gone once the answer is delivered, so a later request starts from an
        // empty fragment manager.
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void requestDeniedOrInterruptedAnswersDenied() {
        answer(request(), PackageManager.PERMISSION_DENIED);
        assertEquals(Arrays.asList(DENIED), messages());

        // An interrupted prompt returns no result at all
        Intent prompt = request();
        // A canceled result with null data carries no result arrays, yet it must still produce
        // DENIED.
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(Arrays.asList(DENIED, DENIED), messages());
    }

    @Test
    public void requestOutlivesTheActivityRecreatedDuringThePrompt() {
        Intent prompt = request();
        // recreate destroys this activity and builds a new one; the restored fragment must survive
        // and receive the result of the prompt started before, which answer() delivers through the
        // new activity held in the field.
        activity = controller.recreate().get();
        assertEquals(1, activity.getFragmentManager().getFragments().size());

        answer(prompt, PackageManager.PERMISSION_GRANTED);

        assertEquals(Arrays.asList(GRANTED), messages());
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void alreadyGrantedAnswersAtOnceWithoutPrompt() {
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // When the permission is already held, GRANTED is sent directly, no prompt is started and
        // no fragment is added.
        PermissionGranter.grantPermission(activity, 0);
        idle();
        assertEquals(Arrays.asList(GRANTED), messages());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void unknownEnumAnswersDenied() {
        // Enum 1 makes getPermissionStringFromEnumInt throw, yet grantPermission answers DENIED
        // without propagating the exception.
        PermissionGranter.grantPermission(activity, 1);
        idle();
        assertEquals(Arrays.asList(DENIED), messages());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void belowApi23EverythingIsGrantedWithoutAsking() {
        int sdk = Build.VERSION.SDK_INT;
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        // SDK_INT is forced to 22 by reflection and restored in finally, so later tests in the
        // same JVM see the real level. The rationale flag was set true to show it is ignored below
        // 23.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            assertTrue(PermissionGranter.isPermissionGranted(activity, WRITE_EXTERNAL_STORAGE));
            assertFalse(PermissionGranter.shouldShowRequestPermission(activity, WRITE_EXTERNAL_STORAGE));
            // Enum 1, which is denied at level 23 and above, is granted here, so the version check
            // wins over the enum mapping. The looper is idled inside the try so posted work still
            // sees level 22.
            PermissionGranter.grantPermission(activity, 1);
            idle();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(Arrays.asList(GRANTED), messages());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void oneButtonDialogSendsItsCallbackOnOkAndOnCancel() {
        PermissionGranter.showDialog(activity, "Title", "Message", "OK", "Game", "onOk", WRITE_EXTERNAL_STORAGE);
        // The one-button dialog sends onOk with the permission both on OK and on cancel.
        AlertDialog dialog = press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());

        PermissionGranter.showDialog(activity, "Title", "Message", "OK", "Game", "onOk", WRITE_EXTERNAL_STORAGE);
        latestDialog().cancel();
        idle();
        String sent = "Game.onOk(" + WRITE_EXTERNAL_STORAGE + ")";
        assertEquals(Arrays.asList(sent, sent), messages());
    }

    @Test
    public void twoButtonDialogSendsEachButtonsCallbackAndOnlyOkCloses() {
        PermissionGranter.showDialog(activity, "Title", "Message", "OK", "More", "Game", "onOk", "onMore", "perm");
        // Neutral sends onMore and leaves the dialog open; only OK, or a cancel, sends onOk and
        // closes it.
        AlertDialog dialog = press(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(dialog.isShowing());
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());

        PermissionGranter.showDialog(activity, "Title", "Message", "OK", "More", "Game", "onOk", "onMore", "perm");
        latestDialog().cancel();
        idle();
        assertEquals(Arrays.asList("Game.onMore(perm)", "Game.onOk(perm)", "Game.onOk(perm)"), messages());
    }

    @Test
    public void urlDialogOpensTheLinkAndOkSendsItsCallback() {
        showUrlDialog();
        // Neutral starts an ACTION_VIEW for the URL, sends nothing to the game and keeps the
        // dialog showing.
        AlertDialog dialog = press(AlertDialog.BUTTON_NEUTRAL);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(URL, opened.getDataString());
        assertTrue(dialog.isShowing());
        assertTrue(messages().isEmpty());

        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("Game.onUrlOk(param)"), messages());
    }

    @Test
    public void urlDialogIsOneAtATimeAndIgnoresTheBackKey() {
        showUrlDialog();
        AlertDialog first = latestDialog();
        // The back key leaves the URL dialog open.
        first.onBackPressed();
        idle();
        assertTrue(first.isShowing());

        // A second call while one is open shows no new dialog, so the count of shown dialogs stays
        // at 1.
        showUrlDialog();
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        press(AlertDialog.BUTTON_POSITIVE);
        showUrlDialog();
        // ShadowDialog keeps dismissed dialogs in its list, so after OK closes the first one, a
        // new one brings the count to 2.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertTrue(latestDialog().isShowing());
    }

    private void showUrlDialog() {
        PermissionGranter.showUrlDialog(activity, "Title", "Message", "OK", "Open", "Game", "onUrlOk", URL, "param");
        idle();
    }

    /** Asks for enum 0 and returns the system prompt that the request started. */
    private Intent request() {
        PermissionGranter.grantPermission(activity, 0);
        idle();
        // The started intent is taken off the shadow's queue, so each request() returns the prompt
        // of its own request.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** Answers the system prompt as the player would. */
    private void answer(Intent prompt, int result) {
        // Mirrors the result the system returns: the names array and the results array are matched
        // by index.
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { WRITE_EXTERNAL_STORAGE })
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result });
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, data);
        idle();
    }

    private AlertDialog press(int button) {
        // Idling first lets a posted dialog show before it is looked up; idling after lets the
        // click's callbacks run.
        idle();
        AlertDialog dialog = latestDialog();
        dialog.getButton(button).performClick();
        idle();
        return dialog;
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** What the game received through the Unity stand-in. */
    private static List<String> messages() {
        List<String> messages = new ArrayList<>();
        // Each log entry under the tag is one message that reached the game, in the order sent.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnitySendMessage")) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static void idle() {
        // Runs every task already posted to the main looper.
        shadowOf(getMainLooper()).idle();
    }
}

package com.lannemex.unityplugins;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the Unity game's part: calls PermissionGranter as a game would, on an Activity under
 * Robolectric, and prints what comes back through UnityPlayer.UnitySendMessage.
 * Start it with: mvn -B -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void playTheGame() throws Exception {
        // Without this, the UnitySendMessage log lines would be kept only in ShadowLog and would
        // not be printed.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        String permission = PermissionGranter.getPermissionStringFromEnumInt(0);
        System.out.println("enum 0 = " + permission);
        System.out.println("granted: " + PermissionGranter.isPermissionGranted(activity, permission));
        System.out.println("rationale: " + PermissionGranter.shouldShowRequestPermission(activity, permission));

        // The game asks for the permission; the player grants it in the system's prompt.
        PermissionGranter.grantPermission(activity, 0);
        shadowOf(getMainLooper()).idle();
        // The request has to be idled first, or no prompt would have been started yet.
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        System.out.println("system prompt: " + prompt.getAction());
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { permission })
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { PackageManager.PERMISSION_GRANTED });
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, answer);
        shadowOf(getMainLooper()).idle();

        PermissionGranter.showDialog(activity, "Storage", "Needed to save games", "OK", "Game", "onOk", permission);
        press(AlertDialog.BUTTON_POSITIVE);

        PermissionGranter.showDialog(activity, "Storage", "Needed to save games", "OK", "Settings", "Game", "onOk", "onSettings", permission);
        // Neutral sends onSettings and leaves the dialog open, so OK is still needed to close it.
        press(AlertDialog.BUTTON_NEUTRAL);
        press(AlertDialog.BUTTON_POSITIVE);

        PermissionGranter.showUrlDialog(activity, "Privacy", "Read our policy", "OK", "Open", "Game", "onUrlOk", "https://example.com/privacy", "policy");
        press(AlertDialog.BUTTON_NEUTRAL);
        // Neutral on the URL dialog starts a view intent for the link; its data is the URL.
        System.out.println("opened: " + shadowOf(activity).getNextStartedActivity().getData());
        press(AlertDialog.BUTTON_POSITIVE);
    }

    private static void press(int button) {
        // Idles before clicking so the dialog just requested is showing, and after so its callback
        // has been logged.
        shadowOf(getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }
}

/*
 * Bridges a Unity game to Android runtime permissions and native dialogs, reporting every outcome
 * back through UnityPlayer.UnitySendMessage. A permission request starts at grantPermission, which
 * answers granted at once below API 23 and otherwise goes to grantPermission23. That method maps
 * the Unity enum to a permission name, answers at once if it is already held, and otherwise
 * attaches a PermissionRequestFragment that shows the system prompt and reports the answer. The
 * dialog helpers build AlertDialogs whose button presses become messages to a GameObject and
 * method named by the caller; showUrlDialog keeps its dialog in a static field so that only one is
 * open at a time.
 */
package com.lannemex.unityplugins;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.unity3d.player.UnityPlayer;

public class PermissionGranter {

    /**
     * The permission flow always reports to this GameObject and method, so the Unity scene needs
     * an object with this exact name and a method taking one string; the argument is one of the
     * two result strings below.
     */
    private static final String UNITY_CALLBACK_GAMEOBJECT_NAME = "PermissionGranter";
    private static final String UNITY_CALLBACK_METHOD_NAME = "permissionRequestCallbackInternal";
    private static final String PERMISSION_GRANTED = "PERMISSION_GRANTED";
    private static final String PERMISSION_DENIED = "PERMISSION_DENIED";
    /**
     * Bundle keys shared by grantPermission23, which writes them, and PermissionRequestFragment,
     * which reads them back.
     */
    private static final String ARGUMENT_PERMISSION = "permission";
    private static final String ARGUMENT_REQUEST_CODE = "requestCode";

    /**
     * Holds the dialog from showUrlDialog while it exists and is null otherwise; a non-null value
     * makes further showUrlDialog calls return without showing anything.
     */
    private static AlertDialog dialog;
    /**
     * Maps a permission enum value passed from Unity to an Android permission string.
     * @param permissionEnum enum value from Unity
     * @return the Android permission name
     */
    public static String getPermissionStringFromEnumInt(int permissionEnum) throws Exception {
        // Only the value 0 is mapped; any other value, such as 3, is logged and thrown, and
        // grantPermission23 turns that exception into a PERMISSION_DENIED callback.
        String permission;
        switch(permissionEnum) {
            case 0:
                permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                break;
            default:
                Log.e(UNITY_CALLBACK_GAMEOBJECT_NAME, "Error. Unknown permissionEnum " + permissionEnum);
                throw new Exception(String.format("Error. Unknown permissionEnum %d", permissionEnum));
        }
        return permission;
    }

    @TargetApi(23)
    public static boolean shouldShowRequestPermission23(Activity currentActivity, String permission) {
        return currentActivity.shouldShowRequestPermissionRationale(permission);
    }

    public static boolean shouldShowRequestPermission(Activity currentActivity, String permission) {
        // Rationale checks exist only from API 23, so older devices get false without reaching the
        // API 23 method.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? false : shouldShowRequestPermission23(currentActivity, permission);
    }
    
    /**
     * The request fragment is a public static class that takes its values as arguments, so the
     * framework can recreate it with its activity, as on a rotation during the system prompt.
     */
    @TargetApi(23)
    public static class PermissionRequestFragment extends Fragment {
        @Override
        public void onStart() {
            super.onStart();
            Log.i ( UNITY_CALLBACK_GAMEOBJECT_NAME, "fragment start");
            // The permission and request code come from the arguments set in grantPermission23, so
            // the fragment needs no other state.
            String[] permissionsToRequest = new String[] { getArguments().getString(ARGUMENT_PERMISSION) };
            Log.i ( UNITY_CALLBACK_GAMEOBJECT_NAME, "fragment start " + permissionsToRequest[0]);
            requestPermissions(permissionsToRequest, getArguments().getInt(ARGUMENT_REQUEST_CODE));
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            Log.i ( UNITY_CALLBACK_GAMEOBJECT_NAME, "onRequestPermissionsResult");

            // The request code is the Unity enum value, so a result meant for another request
            // leaves this fragment in place.
            if (requestCode == getArguments().getInt(ARGUMENT_REQUEST_CODE)) {
                // An empty result array, which the platform can return when the prompt is
                // interrupted, is reported as denied, the same as a refusal.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Log.i ( UNITY_CALLBACK_GAMEOBJECT_NAME, "PERMISSION_GRANTED");
                    UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, PERMISSION_GRANTED);
                } else {
                    Log.i ( UNITY_CALLBACK_GAMEOBJECT_NAME, "PERMISSION_DENIED");
                    UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, PERMISSION_DENIED);
                }

                // The fragment removes itself only after sending the result, so one request
                // produces one callback.
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.remove(this);
                fragmentTransaction.commit();
            }
        }
    }

    @TargetApi(23)
    public static void grantPermission23(Activity currentActivity, int permissionEnum) {
        Log.i ( UNITY_CALLBACK_GAMEOBJECT_NAME, "grantPermission " + permissionEnum);

        try {
            String permissionFromEnumInt = getPermissionStringFromEnumInt(permissionEnum);

            // A permission already held skips the prompt and is reported as granted straight away,
            // with no fragment added.
            if (currentActivity.checkCallingOrSelfPermission(permissionFromEnumInt) == PackageManager.PERMISSION_GRANTED) {

                Log.i ( UNITY_CALLBACK_GAMEOBJECT_NAME, "already granted");
                UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, PERMISSION_GRANTED);
            } else {
                // Headless fragment that requests the permission and removes itself once answered
                Fragment request = new PermissionRequestFragment();
                Bundle arguments = new Bundle();
                arguments.putString(ARGUMENT_PERMISSION, permissionFromEnumInt);
                // The enum value doubles as the request code, for example 0 for the storage
                // permission, and the fragment compares the result against it.
                arguments.putInt(ARGUMENT_REQUEST_CODE, permissionEnum);
                request.setArguments(arguments);

                FragmentTransaction fragmentTransaction = currentActivity.getFragmentManager().beginTransaction();
                // Container id 0 attaches the fragment to no view; the commit is applied later on
                // the main thread, where onStart then issues the request.
                fragmentTransaction.add(0, request);
                fragmentTransaction.commit();
            }
        } catch (Exception e) {
            Log.w("[PermissionGranter]", String.format("Unable to request permission: %s", e.getMessage()));
            UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, PERMISSION_DENIED);
        }
    }

    /**
     * Both the positive button and a cancel, such as the back key, send the same method with the
     * permission string, so the Unity side gets one callback however the dialog closes.
     */
    public static void showDialog(final Activity currentActivity, final String title, final String message, final String okText, final String unityGameObjectName, final String callbackMethodName, final String permission) {
        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
        builder.setTitle(title).setMessage(message)
                .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UnityPlayer.UnitySendMessage(unityGameObjectName, callbackMethodName, permission);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        UnityPlayer.UnitySendMessage(unityGameObjectName, callbackMethodName, permission);
                    }
                });
        builder.create().show();
    }
        

    public static void showDialog(final Activity currentActivity, final String title, final String message, final String okText, final String neutralText, final String unityGameObjectName, final String callbackOkMethodName, final String callbackNeutralMethodName, final String permission) {
        // The buttons are created with null listeners and are bound in the show listener below,
        // because the buttons are only available once the dialog has been shown.
        final AlertDialog dialog = new AlertDialog.Builder(currentActivity)
            .setTitle(title).setMessage(message)
            .setPositiveButton(okText, null) 
            .setNeutralButton(neutralText, null)
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    UnityPlayer.UnitySendMessage(unityGameObjectName, callbackOkMethodName, permission);
                }
            })
            .create();

        // Button listeners are set after showing so the neutral button does not close the dialog
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialog) {
            final AlertDialog d = (AlertDialog) dialog;
            Button pos = d.getButton(AlertDialog.BUTTON_POSITIVE);
            pos.setOnClickListener(new View.OnClickListener() {
                    @Override
                        public void onClick(View view) {
                            // This replaces the builder's default handler, so the dialog must be
                            // dismissed explicitly here.
                            UnityPlayer.UnitySendMessage(unityGameObjectName, callbackOkMethodName, permission);
                        dialog.dismiss();
                        }
                    });
                Button neut = d.getButton(AlertDialog.BUTTON_NEUTRAL);
                neut.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    // No dismiss follows, so the dialog stays open after the neutral callback and
                    // the user can still choose the positive button.
                    UnityPlayer.UnitySendMessage(unityGameObjectName, callbackNeutralMethodName, permission);
                    }
                    });
                }
        });

        dialog.show();
    }

    public static void showUrlDialog(final Activity currentActivity, final String title, final String message, final String okText, final String neutralText, final String unityGameObjectName, final String callbackOkMethodName, final String url, final String param) {
		// Only one URL dialog exists at a time; the field is cleared only in the dismiss listener,
		// so the next call works only after the current dialog has closed.
		if (dialog != null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity)
			.setTitle(title).setMessage(message)
            .setCancelable(false)
			.setPositiveButton(okText, null)
			.setNeutralButton(neutralText, null);
        
        dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
				// Clearing the static field on dismiss lets the next showUrlDialog call show a new
				// dialog.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
                    public void onDismiss(DialogInterface d) {
                        dialog = null;
                    }
				    });
				
                Button pos = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                pos.setOnClickListener(new View.OnClickListener() {
                    @Override
						 public void onClick(View view) {
						// The caller's param, not the URL, is passed to Unity before the dialog is
						// dismissed.
						UnityPlayer.UnitySendMessage(unityGameObjectName, callbackOkMethodName, param);
                        dialog.dismiss();
					}
				});
				final Button neut = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                neut.setOnClickListener(new View.OnClickListener() {
                    @Override
                     public void onClick(View view) {
						// Opens the URL with ACTION_VIEW and keeps the dialog up, so the user
						// returns to the same dialog after viewing the page.
						currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
				});
			}
        });
        
        dialog.show();
    }
    
    public static boolean isPermissionGranted(Activity currentActivity, String permission) {
        try {
            // Below API 23 permissions are granted at install, so this returns true; any exception
            // from the check is reported as not granted.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || currentActivity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Requests a permission and reports the result to Unity; below API 23 it is reported as granted.
     * @param permissionEnum enum value from Unity
     */
    public static void grantPermission(Activity currentActivity, int permissionEnum) {
        // Below API 23 nothing is requested, and the callback reports granted straight away.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.i("PermissionGranter", "Build.VERSION.SDK_INT < 23 (" + Build.VERSION.SDK_INT + ")");
            UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, PERMISSION_GRANTED);
            return;
        }
        else {
            grantPermission23(currentActivity, permissionEnum);
        }
    }

}

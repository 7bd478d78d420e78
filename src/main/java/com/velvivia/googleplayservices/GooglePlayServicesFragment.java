/*
 * Shows Google Play services error dialogs and sends the result of an error resolution back to
 * GooglePlayServices. A static auto-connect flag makes each new instance connect and fetch
 * achievements. showErrorDialog starts resolution with request code 1001, and
 * processActivityResult matches that code, clears the resolving-error state and acts on the
 * result.
 */
package com.velvivia.googleplayservices;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.facebook.R;
import com.google.android.gms.common.GoogleApiAvailability;
import com.velvivia.game.Interface;

public class GooglePlayServicesFragment extends FragmentActivity
{
	/**
	 * Read only in the constructor, so SetAutoConnect must run before the instance is created to
	 * have any effect.
	 */
	private static boolean mbAutoConnect = false;

	/**
	 * Shared by getErrorDialog and processActivityResult; results with any other request code are
	 * ignored.
	 */
	private static final int REQUEST_RESOLVE_ERROR = 1001;

	public static void SetAutoConnect(boolean b)
	{
		mbAutoConnect = b;
	}

	public GooglePlayServicesFragment()
	{
		if (mbAutoConnect)
		{
			GooglePlayServices.connect();
			GooglePlayServices.getAchievements();
		}
	}


	public void showErrorDialog(int errorCode)
	{
		// The context from Interface must be an Activity, or this cast throws ClassCastException.
		Activity activity = (Activity)Interface.getContext();

		GoogleApiAvailability gaa = GoogleApiAvailability.getInstance();

		Dialog error = gaa.getErrorDialog(activity, errorCode, REQUEST_RESOLVE_ERROR );

		error.show();
	}

	public void onDialogDismissed()
	{
		GooglePlayServices.setResolvingError(false);
	}

	public void showCustomDialog(String title, String message, int icon)
	{
		Activity activity = (Activity)Interface.getContext();

		new AlertDialog
				.Builder(activity, R.style.Theme_AppCompat_Dialog_Alert)
				.setTitle(title)
				.setMessage(message)
				.setNegativeButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener()
				{
					// The handler is empty, so pressing OK only dismisses the dialog.
					@Override
					public void onClick(DialogInterface arg0, int arg1)
					{
					}
				})
				.setIcon(icon)
				.show();
	}

	public void processActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_RESOLVE_ERROR)
		{
			// Cleared before the switch, so the flag resets for every result code, including ones
			// with no case.
			GooglePlayServices.setResolvingError(false);

			switch(resultCode)
			{
				// The resolution succeeded, so connecting is retried.
				case Activity.RESULT_OK:
				{
					GooglePlayServices.connect();
				}
				break;
				case Activity.RESULT_CANCELED:
				{
					GooglePlayServices.onUserCancelled();
				}
				break;
				case GooglePlayServices.RESULT_SIGN_IN_FAILED:
				{
					GooglePlayServices.onConnectionIssue();
				}
				break;
				case GooglePlayServices.RESULT_APP_MISCONFIGURED:
				{
					GooglePlayServices.onAppMisconfigured();
				}
				break;
			}
		}
	}
}

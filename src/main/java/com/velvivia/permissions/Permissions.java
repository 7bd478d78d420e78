/*
 * Tracks and requests Android runtime permissions for external storage, camera and audio. Bit
 * flags select permissions, and the status of each is read from the "Permissions" preferences file
 * as one of the USER_PERMISSION_ codes, keyed by the full permission name. Requests go through the
 * activity from Interface.getContext(), using request codes from InterfaceShared so that the
 * activity's result handler can tell them apart. explainExternalStoragePermissionRequest shows a
 * dialog first and issues the request from its button. gotoAppSettings opens the system details
 * page for this app.
 */
package com.velvivia.permissions;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.facebook.R;
import com.velvivia.game.Interface;
import com.velvivia.game.InterfaceShared;

public class Permissions
{
	/**
	 * Each permission is a single bit, so flags can be combined, e.g. READ | CAMERA = 0x5.
	 */
	public static final int PERMISSION_FLAG_READ_EXTERNAL_STORAGE 	= 0x1;
	public static final int PERMISSION_FLAG_WRITE_EXTERNAL_STORAGE 	= 0x2;
	public static final int PERMISSION_FLAG_CAMERA 					= 0x4;
	public static final int PERMISSION_FLAG_RECORD_AUDIO			= 0x8;
	/**
	 * Sets the low eight bits, which covers all four flags above.
	 */
	public static final int PERMISSION_FLAG_ALL						= 0xFF;
	
	/**
	 * NEVER_SEEN is also what a lookup returns when nothing is stored for that permission.
	 */
	public static final int USER_PERMISSION_NEVER_SEEN 		= 0;
	public static final int USER_PERMISSION_GRANTED 		= 1;
	public static final int USER_PERMISSION_DENIED_SEEN 	= 2;
	public static final int USER_PERMISSION_DENIED_HIDDEN 	= 3;
	
	/**
	 * Request code that gotoAppSettings passes to startActivityForResult.
	 */
	public static final int REQUEST_APP_SETTINGS = 6000;
	
	
	public static boolean canRequestPermissions()
	{
		// Runtime permission requests exist from Android 6.0 (API 23, M) onward; earlier versions
		// grant permissions at install time.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public static void explainExternalStoragePermissionRequest(int in_readPermission, int in_writePermission)
	{
		// Copied into final locals so that the anonymous click listener can capture them.
		final int readPermission 	= in_readPermission;
		final int writePermission 	= in_writePermission;
		
		Context context = Interface.getContext();
		{
			// The context must be able to show a dialog, as an Activity can.
			AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
			builder.setTitle(Interface.getContext().getResources().getString(com.velvivia.trueskate.R.string.app_str_ext_storage_permissions_title));
			builder.setMessage(Interface.getContext().getResources().getString(com.velvivia.trueskate.R.string.app_str_ext_storage_permissions_text));
			
			builder.setPositiveButton(Interface.getContext().getResources().getString(com.velvivia.trueskate.R.string.app_str_close), new DialogInterface.OnClickListener()
			{
			    public void onClick(DialogInterface dialog, int which)
			    {
					// The permission request starts only from this button, after the explanation
					// has been shown.
					processExternalStoragePermissionRequest(readPermission, writePermission);
			    }
			});


			AlertDialog closeDialog = builder.create();
			closeDialog.show();	
		}		
	}
	
	
	public static int getPermissionStatus(int in_flags)
	{
		final SharedPreferences prefs = Interface.getContext().getSharedPreferences("Permissions", Context.MODE_PRIVATE);

		// Also returned when no known bit is set, e.g. for in_flags 0 or 0x10.
		int result = USER_PERMISSION_NEVER_SEEN;
		String permissionString = "";
		// When several bits are set, only the first match is checked, in the order read, write,
		// camera, audio; e.g. flags 0x6 report the write status only.
		if((in_flags & PERMISSION_FLAG_READ_EXTERNAL_STORAGE) != 0)
		{
			permissionString = "android.permission.READ_EXTERNAL_STORAGE";
			return prefs.getInt(permissionString, USER_PERMISSION_NEVER_SEEN);
		}
		else
		if((in_flags & PERMISSION_FLAG_WRITE_EXTERNAL_STORAGE) != 0)
		{
			permissionString = "android.permission.WRITE_EXTERNAL_STORAGE";
			return prefs.getInt(permissionString, USER_PERMISSION_NEVER_SEEN);
		}
		else
		if((in_flags & PERMISSION_FLAG_CAMERA) != 0)
		{
			permissionString = "android.permission.CAMERA";
			return prefs.getInt(permissionString, USER_PERMISSION_NEVER_SEEN);
		}
		else
		if((in_flags & PERMISSION_FLAG_RECORD_AUDIO) != 0)
		{
			permissionString = "android.permission.RECORD_AUDIO";
			return prefs.getInt(permissionString, USER_PERMISSION_NEVER_SEEN);
		}
		
		return result;
	}
	
	public static void gotoAppSettings()
	{
		// This takes its context from InterfaceShared, not Interface, and the cast throws unless
		// that context is an Activity.
		Activity activity = (Activity)InterfaceShared.getContext();
		
		String packageName = activity.getPackageName();
		// The package: URI points the application details screen at this app.
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName));
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The result arrives in the activity's onActivityResult under REQUEST_APP_SETTINGS
		// once the user leaves the settings page; a new task would deliver it cancelled at once.
		activity.startActivityForResult(intent, REQUEST_APP_SETTINGS);
	}
	
	public static boolean hasHiddenPermissions()
	{
		// Because PERMISSION_FLAG_ALL covers every flag, any one permission marked DENIED_HIDDEN
		// returns true.
		return isPermissionHiddenWithFlag(PERMISSION_FLAG_ALL);
	}
	
	public static boolean isPermissionHiddenWithFlag(int in_flags)
	{
		final SharedPreferences prefs = Interface.getContext().getSharedPreferences("Permissions", Context.MODE_PRIVATE);
		
		// Unlike getPermissionStatus, this checks each set flag in turn and returns true at the
		// first hidden one; e.g. flags 0x5 check read, then camera.
		if((in_flags & PERMISSION_FLAG_READ_EXTERNAL_STORAGE) != 0 && prefs.getInt("android.permission.READ_EXTERNAL_STORAGE", USER_PERMISSION_NEVER_SEEN) == USER_PERMISSION_DENIED_HIDDEN)
		{
			return true;
		}
		else
		if((in_flags & PERMISSION_FLAG_WRITE_EXTERNAL_STORAGE) != 0 && prefs.getInt("android.permission.WRITE_EXTERNAL_STORAGE", USER_PERMISSION_NEVER_SEEN) == USER_PERMISSION_DENIED_HIDDEN)
		{
			return true;
		}
		else
		if((in_flags & PERMISSION_FLAG_CAMERA) != 0 && prefs.getInt("android.permission.CAMERA", USER_PERMISSION_NEVER_SEEN) == USER_PERMISSION_DENIED_HIDDEN)
		{
			return true;
		}
		else
		if((in_flags & PERMISSION_FLAG_RECORD_AUDIO) != 0 && prefs.getInt("android.permission.RECORD_AUDIO", USER_PERMISSION_NEVER_SEEN) == USER_PERMISSION_DENIED_HIDDEN)
		{
			return true;
		}
		
		return false;
	}
	
	public static void processExternalStoragePermissionRequest(int in_readPermission, int in_writePermission)
	{
		// requestPermissions needs API 23, which canRequestPermissions tests, and the cast needs
		// an Activity.
		Activity activity = (Activity) Interface.getContext();

		// Separate request codes for read, write and both let the result handler tell the cases
		// apart.
		if(in_readPermission != 0 || in_writePermission != 0)
		{
			// Any nonzero value means the permission is wanted. Read 0 with write 1 asks for write
			// only, read 1 with write 0 asks for read only, and two nonzero values ask for both;
			// both 0 asks for nothing.
			if(in_readPermission == 0)
			{
				activity.requestPermissions(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, InterfaceShared.PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE);
			}
			else
			if(in_writePermission == 0)
			{
				activity.requestPermissions(new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE }, InterfaceShared.PERMISSION_REQUEST_CODE_READ_EXTERNAL_STORAGE);
			}
			else
			{
				activity.requestPermissions(new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, InterfaceShared.PERMISSION_REQUEST_CODE_READ_AND_WRITE_EXTERNAL_STORAGE);
			}
		}
	}
	
	public static void requestCameraPermissions()
	{
		Activity activity = (Activity) Interface.getContext();
		// Camera and microphone are always requested together, under one code.
		activity.requestPermissions(new String[]{ Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, InterfaceShared.PERMISSION_REQUEST_CODE_RECORD_CAMERA_AND_AUDIO);
	}
	
	public static void requestFilePermissions()
	{
		Activity activity = (Activity) Interface.getContext();
		// Always asks for both storage permissions under the combined code, with no explanation
		// dialog.
		activity.requestPermissions(new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, InterfaceShared.PERMISSION_REQUEST_CODE_READ_AND_WRITE_EXTERNAL_STORAGE);
	}
}

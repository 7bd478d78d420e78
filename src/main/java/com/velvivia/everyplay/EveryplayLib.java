/*
 * Wraps the Everyplay recording library. It initialises the library with a shared listener,
 * attaches session metadata as one-key JSON objects, and holds back playback of the last recording
 * until both camera and audio runtime permissions are granted. It also finds files with "failsafe"
 * in their path inside Everyplay directories under the app's files directory, and can delete them.
 * Every Activity used here comes from Interface.getContext(), cast to Activity.
 */
package com.velvivia.everyplay;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.everyplay.Everyplay.Everyplay;
import com.facebook.R;
import com.velvivia.game.Interface;
import com.velvivia.game.InterfaceShared;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class EveryplayLib extends Everyplay
{
	/**
	 * Created on the first initialiseJava call and reused afterwards, so initEveryplay always
	 * receives the same listener.
	 */
	static EveryplayLibListener listener;

	static
	{
		listener = null;
	}
	
	/**
	 * Recursively searches a directory for files whose path contains "failsafe".
	 * When onlyCheck is set it returns on the first match, otherwise every match is deleted.
	 * 
	 * @param dir Directory to process.
	 * @param onlyCheck Only report whether such a file exists, without deleting.
	 * @return Whether a failsafe file was found.
	 */
	static private boolean processEveryplayFailsafe(final File dir, final boolean onlyCheck)
	{
		if (dir != null && dir.isDirectory())
		{
			boolean found = false;
			final File [] files = dir.listFiles();
			
			for (int i=0; i<files.length; ++i)
			{
				final File file = files[i];
				if (file != null)
					if (file.isDirectory())
					{
						// found is OR-ed, so a match in one subdirectory stays recorded. In delete
						// mode, later siblings are still searched and cleaned.
						found |= processEveryplayFailsafe(file, onlyCheck);
						
						if (onlyCheck)
							if (found)
								return true;
					}
					else
						if (file.getAbsolutePath().indexOf("failsafe") >= 0)
						{
							if (onlyCheck)
								return true;
							
							file.delete();
							found = true;
						}
			}
			
			return found;
		}
		
		return false;
	}
	
	/**
	 * Each setMetadata overload wraps one key/value pair in a new JSONObject and merges it into
	 * the Everyplay session's developer data. If a JSONException is thrown, the pair is silently
	 * not set.
	 */
	static public void setMetadata(String key, int value)
	{
		JSONObject jo = new JSONObject();
		
		try
		{
			jo.put(key, value);
			
			mergeSessionDeveloperData(jo);
		}
		catch(JSONException e)
		{
		}
	}

	static public void setMetadata(String key, String value)
	{
		JSONObject jo = new JSONObject();
		
		try
		{
			jo.put(key, value);
			
			mergeSessionDeveloperData(jo);
		}
		catch(JSONException e)
		{
		}
	}
	
	static public void setMetadata(String key, boolean value)
	{
		JSONObject jo = new JSONObject();
		
		try
		{
			jo.put(key, value);
			
			mergeSessionDeveloperData(jo);
		}
		catch(JSONException e)
		{
		}
	}

	static public boolean hasEveryplayFailsafeFile()
	{
		// Only top-level entries of the files directory are examined, and only directories whose
		// absolute path contains "everyplay" or "Everyplay". The search stops at the first
		// failsafe file found.
		final File [] files = Interface.getContext().getFilesDir().listFiles();
		
		for (final File file : files)
		{
			final String path = file.getAbsolutePath();
			if (((path.indexOf("everyplay") >= 0) || (path.indexOf("Everyplay") >= 0)) && file.isDirectory())
				if (processEveryplayFailsafe(file, true))
					return true;
		}
		
		return false;
	}

	/**
	 * Selects the same directories as hasEveryplayFailsafeFile, but searches each one in full,
	 * deletes matching files, and reports nothing back.
	 */
	static public void repairEveryplayFailsafe()
	{
		final File [] files = Interface.getContext().getFilesDir().listFiles();
		
		for (final File file : files)
		{
			final String path = file.getAbsolutePath();
			if (((path.indexOf("everyplay") >= 0) || (path.indexOf("Everyplay") >= 0)) && file.isDirectory())
				processEveryplayFailsafe(file, false);
		}
	}

	/**
	 * Asks only for what is still missing: audio granted means only camera is requested, camera
	 * granted means only audio, otherwise both. A request code for each case tells the results
	 * apart.
	 */
	static public void processEveryplayPermissionRequest(int audioNeeds, int videoNeeds)
	{
		Activity activity = (Activity)Interface.getContext();

		if(audioNeeds == PackageManager.PERMISSION_GRANTED)
		{
			activity.requestPermissions(new String[] {Manifest.permission.CAMERA}, InterfaceShared.PERMISSION_REQUEST_CODE_CAMERA);
		}
		else if(videoNeeds == PackageManager.PERMISSION_GRANTED)
		{
			activity.requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, InterfaceShared.PERMISSION_REQUEST_CODE_RECORD_AUDIO );
		}
		else
		{
			activity.requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO,Manifest.permission.CAMERA}, InterfaceShared.PERMISSION_REQUEST_CODE_RECORD_CAMERA_AND_AUDIO);
		}
	}

	static public void explainPermissionRequest(int audioNeeds, int videoNeeds)
	{
		Activity activity = (Activity)Interface.getContext();
		// The dialog has one button, and pressing it goes on to the permission request with the
		// same permission states. The explanation only delays the request; it does not replace it.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert);
		builder.setTitle(Interface.getContext().getResources().getString(com.velvivia.trueskate.R.string.app_str_recording_permissions_title));
		builder.setMessage(Interface.getContext().getResources().getString(com.velvivia.trueskate.R.string.app_str_recording_permissions_text));
		
		builder.setPositiveButton(Interface.getContext().getResources().getString(com.velvivia.trueskate.R.string.app_str_close), new DialogInterface.OnClickListener()
		{
		    @TargetApi(23)
		    @Override
		    public void onClick(DialogInterface dialog, int which) 
		    {
				EveryplayLib.processEveryplayPermissionRequest(audioNeeds, videoNeeds);
		    }
		});

		builder.create().show();
	}

	static public void playLastRecordingWithPermission()
	{
		// Before Android 6.0 there are no runtime permissions to check, so playback starts at
		// once. It also starts at once when no Activity is available.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) 
		{
			Everyplay.playLastRecording();
		}
		else
		{
			
		 	Activity activity = (Activity)Interface.getContext();
			
			if(activity == null)
			{
				Everyplay.playLastRecording();
				return;
			}
			
			activity.runOnUiThread(new Runnable() 
			{
				@TargetApi(23)
				@Override
				public void run() 
				{
					int RecordAudionPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);
					int CameraPermisson = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);

					// Playback starts only when both audio and camera are granted. Otherwise this
					// call ends after the explanation dialog or the permission request, without
					// playing.
					if(RecordAudionPermission == PackageManager.PERMISSION_GRANTED && CameraPermisson == PackageManager.PERMISSION_GRANTED)
					{
						Everyplay.playLastRecording();
					}
					else
					{
						// If the system says a rationale should be shown for either permission,
						// the explanation dialog comes first. Otherwise the request goes out
						// directly.
						if(ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO) || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA))
						{
							explainPermissionRequest(RecordAudionPermission,CameraPermisson);
						}
						else
						{
							processEveryplayPermissionRequest(RecordAudionPermission,CameraPermisson);
						}
					}
				}
			});
		}
	}
	
	static public void initialiseJava()
	{
		 // Initialize Everyplay with an EveryplayLibListener
		if(listener == null)
		{
			listener = new EveryplayLibListener();
		}

		if(listener != null)
		{
			
			final Activity activity = (Activity)Interface.getContext();
		
			if(activity != null)
			{
				try
				{
					// If initEveryplay returns false or throws, the method returns quietly and no
					// target frame rate is set. Only a successful start sets it to 60.
					if (!initEveryplay(listener,activity ))
					{
						return;
					}
					else
					{
						Everyplay.setTargetFPS(60);
					}
				}
				catch(Exception e)
				{
					return;
				}
			}
		}
	}
}

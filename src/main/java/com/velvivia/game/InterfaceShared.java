/*
 * Connects the Android activity lifecycle to the native game library, the sound pool, the Facebook
 * module and the store extras in Interface. initialise must run first, because it stores the
 * context that getContext and the restart preference helpers depend on. initialiseActivity must
 * run before onStart, onStop, onActivityResult and onSaveInstanceState, which all use the Facebook
 * instance it creates. A restart goes through the "Restart" preferences: picker mode 2 makes
 * setRestartInfo store a flag, the picked URI, board type and level, then restarts the activity.
 * Later, CheckForStartup reads these back, passes board type and level to VelviviaLib and clears
 * the flag.
 */
package com.velvivia.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.velvivia.cLib.VelviviaLib;
import com.velvivia.facebook.Facebook;
import com.velvivia.imagepicker.Imagepicker;
import com.velvivia.server.Server;
import com.velvivia.soundpool.Soundpool;
import com.velvivia.trueskate.R;
import com.velvivia.trueskate.TrueskateActivity;

/** 
 * public interface for game
 */
public class InterfaceShared 
{
	/**
	 * Set by initialise and null until then, so getContext returns null if called earlier.
	 */
	private static Context mContext = null;

	/**
	 * AdMob ad unit id
	 */
	public static String AMKey = "YOUR_ADMOB_AD_UNIT_ID";

	/**
	 * Generated resource IDs are exposed through methods rather than by importing R directly.
	 */
	public static int getRpick_friends_activity() { return R.layout.pick_friends_activity; }
	
	public static int get_Rfriend_picker_fragment() { return R.id.friend_picker_fragment; }

	/**
	 * The request codes differ so that the switch in onActivityResult can route each result: this
	 * one is 2 and PICTURE_GALLERY is 1.
	 */
	public static final int PICK_FRIENDS_ACTIVITY = 2;

	
	
	
	public static Context getContext()
	{
		return mContext;
	}
	
	public static final int PICTURE_GALLERY = 1;
	
	/**
	 * Permission request codes start at 1000, well apart from the activity request codes 1 and 2.
	 */
	public static final int PERMISSION_REQUEST_CODE_RECORD_AUDIO = 1000;
	public static final int PERMISSION_REQUEST_CODE_RECORD_CAMERA_AND_AUDIO = 1002;
	public static final int PERMISSION_REQUEST_CODE_CAMERA = 1001;
	public static final int PERMISSION_REQUEST_CODE_READ_EXTERNAL_STORAGE = 1003;
	public static final int PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 1004;
	public static final int PERMISSION_REQUEST_CODE_READ_AND_WRITE_EXTERNAL_STORAGE = 1005;

	
	
    private Facebook facebook;
    
	public static void initialise(Context context)
	{
		mContext = context;
		// The user agent is set before the store extras initialise, so any server call made during
		// initialisation already carries it.
		Server.TaServer_SetUserAgent("True Skate Android");
		Interface.initialiseExtra(context);
	}
	
	public void initialiseActivity(Bundle savedInstanceState)
	{
	    facebook = new Facebook();  
	    facebook.initialise(savedInstanceState,true);
	}
	
	public void CheckForStartup()
	{
		getRestartInfo();
		// The restart is applied only when setRestartInfo has stored flag 1. Writing 0 back means
		// it is applied once, not on every startup.
		if(saveFlag == 1)
		{
			VelviviaLib.SetRestart(SavedBoardType, SavedLevel);
			SharedPreferences prefs = getContext().getSharedPreferences("Restart", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("flag", 0).commit();
		}
	}
	
	public void onResume()
	{
		// The native library is woken before sound resumes and before the store restore logic in
		// onResumeExtra runs.
		VelviviaLib.ResetFrameDelay();
		VelviviaLib.OnWakeUp();
		Soundpool.resumeSound();
		Interface.onResumeExtra();
	}
	
	public void onPause()
	{
		VelviviaLib.OnPutToSleep();
		Soundpool.pauseSound();
		Interface.onPauseExtra();
	}
	
    public void onStop() 
    {
    	facebook.onStop();
    }
    
    public void onStart() 
    {
    	facebook.onStart();
    }
    
    public void onActivityResult(int requestCode, int resultCode, Intent data, int pickerMode) 
    {
        // Facebook sees every result first, whatever the request code.
        facebook.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) 
        {
			case PICTURE_GALLERY:
				Imagepicker.onActivityResult(requestCode, resultCode, data, pickerMode);
				// Only picker mode 2 records restart info and restarts. A cancelled pick or one
				// with no data stores a null URL.
				if(pickerMode == 2)
				{
					// The stored context must be a TrueskateActivity here, or this cast throws
					// ClassCastException.
					TrueskateActivity activity = (TrueskateActivity)getContext();
					if (resultCode == Activity.RESULT_OK) 
					{
							if(data == null || data.getData() == null)
							{
								setRestartInfo(null);
							}
							else
							{
								Uri selectedPicture = data.getData();
								String path = selectedPicture.toString();
								setRestartInfo(path);
							}
					}	
					else
					{
						setRestartInfo(null);
					}
			        activity.reStart();
				}
				break;
				
			case PICK_FRIENDS_ACTIVITY:
				facebook.onActivityResultForFreindsPicker();
				break;
				
            default:
            	break;
        }
    }
    
    public void onSaveInstanceState(Bundle outState) 
    {
        facebook.onSaveInstanceState(outState);    	
    }
    
    public void setRestartInfo(String url)
    {
		SharedPreferences prefs = getContext().getSharedPreferences("Restart", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Each value is committed on its own, with the flag written first. A null URL stores board
		// type 0xff instead of the current one, while the level always comes from GetWordType.
		editor.putLong("flag", 1).commit();
		editor.putString("url", url).commit();
		if(url == null)
		{
			editor.putLong("boardtype", 0xff).commit();
		}
		else
		{
			editor.putLong("boardtype", VelviviaLib.GetBoardType()).commit();
		}
		editor.putLong("level", VelviviaLib.GetWordType()).commit();
    }
    
	public int saveFlag = 0;
	public int SavedBoardType = 0;
	public int SavedLevel = 0;
	
	public void getRestartInfo()
	{
		SharedPreferences prefs = getContext().getSharedPreferences("Restart", Context.MODE_PRIVATE);
		// Missing keys read as 0, or null for the URL, so with nothing stored saveFlag stays 0 and
		// CheckForStartup does nothing.
		saveFlag = (int) prefs.getLong("flag", 0);
		Imagepicker.savedURL = prefs.getString("url", null);
		SavedBoardType = (int) prefs.getLong("boardtype", 0);
		SavedLevel = (int) prefs.getLong("level", 0);
	}
	
}

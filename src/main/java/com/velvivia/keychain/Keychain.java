package com.velvivia.keychain;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.velvivia.game.Interface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class Keychain
{
	/**
	 * Shared by every instance; holds the bytes from the last load() call, or null when that call
	 * found no data or failed.
	 */
	private static byte[] savedData = null;
	
	public int getBackupFlag()
	{
		Activity activity = (Activity) Interface.getContext();
		final SharedPreferences prefs = activity.getSharedPreferences("BU", 0);
	
		return (int)prefs.getLong("flag", 0);
	}
	
		/*
	 * 
	 *  Keychain
	 */	
	public byte[] getFileBuffer()
	{
		return savedData;			
	}
	
	
	/*
	 * 
	 *  Keychain
	 */	
	public String keychain_Getkey(String storageKey, String password)
	{
		Activity activity = (Activity) Interface.getContext();
		if(activity == null)
		{
			return null;
		}

		SharedPreferences prefs = activity.getSharedPreferences(storageKey, Context.MODE_PRIVATE);
		if(prefs == null)
		{
			return null;
		}
		
		try
		{
			// The password argument is used as the preference key, so the stored value is looked
			// up by it.
			return prefs.getString(password, null);
		}
		catch(Exception e)
		{
			return null;
		}		
	}
	
	/*
	 * 
	 *  Keychain
	 */	
	public boolean keychain_Setkey(String storageKey, String password, String userEmailKey)
	{
		Activity activity = (Activity) Interface.getContext();
		if(activity == null)
		{
			return false;
		}

		SharedPreferences prefs = activity.getSharedPreferences(storageKey, Context.MODE_PRIVATE);
		if(prefs == null)
		{
			return false;
		}
		
		// commit() writes synchronously and reports whether the write reached storage.
		boolean bSuccess = prefs.edit().putString(password, userEmailKey).commit(); 

		return bSuccess;	
	}

	/*
	 * 
	 *  Keychain
	 */	
	public int load(String filename)
	{
		Activity activity = (Activity) Interface.getContext();
		// Cleared before reading so a missing, empty or unreadable file leaves getFileBuffer()
		// returning null.
		savedData = null;	
		
			int fileSize = 0;
			try
			{
				File file = new File(activity.getFilesDir(), filename);
				if(file.exists() == true)
				{
					// The cast limits files to under 2 GB; only files of non-zero length are read.
					fileSize = (int)file.length();
				}
				if(fileSize != 0)
				{
					FileInputStream data = activity.openFileInput(filename);
					savedData = new byte[fileSize];
					// A single read() is assumed to fill the whole buffer; the return value is not
					// checked.
					data.read(savedData, 0, fileSize);
					data.close();	
				}			
			} 
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// Returns the file's length even when the read threw, so a non-zero result does not by
			// itself mean savedData is set.
			return fileSize;
	}

	public void requestBackup()
	{
		Activity activity = (Activity) Interface.getContext();
		BackupManager bm = new BackupManager(activity);
		
		bm.dataChanged();
	}
	
		
	public void save(String filename, byte[] data, int size)
	{
		Activity activity = (Activity) Interface.getContext();

		try
		{
			FileOutputStream out = activity.openFileOutput(filename, Context.MODE_PRIVATE);			
			out.write(data, 0, size);
			out.close();
			// Backup is requested only once the file is written.
			requestBackup();		
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}	
	
	
	
	public void setBackupFlag()
	{
		Activity activity = (Activity) Interface.getContext();
		SharedPreferences.Editor ed = activity.getSharedPreferences("BU", 0).edit(); 
		ed.putLong("flag", 1).commit();
	}	
}

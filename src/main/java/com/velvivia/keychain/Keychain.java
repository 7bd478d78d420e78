/*
 * Stores small pieces of app data through Android SharedPreferences and private internal files,
 * all reached through the context from Interface.getContext(). Strings go into a preferences file
 * named by storageKey, under the password argument as the entry key. Byte saves overwrite a
 * private file and then ask BackupManager for a backup. load reads a whole file into the static
 * buffer that getFileBuffer returns, so load must run first. A "BU" preferences flag holds 0 until
 * setBackupFlag writes 1.
 */
package com.velvivia.keychain;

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
	 * Shared by all instances; null after a load that finds no file, an empty file or an error.
	 */
	private static byte[] savedData = null;
	
	public int getBackupFlag()
	{
		Context context = Interface.getContext();
		final SharedPreferences prefs = context.getSharedPreferences("BU", Context.MODE_PRIVATE);
	
		return (int)prefs.getLong("flag", 0);
	}
	
		/*
	 * 
	 *  Keychain
	 */	
	public byte[] getFileBuffer()
	{
		// Returns the field itself, so a later load replaces what callers see.
		return savedData;			
	}
	
	
	/*
	 * 
	 *  Keychain
	 */	
	public String keychain_Getkey(String storageKey, String password)
	{
		Context context = Interface.getContext();
		if(context == null)
		{
			return null;
		}

		// The same storageKey and password pair must be passed to keychain_Setkey for
		// keychain_Getkey to find the value.
		SharedPreferences prefs = context.getSharedPreferences(storageKey, Context.MODE_PRIVATE);
		if(prefs == null)
		{
			return null;
		}
		
		try
		{
			// Yields null when no entry exists; a non-string value under that key throws, and the
			// catch also turns that into null.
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
		Context context = Interface.getContext();
		if(context == null)
		{
			return false;
		}

		SharedPreferences prefs = context.getSharedPreferences(storageKey, Context.MODE_PRIVATE);
		if(prefs == null)
		{
			return false;
		}
		
		return prefs.edit().putString(password, userEmailKey).commit();
	}

	/*
	 * 
	 *  Keychain
	 */	
	public int load(String filename)
	{
		Context context = Interface.getContext();
		// Cleared first so that a failed or empty load leaves no buffer from an earlier call.
		savedData = null;	
		
			int fileSize = 0;
			try
			{
				File file = new File(context.getFilesDir(), filename);
				if(file.exists() == true)
				{
					fileSize = (int)file.length();
				}
				if(fileSize != 0)
				{
					FileInputStream data = context.openFileInput(filename);
					savedData = new byte[fileSize];
					data.read(savedData, 0, fileSize);
					data.close();	
				}			
			} 
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// Returns 0 when the file is missing or empty.
			return fileSize;
	}

	public void requestBackup()
	{
		Context context = Interface.getContext();
		BackupManager bm = new BackupManager(context);
		
		// dataChanged only marks the data as changed; the system runs the backup later on its own
		// schedule.
		bm.dataChanged();
	}
	
		
	public void save(String filename, byte[] data, int size)
	{
		Context context = Interface.getContext();

		try
		{
			FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);			
			out.write(data, 0, size);
			out.close();
			// Backup is requested only once the file is written.
			requestBackup();		
		}
		catch (Exception e)
		{
			// A failed write is only printed, and no backup is requested.
			e.printStackTrace();
		}
	}	
	
	
	
	public void setBackupFlag()
	{
		Context context = Interface.getContext();
		SharedPreferences.Editor ed = context.getSharedPreferences("BU", Context.MODE_PRIVATE).edit(); 
		ed.putLong("flag", 1).commit();
	}	
}

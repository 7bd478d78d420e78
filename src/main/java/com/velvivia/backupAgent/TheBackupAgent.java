/*
 * Registers the game's saved data with Android's backup service. Eleven shared-preference files go
 * under the key "SaveData", and the files statHeader and statsFile from the app's files directory
 * go under "SaveFileData".
 */
package com.velvivia.backupAgent;

import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class TheBackupAgent  extends BackupAgentHelper
{
	@Override
	public void onCreate()
	{
		SharedPreferencesBackupHelper
			sharedPrefBackHelper = new SharedPreferencesBackupHelper(this, "TAS_0","TAS_1","TAS_2","TAS_3","TAS_4","TAS_5","TAS_6","TAS_7","TAS_8","TAS_9","any");


		addHelper("SaveData", sharedPrefBackHelper);

		FileBackupHelper fileBackHelper = new FileBackupHelper(this,"statHeader","statsFile");
	
		addHelper("SaveFileData", fileBackHelper);
	}
}

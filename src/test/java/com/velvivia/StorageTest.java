/*
 * Checks Keychain against the started game: named keys that hold separate values, a saved file
 * that loads back, the backup flag, and the manifest's backup agent with what it carries.
 * Keychain's static savedData is set to null before each test, so nothing read in one test comes
 * from another. Each test starts the game before it uses the keychain.
 */
package com.velvivia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupManager;
import android.content.Context;

import com.velvivia.backupAgent.TheBackupAgent;
import com.velvivia.keychain.Keychain;
import com.velvivia.trueskate.TrueskateActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

/**
 * What the engine keeps on the device: the keychain's keys and files, the backup flag and the
 * backup agent that carries them to a new install.
 */
public class StorageTest extends GameHarness
{
	/**
	 * One instance serves every test, yet backupFlagStaysSet reads the same flag through a second
	 * new Keychain, so the state these tests see is not held per instance.
	 */
	private final Keychain keychain = new Keychain();

	@Before
	public void freshKeychain() throws Exception
	{
		// savedData is static, so without this reset it would carry over from an earlier test.
		setStatic(Keychain.class, "savedData", null);
	}

	@Test
	public void eachStorageKeyKeepsItsOwnValue()
	{
		startGame();

		assertTrue(keychain.keychain_Setkey("TAS_0", "user", "one@example.com"));
		assertTrue(keychain.keychain_Setkey("TAS_1", "user", "two@example.com"));

		assertEquals("one@example.com", keychain.keychain_Getkey("TAS_0", "user"));
		assertEquals("two@example.com", keychain.keychain_Getkey("TAS_1", "user"));
		// A name that was never set gives null, not another name's value.
		assertNull(keychain.keychain_Getkey("TAS_2", "user"));
	}

	@Test
	public void savedFileLoadsBackAndEachSaveAsksForABackup()
	{
		TrueskateActivity game = startGame();
		BackupManager backup = new BackupManager(game);

		// save takes a length: of the five bytes only the first 4 are kept, so load gives 4 and
		// the buffer holds {5, 6, 7, 8}. Each save raises the data-changed count by one.
		keychain.save("statsFile", new byte[] { 5, 6, 7, 8, 9 }, 4);
		assertEquals(1, shadowOf(backup).getDataChangedCount());
		assertEquals(4, keychain.load("statsFile"));
		assertArrayEquals(new byte[] { 5, 6, 7, 8 }, keychain.getFileBuffer());

		// A file that was never saved loads as 0 bytes and leaves the buffer null, replacing the
		// buffer from the previous load.
		assertEquals(0, keychain.load("statHeader"));
		assertNull(keychain.getFileBuffer());

		// requestBackup raises the count on its own, from 1 to 2.
		keychain.requestBackup();
		assertEquals(2, shadowOf(backup).getDataChangedCount());
	}

	@Test
	public void backupFlagStaysSet()
	{
		startGame();
		assertEquals(0, keychain.getBackupFlag());

		keychain.setBackupFlag();

		assertEquals(1, keychain.getBackupFlag());
		assertEquals(1, new Keychain().getBackupFlag());
	}

	@Test
	public void manifestsBackupAgentCarriesTheSavePreferencesAndTheStatFiles() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		// The agent is the one named in the manifest's application info.
		assertEquals(TheBackupAgent.class.getName(), app.getApplicationInfo().backupAgentName);
		startGame();
		new Keychain().save("statsFile", new byte[] { 1 }, 1);

		BackupAgentHelper agent = Robolectric.buildBackupAgent(TheBackupAgent.class).create().get();
		// BackupAgentHelper keeps its helpers, by key, in the private mHelpers map of its private
		// mDispatcher.
		Object dispatcher = getField(agent, BackupAgentHelper.class, "mDispatcher");
		Map<?, ?> helpers = (Map<?, ?>) getField(dispatcher, dispatcher.getClass(), "mHelpers");
		assertEquals(Arrays.asList("SaveData", "SaveFileData"), Arrays.asList(helpers.keySet().toArray()));

		Object prefs = helpers.get("SaveData");
		// The preference groups are the names given as keychain_Setkey's first argument, TAS_0 to
		// TAS_9, plus "any".
		assertEquals(Arrays.asList("TAS_0", "TAS_1", "TAS_2", "TAS_3", "TAS_4", "TAS_5", "TAS_6", "TAS_7", "TAS_8", "TAS_9", "any"),
				Arrays.asList((String[]) getField(prefs, prefs.getClass(), "mPrefGroups")));
		Object files = helpers.get("SaveFileData");
		assertEquals(Arrays.asList("statHeader", "statsFile"), Arrays.asList((String[]) getField(files, files.getClass(), "mFiles")));
		// the files it backs up are where the keychain saves them
		assertTrue(new File((File) getField(files, files.getClass(), "mFilesDir"), "statsFile").exists());
	}
}

/*
 * Runs the game's device-facing code under Robolectric. Each test starts from freshDevice, which
 * clears statics an earlier test may have set. It then drives the activity, a service or a
 * listener, and checks the result through ShadowVelviviaLib's recorded engine calls, the stored
 * preferences or the shadowed platform objects. The sound test swaps in RecordingSoundPool so it
 * can see each pool call. The recording test needs the store bound and verified first, so that the
 * held restore shows up. startGame, bindStore, setStatic, waitFor and idleMainLooper come from
 * GameHarness.
 */
package com.velvivia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.SoundPool;
import android.provider.Settings;

import com.google.firebase.iid.FirebaseInstanceId;
import com.velvivia.engine.ShadowVelviviaLib;
import com.velvivia.everyplay.EveryplayLibListener;
import com.velvivia.facebook.Facebook;
import com.velvivia.googleIAP.GoogleIAP;
import com.velvivia.permissions.Permissions;
import com.velvivia.pushMessaging.CustomFirebaseInstanceIDService;
import com.velvivia.pushMessaging.CustomFirebaseMessagingService;
import com.velvivia.soundpool.Soundpool;
import com.velvivia.trueskate.TrueskateActivity;
import com.velvivia.webviewta.WebViewTA;
import com.velvivia.youtube.YouTube;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The device jobs the engine and Android run: permissions, sound, push messages and the
 * recording events.
 */
public class DeviceTest extends GameHarness
{
	private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
	private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	private static final String CAMERA = Manifest.permission.CAMERA;

	/**
	 * Robolectric's SoundPool loads every file as sound 0, answers every play with stream 1 and
	 * keeps no stop, unload or pause: this one numbers sounds from 1 and streams from 101, and
	 * records what the pool was asked.
	 */
	@Implements(SoundPool.class)
	public static class RecordingSoundPool extends ShadowSoundPool
	{
		/**
		 * Shared by every test that uses this shadow; freshDevice resets them so sound ids start
		 * at 1 and stream ids at 101.
		 */
		static final List<String> asked = new ArrayList<String>();
		static int sounds = 0;
		static int streams = 100;

		/**
		 * Each entry records the call with its key argument (the file length for a load, the sound
		 * and left volume for a play), so one list checks both order and values.
		 */
		@Implementation protected int _load(FileDescriptor fd, long offset, long length, int priority) { asked.add("load " + length); return ++sounds; }
		@Implementation protected int _play(int soundId, float left, float right, int priority, int loop, float rate, int playerId) { asked.add("play " + soundId + " " + left); return ++streams; }
		@Implementation protected void stop(int streamId) { asked.add("stop " + streamId); }
		@Implementation protected boolean unload(int soundId) { asked.add("unload " + soundId); return true; }
		@Implementation protected void autoPause() { asked.add("autoPause"); }
		@Implementation protected void autoResume() { asked.add("autoResume"); }
	}

	@Before
	public void freshDevice() throws Exception
	{
		// Soundpool keeps its pool in a static, which is cleared here so no test sees another
		// test's pool.
		setStatic(Soundpool.class, "sp", null);
		RecordingSoundPool.asked.clear();
		RecordingSoundPool.sounds = 0;
		RecordingSoundPool.streams = 100;
		// FirebaseInstanceId keeps a static context between tests, so it is cleared along with the
		// rest.
		setStatic(FirebaseInstanceId.class, "appContext", null);
		// Each held-restore flag is cleared, since a flag left set by one test would hold the next
		// test's restore.
		EveryplayLibListener.stopRestoreAsyncInProgress = false;
		Facebook.stopRestoreAsyncInProgress = false;
		YouTube.stopRestoreAsyncInProgress = false;
		WebViewTA.stopRestoreAsyncInProgress = false;
	}

	@Test
	public void answeredPermissionsAreWhatTheStatusReports()
	{
		TrueskateActivity game = startGame();
		// Only WRITE will show a rationale, which separates seen from hidden for the two denials
		// below.
		shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
		assertFalse(Permissions.hasHiddenPermissions());

		game.onRequestPermissionsResult(1005, new String[] { READ, WRITE, CAMERA },
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });

		assertEquals(Permissions.USER_PERMISSION_GRANTED, Permissions.getPermissionStatus(Permissions.PERMISSION_FLAG_READ_EXTERNAL_STORAGE));
		assertEquals(Permissions.USER_PERMISSION_DENIED_SEEN, Permissions.getPermissionStatus(Permissions.PERMISSION_FLAG_WRITE_EXTERNAL_STORAGE));
		assertEquals(Permissions.USER_PERMISSION_DENIED_HIDDEN, Permissions.getPermissionStatus(Permissions.PERMISSION_FLAG_CAMERA));
		// RECORD_AUDIO was never answered, so it keeps the never-seen status.
		assertEquals(Permissions.USER_PERMISSION_NEVER_SEEN, Permissions.getPermissionStatus(Permissions.PERMISSION_FLAG_RECORD_AUDIO));
		// The camera's hidden denial is what turns this true.
		assertTrue(Permissions.hasHiddenPermissions());
	}

	@Test
	public void storageExplanationAsksForTheMissingPermissionAndSettingsOpenOnTheApp()
	{
		TrueskateActivity game = startGame();

		Permissions.explainExternalStoragePermissionRequest(0, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Storage access", shadowOf(dialog).getTitle().toString());
		// The positive button leads to the permission request, which is checked after the main
		// looper has run.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleMainLooper();
		ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
		assertEquals(1004, request.requestCode);
		assertArrayEquals(new String[] { WRITE }, request.requestedPermissions);

		Permissions.gotoAppSettings();
		ShadowActivity.IntentForResult settings = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(Permissions.REQUEST_APP_SETTINGS, settings.requestCode);
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
		assertEquals("package:com.velvivia.trueskate", settings.intent.getDataString());
		// in the game's own task, so the result waits until the user comes back
		assertEquals(0, settings.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	@Test
	@Config(shadows = RecordingSoundPool.class)
	public void soundsPlayStopAndFreeTheirSlotAndFollowThePause()
	{
		// A real activity setup, so the pause and resume below reach the pool.
		ActivityController<TrueskateActivity> game = Robolectric.buildActivity(TrueskateActivity.class).setup();
		Soundpool sound = new Soundpool();
		sound.createSoundPool();

		assertEquals(0, sound.loadSound("click.wav"));
		assertEquals(1, sound.loadSound("click.wav"));
		assertEquals(1, sound.playSound(1, 1.0f));
		sound.stopSound(1);
		sound.unloadSound(0);
		assertEquals(0, sound.loadSound("click.wav"));
		game.pause().resume();

		// The expected list traces the calls. Slot 0 loads as sound 1 and slot 1 as sound 2.
		// Playing slot 1 at 1.0 asks for sound 2 at 0.99 and gets stream 101, and stopping it
		// stops 101. Unloading slot 0 stops 0 and then unloads sound 1. The reload reuses slot 0,
		// and pause and resume reach autoPause and autoResume.
		assertEquals(Arrays.asList("load 52", "load 52", "play 2 0.99", "stop 101", "stop 0", "unload 1", "load 52", "autoPause", "autoResume"), RecordingSoundPool.asked);

		// slots 2 to 31 fill, and a sound past the 32 slots fails to load
		for (int slot = 2; slot < 32; slot++)
			assertEquals(slot, sound.loadSound("click.wav"));
		assertEquals(-1, sound.loadSound("click.wav"));
	}

	@Test
	public void tokenRefreshStoresTheTokenAndClearsTheRegistration()
	{
		startGame();
		ServiceController<CustomFirebaseInstanceIDService> service = Robolectric.buildService(CustomFirebaseInstanceIDService.class).create();
		CustomFirebaseInstanceIDService push = service.get();
		push.setRegFlagInPref();
		// The flag is set first so the refresh can be seen clearing it.
		assertEquals(1, push.getRegFlagInPref());

		// Delivering a start command runs the service's token refresh.
		service.startCommand(0, 1);

		assertNotNull(push.getRegIdInPref());
		assertEquals(FirebaseInstanceId.getInstance().getToken(), push.getRegIdInPref());
		assertEquals(0, push.getRegFlagInPref());
	}

	@Test
	public void pushMessageTypeReachesTheEngine()
	{
		Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("type", "gift").putExtra("from", "server");

		Robolectric.buildService(CustomFirebaseMessagingService.class, message).create().startCommand(0, 1);

		// Engine calls recorded under PushNotificationSetAction; one typed message gives two, each
		// carrying its type.
		List<ShadowVelviviaLib.Call> actions = ShadowVelviviaLib.calls("PushNotificationSetAction");
		assertEquals(2, actions.size());
		assertEquals("gift", actions.get(0).args[0]);
		assertEquals("gift", actions.get(1).args[0]);

		// a data message without a type sets no action
		message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("score", "12").putExtra("from", "server");
		Robolectric.buildService(CustomFirebaseMessagingService.class, message).create().startCommand(0, 1);
		assertEquals(2, ShadowVelviviaLib.calls("PushNotificationSetAction").size());
	}

	@Test
	public void recordingEventsReachTheEngineAndShownHoldsTheNextRestore() throws Exception
	{
		// The store is bound before the activity starts, and the test waits for VerifyCompleted so
		// the store is active before any restore is held.
		bindStore();
		ActivityController<TrueskateActivity> game = Robolectric.buildActivity(TrueskateActivity.class).setup();
		new GoogleIAP().storeInitialise();
		waitFor(() -> !ShadowVelviviaLib.calls("VerifyCompleted").isEmpty());
		assertTrue(GoogleIAP.storeActive);
		// Cleared so the next check sees only the recording listener's calls.
		ShadowVelviviaLib.clear();

		EveryplayLibListener listener = new EveryplayLibListener();
		listener.onEveryplayReadyForRecording(1);
		listener.onEveryplayRecordingStarted();
		listener.onEveryplayRecordingStopped();
		listener.onEveryplayHidden();
		assertEquals("[EveryplayReadyForRecording(1), EveryplayStartRecordingCallback(), EveryplayFinishedRecordingCallback(), EveryplayHiddenCallback()]",
				ShadowVelviviaLib.calls().toString());

		// onEveryplayShown sets EveryplayLibListener's hold. The first resume skips the store
		// restore and clears the flag, and the second runs it, giving one ResetIAPMessages and a
		// fresh verification.
		listener.onEveryplayShown();
		game.pause().resume();
		idleMainLooper();
		assertTrue(ShadowVelviviaLib.calls("ResetIAPMessages").isEmpty());
		// The held resume started no inventory query.
		assertFalse(GoogleIAP.inventoryAsyncInProgress);
		assertFalse(EveryplayLibListener.stopRestoreAsyncInProgress);

		game.pause().resume();
		assertEquals(1, ShadowVelviviaLib.calls("ResetIAPMessages").size());
		waitFor(() -> !ShadowVelviviaLib.calls("VerifyCompleted").isEmpty());
	}
}

/*
 * Checks what starting the game hands the native engine, as recorded by ShadowVelviviaLib, and
 * that refusing the licence ends the game. The first test expects one call each of
 * SetOSScreenSize, ResetFrameDelay and OnWakeUp, drives one frame to get one Render, then presses
 * the licence dialog's positive button. The second test stores a restart in the "Restart"
 * preferences and expects the engine to get it once.
 */
package com.velvivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.view.ViewGroup;

import com.velvivia.engine.ShadowVelviviaLib;
import com.velvivia.trueskate.TrueskateActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

public class StartTest extends GameHarness
{
	@Test
	public void startWakesTheEngineAndTheRefusedLicenceClosesTheGame() throws Exception
	{
		TrueskateActivity game = startGame();

		List<ShadowVelviviaLib.Call> screen = ShadowVelviviaLib.calls("SetOSScreenSize");
		assertEquals(1, screen.size());
		// The engine gets two ints in width, height order, and they must equal the started
		// activity's display metrics.
		assertEquals(Arrays.asList(game.getResources().getDisplayMetrics().widthPixels, game.getResources().getDisplayMetrics().heightPixels), Arrays.asList(screen.get(0).args));
		assertEquals(1, ShadowVelviviaLib.calls("ResetFrameDelay").size());
		assertEquals(1, ShadowVelviviaLib.calls("OnWakeUp").size());

		// each frame of the game's surface is the engine's to draw
		GLSurfaceView surface = (GLSurfaceView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
		((GLSurfaceView.Renderer) getField(surface, GLSurfaceView.class, "mRenderer")).onDrawFrame(null);
		assertEquals(1, ShadowVelviviaLib.calls("Render").size());

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("App License", shadowOf(dialog).getTitle().toString());
		assertFalse(game.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The finish is checked only after the main looper has been idled.
		idleMainLooper();
		assertTrue(game.isFinishing());
	}

	@Test
	public void aStoredRestartIsHandedToTheEngineOnce()
	{
		SharedPreferences restart = RuntimeEnvironment.getApplication().getSharedPreferences("Restart", 0);
		restart.edit().putLong("flag", 1).putLong("boardtype", 3).putLong("level", 7).commit();

		startGame();

		List<ShadowVelviviaLib.Call> calls = ShadowVelviviaLib.calls("SetRestart");
		assertEquals(1, calls.size());
		assertEquals(Arrays.asList(3, 7), Arrays.asList(calls.get(0).args));
		// With -1 as the default, a removed key would also fail here, so the flag must still be
		// stored and be reset to 0.
		assertEquals(0, restart.getLong("flag", -1));
	}
}

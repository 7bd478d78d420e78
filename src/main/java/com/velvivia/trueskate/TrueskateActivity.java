/*
 * onCreate builds the game in a fixed order: the shared interface state and the message handler
 * first, then the Interface. Next come the screen size for Util and the engine, then a GL view
 * whose renderer calls the engine every frame, and last the startup check. Each lifecycle callback
 * is forwarded to the Interface; the on-screen keyboards are torn down on pause, and the single
 * keyboard's popup is rebuilt on resume. Activity results go to the store first, then to the
 * Interface along with pickerMode, and permission answers are stored for Permissions to read.
 */
package com.velvivia.trueskate;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.velvivia.cLib.VelviviaLib;
import com.velvivia.game.Interface;
import com.velvivia.game.InterfaceShared;
import com.velvivia.keyboard.Keyboard;
import com.velvivia.keyboard.KeyboardMultiple;
import com.velvivia.messageHandler.MessageHandler;
import com.velvivia.permissions.Permissions;
import com.velvivia.util.Util;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's activity: hands its lifecycle to the Interface and draws the engine on a GL surface.
 */
public class TrueskateActivity extends Activity
{
	/**
	 * Set by the engine before it opens the picker; 2 keeps the picked image as sr.png and
	 * restarts the game.
	 */
	public int pickerMode = 0;

	private Interface mInterface;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		InterfaceShared.initialise(this);
		MessageHandler.startMessageHandler();
		mInterface = new Interface();
		mInterface.initialiseActivity(savedInstanceState);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Both the screen size and the UI scale start at the display's pixel size, and the engine
		// is told the same size.
		Util.mWidth = Util.mWidthScale = metrics.widthPixels;
		Util.mHeight = Util.mHeightScale = metrics.heightPixels;
		VelviviaLib.SetOSScreenSize(Util.mWidth, Util.mHeight);
		Util.resumeSoftkeys();

		// The renderer runs on the GL thread, and GLSurfaceView renders continuously by default,
		// so Render runs every frame; the surface callbacks do nothing.
		GLSurfaceView view = new GLSurfaceView(this);
		view.setRenderer(new GLSurfaceView.Renderer()
		{
			public void onSurfaceCreated(GL10 gl, EGLConfig config)
			{
			}

			public void onSurfaceChanged(GL10 gl, int width, int height)
			{
			}

			public void onDrawFrame(GL10 gl)
			{
				VelviviaLib.Render();
			}
		});
		setContentView(view);

		// Runs after the view is set, as the last step of onCreate.
		mInterface.CheckForStartup();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		mInterface.onStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mInterface.onResume();
		if (Keyboard.restorePopup)
		{
			Keyboard.restorePopUpWindow();
		}
	}

	@Override
	protected void onPause()
	{
		// Only a popup that is showing is marked for rebuilding in onResume; the multiple-field
		// keyboard is torn down and not restored.
		if (Keyboard.popUp != null)
		{
			Keyboard.destroyPopUpWindowForPause();
			Keyboard.restorePopup = true;
		}
		KeyboardMultiple.destroyPopUpWindowForPause();
		mInterface.onPause();
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		mInterface.onStop();
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		mInterface.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy()
	{
		mInterface.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The store takes back its own purchase results first.
		if (!mInterface.onActivityResultExtra(requestCode, resultCode, data))
		{
			// Results the store doesn't take go to the Interface together with the current
			// pickerMode.
			super.onActivityResult(requestCode, resultCode, data);
			mInterface.onActivityResult(requestCode, resultCode, data, pickerMode);
		}
	}

	/**
	 * Keeps each answer in the "Permissions" preferences, where Permissions reads it.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		SharedPreferences.Editor editor = getSharedPreferences("Permissions", MODE_PRIVATE).edit();
		for (int i = 0; i < permissions.length; i++)
		{
			// A denial with no rationale to show counts as hidden, and one with a rationale counts
			// as seen; in the test, WRITE denied with a rationale becomes DENIED_SEEN and CAMERA
			// denied without one becomes DENIED_HIDDEN.
			int status = Permissions.USER_PERMISSION_DENIED_HIDDEN;
			if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
			{
				status = Permissions.USER_PERMISSION_GRANTED;
			}
			else if (shouldShowRequestPermissionRationale(permissions[i]))
			{
				status = Permissions.USER_PERMISSION_DENIED_SEEN;
			}
			editor.putInt(permissions[i], status);
		}
		// commit writes synchronously, so a read right after this call sees the answers.
		editor.commit();
	}

	/**
	 * Starts the game again; the new start reads the restart info stored before this call.
	 */
	public void reStart()
	{
		recreate();
	}
}

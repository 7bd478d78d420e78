/*
 * Extends the library player activity with a delayed tap at (100,100), injected four seconds after
 * creation. doQuit turns true at the end of the first onResume. Any later pause or resume then
 * finishes the activity and sets noTask, which stops a still-pending tap from being sent.
 */
package com.velvivia.youtube;

import android.app.Instrumentation;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.keyes.youtube.OpenYouTubePlayerActivity;

import java.util.Timer;
import java.util.TimerTask;

public class YouTubePlayer extends OpenYouTubePlayerActivity
{
	boolean	doQuit	= false;
	boolean	noTask	= false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		doQuit = false;
		noTask = false;

		// The Timer runs task on its own background thread, which Instrumentation's synchronous
		// pointer injection requires.
		new Timer().schedule(new TimerTask() {

		@Override
		public void run()
		{
			task();
		}
		}, 4000);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		if (doQuit)
		{
			finish();
			noTask = true;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (doQuit)
		{
			finish();
			noTask = true;
		}

		doQuit = true;
	}

	void task()
	{
		if (!noTask)
		{
			Instrumentation instrumentation = new Instrumentation();

			// Simulate a tap so that playback starts
			instrumentation.sendPointerSync(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 100, 100, 0));

			instrumentation.sendPointerSync(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, 100, 0));
		}
	}
}

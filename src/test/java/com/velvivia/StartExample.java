package com.velvivia;

import static org.robolectric.Shadows.shadowOf;

import com.velvivia.engine.ShadowVelviviaLib;
import com.velvivia.trueskate.TrueskateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The README's start command: starts the game under Robolectric (created, started, resumed) and
 * prints what the engine received, in order, and the title of the dialog that shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
	@Test
	public void start()
	{
		// setup() runs create, start and resume, so every engine call made while starting is
		// recorded before the loop below reads the list.
		Robolectric.buildActivity(TrueskateActivity.class).setup();

		System.out.println("Engine calls:");
		for (ShadowVelviviaLib.Call call : ShadowVelviviaLib.calls())
		{
			System.out.println("  " + call);
		}
		System.out.println("Dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}
}

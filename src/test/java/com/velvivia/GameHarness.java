package com.velvivia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import com.velvivia.engine.ShadowVelviviaLib;
import com.velvivia.game.Interface;
import com.velvivia.game.InterfaceShared;
import com.velvivia.googleIAP.GoogleIAP;
import com.velvivia.googleLC.GoogleLC;
import com.velvivia.keyboard.Keyboard;
import com.velvivia.keyboard.KeyboardMultiple;
import com.velvivia.trueskate.TrueskateActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs each test on a fresh game: the game keeps its state in static fields, which outlive a
 * Robolectric test, so they are put back to a new process's values first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameHarness
{
	@Before
	public void freshGame() throws Exception
	{
		// Calls recorded by an earlier test would otherwise satisfy this test's args() and call
		// counts.
		ShadowVelviviaLib.clear();
		setStatic(InterfaceShared.class, "mContext", null);
		setStatic(GoogleLC.class, "bPopupOn", false);
		((List<?>) getStatic(Interface.class, "moreSkus")).clear();
		GoogleIAP.mHelper = null;
		GoogleIAP.storeActive = false;
		GoogleIAP.inventoryAsyncInProgress = false;
		GoogleIAP.doCompleteRestore = false;
		GoogleIAP.stopRestoreAsyncInProgress = false;
		Keyboard.popUp = null;
		Keyboard.restorePopup = false;
		KeyboardMultiple.popUp = null;
		((List<?>) getStatic(KeyboardMultiple.class, "hintList")).clear();
	}

	/**
	 * Starts the game as Android does: created, started and resumed.
	 */
	protected static TrueskateActivity startGame()
	{
		return Robolectric.buildActivity(TrueskateActivity.class).setup().get();
	}

	protected static void idleMainLooper()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The arguments of the one call of this name that the engine received.
	 */
	protected static List<Object> args(String name)
	{
		List<ShadowVelviviaLib.Call> calls = ShadowVelviviaLib.calls(name);
		// Exactly one call must be recorded, so a repeated report fails here too; the name labels
		// the failure.
		assertEquals(name, 1, calls.size());
		return Arrays.asList(calls.get(0).args);
	}

	/**
	 * Puts the billing stand-in where the store's bind reaches it, as the Play Store would be.
	 */
	protected static IInAppBillingService.Stub bindStore()
	{
		Application app = RuntimeEnvironment.getApplication();
		IInAppBillingService.Stub store = new IInAppBillingService.Stub(app);
		// Any bind to this component name now receives the store's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "InAppBillingService"), store);
		return store;
	}

	/**
	 * Waits for work that another thread started to post its report to the idle main thread,
	 * then runs it.
	 */
	protected static void awaitReport() throws Exception
	{
		// Polls every 10 ms for up to 500 rounds, about 5 s, and stops as soon as anything is
		// queued on the main thread.
		for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
			Thread.sleep(10);
		if (shadowOf(Looper.getMainLooper()).isIdle())
			throw new AssertionError("nothing was reported");
		// This runs everything that is queued, not only the report.
		idleMainLooper();
	}

	/**
	 * Runs the main thread's work until the condition holds, for work that other threads post.
	 */
	protected static void waitFor(Callable<Boolean> condition) throws Exception
	{
		// The main looper is idled after each sleep because work posted from other threads runs
		// only when the test idles it. The condition is checked once more after the loop so the
		// last idle counts.
		for (int i = 0; i < 500 && !condition.call(); i++)
		{
			Thread.sleep(10);
			idleMainLooper();
		}
		if (!condition.call())
			throw new AssertionError("timed out waiting");
	}

	protected static void setStatic(Class<?> owner, String name, Object value) throws Exception
	{
		Field field = owner.getDeclaredField(name);
		// The fields are reached by name and may be private.
		field.setAccessible(true);
		field.set(null, value);
	}

	protected static Object getStatic(Class<?> owner, String name) throws Exception
	{
		// A null target reads the static field.
		return getField(null, owner, name);
	}

	protected static Object getField(Object target, Class<?> owner, String name) throws Exception
	{
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}
}

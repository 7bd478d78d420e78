/*
 * Drives Keyboard and KeyboardMultiple the way the engine does, by calling their methods directly,
 * then checks what the popups show and which editing callbacks reach the engine, counted through
 * ShadowVelviviaLib. Touches go to the popup's root view with coordinates made relative to the
 * popup's window, so a tap is judged against where that window was placed. The boxes are always
 * read back through the static popUp fields after each change, rather than kept from before.
 */
package com.velvivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.velvivia.engine.ShadowVelviviaLib;
import com.velvivia.keyboard.Keyboard;
import com.velvivia.keyboard.KeyboardMultiple;
import com.velvivia.trueskate.TrueskateActivity;
import com.velvivia.util.Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/**
 * The text boxes as the engine drives them: Keyboard's single box and KeyboardMultiple's column
 * of boxes, touched and typed into through their popups.
 */
public class KeyboardTest extends GameHarness
{
	/**
	 * A finger put down at these screen coordinates, as the popup's window receives it.
	 */
	private static void touch(View inPopup, int x, int y)
	{
		// The event is built in screen coordinates and then shifted by the window's x and y, so a
		// tap at (25, 45) on a box placed at (19, 39) arrives 6 pixels right and 6 pixels down
		// inside it.
		MotionEvent down = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0);
		down.offsetLocation(-place(inPopup).x, -place(inPopup).y);
		inPopup.getRootView().dispatchTouchEvent(down);
	}

	private static WindowManager.LayoutParams place(View inPopup)
	{
		// The root view's layout parameters are the popup window's own; their x, y, width and
		// height give where the window sits on screen.
		return (WindowManager.LayoutParams) inPopup.getRootView().getLayoutParams();
	}

	private static int calls(String name)
	{
		// Counts only the calls made since the harness or the last clear emptied the record.
		return ShadowVelviviaLib.calls(name).size();
	}

	@Test
	public void boxKeepsItsTextOverAPauseAndDoneCommitsWhatIsTypedOverThePlaceholder() throws Exception
	{
		// Kept as a controller, unlike startGame, so that the test can pause and resume the game.
		ActivityController<TrueskateActivity> game = Robolectric.buildActivity(TrueskateActivity.class).setup();
		// the engine's UI is half the screen, so one of its units is 2 * 0.99 pixels
		Util.mWidthScale = Util.mWidth / 2;
		Util.mHeightScale = Util.mHeight / 2;
		Keyboard keyboard = new Keyboard();
		keyboard.createPopUpWindow();
		keyboard.setTextboxBounds(10, 20, 100, 30, 0, 1);
		keyboard.setTextboxString("Bob");
		// The box is fetched again after this from the static popUp, so the checks below see
		// whatever window the resume left in place.
		game.pause().resume();

		EditText box = (EditText) Keyboard.popUp.getContentView();
		WindowManager.LayoutParams at = place(box);
		// Each bound is scaled by 1.98 and truncated: 10 gives 19.8, so 19; 20 gives 39.6, so 39;
		// 100 gives 198; 30 gives 59.4, so 59.
		assertEquals(Arrays.asList(19, 39, 198, 59), Arrays.asList(at.x, at.y, at.width, at.height));
		assertEquals("Bob", box.getText().toString());
		assertEquals("Bob", keyboard.getTextboxString());

		keyboard.createPopUpWindow();
		keyboard.setTextboxBounds(10, 20, 100, 30, 0, 1);
		keyboard.setTextboxPlaceholderString("Your name");
		// The placeholder reaches the box through the main looper, so this must run before the box
		// is read.
		idleMainLooper();
		box = (EditText) Keyboard.popUp.getContentView();
		assertEquals("Your name", box.getText().toString());
		// (25, 45) lies inside the box at (19, 39), so this counts as a tap on it and the engine
		// hears that editing began.
		touch(box, 25, 45);
		assertEquals(1, calls("KeyboardExecuteOnStartEditingCallback"));
		// After the tap, appending gives just Ann, so the placeholder is no longer in the box; the
		// end of editing is not reported until Done.
		box.append("Ann");
		assertEquals("Ann", box.getText().toString());
		assertEquals(0, calls("KeyboardExecuteOnEndEditingCallback"));
		box.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("Ann", keyboard.getTextboxString());
		// Done both copies the typed text to the keyboard and tells the engine, once.
		assertEquals(1, calls("KeyboardExecuteOnEndEditingCallback"));

		// the placeholder that a pause brings back stays grey when the box fades
		game.pause().resume();
		keyboard.setTextboxAlpha(0x80);
		box = (EditText) Keyboard.popUp.getContentView();
		assertEquals("Your name", box.getText().toString());
		// The top byte is the 0x80 alpha just set and the rest is the placeholder's grey, so
		// fading keeps the grey instead of switching to the normal text colour.
		assertEquals(0x80a0a0a0, box.getCurrentTextColor());
	}

	private static void pressBack(EditText box)
	{
		// Back is sent as a down then an up through onKeyPreIme, as the input method delivers it;
		// the tests then check that the pair ends editing only once.
		box.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		box.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backEndsEditingOnceAndKeepsTheTextUnderAnEmptyPlaceholder() throws Exception
	{
		startGame();
		Keyboard keyboard = new Keyboard();
		keyboard.createPopUpWindow();
		keyboard.setTextboxString("Bob");
		// an empty placeholder as the engine hands one over: a string of its own, not the literal
		keyboard.setTextboxPlaceholderString(new String(""));
		EditText box = (EditText) Keyboard.popUp.getContentView();

		pressBack(box);
		// Back under an empty placeholder must keep Bob rather than swapping in the empty text.
		assertEquals(1, calls("KeyboardExecuteOnEndEditingCallback"));
		assertEquals("Bob", keyboard.getTextboxString());
		assertEquals("Bob", box.getText().toString());
	}

	@Test
	public void boxesShowTheirHintsGiveTheirTextToTheEngineThreadAndATapOutsideEndsEditing() throws Exception
	{
		startGame();
		KeyboardMultiple keyboard = new KeyboardMultiple();
		// A hint set before the popup exists must still appear, as must the one set after it.
		keyboard.setHintText(0, "Name");
		keyboard.createPopUpWindow(2, 10, 20, 100, 30, 40);
		keyboard.setHintText(1, "Email");
		// The late hint is applied through the main looper.
		idleMainLooper();
		LinearLayout boxes = (LinearLayout) KeyboardMultiple.popUp.getContentView();
		EditText name = (EditText) boxes.getChildAt(0);
		EditText email = (EditText) boxes.getChildAt(1);
		assertEquals(Arrays.asList("Name", "Email"), Arrays.asList(name.getHint().toString(), email.getHint().toString()));

		WindowManager.LayoutParams at = place(boxes);
		// A tap two pixels inside the second box's corner, in screen coordinates, starts editing
		// once.
		touch(boxes, at.x + email.getLeft() + 2, at.y + email.getTop() + 2);
		assertEquals(1, calls("KeyboardMultipleExecuteOnStartEditingCallback"));
		name.setText("bob");
		email.setText("bob@velvivia.example");
		String[] read = new String[2];
		// Reads the text from a thread other than main; waitFor keeps running the main looper
		// meanwhile, so the read can finish even if it needs work done there.
		Thread engine = new Thread(() -> {
			read[0] = keyboard.getTextboxString(0);
			read[1] = keyboard.getTextboxString(1);
		});
		// A daemon thread, so a read that never returns cannot keep the test JVM alive.
		engine.setDaemon(true);
		engine.start();
		waitFor(() -> !engine.isAlive());
		engine.join();
		assertEquals(Arrays.asList("bob", "bob@velvivia.example"), Arrays.asList(read));

		assertEquals(0, calls("KeyboardMultipleExecuteOnEndEditingCallback"));
		// 50 pixels past the window's bottom right corner is outside every box, and ends editing.
		touch(boxes, at.x + at.width + 50, at.y + at.height + 50);
		assertEquals(1, calls("KeyboardMultipleExecuteOnEndEditingCallback"));
		touch(boxes, at.x + name.getLeft() + 2, at.y + name.getTop() + 2);
		// The tap on name started editing again, so Back ends it a second time; the single box's
		// callback is never touched.
		pressBack(name);
		assertEquals(2, calls("KeyboardMultipleExecuteOnEndEditingCallback"));
		assertEquals(0, calls("KeyboardExecuteOnEndEditingCallback"));

		// The message appears as an AlertDialog carrying the given title and text.
		keyboard.showSystemMessage("Sign in", "Check your email");
		AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(message.isShowing());
		assertEquals("Sign in", shadowOf(message).getTitle().toString());
		assertEquals("Check your email", shadowOf(message).getMessage().toString());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void boxesKeepTheirRowPitchAndTakeTapsWhereThePopupHasMoved() throws Exception
	{
		startGame();
		KeyboardMultiple keyboard = new KeyboardMultiple();
		keyboard.createPopUpWindow(1, 10, 20, 100, 30, 40);
		// Moves the popup after creation; the tap below is aimed at wherever it now sits.
		keyboard.setPopUpPosition(150, 100);
		idleMainLooper();
		LinearLayout boxes = (LinearLayout) KeyboardMultiple.popUp.getContentView();
		// below each box, its row pitch less its height in pixels: (40 - 30) * 0.99, whatever the density
		assertEquals(10, ((LinearLayout.LayoutParams) boxes.getChildAt(0).getLayoutParams()).bottomMargin);
		touch(boxes, place(boxes).x + 2, place(boxes).y + 2);
		assertEquals(1, calls("KeyboardMultipleExecuteOnStartEditingCallback"));

		// New bounds move the window too, each scaled by 0.99 and truncated: 10 gives 9.9, so 9;
		// 300 gives 297; 50 gives 49.5, so 49.
		keyboard.setTextboxBounds(10, 300, 50, 30, 0, 1);
		WindowManager.LayoutParams at = place(boxes);
		assertEquals(Arrays.asList(9, 297, 49), Arrays.asList(at.x, at.y, at.width));
		touch(boxes, at.x + 2, at.y + 2);
		assertEquals(2, calls("KeyboardMultipleExecuteOnStartEditingCallback"));
	}

	@Test
	public void aSecondPopupTakesItsHintsFromItsFirstBox() throws Exception
	{
		startGame();
		KeyboardMultiple keyboard = new KeyboardMultiple();
		keyboard.createPopUpWindow(2, 10, 20, 100, 30, 40);
		// Destroying the popup before setting the hint, then creating one with a single box,
		// checks that the hint stored for index 0 reaches the new first box.
		keyboard.destroyPopUpWindow();
		keyboard.setHintText(0, "Code");
		keyboard.createPopUpWindow(1, 10, 20, 100, 30, 40);

		EditText code = (EditText) ((LinearLayout) KeyboardMultiple.popUp.getContentView()).getChildAt(0);
		assertEquals("Code", String.valueOf(code.getHint()));
	}
}

/*
 * Starts each screen the way the engine or Android starts it, then follows the result: the intent
 * sent, the activity the manifest resolves it to, and what that activity does or reports to the
 * engine. Robolectric only records started activities, so each test builds the target activity
 * itself from the captured intent. The picker test also covers a restart, where the picked
 * picture's address is stored in preferences and loaded again once the game has been recreated.
 */
package com.velvivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.velvivia.deeplink.DeepLinkActivity;
import com.velvivia.engine.ShadowVelviviaLib;
import com.velvivia.imagepicker.Imagepicker;
import com.velvivia.messageHandler.MessageHandler;
import com.velvivia.trueskate.R;
import com.velvivia.trueskate.TrueskateActivity;
import com.velvivia.webviewta.WebViewActivityTA;
import com.velvivia.webviewta.WebViewTA;
import com.velvivia.youtube.YouTube;
import com.velvivia.youtube.YoutubeWebviewActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * The screens the game opens over itself (web page, YouTube, picture gallery, browser) and the
 * deep link that opens the game, each started as the engine or Android starts it.
 */
public class ScreensTest extends GameHarness
{
	@Before
	public void noLinkButton() throws Exception
	{
		// Link text and address are static and set by AddLinkButton, so they are cleared to keep a
		// button from an earlier test out of the player.
		setStatic(YoutubeWebviewActivity.class, "linkText", null);
		setStatic(YoutubeWebviewActivity.class, "linkAddress", null);
	}

	/**
	 * The activity the manifest gives this intent to.
	 */
	private static String target(Intent intent)
	{
		// Resolving through the package manager checks the manifest's intent filters, not just the
		// class named in the intent.
		return RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
	}

	@Test
	public void webPageOpensOnTheAddressLoadsOtherLinksInPlaceAndCloses() throws Exception
	{
		TrueskateActivity game = startGame();
		new WebViewTA().OpenUrl("https://velvivia.example/news");

		Intent open = shadowOf(game).getNextStartedActivity();
		assertEquals(WebViewActivityTA.class.getName(), target(open));
		// The page is built from the captured intent, since Robolectric does not start it by
		// itself.
		WebViewActivityTA page = Robolectric.buildActivity(WebViewActivityTA.class, open).setup().get();
		WebView view = page.findViewById(R.id.webview_layout);
		assertEquals("https://velvivia.example/news", shadowOf(view).getLastLoadedUrl());

		WebViewClient client = shadowOf(view).getWebViewClient();
		// An ordinary link returns true and is loaded into the same view instead of being handed
		// to a browser.
		assertTrue(client.shouldOverrideUrlLoading(view, "https://velvivia.example/park"));
		assertEquals("https://velvivia.example/park", shadowOf(view).getLastLoadedUrl());
		assertFalse(page.isFinishing());
		// A callback:closing address finishes the page instead of loading anything.
		client.shouldOverrideUrlLoading(view, "callback:closing");
		assertTrue(page.isFinishing());
	}

	@Test
	public void youTubePageCarriesTheVideoOnceSizedAndItsLinkButtonOpensTheAddress() throws Exception
	{
		TrueskateActivity game = startGame();
		YoutubeWebviewActivity.AddLinkButton("Shop", "https://velvivia.example/shop");
		new YouTube().PlayYouTubeVideo("skatePark01");

		Intent open = shadowOf(game).getNextStartedActivity();
		assertEquals(YoutubeWebviewActivity.class.getName(), target(open));
		// Stopped short of visible, so the page can be checked before the view has been laid out
		// and sized.
		ActivityController<YoutubeWebviewActivity> player = Robolectric.buildActivity(YoutubeWebviewActivity.class, open).create().start().resume();
		WebView view = player.get().findViewById(R.id.youtubewebview);
		// Nothing is loaded while the view has no size.
		assertNull(shadowOf(view).getLastLoadData());
		player.visible();
		idleMainLooper();
		// Once visible and the posted work has run, the player page embeds the video id and pulls
		// in the iframe API script.
		assertTrue(shadowOf(view).getLastLoadData().data.contains("videoId:'skatePark01'"));
		assertTrue(shadowOf(view).getLastLoadData().data.contains("tag.src = \"https://www.youtube.com/iframe_api\""));

		// The link button is added as the WebView's first child.
		Button link = (Button) view.getChildAt(0);
		assertEquals("Shop", link.getText().toString());
		// Clicking opens the link address through a plain view intent.
		link.performClick();
		Intent shop = shadowOf(player.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, shop.getAction());
		assertEquals(Uri.parse("https://velvivia.example/shop"), shop.getData());
	}

	@Test
	public void deepLinkReachesTheEngineAndStartsTheGameOnlyWhenNoneRuns() throws Exception
	{
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("velvivia://park/7")).addCategory(Intent.CATEGORY_BROWSABLE);
		// The link's scheme, host and browsable category must be matched by the relay's intent
		// filter.
		assertEquals(DeepLinkActivity.class.getName(), target(link));

		// Creation alone is enough for the relay to pass the link to the engine and finish.
		DeepLinkActivity relay = Robolectric.buildActivity(DeepLinkActivity.class, link).create().get();
		assertEquals(Arrays.asList("velvivia://park/7"), args("OnDeepLinkAndroid"));
		assertTrue(relay.isFinishing());
		// With no game running, the relay starts the game.
		assertEquals(TrueskateActivity.class.getName(), target(shadowOf(relay).getNextStartedActivity()));

		startGame();
		// Clears the engine calls that starting the game made, so args can demand exactly one deep
		// link call.
		ShadowVelviviaLib.clear();
		relay = Robolectric.buildActivity(DeepLinkActivity.class, link).create().get();
		assertEquals(Arrays.asList("velvivia://park/7"), args("OnDeepLinkAndroid"));
		assertTrue(relay.isFinishing());
		// With a game already running, the relay only passes the link on and starts nothing.
		assertNull(shadowOf(relay).getNextStartedActivity());
	}

	/**
	 * Opens the gallery as the engine does and answers it with this result.
	 */
	private static void pick(TrueskateActivity game, int resultCode, Intent data)
	{
		// The picker is opened through the main looper, hence the idle before the started activity
		// is read.
		new Imagepicker().startImagePicker();
		idleMainLooper();
		ShadowActivity.IntentForResult gallery = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(1, gallery.requestCode);
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		assertEquals("image/*", gallery.intent.getType());
		// The result is delivered to the game as Android would return it for that request.
		shadowOf(game).receiveResult(gallery.intent, resultCode, data);
	}

	private static void assertRedPicture(List<Object> loaded)
	{
		// The first two arguments are 8 and 6, the 10 by 6 picture cut to width 8; 8 times 6 gives
		// 48 pixels, each still red. Index 2 is not checked.
		assertEquals(Arrays.asList(8, 6), loaded.subList(0, 2));
		int[] pixels = (int[]) loaded.get(3);
		assertEquals(48, pixels.length);
		assertEquals(Color.RED, pixels[0]);
		assertEquals(Color.RED, pixels[47]);
	}

	@Test
	public void pickedPictureReachesTheEngineOrIsKeptOverARestart() throws Exception
	{
		ActivityController<TrueskateActivity> controller = Robolectric.buildActivity(TrueskateActivity.class).setup();
		TrueskateActivity game = controller.get();
		// A 10 by 6 red bitmap, compressed to PNG and served as the content of a media URI.
		Bitmap red = Bitmap.createBitmap(10, 6, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		red.compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri picture = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "5");
		shadowOf(game.getContentResolver()).registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(png.toByteArray()));

		// the width, 10, is cut to a multiple of 4
		pick(game, Activity.RESULT_OK, new Intent().setData(picture));
		assertRedPicture(args("LoadFromPicker"));

		// cancelled, or answered with what isn't a picture
		Uri notAPicture = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "6");
		shadowOf(game.getContentResolver()).registerInputStreamSupplier(notAPicture, () -> new ByteArrayInputStream("not a picture".getBytes()));
		// as on a device, what isn't a picture decodes to nothing
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		ShadowVelviviaLib.clear();
		// Both the cancel and the undecodable data report CancelPicker, and nothing is loaded.
		pick(game, Activity.RESULT_CANCELED, null);
		pick(game, Activity.RESULT_OK, new Intent().setData(notAPicture));
		assertEquals(2, ShadowVelviviaLib.calls("CancelPicker").size());
		assertTrue(ShadowVelviviaLib.calls("LoadFromPicker").isEmpty());

		ShadowVelviviaLib.clear();
		// Values the shadowed engine will give back; after the restart they return as the
		// SetRestart arguments.
		ShadowVelviviaLib.setBoardType(5);
		ShadowVelviviaLib.setWordType(9);
		// In mode 2 a picked picture is not loaded but saved under the url key of the Restart
		// preferences, and the game is recreated.
		game.pickerMode = 2;
		pick(game, Activity.RESULT_OK, new Intent().setData(picture));
		assertTrue(ShadowVelviviaLib.calls("LoadFromPicker").isEmpty());
		assertEquals(picture.toString(), game.getSharedPreferences("Restart", 0).getString("url", null));
		// The recreation runs on the main looper; afterwards the controller holds a new activity.
		idleMainLooper();
		assertNotSame(game, controller.get());
		assertEquals(Arrays.asList(5, 9), args("SetRestart"));

		// Loads the saved picture, as the engine would after the restart, and delivers the same
		// red 8 by 6 pixels.
		new Imagepicker().LoadPicture();
		assertRedPicture(args("LoadFromPicker"));
	}

	@Test
	public void websiteOpensInTheBrowser() throws Exception
	{
		TrueskateActivity game = startGame();
		Message msg = new Message();
		msg.what = 262;
		msg.obj = "https://velvivia.example/help";
		// The handler runs on the main looper, so the idle below is what makes it open the address
		// in the browser.
		MessageHandler.ApiHandler.sendMessage(msg);
		idleMainLooper();

		Intent site = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals(Uri.parse("https://velvivia.example/help"), site.getData());
	}
}

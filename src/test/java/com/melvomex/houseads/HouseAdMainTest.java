/*
 * Drives HouseAdMain's static API inside Robolectric, against a local HTTP server that serves the
 * promo images, and checks the results through shadows: started intents, dialogs, toasts,
 * preferences and the analytics library's own hit database. HouseAdMain keeps its state in static
 * fields, so every test starts from resetLibrary, while the image server is shared by all tests.
 * crossPromo must run before openHouseAd, because an ad starts only once an image has loaded.
 * openHouseAd then turns the intent it captured into a live HouseAdMain activity, so the views and
 * buttons can be checked.
 */
package com.melvomex.houseads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class HouseAdMainTest {

	/**
	 * Started once for the whole class; the system chooses its port, which crossPromo reads back.
	 */
	static HttpServer imageHost;
	/**
	 * Synchronized because the server's handler thread adds paths while the test thread reads and
	 * clears the list.
	 */
	static final List<String> fetched = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * A fresh blank activity for each test, acting as the game that hosts the ads, dialogs and
	 * preferences.
	 */
	Activity game;

	/** Stands in for the image host: a PNG for every path but those of "com.missing", which get 404. */
	@BeforeClass
	public static void startImageHost() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// Any valid PNG will do; the 4 by 2 image only has to decode into a bitmap.
		ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		// Port 0 makes the system pick a free port, so no fixed port can already be taken.
		imageHost = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		imageHost.createContext("/", exchange -> {
			fetched.add(exchange.getRequestURI().getPath());
			boolean found = !exchange.getRequestURI().getPath().contains("com.missing");
			// A length of -1 tells HttpServer to send no body, so a 404 reply is headers only.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? png.size() : -1);
			if (found) png.writeTo(exchange.getResponseBody());
			exchange.close();
		});
		imageHost.start();
	}

	@Before
	public void resetLibrary() throws Exception {
		// HouseAdMain's package list, bitmaps, rotation index and analytics fields are static and
		// outlive each test, so each is reset by hand; the two private fields need reflection, and
		// the boolean one gets false while the other gets null.
		HouseAdMain.AdPackages.clear();
		HouseAdMain.bitmapHashMap = null;
		HouseAdMain.HashMapIteratorInt = 0;
		for (String name : new String[] {"mainGoogleTracker", "logScreenDuetoNullAnalyticsObj"}) {
			Field field = HouseAdMain.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, field.getType() == boolean.class ? (Object) false : null);
		}
		fetched.clear();
		game = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Polls up to 500 times at 10 ms, about five seconds, for canShowAds, and fails if the images
	 * never finish loading.
	 */
	private void crossPromo(int orientation, String packages) throws InterruptedException {
		HouseAdMain.initializeCrossPromo(game, orientation, packages,
				"http://127.0.0.1:" + imageHost.getAddress().getPort() + "/");
		for (int i = 0; i < 500 && !HouseAdMain.canShowAds; i++) {
			Thread.sleep(10);
			// Robolectric runs main-looper tasks only when the looper is idled, so anything the
			// loading posts to the main thread runs here.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("images never finished loading", HouseAdMain.canShowAds);
	}

	private int anim(String name) {
		return game.getResources().getIdentifier(name, "anim", game.getPackageName());
	}

	/**
	 * Valid only after crossPromo has loaded at least one image; otherwise no activity starts and
	 * started is null.
	 */
	private HouseAdMain openHouseAd() {
		HouseAdMain.showCrossPromotion();
		Intent started = shadowOf(game).getNextStartedActivity();
		assertEquals(HouseAdMain.class.getName(), started.getComponent().getClassName());
		// setup() takes the activity through create, start and resume, so its layout and views
		// exist.
		return Robolectric.buildActivity(HouseAdMain.class, started).setup().get();
	}

	private ImageView view(Activity screen, String id) {
		return screen.findViewById(screen.getResources().getIdentifier(id, "id", screen.getPackageName()));
	}

	private void assertShows(HouseAdMain ad, String adPackage) {
		// assertSame requires the very Bitmap held in bitmapHashMap, not just an equal image.
		BitmapDrawable shown = (BitmapDrawable) view(ad, "bgimageview").getDrawable();
		assertSame(HouseAdMain.bitmapHashMap.get(adPackage), shown.getBitmap());
	}

	@Test
	public void crossPromoFetchesEachNewPackageOnceAndSkipsInstalledAndFailed() throws Exception {
		PackageInfo owned = new PackageInfo();
		owned.packageName = "com.tgp.owned";
		shadowOf(game.getPackageManager()).installPackage(owned);

		// Splitting on '*' and dropping the empty entry, the repeated com.a and the installed
		// com.tgp.owned leaves com.a, com.b and com.missing; orientation 1 puts the requests under
		// /Landscape/.
		crossPromo(1, "com.a*com.b**com.a*com.tgp.owned*com.missing");
		assertEquals(Arrays.asList("com.a", "com.b", "com.missing"), HouseAdMain.AdPackages);
		assertEquals(new HashSet<>(Arrays.asList("/Landscape/com.a.png", "/Landscape/com.b.png",
				"/Landscape/com.missing.png")), new HashSet<>(fetched));
		// com.missing stays in AdPackages, but after its 404 it has no bitmap and no place in the
		// rotation.
		assertEquals(Arrays.asList("com.a", "com.b"), HouseAdMain.HashmapIteratorArray);
		assertEquals(new HashSet<>(Arrays.asList("com.a", "com.b")), HouseAdMain.bitmapHashMap.keySet());

		fetched.clear();
		// com.a is already listed, so nothing is added, yet all three packages are fetched again
		// under /Portrait/ for orientation 0: each call loads the whole accumulated list.
		crossPromo(0, "com.a");
		assertEquals(new HashSet<>(Arrays.asList("/Portrait/com.a.png", "/Portrait/com.b.png",
				"/Portrait/com.missing.png")), new HashSet<>(fetched));
	}

	@Test
	public void showCrossPromotionStartsTheAdOnlyOnceAnImageIsIn() throws Exception {
		// Even when the only image failed, loading ends with canShowAds true, so showing an ad
		// also needs at least one bitmap.
		crossPromo(0, "com.missing");
		HouseAdMain.showCrossPromotion();
		assertNull(shadowOf(game).getNextStartedActivity());

		crossPromo(0, "com.a");
		// Even with a bitmap loaded, clearing canShowAds on its own blocks the ad.
		HouseAdMain.canShowAds = false;
		HouseAdMain.showCrossPromotion();
		assertNull(shadowOf(game).getNextStartedActivity());

		HouseAdMain.canShowAds = true;
		openHouseAd();
		// The entry transition is set on the game activity, which started the ad.
		assertEquals(anim("push_up_in"), shadowOf(game).getPendingTransitionEnterAnimationResourceId());
		assertEquals(anim("push_up_out"), shadowOf(game).getPendingTransitionExitAnimationResourceId());
	}

	@Test
	public void houseAdShowsTheImageAtTheRotationIndexAndCloseAdvancesIt() throws Exception {
		crossPromo(1, "com.a*com.b");
		// Index 1 selects the second loaded image, com.b.
		HouseAdMain.HashMapIteratorInt = 1;
		HouseAdMain ad = openHouseAd();
		// Orientation 1 picks the landscape layout, recognised by its "land" tag.
		assertNotNull(ad.getWindow().getDecorView().findViewWithTag("land"));
		assertShows(ad, "com.b");

		Dialog spinner = ShadowAlertDialog.getLatestDialog();
		assertTrue(spinner instanceof ProgressDialog && spinner.isShowing());
		// The spinner hides after one second of looper time.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertFalse(spinner.isShowing());

		view(ad, "houseadclosebutton").performClick();
		// Closing finishes the ad with the slide animations and moves the index on to 2.
		assertTrue(ad.isFinishing());
		assertEquals(anim("slide_in_left"), shadowOf(ad).getPendingTransitionEnterAnimationResourceId());
		assertEquals(anim("slide_out_left"), shadowOf(ad).getPendingTransitionExitAnimationResourceId());
		// Index 2 is past the last image, so the next show wraps to the first.
		assertShows(openHouseAd(), "com.a");
	}

	@Test
	public void tappingTheAdOpensItsStorePageAndBackFinishes() throws Exception {
		crossPromo(0, "com.a*com.b");
		HouseAdMain.HashMapIteratorInt = 1;
		HouseAdMain ad = openHouseAd();
		// Orientation 0 gives the portrait layout, tagged "pot".
		assertNotNull(ad.getWindow().getDecorView().findViewWithTag("pot"));
		// Tapping the image opens the store page of the package at the index, finishes the ad and
		// moves the index from 1 to 2, as closing does.
		view(ad, "bgimageview").performClick();
		assertEquals("market://details?id=com.b", shadowOf(game).getNextStartedActivity().getDataString());
		assertTrue(ad.isFinishing());
		assertEquals(2, HouseAdMain.HashMapIteratorInt);

		ad = openHouseAd();
		// With no packages listed, the tap falls back to the publisher's store search.
		HouseAdMain.AdPackages.clear();
		view(ad, "bgimageview").performClick();
		assertEquals("market://search?q=pub:Sample+Publisher", shadowOf(game).getNextStartedActivity().getDataString());

		ad = openHouseAd();
		// Back returns false after finishing the ad with slide_out_left.
		assertFalse(ad.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(ad.isFinishing());
		assertEquals(anim("slide_out_left"), shadowOf(ad).getPendingTransitionExitAnimationResourceId());
	}

	@Test
	public void exitDialogYesFinishesTheGameAndPlayOnOnlyDismisses() {
		HouseAdMain.initializeExitDialog(game);
		HouseAdMain.showExitDialog(game);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Are you sure you want to exit the game ?", shadowOf(dialog).getMessage().toString());
		assertEquals("Play On", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// AlertDialog dismisses itself through a message on its handler, so the looper is idled
		// before checking.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(game.isFinishing());

		HouseAdMain.showExitDialog(game);
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// "Yes" is the neutral button, not the positive one.
		assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(game.isFinishing());
	}

	/** Waits until the hits that the real analytics library stored hold each wanted part. */
	private List<String> hitsWith(String... wanted) throws Exception {
		// Polls up to 300 times at 20 ms, about six seconds, reading the hit_string column of the
		// library's hits2 table, and stops once every wanted part appears somewhere in the joined
		// hits.
		List<String> hits = new ArrayList<>();
		for (int i = 0; i < 300 && !Arrays.stream(wanted).allMatch(String.join(" ", hits)::contains); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			hits.clear();
			// Opening the database fails until the library has created it; the catch lets the loop
			// try again.
			try (SQLiteDatabase read = SQLiteDatabase.openDatabase(game.getDatabasePath("google_analytics_v4.db").getPath(),
					null, SQLiteDatabase.OPEN_READONLY); Cursor c = read.rawQuery("SELECT hit_string FROM hits2", null)) {
				while (c.moveToNext()) hits.add(c.getString(0));
			} catch (RuntimeException notYet) {
				// The library has not made its database yet.
			}
		}
		return hits;
	}

	/**
	 * One test for setup, screens, events and purchases: the analytics library keeps one instance
	 * per process, bound to the first test's database, so a second test would find no hits.
	 */
	@Test
	public void analyticsSendsTheLastHeldScreenDropsEarlyEventsAndCarriesEventsAndPurchases() throws Exception {
		// "menu" and "level1" are logged before initialisation; only the last of them, level1, is
		// expected to be sent, and the early event is dropped.
		HouseAdMain.logScreen("menu");
		HouseAdMain.logScreen("level1");
		HouseAdMain.logEvent("early", "dropped");
		HouseAdMain.initializeGoogleAnalytics(game, "UA-12345-1", true, true, "123456");
		HouseAdMain.logScreen("level2");
		HouseAdMain.logEvent("shop", "open");
		HouseAdMain.loginApp("gems.100", "Gems", "currency", 2.5f);

		List<String> hits = hitsWith("cd=level1", "cd=level2", "ea=open", "cd=transaction");
		// Exactly four hits, for level1, level2, the shop event and the transaction, so neither
		// menu nor the early event got through.
		assertEquals(hits.toString(), 4, hits.size());
		for (String hit : hits) {
			assertTrue(hit.contains("tid=UA-12345-1"));
			// The event category appears only on the hit that has the event action.
			assertEquals(hit.contains("ea=open"), hit.contains("ec=shop"));
			for (String part : new String[] {"pa=purchase", "ti=gems.100", "pr1id=gems.100", "pr1nm=Gems",
					"pr1ca=currency", "pr1pr=2.5"})
				assertEquals(hit, hit.contains("cd=transaction"), hit.contains(part));
		}
	}

	@Test
	public void preferencesComeBackAsStringsWithDefaults() {
		HouseAdMain.initSharedPreferences(game);
		// Unset keys come back as "", "0", "0.0" and "false", all as strings.
		assertEquals(Arrays.asList("", "0", "0.0", "false"), Arrays.asList(HouseAdMain.getString("s"),
				HouseAdMain.getInt("i"), HouseAdMain.getFloat("f"), HouseAdMain.getBoolean("b")));
		HouseAdMain.saveString("s", "hero");
		HouseAdMain.saveInt("i", 42);
		HouseAdMain.saveFloat("f", 2.5f);
		HouseAdMain.saveBoolean("b", true);
		// Initialising again before reading shows the saved values survive a new init.
		HouseAdMain.initSharedPreferences(game);
		assertEquals(Arrays.asList("hero", "42", "2.5", "true"), Arrays.asList(HouseAdMain.getString("s"),
				HouseAdMain.getInt("i"), HouseAdMain.getFloat("f"), HouseAdMain.getBoolean("b")));
	}

	@Test
	public void cocos2dPrefsFileIsReadLineByLine() throws Exception {
		// getCocos2DPrefsFile reads /data/data/<package>/shared_prefs/Cocos2dxPrefsFile.xml, so
		// the test writes the file there directly.
		File dir = new File("/data/data/com.melvomex.cocostest/shared_prefs");
		dir.mkdirs();
		File prefs = new File(dir, "Cocos2dxPrefsFile.xml");
		Files.write(prefs.toPath(), "<map>\r\n<int name=\"coins\" value=\"7\" />\n</map>".getBytes("UTF-8"));
		try {
			// Reading line by line turns the \r\n into \n and ends every line, the last one
			// included, with \n.
			assertEquals("<map>\n<int name=\"coins\" value=\"7\" />\n</map>\n",
					HouseAdMain.getCocos2DPrefsFile("com.melvomex.cocostest"));
			// A package with no prefs file gives an empty string.
			assertEquals("", HouseAdMain.getCocos2DPrefsFile("com.melvomex.absent"));
		} finally {
			// Deletes the file, then the shared_prefs folder, then the package folder, because a
			// folder is deleted only when it is empty.
			prefs.delete();
			dir.delete();
			dir.getParentFile().delete();
		}
	}

	@Test
	public void showMessageToastsTheText() {
		HouseAdMain.showMessage(game, "Level saved");
		assertEquals("Level saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void appInvitesStartTheInviteForResultWithCodeZero() {
		// The invite carries the title and message as EXTRA_TITLE and EXTRA_TEXT and is started
		// for a result with request code 0.
		HouseAdMain.SendAppInvites(game, "Play with me", "Beat my score");
		ShadowActivity.IntentForResult invite = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(0, invite.requestCode);
		assertEquals("Play with me", invite.intent.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		assertEquals("Beat my score", invite.intent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
	}
}

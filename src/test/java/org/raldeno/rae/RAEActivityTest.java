/*
 * Drives the dictionary's main screen through Robolectric, starting it from a launcher intent and
 * then acting on its views, options menu, dialogs and web view the way a user would. Small helpers
 * build the activity, find the web view, type and submit a term, register a fake speech recognizer
 * and fetch the latest dialog by title. Each test then reads results back through shadows, mostly
 * the last URL the web view loaded. Every test builds its own activity. Tests that need voice
 * search call installRecognizer before start, so a recognizer is already listed when the screen
 * first appears.
 */
package org.raldeno.rae;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RAEActivityTest {

	/**
	 * Search URL prefix: every expected search URL is this prefix followed by the percent-encoded
	 * term.
	 */
	private static final String RAE_URL = "http://lema.rae.es/drae/srv/search?val=";

	/**
	 * Builds the activity with a launcher-style intent for the app's package and runs it through
	 * create, start and resume with setup. The controller is returned so a test can later push a
	 * configuration change to the same activity.
	 */
	private ActivityController<RAEActivity> launch() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("org.raldeno.rae");
		return Robolectric.buildActivity(RAEActivity.class, launch).setup();
	}

	private RAEActivity start() {
		return launch().get();
	}

	private static WebView web(Activity activity) {
		return activity.findViewById(R.id.webView1);
	}

	/**
	 * Replaces the field's text and clicks the search button, the same path a user takes with the
	 * button rather than the Enter key.
	 */
	private static void search(Activity activity, String term) {
		((EditText) activity.findViewById(R.id.editTextField)).setText(term);
		activity.findViewById(R.id.buttonSearch).performClick();
	}

	/**
	 * Registers a fake activity that answers the speech recognition intent, so the package manager
	 * reports a recognizer; the tests never launch it by package or class name.
	 */
	private static void installRecognizer() {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "org.example.voz";
		info.activityInfo.name = "Reconocedor";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), info);
	}

	/**
	 * Returns the most recently shown alert dialog and fails at once unless its title matches, so
	 * a wrong dialog is caught here rather than by an item check.
	 */
	private static AlertDialog dialog(String title) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	@Test
	public void startShowsWelcomePageSearchButtonAndMenu() {
		RAEActivity activity = start();
		// With no recognizer registered, the welcome page is loaded as data, the search button
		// shows and the voice button is gone.
		assertTrue(shadowOf(web(activity)).getLastLoadData().data.contains("Diccionario castellano"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonSearch).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.buttonVoice).getVisibility());
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// The options menu must hold exactly four items in this order; the later menu-click tests
		// depend on their ids.
		assertEquals(4, menu.size());
		assertEquals("Historial", menu.getItem(0).getTitle());
		assertEquals("Ajustes", menu.getItem(1).getTitle());
		assertEquals("Ayuda", menu.getItem(2).getTitle());
		assertEquals("Acerca de", menu.getItem(3).getTitle());
	}

	@Test
	public void searchEncodesAccentsClearsFieldAndUsesCacheOffline() {
		RAEActivity activity = start();
		EditText campo = activity.findViewById(R.id.editTextField);
		// Neither the button nor Enter on an empty field may load anything, so no URL has been
		// loaded at all.
		activity.findViewById(R.id.buttonSearch).performClick();
		campo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertNull("an empty field searches nothing", shadowOf(web(activity)).getLastLoadedUrl());

		// Accented letters are encoded as one byte each, so ñ becomes %F1 and "año" gives a%F1o.
		// The field is emptied after the search, and while connected the default cache mode is
		// used.
		search(activity, "año");
		assertEquals(RAE_URL + "a%F1o", shadowOf(web(activity)).getLastLoadedUrl());
		assertEquals("", campo.getText().toString());
		assertEquals(WebSettings.LOAD_DEFAULT, web(activity).getSettings().getCacheMode());

		// With the active network removed, the next search, sent with Enter, must read the cache
		// first: "Ñandú" becomes %D1and%FA and the mode switches to LOAD_CACHE_ELSE_NETWORK.
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		campo.setText("Ñandú");
		campo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals(RAE_URL + "%D1and%FA", shadowOf(web(activity)).getLastLoadedUrl());
		assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, web(activity).getSettings().getCacheMode());
	}

	@Test
	public void voiceSearchAsksSpanishAndSearchesPickedSuggestion() {
		installRecognizer();
		RAEActivity activity = start();
		View voz = activity.findViewById(R.id.buttonVoice);
		View buscar = activity.findViewById(R.id.buttonSearch);
		// With a recognizer present, the voice button replaces the search button while the field
		// is empty; typing swaps them back and clearing the field restores the voice button.
		assertEquals(View.VISIBLE, voz.getVisibility());
		assertEquals(View.GONE, buscar.getVisibility());
		EditText campo = activity.findViewById(R.id.editTextField);
		campo.setText("ca");
		assertEquals(View.GONE, voz.getVisibility());
		assertEquals(View.VISIBLE, buscar.getVisibility());
		campo.setText("");
		assertEquals(View.VISIBLE, voz.getVisibility());

		// The voice click must start recognition for a result and, on a device not set to Spanish,
		// ask for es-ES.
		voz.performClick();
		Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
		assertEquals("es-ES", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

		// A cancelled recognition with no data must show no dialog.
		shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Both candidates appear in a Sugerencias dialog in the recognizer's order. Picking the
		// second, "ñandú", searches %F1and%FA.
		Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<String>(Arrays.asList("nandu", "ñandú")));
		shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, result);
		AlertDialog sugerencias = dialog("Sugerencias");
		assertArrayEquals(new CharSequence[] { "nandu", "ñandú" }, shadowOf(sugerencias).getItems());
		shadowOf(sugerencias).clickOnItem(1);
		assertEquals(RAE_URL + "%F1and%FA", shadowOf(web(activity)).getLastLoadedUrl());
	}

	@Test
	@Config(qualifiers = "es-rES")
	public void voiceSearchOnSpanishDeviceKeepsItsLanguage() {
		// Under the es-rES qualifier the device already uses Spanish, so the recognition intent
		// must carry no language extra.
		installRecognizer();
		RAEActivity activity = start();
		activity.findViewById(R.id.buttonVoice).performClick();
		Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertFalse(asked.hasExtra(RecognizerIntent.EXTRA_LANGUAGE));
	}

	@Test
	public void historyListsEachTermOnceNewestFirstAndSearchesPicked() {
		RAEActivity activity = start();
		// Searching casa, Casa and casa must list Casa then casa. Case is kept, so the two
		// spellings are separate entries, and the repeated casa adds no second entry and is not
		// moved ahead of Casa.
		search(activity, "casa");
		search(activity, "Casa");
		search(activity, "casa");
		shadowOf(activity).clickMenuItem(R.id.historial);
		AlertDialog historial = dialog("Historial");
		assertArrayEquals(new CharSequence[] { "Casa", "casa" }, shadowOf(historial).getItems());
		// Item 1 is the lower-case entry, so its search URL ends in casa.
		shadowOf(historial).clickOnItem(1);
		assertEquals(RAE_URL + "casa", shadowOf(web(activity)).getLastLoadedUrl());
	}

	@Test
	public void settingsDeleteHistoryAndCache() {
		RAEActivity activity = start();
		search(activity, "casa");
		shadowOf(activity).clickMenuItem(R.id.ajustes);
		// The Ajustes menu item must open AjustesActivity, which is then built from that very
		// intent and shows an empty options menu.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(AjustesActivity.class.getName(), next.getComponent().getClassName());
		AjustesActivity ajustes = Robolectric.buildActivity(AjustesActivity.class, next).setup().get();
		RoboMenu menu = new RoboMenu(ajustes);
		ajustes.onCreateOptionsMenu(menu);
		assertEquals(0, menu.size());

		// Deleting the history must remove the historial.db database file and show a toast.
		// Clearing the cache must call clearCache on the settings screen's own web view.
		ajustes.findViewById(R.id.btn_Eliminar_Historial).performClick();
		assertFalse(ajustes.getDatabasePath("historial.db").exists());
		assertEquals("Historial eliminado", ShadowToast.getTextOfLatestToast());
		ajustes.findViewById(R.id.btn_Eliminar_Cache).performClick();
		assertTrue(shadowOf(ajustes.mWebView).wasClearCacheCalled());
		assertEquals("Caché eliminada", ShadowToast.getTextOfLatestToast());

		// After the deletion, the main screen's history must hold only the term searched
		// afterwards, so nothing from before the deletion comes back.
		search(activity, "perro");
		shadowOf(activity).clickMenuItem(R.id.historial);
		assertArrayEquals(new CharSequence[] { "perro" }, shadowOf(dialog("Historial")).getItems());
	}

	@Test
	public void helpLoadsShippedPage() throws Exception {
		RAEActivity activity = start();
		shadowOf(activity).clickMenuItem(R.id.ayuda);
		// Help loads a page bundled in the assets; the asset is then read to check that it exists
		// and covers the history feature.
		assertEquals("file:///android_asset/ayuda.html", shadowOf(web(activity)).getLastLoadedUrl());
		try (InputStream in = activity.getAssets().open("ayuda.html")) {
			// The \A delimiter matches only at the start of input, so Scanner returns the whole
			// file as one token.
			assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("Historial"));
		}
	}

	@Test
	public void aboutShowsLogoNameDescriptionAndAuthor() {
		RAEActivity activity = start();
		shadowOf(activity).clickMenuItem(R.id.about);
		Intent next = shadowOf(activity).getNextStartedActivity();
		// The About menu item must open AboutActivity, whose layout supplies the logo and the
		// three texts checked below.
		assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
		assertTrue(about.findViewById(R.id.imageViewAppLogo).isShown());
		assertEquals("Diccionario castellano", ((TextView) about.findViewById(R.id.textViewAppName)).getText().toString());
		assertTrue(((TextView) about.findViewById(R.id.textViewAppDescription)).getText().toString().contains("Real Academia"));
		assertEquals("Autor: raldeno", ((TextView) about.findViewById(R.id.textViewAppAuthor)).getText().toString());
	}

	@Test
	public void linksStayInsideExceptTheTwoOutsideSitesAndLoadingAsksForSpinner() {
		RAEActivity activity = start();
		WebView web = web(activity);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// A search-site link returns true and is loaded inside the web view without starting any
		// activity.
		assertTrue(client.shouldOverrideUrlLoading(web, RAE_URL + "perro"));
		assertEquals(RAE_URL + "perro", shadowOf(web).getLastLoadedUrl());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Each of the two outside sites is handed to an ACTION_VIEW intent carrying its URL, while
		// the web view keeps the last search page.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://prensa-local.example/noticia"));
		Intent out = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertEquals("http://prensa-local.example/noticia", out.getDataString());
		assertTrue(client.shouldOverrideUrlLoading(web, "http://asociacion-regional.example/"));
		assertEquals("http://asociacion-regional.example/", shadowOf(activity).getNextStartedActivity().getDataString());
		assertEquals(RAE_URL + "perro", shadowOf(web).getLastLoadedUrl());

		// The action bar has no spinner, so the window logs each request for it.
		ShadowLog.clear();
		client.onPageStarted(web, RAE_URL + "perro", null);
		assertTrue(ShadowLog.getLogsForTag("PhoneWindow").get(0).msg.contains("progress bar"));
	}

	@Test
	public void backStepsThroughPagesAndRotationKeepsScreen() {
		ActivityController<RAEActivity> controller = launch();
		RAEActivity activity = controller.get();
		// Each search URL is pushed to the shadow's back list by hand, so getUrl and goBack have
		// two pages, año then casa, to move through.
		for (String term : new String[] { "año", "casa" }) {
			search(activity, term);
			// The engine records each page that it loads in its back list.
			shadowOf(web(activity)).pushEntryToHistory(shadowOf(web(activity)).getLastLoadedUrl());
		}

		// A landscape change with the hard keyboard showing must not recreate the activity, so the
		// same instance still shows the casa page.
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		landscape.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
		controller.configurationChange(landscape);
		assertSame(activity, controller.get());
		assertEquals(RAE_URL + "casa", web(activity).getUrl());

		// The first back press returns to the año page; the second, with no page behind it,
		// finishes the activity.
		pressBack(activity);
		assertEquals(RAE_URL + "a%F1o", web(activity).getUrl());
		assertFalse(activity.isFinishing());
		pressBack(activity);
		assertTrue(activity.isFinishing());
	}

	/**
	 * Sends a full down-and-up pair, as a real back key does, so handlers acting on either phase
	 * run.
	 */
	private static void pressBack(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}
}

/*
 * Runs MainActivity against a DictionaryServer on loopback. The server starts once for the class,
 * and each test points the dictionary.url property at it before building the activity. search and
 * answer type a word, press Done, and poll until the screen stops showing "Searching...". click
 * fires a link in the shown text by its label. Tests of failure repoint the property at an address
 * where nothing listens.
 */
package com.dornezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import dictionary.DictionaryServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static final String book = "n. පොත\nv. වෙන් කරවා ගන්නවා\n";
	static DictionaryServer server;

	@BeforeClass
	public static void startservice() throws Exception {
		// Port 0 lets the server take a free port, which url() reports.
		server = new DictionaryServer(0);
	}

	@AfterClass
	public static void stopservice() {
		server.stop();
	}

	@Before
	public void pointatservice() {
		// Set again before each test, because some tests overwrite it with an unreachable address.
		System.setProperty("dictionary.url", server.url());
	}

	/** Types word into the field, presses Done and returns the answer that the screen shows. */
	static String search(MainActivity activity, String word) throws InterruptedException {
		activity.edittext.setText(word);
		activity.edittext.onEditorAction(EditorInfo.IME_ACTION_DONE);
		return answer(activity);
	}

	/** Waits while the screen shows "Searching..." and returns what it shows then. */
	static String answer(MainActivity activity) throws InterruptedException {
		// Polls at most 600 times at 50 ms, about 30 seconds. Each idle runs the main-thread tasks
		// that deliver the answer. If time runs out, the text still shows "Searching..." and the
		// caller's assertion fails.
		for (int i = 0; i < 600 && activity.textview.getText().toString().equals("Searching..."); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return activity.textview.getText().toString();
	}

	/** Clicks the link in textview whose text is label. */
	static void click(TextView textview, String label) {
		Spanned text = (Spanned) textview.getText();
		for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
			// The span's text must equal the label exactly, and only the first match is clicked.
			if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(label)) {
				span.onClick(textview);
				return;
			}
		}
		throw new AssertionError("no link " + label + " in " + text);
	}

	@Test
	public void startshowsfieldcontactandbanner() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.VISIBLE, activity.edittext.getVisibility());
		assertTrue(activity.textview.getText().toString().startsWith("Sample Developer\n"));
		// The banner holds a request only if loadAd was called.
		assertNotNull(((AdView) activity.findViewById(R.id.adView)).getRequest());
	}

	@Test
	public void linkandmenuopeninputmethodsettings() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(activity.textview, "Keyboard Settings");
		// getNextStartedActivity removes the intent it returns, so the next check sees only the
		// one the menu started.
		assertEquals("android.settings.INPUT_METHOD_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		assertEquals("android.settings.INPUT_METHOD_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void searchshowseachdefinition() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(book, search(activity, "Book"));
	}

	@Test
	public void suggestionspageandsearch() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The server pages five suggestions at a time, sorted by edit distance. Page 2 shows Prev
		// and Next, and page 3 is empty with no Next.
		assertEquals("Did you mean?\nbat\ncat\neat\nfat\nhat\nPage 1 | Next", search(activity, "xat"));
		click(activity.textview, "Next");
		assertEquals("Did you mean?\nmat\nrat\nbag\ncar\nman\nPrev | Page 2 | Next", answer(activity));
		click(activity.textview, "Next");
		assertEquals("Did you mean?\nPrev | Page 3", answer(activity));
		click(activity.textview, "Prev");
		// Waits for page 2 to load, because "mat" is on it.
		answer(activity);
		click(activity.textview, "mat");
		assertEquals("n. පැදුර\n", answer(activity));
		// Clicking a suggestion searches it and writes it into the field.
		assertEquals("mat", activity.edittext.getText().toString());
	}

	@Test
	public void noanswerorbadanswershowserror() throws Exception {
		// Nothing listens on loopback port 1, so the request fails.
		System.setProperty("dictionary.url", "https://localhost:1/");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(activity.getString(R.string.error), search(activity, "book"));
		Bundle saved = new Bundle();
		// Saved text that is not JSON shows the error without any request.
		saved.putString("json", "<html>");
		assertEquals(activity.getString(R.string.error), answer(Robolectric.buildActivity(MainActivity.class).setup(saved).get()));
	}

	@Test
	public void recreateshowsanswerwithoutnewrequest() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		search(controller.get(), "book");
		// With the property now unreachable, the answer after recreate can only come from saved
		// state.
		System.setProperty("dictionary.url", "https://localhost:1/");
		controller.recreate();
		assertEquals(book, answer(controller.get()));
	}
}

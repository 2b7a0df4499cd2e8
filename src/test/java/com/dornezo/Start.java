/*
 * Gives two entry points run one at a time by name with system properties, as the class comment
 * shows. dictionary starts a DictionaryServer, prints the start screen, then prints each searched
 * word with its answer. keyboard binds MaduraKeyboardTest's helpers to a plain field, presses the
 * given codes, and prints the text, its code points and the rows of the layout shown.
 */
package com.dornezo;

import android.inputmethodservice.Keyboard;
import android.widget.EditText;

import dictionary.DictionaryServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the programs under Robolectric, as the README tells (not part of the test run):
 * mvn -q test -Dtest=Start#dictionary -Dfind=apple,aple
 * mvn -q test -Dtest=Start#keyboard -Dkeys=3577,3545,3482,3535
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void dictionary() throws Exception {
		DictionaryServer server = new DictionaryServer(0);
		System.setProperty("dictionary.url", server.url());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println(activity.textview.getText() + "\n");
		// The limit of -1 keeps empty entries, so with no find property one empty word is
		// searched.
		for (String word : System.getProperty("find", "").split(",", -1)) {
			System.out.println("> " + word + "\n" + MainActivityTest.search(activity, word) + "\n");
		}
		server.stop();
	}

	@Test
	public void keyboard() {
		MaduraKeyboardTest keyboard = new MaduraKeyboardTest();
		keyboard.bind(new EditText(RuntimeEnvironment.getApplication()));
		// Blank entries are skipped, and the rest are trimmed before parsing.
		for (String code : System.getProperty("keys", "").split(",")) {
			if (!code.isBlank()) keyboard.press(Integer.parseInt(code.trim()));
		}
		String text = keyboard.field.getText().toString();
		StringBuilder codepoints = new StringBuilder(), layout = new StringBuilder();
		text.codePoints().forEach(codepoint -> codepoints.append(String.format("U+%04X ", codepoint)));
		int y = 0;
		for (Keyboard.Key key : keyboard.view.getKeyboard().getKeys()) {
			// Keys with the same y as the previous key share a row, and a new y starts a new line:
			// keys at y 0, 0, 60 print " q w\ne".
			layout.append(key.y == y ? " " : "\n").append(key.label);
			y = key.y;
		}
		System.out.println("text: " + text + "\ncode points: " + codepoints + "\nlayout shown:" + layout);
	}
}

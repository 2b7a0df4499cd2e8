package com.dornezo;

import dictionary.DictionaryServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the programs under Robolectric, as the README tells (not part of the test run):
 * mvn -q test -Dtest=Start#dictionary -Dfind=apple,aple
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void dictionary() throws Exception {
		DictionaryServer server = new DictionaryServer(0);
		System.setProperty("dictionary.url", server.url());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println(activity.textview.getText() + "\n");
		for (String word : System.getProperty("find", "").split(",", -1)) {
			System.out.println("> " + word + "\n" + MainActivityTest.search(activity, word) + "\n");
		}
		server.stop();
	}
}

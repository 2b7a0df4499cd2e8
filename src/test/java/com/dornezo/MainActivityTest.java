package com.dornezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/** Clicks the link in textview whose text is label. */
	static void click(TextView textview, String label) {
		Spanned text = (Spanned) textview.getText();
		for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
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
		assertNotNull(((AdView) activity.findViewById(R.id.adView)).getRequest());
	}

	@Test
	public void linkandmenuopeninputmethodsettings() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(activity.textview, "Keyboard Settings");
		assertEquals("android.settings.INPUT_METHOD_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		assertEquals("android.settings.INPUT_METHOD_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
	}
}

/*
 * Shows a dictionary lookup screen with an ad banner, a text field and a result area that also
 * links to the system input method settings. Pressing Done in the field calls search, which
 * records the parameters and runs a background task. The task either fetches JSON over HTTPS or
 * reuses JSON it is given, then lists definitions, or shows suggestions with page links. Each link
 * calls search again. The volatile fields json and searching carry the in-flight search or the
 * last result across activity recreation through onSaveInstanceState and onCreate.
 */
package com.dornezo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
	TextView textview;
	EditText edittext;
	SpannableString spannablestring;
	ClickableSpan clickablespan;
	/**
	 * Both are written on the task's background thread and read on the main thread in
	 * onSaveInstanceState, hence volatile.
	 */
	volatile String[] searching;
	volatile String json;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		AdView adView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().setRequestAgent("android_studio:ad_template").build();
		adView.loadAd(adRequest);
		edittext = findViewById(R.id.edittext);
		textview = findViewById(R.id.textview);
		textview.setMovementMethod(LinkMovementMethod.getInstance());
		edittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				boolean ret = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// Done always asks for page 1 and passes a null cached JSON, so a network
					// fetch follows.
					search(edittext.getText().toString(), "1", null);
					ret = true;
				}
				return ret;
			}
		});
		// The span offsets 54..71 cover the trailing "Keyboard Settings" link
		spannablestring = new SpannableString("Sample Developer\n+00.555010000\ninfo@dev-site.example\n\nKeyboard Settings");
		clickablespan = new ClickableSpan() {
			public void onClick(View widget) {
				startActivity(new Intent("android.settings.INPUT_METHOD_SETTINGS"));
			}
		};
		spannablestring.setSpan(clickablespan, 54, 71, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textview.setText(spannablestring);
		// A saved result is rendered again without a request; otherwise a search that was still
		// pending is run again.
		if (savedInstanceState != null) {
			if (savedInstanceState.getString("json") != null) {
				search(null, null, savedInstanceState.getString("json"));
			} else if (savedInstanceState.getStringArray("searching") != null) {
				search(savedInstanceState.getStringArray("searching"));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_settings) {
			startActivity(new Intent("android.settings.INPUT_METHOD_SETTINGS"));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// json is set to null before each task runs and searching is set to null once the response
		// is shown, so normally at most one of the two is non-null. searching is set by search before
		// each task starts, so a task that has not yet run is started again too.
		savedInstanceState.putString("json", json);
		savedInstanceState.putStringArray("searching", searching);
		super.onSaveInstanceState(savedInstanceState);
	}
	
	/**
	 * Starts a search task. searching is set here, before the task runs, so a recreation that comes
	 * first saves the search and starts it again.
	 */
	private void search(String... params) {
		searching = params;
		new asynctask().execute(params);
	}
	
	/**
	 * Builds a link on text that opens the given page of results for find. It replaces the shared
	 * spannablestring and clickablespan fields each time it is called.
	 */
	private SpannableString span(final String text, final String find, final int page) {
		spannablestring = new SpannableString(text);
		clickablespan = new ClickableSpan() {
			public void onClick(View widget) {
				edittext.setText(find);
				search(find, String.valueOf(page), null);
			}
		};
		spannablestring.setSpan(clickablespan, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannablestring;
	}
	
	/**
	 * The params are the search term, the page, and either cached JSON or null.
	 */
	private class asynctask extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			// Clearing json first keeps a recreation during the fetch from saving the previous
			// result in place of the pending search.
			json = null;
			textview.setText(R.string.searching);
			InputMethodManager inputmethodmanager=(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			inputmethodmanager.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
		}
		
		@Override
		protected String doInBackground(String... params) {
			// params: search term, page, cached json (a non-null json skips the request)
			if (params[2] == null) {
				searching = params;
				StringBuilder stringbuilder = new StringBuilder();
				HttpsURLConnection httpurlconnection = null;
				try {
					// The base address can be overridden through the "dictionary.url" system
					// property; the term and page are URL-encoded.
					URL url = new URL(System.getProperty("dictionary.url", "https://www.dictionary.example/") + "?data=json&find=" + Uri.encode(params[0]) + "&page=" + Uri.encode(params[1]));
					httpurlconnection = (HttpsURLConnection) url.openConnection();
					InputStream inputstream = new BufferedInputStream(httpurlconnection.getInputStream());
					try (BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(inputstream))) {
						String line;
						// readLine drops line breaks, which the JSON parser does not need.
						while ((line = bufferedreader.readLine()) != null) {
							stringbuilder.append(line);
						}
					}
					json = stringbuilder.toString();
				} catch (IOException e) {
					// On failure json keeps the null set in onPreExecute, and null is passed to
					// onPostExecute.
					e.printStackTrace();
				} finally {
					if (httpurlconnection != null) {
						httpurlconnection.disconnect();
					}
				}
			} else {
				json = params[2];
			}
			return json;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// The search is finished, so a later recreation restores from json rather than
			// fetching again.
			searching = null;
			textview.setText(null);
			textview.setLineSpacing(0.0f, 0.0f);
			try {
				JSONObject jsonobject = new JSONObject(result);
				JSONArray jsonarray = jsonobject.getJSONArray("definition");
				// Definitions are listed as "type. term" lines; only when there are none are
				// suggestions and page links shown.
				if (jsonarray.length() > 0) {
					for (int i=0;i < jsonarray.length();i++) {
						textview.append(jsonarray.getJSONObject(i).getString("type") + ". " + jsonarray.getJSONObject(i).getString("term") + System.getProperty("line.separator"));
					}
				} else {
					textview.append("Did you mean?");
					textview.append(System.getProperty("line.separator"));
					jsonarray = jsonobject.getJSONArray("suggestion");
					for (int i=0;i < jsonarray.length();i++) {
						final String suggestion = jsonarray.getString(i);
						// Each suggestion link fills the field with the suggestion and searches
						// its page 1.
						textview.append(span(suggestion, suggestion, 1));
						textview.append(System.getProperty("line.separator"));
					}
					String find = jsonobject.getString("find");
					int page = jsonobject.getInt("page");
					int limit = jsonobject.getInt("limit");
					// Prev appears only after page 1, so page - 1 is at least 1.
					if (page > 1) {
						textview.append(span("Prev", find, page - 1));
						textview.append(" | ");
					}
					textview.append("Page " + String.valueOf(page));
					// Next appears when the page is full; for example, with limit 10 and 10
					// suggestions, it links to page + 1. jsonarray here holds the suggestions.
					if (jsonarray.length() >= limit) {
						textview.append(" | ");
						textview.append(span("Next", find, page + 1));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				textview.setText(R.string.error);
			}
			// Spacing is restored after the text is built, and whether or not parsing failed.
			textview.setLineSpacing(1.0f, 1.2f);
		}
	}
}

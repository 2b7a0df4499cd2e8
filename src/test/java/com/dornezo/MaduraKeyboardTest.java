/*
 * Drives MaduraKeyboard under Robolectric against a real EditText, pressing key codes through the
 * same calls a KeyboardView makes and checking the field's text and the layout shown. The fields
 * are shared and set by bind, so bind must run before press, type or layout. The @Before method
 * binds a single-line field, and a test that changes the field's options binds again so the
 * keyboard sees them.
 */
package com.dornezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.inputmethodservice.KeyboardView;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MaduraKeyboardTest {
	MaduraKeyboard keyboard;
	KeyboardView view;
	EditText field;

	/** Starts the keyboard, opens its input view and binds it to field as the system does. */
	void bind(EditText field) {
		this.field = field;
		keyboard = Robolectric.buildService(MaduraKeyboard.class).create().get();
		view = (KeyboardView) keyboard.onCreateInputView();
		// onCreateInputConnection fills this EditorInfo with the field's input type and IME
		// options before startInput hands both to the keyboard.
		EditorInfo info = new EditorInfo();
		((InputMethod) keyboard.onCreateInputMethodInterface()).startInput(field.onCreateInputConnection(info), info);
	}

	/** Presses each key as KeyboardView does. */
	void press(int... codes) {
		for (int code : codes) {
			keyboard.onPress(code);
			keyboard.onKey(code, new int[] {code});
			keyboard.onRelease(code);
		}
	}

	/** Clears the field, presses the keys and returns the field's text. */
	String type(int... codes) {
		// Only the text is cleared, so any layout or shift the keyboard holds carries into the
		// next call.
		field.getText().clear();
		press(codes);
		return field.getText().toString();
	}

	/** The first key of the layout shown. */
	String layout() {
		// Layouts are told apart by their first key's label, such as "q" for English.
		return view.getKeyboard().getKeys().get(0).label.toString();
	}

	@Before
	public void bindtosinglelinefield() {
		EditText field = new EditText(RuntimeEnvironment.getApplication());
		field.setSingleLine();
		bind(field);
	}

	@Test
	public void opensonenglish() {
		assertEquals("q", layout());
	}

	@Test
	public void englishshiftandsymbols() {
		// Shift (-1) lasts for one letter. Pressing it twice in a row leaves the next letter lower
		// case.
		assertEquals("Ab", type(-1, 'a', 'b'));
		assertFalse(view.isShifted());
		assertEquals("a", type(-1, -1, 'a'));
		// The layout chosen here stays for the next type call, so '1' and '?' are found on it.
		press(3576);
		assertEquals("1?", type('1', '?'));
	}

	@Test
	public void switchkeysshowtheirlayouts() {
		press(3576);
		assertEquals("1", layout());
		press(3577);
		assertEquals("ක", layout());
		press(-1);
		assertEquals("ඛ", layout());
		// Typing one letter on the shifted layout returns to the unshifted one.
		press('ඛ');
		assertEquals("ක", layout());
		press(3578);
		assertEquals("්\u200dය", layout());
		press(3575);
		assertEquals("q", layout());
		// Layout switches type nothing, so only the ඛ press reached the field.
		assertEquals("ඛ", field.getText().toString());
	}

	@Test
	public void sinhalainvisualorder() {
		// A sign pressed before its consonant is stored after it, and later presses merge with it:
		// 3545, ක, 3535 gives කො.
		assertEquals("කෙ", type(3545, 'ක'));
		assertEquals("කෛ", type(3545, 3545, 'ක'));
		assertEquals("කො", type(3545, 'ක', 3535));
		assertEquals("කෝ", type(3545, 'ක', 3535, 3530));
		assertEquals("ආ", type('අ', 3535));
		assertEquals("ක්\u200dයෙ", type(3545, 'ක', 3580));
		assertEquals("ක්\u200dර", type('ක', 3581, 3581));
		assertEquals("ර්\u200dක", type('ක', 3582));
		// With no consonant after it, the press of 3582 stays where it was typed.
		assertEquals("a ර්\u200d", type('a', ' ', 3582));
		assertEquals("කළුෙ", type('ක', 3545, 3579));
	}

	@Test
	public void deletetakesapressatonce() {
		assertEquals("ක", type('ක', 3580, -5));
		assertEquals("ක", type('ක', 3545, -5));
		assertEquals("ර්\u200d", type('ක', 3582, -5));
		assertEquals("", type('ක', 3582, -5, -5));
		assertEquals("", type(-5));
	}

	@Test
	public void doneperformsimeactionornewline() {
		int[] action = {0};
		field.setImeOptions(EditorInfo.IME_ACTION_GO);
		field.setOnEditorActionListener((textview, actionid, event) -> (action[0] = actionid) > 0);
		// Binds again so the new EditorInfo carries IME_ACTION_GO. Done (-4) then performs that
		// action and types nothing.
		bind(field);
		assertEquals("", type(-4));
		assertEquals(EditorInfo.IME_ACTION_GO, action[0]);
		field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		// On a multi-line field Done types a newline instead.
		bind(field);
		assertEquals("a\n", type('a', -4));
	}

	@Test
	public void spaceonceapressthenpicker() {
		assertEquals(" ", type(' '));
		// Calling onKey again without a new onPress, as during a held key, adds no more spaces.
		keyboard.onKey(' ', new int[] {' '});
		keyboard.onKey(' ', new int[] {' '});
		assertEquals(" ", field.getText().toString());
	}
}

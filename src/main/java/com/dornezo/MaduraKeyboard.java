/*
 * Runs an Android soft keyboard service that offers five key layouts: English, symbols, and three
 * that type characters from the Sinhala Unicode block. onCreateInputView builds the view and its
 * layouts. onPress re-arms two flags that control the space key. onKey then reads the text before
 * the cursor through the InputConnection and often deletes and re-commits it, so that vowel signs
 * and joined clusters come out in stored order even when typed in a different order. After each
 * key except space and shift, unshift returns from the shifted Sinhala layout and clears the shift
 * state.
 */
package com.dornezo;

import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

public class MaduraKeyboard extends InputMethodService implements KeyboardView.OnKeyboardActionListener {
	private KeyboardView keyboardView;
	/**
	 * The layouts are built once per input view, and onKey and unshift compare them by identity,
	 * so these exact instances must be the ones passed to setKeyboard.
	 */
	private Keyboard englishKeyboard, symbolsKeyboard, sinhalaKeyboard;
	private Keyboard sinhalaShiftedKeyboard, sinhalaAltKeyboard;
	/**
	 * Both flags are set by onPress and used up by the space key, so one press gives one space and
	 * a held, repeating press opens the picker once.
	 */
	private boolean spacePending, pickerPending;
	
	@Override
	public View onCreateInputView() {
		keyboardView = (KeyboardView) getLayoutInflater().inflate(R.layout.keyboard, null);
		englishKeyboard = new Keyboard(this, R.xml.en);
		symbolsKeyboard = new Keyboard(this, R.xml.sy);
		sinhalaKeyboard = new Keyboard(this, R.xml.si);
		sinhalaShiftedKeyboard = new Keyboard(this, R.xml.sh);
		sinhalaAltKeyboard = new Keyboard(this, R.xml.su);
		keyboardView.setPreviewEnabled(false);
		keyboardView.setOnKeyboardActionListener(this);
		// Each new input view starts on the English layout, unshifted.
		keyboardView.setKeyboard(englishKeyboard);
		return keyboardView;
	}
	
	@Override
	public void onPress(int primaryCode){
		// Any key press re-arms both flags, not only space, so the first space after any key
		// always commits a space.
		spacePending = true;
		pickerPending = true;
	}
	
	@Override
	public void onRelease(int primaryCode){
	}
	
	@Override
	public void onKey(int primaryCode, int[] keyCodes) {
		InputConnection ic = getCurrentInputConnection();
		switch (primaryCode) {
			case Keyboard.KEYCODE_DELETE:
				// Longer patterns are tested first, so the four-character sequence is not caught
				// by the three-character checks below. Text shorter than the requested length is
				// returned shorter and never matches.
				if (ic.getTextBeforeCursor(4, 0).equals("\u0dbb\u0dca\u200d\u0dba")) {
					ic.deleteSurroundingText(1, 0);
				} else if (ic.getTextBeforeCursor(3, 0).equals("\u0dca\u200d\u0dba")) {
					ic.deleteSurroundingText(3, 0);
				} else if (ic.getTextBeforeCursor(3, 0).equals("\u0dca\u200d\u0dbb")) {
					ic.deleteSurroundingText(3, 0);
				} else if (ic.getTextBeforeCursor(3, 0).equals("\u0dbb\u0dca\u200d")) {
					ic.deleteSurroundingText(3, 0);
				} else if (ic.getTextBeforeCursor(2, 0).equals("\u200b\u0dd9")) {
					ic.deleteSurroundingText(2, 0);
				} else if (ic.getTextBeforeCursor(2, 0).equals("\u200b\u0ddb")) {
					ic.deleteSurroundingText(2, 0);
				} else {
					ic.deleteSurroundingText(1, 0);
				}
				unshift();
				break;
			case Keyboard.KEYCODE_DONE:
				// Fields flagged with IME_FLAG_NO_ENTER_ACTION fall through to a plain newline
				switch (getCurrentInputEditorInfo().imeOptions & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION)) {
					case EditorInfo.IME_ACTION_GO:
						ic.performEditorAction(EditorInfo.IME_ACTION_GO);
						break;
					case EditorInfo.IME_ACTION_NEXT:
						ic.performEditorAction(EditorInfo.IME_ACTION_NEXT);
						break;
					case EditorInfo.IME_ACTION_DONE:
						ic.performEditorAction(EditorInfo.IME_ACTION_DONE);
						break;
					case EditorInfo.IME_ACTION_SEARCH:
						ic.performEditorAction(EditorInfo.IME_ACTION_SEARCH);
						break;
					case EditorInfo.IME_ACTION_SEND:
						ic.performEditorAction(EditorInfo.IME_ACTION_SEND);
						break;
					case EditorInfo.IME_ACTION_PREVIOUS:
						ic.performEditorAction(EditorInfo.IME_ACTION_PREVIOUS);
						break;
					case EditorInfo.IME_ACTION_UNSPECIFIED:
						ic.performEditorAction(EditorInfo.IME_ACTION_UNSPECIFIED);
						break;
					case EditorInfo.IME_ACTION_NONE:
						ic.performEditorAction(EditorInfo.IME_ACTION_NONE);
						break;
					// When IME_FLAG_NO_ENTER_ACTION is set, the masked value matches none of the
					// action cases; for example, DONE with that flag falls here and commits a
					// newline.
					default:
						ic.commitText("\n", 1);
				}
				unshift();
				break;
			case Keyboard.KEYCODE_SHIFT:
				// Shift toggles: a second press unshifts instead of shifting again.
				if (keyboardView.isShifted()) { unshift(); break; }
				if (keyboardView.getKeyboard() == sinhalaKeyboard) {
					keyboardView.setKeyboard(sinhalaShiftedKeyboard);
				}
				// On the English and symbols layouts, only the flag changes; the default branch
				// reads it to uppercase letters.
				keyboardView.setShifted(true);
				keyboardView.invalidateAllKeys();
				break;
			case ' ':
				// A repeated space press (without a new onPress) opens the input method picker
				if (spacePending) {
					// The first onKey after a press commits the space; key repeats without a new
					// onPress skip this.
					ic.commitText(" ", 1);
					spacePending=false;
					break;
				}
				// Reached only on the first repeat of a held space; later repeats fall through and
				// do nothing.
				if (pickerPending) {
					InputMethodManager inputmethodmanager=(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					inputmethodmanager.showInputMethodPicker();
					pickerPending=false;
					break;
				}
				break;
			// Codes 3575–3582 lie inside the 3456–3583 range that the default branch commits as
			// characters, so these cases must catch them first as layout and cluster keys.
			case 3575:
				keyboardView.setKeyboard(englishKeyboard);
				unshift();
				break;
			case 3576:
				keyboardView.setKeyboard(symbolsKeyboard);
				unshift();
				break;
			case 3577:
				keyboardView.setKeyboard(sinhalaKeyboard);
				unshift();
				break;
			case 3578:
				keyboardView.setKeyboard(sinhalaAltKeyboard);
				unshift();
				break;
			case 3579:
				if (ic.getTextBeforeCursor(2, 0).equals("\u200b\u0dd9")) {
					ic.deleteSurroundingText(2, 0);
					ic.commitText("\u0dc5\u0dd4\u0dd9", 1);
				} else if (ic.getTextBeforeCursor(2, 0).equals("\u200b\u0ddb")) {
					ic.deleteSurroundingText(2, 0);
					ic.commitText("\u0dc5\u0dd4\u0ddb", 1);
				} else {
					ic.commitText("\u0dc5\u0dd4", 1);
				}
				unshift();
				break;
			case 3580:
				if (ic.getTextBeforeCursor(1, 0).equals("\u0dd9")) {
					ic.deleteSurroundingText(1, 0);
					ic.commitText("\u0dca\u200d\u0dba\u0dd9", 1);
				} else if (ic.getTextBeforeCursor(1, 0).equals("\u0ddb")) {
					ic.deleteSurroundingText(1, 0);
					ic.commitText("\u0dca\u200d\u0dba\u0ddb", 1);
				} else {
					ic.commitText("\u0dca\u200d\u0dba", 1);
				}
				unshift();
				break;
			case 3581:
				// The guards stop the sequence from being doubled; pressing again right after it,
				// with or without a trailing sign, commits nothing.
				if (ic.getTextBeforeCursor(1, 0).equals("\u0dd9") && 
					!ic.getTextBeforeCursor(4, 0).equals("\u0dca\u200d\u0dbb\u0dd9")) {
					ic.deleteSurroundingText(1, 0);
					ic.commitText("\u0dca\u200d\u0dbb\u0dd9", 1);
				} else if (ic.getTextBeforeCursor(1, 0).equals("\u0ddb") && 
					!ic.getTextBeforeCursor(4, 0).equals("\u0dca\u200d\u0dbb\u0ddb")) {
					ic.deleteSurroundingText(1, 0);
					ic.commitText("\u0dca\u200d\u0dbb\u0ddb", 1);
				} else if (!ic.getTextBeforeCursor(3, 0).equals("\u0dca\u200d\u0dbb") && 
					!ic.getTextBeforeCursor(4, 0).equals("\u0dca\u200d\u0dbb\u0dd9") && 
					!ic.getTextBeforeCursor(4, 0).equals("\u0dca\u200d\u0dbb\u0ddb")) {
					ic.commitText("\u0dca\u200d\u0dbb", 1);
				}
				unshift();
				break;
			case 3582:
				// Repaya: inserted before the preceding Sinhala letter, or as-is after non-Sinhala text
				CharSequence buf = ic.getTextBeforeCursor(1, 0);
				// If nothing precedes the cursor, buf is empty, so this test fails and the last
				// branch deletes nothing and commits the sequence alone. If the character before
				// is, say, 'a', it lies outside 0x0D80–0x0DFF, so the sequence is appended.
				if (buf.length() > 0 && buf.charAt(0) != '\u200d' && (buf.charAt(0) < '\u0D80' || buf.charAt(0) > '\u0DFF')) {
					ic.commitText("\u0dbb\u0dca\u200d", 1);
				} else if (ic.getTextBeforeCursor(2, 0).equals("\u0dc5\u0dd4")) {
					ic.deleteSurroundingText(2, 0);
					ic.commitText("\u0dbb\u0dca\u200d\u0dc5\u0dd4", 1);
				} else if (!ic.getTextBeforeCursor(3, 0).equals("\u0dbb\u0dca\u200d") && 
					!ic.getTextBeforeCursor(4, 0).equals("\u0dbb\u0dca\u200d" + buf)) {
					ic.deleteSurroundingText(1, 0);
					ic.commitText("\u0dbb\u0dca\u200d" + buf, 1);
				}
				unshift();
				break;
			case 3530:
				if (ic.getTextBeforeCursor(1, 0).equals("\u0d94")) {
					ic.deleteSurroundingText(1, 0);
					ic.commitText("\u0d95", 1);
				} else if (ic.getTextBeforeCursor(1, 0).equals("\u0d91")) {
					ic.deleteSurroundingText(1, 0);
					ic.commitText("\u0d92", 1);
				} else if (ic.getTextBeforeCursor(1, 0).equals("\u0dd9")) {
					ic.deleteSurroundingText(1, 0);
					ic.commitText("\u0dda", 1);
				} else if (ic.getTextBeforeCursor(1, 0).equals("\u0ddc")) {
					ic.deleteSurroundingText(1, 0);
					ic.commitText("\u0ddd", 1);
				} else {
					ic.commitText("\u0dca", 1);
				}
				unshift();
				break;
			case 3535:
				if (ic.getTextBeforeCursor(1, 0).equals("\u0dd9")) {
					ic.deleteSurroundingText(1, 0);
					ic.commitText("\u0ddc", 1);
				} else if (ic.getTextBeforeCursor(1, 0).equals("\u0d85")) {
					ic.deleteSurroundingText(1, 0);
					ic.commitText("\u0d86", 1);
				} else {
					ic.commitText("\u0dcf", 1);
				}
				unshift();
				break;
			case 3536:
				if (ic.getTextBeforeCursor(1, 0).equals("\u0d85")) {
					ic.deleteSurroundingText(1, 0);
					ic.commitText("\u0d87", 1);
				} else ic.commitText("\u0dd0", 1);
				unshift();
				break;
			case 3537:
				if (ic.getTextBeforeCursor(1, 0).equals("\u0d85")) {
					ic.deleteSurroundingText(1, 0);
					ic.commitText("\u0d88", 1);
				} else ic.commitText("\u0dd1", 1);
				unshift();
				break;
			case 3540:
				// A second press in a row adds nothing but still unshifts; 3542 behaves the same
				// way.
				if (!ic.getTextBeforeCursor(1, 0).equals("\u0dd4")) ic.commitText("\u0dd4", 1);
				unshift();
				break;
			case 3542:
				if (!ic.getTextBeforeCursor(1, 0).equals("\u0dd6")) ic.commitText("\u0dd6", 1);
				unshift();
				break;
			case 3544:
				if (ic.getTextBeforeCursor(1, 0).equals("\u0d8d")) {
					ic.deleteSurroundingText(1, 0);
					ic.commitText("\u0d8e", 1);
				} else if (ic.getTextBeforeCursor(1, 0).equals("\u0dd8")) {
					ic.deleteSurroundingText(1, 0);
					ic.commitText("\u0df2", 1);
				} else ic.commitText("\u0dd8", 1);
				unshift();
				break;
			case 3545:
				// The kombuva is typed before its consonant, held behind a zero-width space
				if (ic.getTextBeforeCursor(2, 0).equals("\u200b\u0dd9")) {
					ic.deleteSurroundingText(2, 0);
					ic.commitText("\u200b\u0ddb", 1);
				} else ic.commitText("\u200b\u0dd9", 1);
				unshift();
				break;
			case 3551:
				if (ic.getTextBeforeCursor(1, 0).equals("\u0d8b")) {
					ic.deleteSurroundingText(1, 0);
					ic.commitText("\u0d8c", 1);
				} else if (ic.getTextBeforeCursor(1, 0).equals("\u0d8f")) {
					ic.deleteSurroundingText(1, 0);
					ic.commitText("\u0d90", 1);
				} else if (ic.getTextBeforeCursor(1, 0).equals("\u0d94")) {
					ic.deleteSurroundingText(1, 0);
					ic.commitText("\u0d96", 1);
				} else if (ic.getTextBeforeCursor(1, 0).equals("\u0dd9")) {
					ic.deleteSurroundingText(1, 0);
					ic.commitText("\u0dde", 1);
				} else ic.commitText("\u0ddf", 1);
				unshift();
				break;
			default:
				if (primaryCode >= 3456 && primaryCode <= 3583) {
					if (ic.getTextBeforeCursor(2, 0).equals("\u200b\u0ddb")) {
						ic.deleteSurroundingText(2, 0);
						ic.commitText(String.valueOf((char) primaryCode) + "\u0ddb", 1);
					} else if (ic.getTextBeforeCursor(2, 0).equals("\u200b\u0dd9")) {
						ic.deleteSurroundingText(2, 0);
						ic.commitText(String.valueOf((char) primaryCode) + "\u0dd9", 1);
					} else ic.commitText(String.valueOf((char) primaryCode), 1);
				} else if (keyboardView.isShifted() && primaryCode > 96 && primaryCode < 123) {
					ic.commitText(String.valueOf((char) (primaryCode - 32)), 1);
				} else {
					ic.commitText(String.valueOf((char) primaryCode), 1);
				}
				unshift();
				break;
		}
	}
	
	@Override
	public void onText(CharSequence text) {
	}

	@Override
	public void swipeDown() {
	}

	@Override
	public void swipeLeft() {
	}

	@Override
	public void swipeRight() {
	}

	@Override
	public void swipeUp() {
	}
	
	/**
	 * Called after almost every key, so shift lasts for one character. Setting the base layout
	 * first means the redraw shows the unshifted keys.
	 */
	private void unshift() {
		if (keyboardView.getKeyboard() == sinhalaShiftedKeyboard) {
			keyboardView.setKeyboard(sinhalaKeyboard);
		}
		keyboardView.setShifted(false);
		keyboardView.invalidateAllKeys();
	}
}

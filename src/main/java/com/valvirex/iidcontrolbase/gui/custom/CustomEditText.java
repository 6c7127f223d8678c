/*
 * An AppCompat edit text that drops focus and hides the soft keyboard when the user presses back,
 * presses enter or triggers the done action. The three routes share hideKeyboard. setButtonDone
 * makes the keyboard's action key send the done action that onEditorAction handles.
 */
package com.valvirex.iidcontrolbase.gui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

public class CustomEditText extends AppCompatEditText {

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs,
                          int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * After this call the keyboard's action key reports IME_ACTION_DONE, which onEditorAction
     * turns into hiding the keyboard.
     */
    public void setButtonDone() {
        setImeOptions(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * Hides the keyboard when the back key is pressed.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The key code is read from the event, not from the keyCode argument. Returning true
        // consumes back before the input method handles it, so back only hides the keyboard here.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            hideKeyboard();
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

    /**
     * Hides the keyboard when enter is pressed.
     **/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true keeps enter from the base handling, so the key only closes the keyboard
        // and does not reach the text.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            hideKeyboard();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Hides the keyboard when the done action is triggered.
     */
    @Override
    public void onEditorAction(int actionCode) {
        if (actionCode == EditorInfo.IME_ACTION_DONE) {
            hideKeyboard();
        }
        // The base handling still runs after the keyboard is hidden, so any editor-action listener
        // is still called.
        super.onEditorAction(actionCode);
    }

    private void hideKeyboard() {
        // Focus is cleared first so the field stops being the input target before the keyboard is
        // closed.
        if (hasFocus()) {
            clearFocus();
        }

        //Hide:
        InputMethodManager mgr = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is closed for this view's window, and flag 0 closes it however it was
        // opened.
        mgr.hideSoftInputFromWindow(getWindowToken(), 0);
    }
}

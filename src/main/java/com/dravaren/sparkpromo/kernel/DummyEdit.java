/*
 * Gives the input method a target: a focusable view that reports itself as a text editor. It sends
 * key codes from key down and up to Kernel, and tells Kernel about IME composing and committed
 * text before the base connection handles it.
 */
package com.dravaren.sparkpromo.kernel;

import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

// invisible view that the soft keyboard writes into; keys and text go to the engine
class DummyEdit extends View
{
    public DummyEdit(Context a_Context)
    {
        super(a_Context);
        setFocusable(true);
        // Focus in touch mode is needed too, since on a touch screen the view would otherwise
        // never take focus and the keyboard could not attach.
        setFocusableInTouchMode(true);
    }

    @Override
    public boolean onCheckIsTextEditor()
    {
        return true;
    }

    @Override
    public boolean onKeyDown(int a_KeyCode, KeyEvent a_Event)
    {
        Kernel.onNativeKeyDown(a_KeyCode);
        // Returning true consumes every key, so none reaches parent views or the activity's own
        // key handling.
        return true;
    }

    @Override
    public boolean onKeyUp(int a_KeyCode, KeyEvent a_Event)
    {
        Kernel.onNativeKeyUp(a_KeyCode);
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo a_OutAttrs)
    {
        a_OutAttrs.inputType = InputType.TYPE_CLASS_TEXT;
        // NO_EXTRACT_UI stops the IME from covering the screen with its full-screen editor in
        // landscape.
        a_OutAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        return new BaseInputConnection(this, true)
        {
            @Override
            public boolean setComposingText(CharSequence a_Text, int a_NewCursorPosition)
            {
                Kernel.nativeSetComposingText(a_Text.toString(), a_NewCursorPosition);
                return super.setComposingText(a_Text, a_NewCursorPosition);
            }

            @Override
            public boolean commitText(CharSequence a_Text, int a_NewCursorPosition)
            {
                Kernel.nativeCommitText(a_Text.toString(), a_NewCursorPosition);
                return super.commitText(a_Text, a_NewCursorPosition);
            }
        };
    }
}

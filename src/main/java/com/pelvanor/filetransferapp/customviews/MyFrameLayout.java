/*
 * Every overridden dispatch method short-circuits on the flag. When input is disabled it returns
 * true, reporting the event as handled, so neither the children nor this layout's own handlers see
 * it. When input is enabled it defers unchanged to FrameLayout. The flag changes only through
 * setInputEnabled, so until then the layout behaves like a plain FrameLayout.
 */
package com.pelvanor.filetransferapp.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;

/**
 * FrameLayout that can swallow all user input instead of passing it to its children.
 * Can be toggled using method {@link #setInputEnabled(boolean)}.
 */
public class MyFrameLayout extends FrameLayout {
    /**
     * True by default, so input flows normally until setInputEnabled(false) is called.
     */
    private boolean inputEnabled = true;

    public MyFrameLayout(Context context) {
        super(context);
    }

    public MyFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MyFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public boolean isInputEnabled() {
        return inputEnabled;
    }

    @Override
    public boolean dispatchCapturedPointerEvent(MotionEvent event) {
        // The order of the || matters: super runs only when input is enabled, so a disabled layout
        // consumes the event without passing it on.
        return !inputEnabled || super.dispatchCapturedPointerEvent(event);
    }

    @Override
    public boolean dispatchDragEvent(DragEvent event) {
        return !inputEnabled || super.dispatchDragEvent(event);
    }

    @Override
    protected boolean dispatchGenericFocusedEvent(MotionEvent event) {
        return !inputEnabled || super.dispatchGenericFocusedEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return !inputEnabled || super.dispatchGenericMotionEvent(event);
    }

    @Override
    protected boolean dispatchGenericPointerEvent(MotionEvent event) {
        return !inputEnabled || super.dispatchGenericPointerEvent(event);
    }

    @Override
    protected boolean dispatchHoverEvent(MotionEvent event) {
        return !inputEnabled || super.dispatchHoverEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key events, including the pre-IME and shortcut variants below, are swallowed the same
        // way. Focused children such as text fields therefore get no keystrokes while input is
        // disabled.
        return !inputEnabled || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        return !inputEnabled || super.dispatchKeyEventPreIme(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return !inputEnabled || super.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        // Returning true without calling super skips populating the event from this layout and its
        // children, so they add no accessibility text while disabled.
        return !inputEnabled || super.dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // ViewGroup hands touches to its children only from dispatchTouchEvent, so swallowing here
        // blocks clicks and scrolling in every child.
        return !inputEnabled || super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        return !inputEnabled || super.dispatchTrackballEvent(event);
    }

    public void setInputEnabled(boolean enabled) {
        inputEnabled = enabled;
    }
}

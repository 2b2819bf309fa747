/*
 * A LinearLayout that keeps a checked flag and exposes it to drawables as the standard checked
 * state, so state-list backgrounds can react to it. setChecked stores the flag, asks the view to
 * rebuild its drawable state, then notifies an optional listener. toggle goes through setChecked,
 * so toggles also refresh the drawables and reach the listener.
 */
package com.pelvanor.filetransferapp.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

import com.pelvanor.filetransferapp.listeners.OnCheckedChangeListener;

public class CheckableLinearLayout extends LinearLayout implements Checkable {
    /**
     * Single-entry state array that is merged into the drawable state only while the view is
     * checked.
     */
    private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };
    private boolean checked;
    private OnCheckedChangeListener checkedChangeListener;

    public CheckableLinearLayout(Context context) {
        super(context);
    }

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so mergeDrawableStates has room to append state_checked
        // without overflowing the array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            return LinearLayout.mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        // Makes the view call onCreateDrawableState again, so the new flag reaches the background
        // drawables.
        refreshDrawableState();
        // The listener is called on every setChecked call, even when the value is unchanged.
        if (checkedChangeListener != null) {
            checkedChangeListener.onCheckedChanged(this, checked);
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener checkedChangeListener) {
        this.checkedChangeListener = checkedChangeListener;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}

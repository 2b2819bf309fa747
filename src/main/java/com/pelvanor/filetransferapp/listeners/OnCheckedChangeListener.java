/*
 * Callback interface through which a Checkable reports its new checked state.
 */
package com.pelvanor.filetransferapp.listeners;

import android.widget.Checkable;

public interface OnCheckedChangeListener {
	void onCheckedChanged(Checkable view, boolean isChecked);
}

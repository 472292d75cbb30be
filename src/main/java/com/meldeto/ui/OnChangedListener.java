/*
 * Single-method callback that receives a new boolean check state.
 */
package com.meldeto.ui;

public interface OnChangedListener {
	public void OnChanged(boolean checkState);
}

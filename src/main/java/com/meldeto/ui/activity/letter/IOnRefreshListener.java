/*
 * Single-method callback interface: implementers supply onRefresh, which takes no arguments and
 * returns nothing.
 */
package com.meldeto.ui.activity.letter;

public interface IOnRefreshListener {
	public void onRefresh();
}

/*
 * Contract for pages that slide in the main screen, covering loading, release and forwarded
 * activity lifecycle calls.
 */
package com.meldeto.ui;

public interface IPage {
	/**
	 * 由于滑动View消耗资源不可以完全加载所有的对象，需要在滑动出来时主动加载初始化界面
	 */
	public void initOnSnapIn();
	/**
	 * 在滑动之后，需要清空由于加载引起的数据变化，释放资源。
	 */
	public void clearOnSnapOut();
	
	/**
	 * 释放资源，通常在主界面onDestroy()时
	 */
	public void destroy();
	
	/**
	 * 主界面Acitivity生命周期传递
	 */
	public void onResume();
	public void onPause();
	public void onStart();
	public void onStop();
}

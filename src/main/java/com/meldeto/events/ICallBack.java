/*
 * Single-method listener that this package's tasks and binder callbacks call with their result.
 */
package com.meldeto.events;

	public interface ICallBack{
		public void onPostExecute(Object result);
		
	}

/*
 * Unit of work with a single process method that takes no arguments and returns nothing.
 */
package com.meldeto.events;

	public interface IEvent{
		public void process();
	}

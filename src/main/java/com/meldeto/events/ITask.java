/*
 * Task started by handing it an arbitrary object; ApplyVerifyAsyncTask expects an ICwFacade.
 */
package com.meldeto.events;

	public interface ITask{
		public void run(Object object);
	}

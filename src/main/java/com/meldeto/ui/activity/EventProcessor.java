/*
 * Handles UI events by calling each event's own process method; synchronized, so one processor
 * runs one event at a time.
 */
package com.meldeto.ui.activity;

import com.meldeto.events.IEvent;
import com.meldeto.service.Processor;

/**
 *  所有UI的Event如:(点击事件/刷新事件),通过该Process去处理
 */
public class EventProcessor extends Processor<IEvent> {

	public EventProcessor(String name) {
		super(name);
	}

	@Override
	protected synchronized void runEvent(IEvent event){
		event.process();
	}
}

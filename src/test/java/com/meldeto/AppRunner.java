/*
 * Runs tests under Robolectric but keeps the backend., xmppserver. and start. packages out of its
 * instrumented sandbox loader, so the servers they start come from the ordinary loader and are
 * shared by every test in the JVM.
 */
package com.meldeto;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** Robolectric, with the replacement servers loaded once for the whole JVM (outside the sandbox). */
public class AppRunner extends RobolectricTestRunner {

	public AppRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("backend.")
				.doNotAcquirePackage("xmppserver.")
				.doNotAcquirePackage("start.")
				.build();
	}
}

package com.meldeto;

import static org.junit.Assert.*;

import com.meldeto.ui.activity.MainScreen;

import org.junit.Test;

public class StartTest extends AppHarness {

	@Test
	public void pairedUserReachesMainScreen() throws Exception {
		Partner ta = new Partner("ta", 0);
		MainScreen main = signIn("me", ta);
		assertEquals(String.valueOf(ta.uid), systemInfos().getTaId());
		assertEquals(1, systemInfos().getPageInfo().getStatus());
	}
}

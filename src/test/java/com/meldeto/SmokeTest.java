package com.meldeto;

import static org.junit.Assert.*;

import android.widget.ImageView;

import com.meldeto.ui.activity.Login.Welcome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void welcomeShowsFirstImage() {
		Welcome w = Robolectric.buildActivity(Welcome.class).setup().get();
		ImageView iv = w.findViewById(R.id.welcome_image);
		assertNotNull(iv.getDrawable());
	}
}

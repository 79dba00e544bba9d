package com.pelvilio.base.common;

import static org.junit.Assert.*;

import com.pelvilio.TestSupport;
import com.pelvilio.base.config.AppConfig.StartupError;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	@After
	public void stopServer() {
		TestSupport.stopLocalServer();
	}

	@Test
	public void startsWithoutSession() throws Exception {
		BlinkApp app = BlinkApp.getInstance();
		TestSupport.setOnline(false);
		assertFalse(app.isConnected());
		TestSupport.setOnline(true);
		assertTrue(app.isConnected());
		assertEquals(StartupError.NO_ERROR, app.appError);
		assertTrue(new File(app.dataFolder).isDirectory());
		HttpURLConnection c = (HttpURLConnection) new URL(app.getLocalServerUrl() + "/missing.htm").openConnection();
		assertEquals(404, c.getResponseCode());
	}
}

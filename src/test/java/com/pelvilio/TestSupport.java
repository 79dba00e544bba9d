package com.pelvilio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.pelvilio.base.common.BlinkApp;

import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.IOException;

import platformserver.PlatformServer;

/** Shared set-up of the app's tests: the platform server's replacement and the network state. */
public final class TestSupport {

	private static PlatformServer platform;

	private TestSupport() {
	}

	/** Starts the platform server's replacement (once) and points the app at it. */
	public static PlatformServer platform() throws IOException {
		if (platform == null) {
			platform = PlatformServer.start(0, new File("stubs/platformserver/data"));
		}
		BlinkApp.getInstance().setOverrideUrl(platform.baseUrl());
		return platform;
	}

	/** Online through Wi-Fi, or offline (no active network), as BlinkApp.isConnected reads it. */
	public static void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) BlinkApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (online) {
			NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
			shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
			shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
			shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
		} else {
			shadowOf(cm).setDefaultNetworkActive(false);
			shadowOf(cm).setActiveNetworkInfo(null);
		}
	}

	/** Stops the app's local server, so the next test's app can bind its port. */
	public static void stopLocalServer() {
		BlinkApp.getInstance().localWebServer.stopServer();
	}

	/** Runs the main looper until idle, then waits for background work, repeatedly. */
	public static void idle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
	}
}

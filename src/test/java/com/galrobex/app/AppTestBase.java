package com.galrobex.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.MediaStore;

import com.android.providers.media.MediaStoreProvider;
import com.galrobex.app.net.HttpRequest;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Starts the server stand-in (stubs/server.py) once for all tests; helpers to wait and to set up. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	private static Process sServer;

	@BeforeClass
	public static void startServer() throws Exception {
		if (sServer != null) {
			return;
		}
		int port = freePort();
		sServer = new ProcessBuilder("python3", "stubs/server.py", port + "").redirectErrorStream(true).start();
		new BufferedReader(new InputStreamReader(sServer.getInputStream())).readLine();
		final Process server = sServer;
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		System.setProperty(HttpRequest.SERVER_PROPERTY, "http://localhost:" + port);
	}

	/** A port nothing listens on. */
	protected static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Runs the main looper until the condition holds (server answers arrive on other threads). */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("condition not reached", condition.getAsBoolean());
	}

	protected static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Stores the logged-in user as a login would. */
	protected static void login(int uid) {
		app().getSharedPreferences("xinplus", Context.MODE_PRIVATE).edit().putInt("uid", uid).commit();
	}

	/** Registers the media-store stand-in over root, with the pictures the test makes there. */
	protected static void mediaStore(File root) {
		System.setProperty("media.root", root.getAbsolutePath());
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
	}

	protected static File picture(File dir, String name, int width, int height, long modified) throws Exception {
		dir.mkdirs();
		File file = new File(dir, name);
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
		file.setLastModified(modified);
		return file;
	}
}

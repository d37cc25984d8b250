package ro.lanteno.trenuri;

import android.net.Uri;

import java.io.IOException;
import java.net.Socket;

import org.robolectric.RuntimeEnvironment;

/**
 * Starts the web service's stand-in, stubs/WebService.java, at the address of R.string.api for the
 * tests that need it; it stops when the tests' JVM ends.
 */
final class WebServiceStub {

	static synchronized void start() throws Exception {
		int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.api)).getPort();
		if (answers(port)) {
			return;
		}
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/WebService.java")
				.inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		long end = System.currentTimeMillis() + 60000;
		while (!answers(port)) {
			if (!process.isAlive() || System.currentTimeMillis() > end) {
				throw new IllegalStateException("the web service's stand-in did not start");
			}
			Thread.sleep(100);
		}
	}

	private static boolean answers(int port) {
		try (Socket socket = new Socket("localhost", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}

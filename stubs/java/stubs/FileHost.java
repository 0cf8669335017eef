/*
 * Stand-in for the file host files.example, which can't be reached here: it serves the files
 * under stubs/files.example by their URL's path, and nothing from other hosts. install() puts it
 * in place of https for this JVM; the start and the tests call it. While reachable is false, every
 * fetch fails as on a lost connection.
 */
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class FileHost extends URLStreamHandler {
	private static final File ROOT = new File("stubs/files.example");
	private static boolean installed;
	public static boolean reachable = true;

	public static synchronized void install() {
		if (!installed) {
			URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
				public URLStreamHandler createURLStreamHandler(String protocol) {
					return "https".equals(protocol) ? new FileHost() : null;
				}
			});
			installed = true;
		}
	}

	@Override
	protected URLConnection openConnection(URL url) throws IOException {
		if (!reachable || !"files.example".equals(url.getHost())) {
			throw new IOException("No connection to " + url.getHost());
		}
		final File file = new File(ROOT, URLDecoder.decode(url.getPath(), "UTF-8"));
		return new HttpURLConnection(url) {
			public void connect() {
			}

			public void disconnect() {
			}

			public boolean usingProxy() {
				return false;
			}

			public int getResponseCode() {
				return file.isFile() ? HTTP_OK : HTTP_NOT_FOUND;
			}

			public InputStream getInputStream() throws IOException {
				return new FileInputStream(file);
			}
		};
	}
}

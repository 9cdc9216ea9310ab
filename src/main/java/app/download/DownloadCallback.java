/*
 * Listener for download events: a start signal, success with the URL and saved file, or failure
 * with its cause.
 */
package app.download;

import java.io.File;

public interface DownloadCallback {
	void onStart();

	void onSuccess(String url, File file);

	void onError(String url, Throwable throwable);
}

package com.inet.shared.loader;

import java.net.URL;

import javax.jnlp.DownloadServiceListener;

/**
 * A download listener that also hears about the files of a whole preload, not only one resource: how many files
 * there are, when each starts and finishes, and when all are done. The calls may come from any thread.
 */
public interface AsyncProgressListener extends DownloadServiceListener
{
	/**
	 * Sets the number of files that the preload will fetch.
	 * 
	 * @param size
	 *            the count of files
	 */
	void totalFiles( int size );

	/**
	 * Notify the listener that a download is about to start.
	 * 
	 * @param url
	 *            the URL of the file
	 */
	void downloadStarted( URL url );

	/**
	 * The download of a file has been finished.
	 * 
	 * @param url
	 *            the URL of the file
	 */
	void downloadFinished( URL url );

	/**
	 * All files of the preload are there; the listener is not needed any longer.
	 */
	void allPreloadedFilesFinished();
}

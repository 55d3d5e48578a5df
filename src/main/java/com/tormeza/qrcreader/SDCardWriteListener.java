package com.tormeza.qrcreader;

import android.net.Uri;

/**
 * Told by WriteSDCardTask, on the UI thread, how writing an image goes.
 */
public interface SDCardWriteListener {

	void writeStarted();

	void writeProgress(String message);

	void writeFinished(Uri uri);

	void writeFailed(String message);

	void writeException(Exception e);
}

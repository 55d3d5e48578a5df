/*
 * Saves a bitmap as a PNG under Pictures/QRCodeReader on external storage on its own thread, and
 * posts every listener callback to the activity's UI thread. The listener first gets writeStarted.
 * When storage is mounted it then gets writeProgress, and finally writeFinished with a file URI or
 * writeFailed with a message. An IOException triggers writeException before writeFailed. A written
 * file is handed to the media scanner.
 */
package com.tormeza.qrcreader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/*
 * Saves a bitmap to external storage as a PNG.
 */
public class WriteSDCardTask extends Thread {
	private static final String TAG = "WriteSDCardTask";
	private Bitmap bitmap;
	private Activity activity;
	private SDCardWriteListener listener;
	private String fileName;

	public WriteSDCardTask(Bitmap bitmap, Activity activity, SDCardWriteListener listener) {
		this.bitmap = bitmap;
		this.listener = listener;
		this.activity = activity;
		// The default base name is the current time in milliseconds, so a value such as 12345
		// yields 12345.png.
		this.fileName = String.valueOf(System.currentTimeMillis());

	}
	
	public WriteSDCardTask(Bitmap bitmap, Activity activity, SDCardWriteListener listener, String fileName) {
		this.bitmap = bitmap;
		this.listener = listener;
		this.activity = activity;
		this.fileName = fileName;
	}

	/**
	 * Sleeps for a second on success, so the task is meant to be started with start() rather than
	 * have run() called on the UI thread.
	 */
	public void run() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				listener.writeStarted();
			}
		});
		
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					listener.writeProgress("Saving image");
				}
			});
			File dir = new File(Environment.getExternalStorageDirectory().getPath()+"/Pictures/QRCodeReader/");
			dir.mkdirs();
			try {
				if (!dir.exists()) {
					dir.mkdirs();
				}
				File file = new File(dir.getPath());
				if ((!file.exists()) && dir.exists()) {
					file.createNewFile();
				}
				// file points at the same path as dir, so this tests that the directory exists and
				// is writable; otherwise the listener gets "Cannot write file".
				if (file.exists() && file.canWrite()) {
					int existsCounter = 2;
					// Generate a unique file name
					String tempFileName = fileName;
					// Appends a counter from 2 until no PNG of that name exists: with 12345.png
					// and 12345_2.png present, the result is 12345_3.png.
					while ((new File(dir.getPath(), tempFileName + ".png")).exists()) {
						tempFileName = fileName + "_" +existsCounter++;
					}
					
					// Overwrites the field so the scan request and the URI below use the final
					// name with its extension.
					fileName = tempFileName + ".png";
					FileOutputStream fos = new FileOutputStream(
							new File(dir.getPath(), fileName));
					try {
						// A false result from compress becomes an IOException so the catch reports
						// it, and the finally block closes the stream either way.
						if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
							throw new IOException("PNG not written");
						}
						fos.flush();
					} finally {
						fos.close();
					}
					
					
					activity.runOnUiThread(new Runnable() {
						public void run() {
							try {
								// Ask the media scanner to scan the saved file
								File file = new File(new URI("file://" + dir.getPath() + "/" + fileName));
								// scanFile runs asynchronously, and its completion callback does
								// nothing here.
								MediaScannerConnection.scanFile(activity, new String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
									public void onScanCompleted(String path, Uri uri) {
									}
								});
							} catch (URISyntaxException e) {
								e.printStackTrace();
							}
						}
					});
					
					
					final Uri imageUri = Uri.parse("file://" + dir.getPath()+"/"+fileName);
					
					if (imageUri != null) {
						// Wait a moment before reporting success
						try { Thread.sleep(1000); } catch (InterruptedException e) { }
						activity.runOnUiThread(new Runnable() {
							public void run() {
								listener.writeFinished(imageUri);
							}
						});
					} else {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								listener.writeFailed("Error generating file for attachment");
							}
						});
					}
					
					
				} else {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							listener.writeFailed("Cannot write file");
						}
					});
				}
			} catch (final IOException e) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						listener.writeException(e);
						listener.writeFailed("Error generating file for attachment");
					}
				});
			}
		} else {
			// Every storage state other than mounted ends here, including read-only.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					listener.writeFailed("Your device is currently connected to another source and the SD card cannot be written to.  Disconnect your device and try again.");
				}
			});
		}
	}

}

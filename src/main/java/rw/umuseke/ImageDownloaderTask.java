/*
 * Fetches one story image off the main thread and shows it. doInBackground downloads the URL
 * passed as the first execute argument through downloadBytes, saves the bytes base64 under imageId
 * in the language's images table of the database at dbPath, and decodes them. onPostExecute then
 * sets the bitmap on the ImageView. A failed download returns null, so nothing is stored or shown.
 * A failed database write is only logged, and the image is still shown.
 */
package rw.umuseke;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.util.Base64;
import android.webkit.URLUtil;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

// Downloads a story's image into its ImageView and saves it, base64, for the offline list
public class ImageDownloaderTask extends AsyncTask<String, Void, Bitmap> {

	/**
	 * Held weakly so a running download does not keep a closed screen's view alive; if the view
	 * has been collected by the time the task posts back, the bitmap is dropped.
	 */
	private final WeakReference<ImageView> imageViewReference;
	String dbPath;
	String imageId;

	public ImageDownloaderTask(String dbPath, ImageView imageView, String id) {
		imageViewReference = new WeakReference<ImageView>(imageView);
		this.dbPath = dbPath;
		imageId = id;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		byte[] data = downloadBytes(params[0]);
		if (data == null)
			return null;
		try {
			// The table suffix is whatever follows the last "UMUSEKE_DB" in the path; a path
			// ending in UMUSEKE_DBkin writes to umuseke_images_kin.
			String lang = dbPath.substring(dbPath.lastIndexOf("UMUSEKE_DB") + "UMUSEKE_DB".length());
			SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
			database.execSQL("INSERT INTO umuseke_images_" + lang + " VALUES (?, ?);",
					new Object[] { imageId, Base64.encodeToString(data, Base64.DEFAULT) });
			database.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// decodeByteArray gives null for bytes that are not an image, and onPostExecute then
		// leaves the view unchanged.
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (isCancelled()) {
			bitmap = null;
		}

		ImageView imageView = imageViewReference.get();
		if (imageView != null && bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
	}

	/**
	 * Returns the response body only for a valid URL answered with status 200 and a body. Any
	 * other status, a missing entity or an exception gives null, and the client is closed in every
	 * case.
	 */
	byte[] downloadBytes(String url) {
		if (URLUtil.isValidUrl(url)) {
			final AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
			final HttpGet getRequest = new HttpGet(url);

			try {
				HttpResponse response = client.execute(getRequest);
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					return null;
				}

				final HttpEntity entity = response.getEntity();
				if (entity != null) {
					return EntityUtils.toByteArray(entity);
				}
			} catch (Exception e) {
				// Aborting releases the connection of a request that failed part way through,
				// before close runs.
				getRequest.abort();
			} finally {
				client.close();
			}
		}
		return null;
	}
}

/*
 * Lets the driver draw a signature for a booking and send it to the server. onCreate puts a
 * drawing view into the injected container and, if a cached PNG named after the booking id exists,
 * shows it again. Saving renders the view to a PNG, caches those bytes under the same name and
 * sends them Base64-encoded over the socket as an "addSignature" request. An HTTP 200 return code
 * closes the screen; any other code shows a connection error toast.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.widget.LinearLayout;

import butterknife.InjectView;
import butterknife.OnClick;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.control.SignatureView;
import com.mivitra.taxidriver.client.core.utils.Base64;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.core.utils.ServiceUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class SignatureActivity extends DriverActivity {

	@InjectView(R.id.llSignature) LinearLayout llSignature;
	@Inject ActionBar actionBar;
	public SignatureView viewSignature;
	private String bookId;

	@Override
	protected int getLayoutId() {
		return R.layout.signature_activity;
	}

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		// llSignature and actionBar are used right after this call and are not set in this class,
		// so they must be filled by the time super.onCreate returns.
		super.onCreate(savedInstanceState);

		actionBar.setDisplayHomeAsUpEnabled(false);
		
		viewSignature = new SignatureView(this);
		llSignature.addView(viewSignature, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		// The booking id doubles as the cache file name, read here and written by saveToCache. If
		// no such file exists, FileInputStream throws FileNotFoundException, an IOException, so a
		// first visit starts with a blank pad.
		bookId = getIntent().getStringExtra("bookID");
		try {
			byte[] data = readBytesFromFile(bookId);
			if (data != null) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				viewSignature.setBitmap(bitmap);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@OnClick(R.id.btnCancel) void onCancelClick() {
		finish();
	}

	@OnClick(R.id.btnClear) void onClearClick() {
		viewSignature.clear();
	}

	@OnClick(R.id.btnSave) void onSaveClick() {
		// getSignature also writes the cache file, so the drawing is kept locally even if the
		// request later fails.
		JSONObject jSign = ServiceUtils.getJSONAddSignature(getSignature(), bookId);
		// The progress shown here is closed by Messages.closeMessage when any socket response
		// arrives.
		Messages.showProgress(this);
		callSocket(new RequestEvent(jSign, "addSignature", this));
	}

	@Override
	public void onSocketResponse(String function, Object object) {
		Messages.closeMessage();
		switch (function) {
			case "addSignature":
				JSONObject jResult = (JSONObject) object;
				try {
					// Only returnCode 200 closes the screen. Any other value, e.g. 500, shows the
					// toast and keeps the drawing open so the driver can save again.
					if (HttpURLConnection.HTTP_OK == jResult.getInt("returnCode")) {
						onCancelClick();
					} else {
						Messages.showToast(this, R.string.error_connection, true);
					}
					return;
				} catch (JSONException e) {
					e.printStackTrace();
				}

		}
	}

	public String getSignature() {
		// The bitmap takes the view's current size, so the view must already be laid out. A width
		// or height of zero makes createBitmap throw IllegalArgumentException.
		Bitmap signatureBitmap = Bitmap.createBitmap(viewSignature.getWidth(), viewSignature.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(signatureBitmap);
		viewSignature.layout(viewSignature.getLeft(), viewSignature.getTop(), viewSignature.getRight(), viewSignature.getBottom());
		viewSignature.draw(canvas);

		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 is ignored by the compressor.
		signatureBitmap.compress(Bitmap.CompressFormat.PNG, 100, bs);
		byte[] byteArray = bs.toByteArray();
		saveToCache(byteArray);
		// Base64 turns the PNG bytes into text that can go into the JSON request.
		return Base64.encodeBytes(byteArray);
	}

	/**
	 * Overwrites any earlier file for this booking. Write errors are only printed, so saving still
	 * goes on to send the signature.
	 */
	private void saveToCache(byte[] data) {
		File cacheFile = new File(getCacheDir(), bookId);
		try {
			FileOutputStream fos = new FileOutputStream(cacheFile);
			fos.write(data);
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads a whole file from the cache directory into an array sized from the file length.
	 */
	public byte[] readBytesFromFile(String nameFile) throws IOException {

		File file = new File(getCacheDir(), nameFile);

		InputStream is = new FileInputStream(file);

		// Get the size of the file
		long length = file.length();

		// An array length is an int, so a file over 2,147,483,647 bytes cannot be held and is
		// refused.
		if (length > Integer.MAX_VALUE) {
			throw new IOException("Could not completely read file "
								  + file.getName() + " as it is too long (" + length + " bytes, max supported " + Integer.MAX_VALUE + ")");
		}

		// Create the byte array to hold the data
		byte[] bytes = new byte[(int) length];

		// Read in the bytes
		int offset = 0;
		int numRead;
		// Each pass asks for at most the bytes still missing and stops at a full buffer or when
		// read returns -1. For example, a 10,000-byte file might arrive as 8,192 bytes and then
		// 1,808 bytes.
		while (offset < bytes.length
			   && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
			offset += numRead;
		}

		// Ensure all the bytes have been read in
		if (offset < bytes.length) {
			// A short count means the stream ended before the expected length, e.g. because the
			// file shrank after its length was taken.
			throw new IOException("Could not completely read file "
								  + file.getName());
		}

		// Close the input stream and return bytes
		is.close();
		return bytes;
	}
}

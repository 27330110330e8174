/*
 * Moves a file from a WebView blob URL to device storage. getBase64StringFromBlobUrl builds a
 * javascript: URL that fetches the blob and passes its Base64 text to getBase64FromBlobData. That
 * method picks an extension from the data's first characters, creates PS Mobile/<extension> under
 * the public directory named by the Storage preference, writes the decoded bytes and reports the
 * path to the listener. The static mime, blob and directory fields are shared by every instance.
 */
package ge.foreach.photoshop;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import com.danimahardhika.cafebar.CafeBar;

import java.io.File;
import java.io.FileOutputStream;

public class Export {
	private Context mContext;
	/**
	 * Optional; with none set, files are still saved.
	 */
	private DownloadGifSuccessListener mDownloadGifSuccessListener;
	public static String mime;
	public static String directory;
	public static String blob;
	public Export(final Context context) {
		mContext = context;
	}

	public interface DownloadGifSuccessListener {
		public void downloadGifSuccess(String gifPath);
	}

	public void setDownloadGifSuccessListener(
		final DownloadGifSuccessListener downloadGifSuccessListener) {
		mDownloadGifSuccessListener = downloadGifSuccessListener;
	}
	
	/**
	 * Reached from the generated script through a JavaScript object named Android, so an Export
	 * must be added to the WebView under that name.
	 */
	@JavascriptInterface
	public void getBase64FromBlobData(final String base64Data) {
		convertToGifAndProcess(base64Data);
	}

	@JavascriptInterface
	public void getMimeType(final String contentType) {
		// The type is named from the data itself; the content type is no file data to save
	}

	public static String getBase64StringFromBlobUrl(final String blobUrl) {
		// Input not starting with "blob" gets a script that only logs to the console.
		if(blobUrl.startsWith("blob")){
			// The script turns each response byte into a character, Base64-encodes the joined
			// string with btoa and calls back only on HTTP status 200.
			blob = new StringBuffer() 
			.append("javascript: var xhr = new XMLHttpRequest();\n")
			.append("xhr.open('GET', \""+ blobUrl + "\", true);\n")
			.append("\n")
			.append("xhr.responseType = 'arraybuffer';\n")
			.append("\n")
			.append("xhr.onload = function(e) {\n")
			.append("if (this.status == 200) {\n")
			.append("var uInt8Array = new Uint8Array(this.response);\n")
			.append("var i = uInt8Array.length;\n")
			.append("var binaryString = new Array(i);\n")
			.append("while (i--)\n")
			.append("{\n")
			.append("binaryString[i] = String.fromCharCode(uInt8Array[i]);\n")
			.append("}\n")
			.append("var data = binaryString.join('');\n")
			.append("\n")
			.append("var base64data = window.btoa(data);\n")
			.append("var contentType = xhr.getResponseHeader('Content-Type');")
			.append("\n")
			.append("Android.getBase64FromBlobData(base64data);")
			.append("Android.getMimeType(contentType);")
			.append("}\n")
			.append("};\n")
			.append("\n")
			.append("xhr.send();").toString();
			
			return blob;
		}
		else {
			return "javascript: console.log('It is not a Blob URL');";
		}
	}

	private void convertToGifAndProcess(final String gifAsBase64) {
		
		// Guess the file type from the first Base64 characters of the data
		if(gifAsBase64.replace("/","").substring(0, 4).toLowerCase().equals("oejq")){
			mime = "psd";
		}
		else if(gifAsBase64.replace("/","").substring(0, 4).toLowerCase().equals("ivbo")){
			mime = "png";
		}
		else if(gifAsBase64.replace("/","").substring(0, 4).toLowerCase().equals("9j4a")){
			mime = "jpg";
		}
		else if(gifAsBase64.replace("/","").substring(0, 4).toLowerCase().equals("phn2")){
			mime = "svg";}
		else if(gifAsBase64.replace("/","").substring(0, 4).toLowerCase().equals("r0lg")){
			mime = "gif";
		}
		else if(gifAsBase64.replace("/","").substring(0, 4).toLowerCase().equals("appl")){
			mime = "log";
		}
		else if(gifAsBase64.replace("/","").substring(0, 4).toLowerCase().equals("jvbe")){
			mime = "pdf";
		}
		else if(gifAsBase64.replace("/","").substring(0, 4).toLowerCase().equals("aqaa")){
			mime = "emf";
		}
		else if(gifAsBase64.replace("/","").substring(0, 4).toLowerCase().equals("uklg")){
			mime = "webp";
		}
		else if(gifAsBase64.replace("/","").substring(0, 4).toLowerCase().equals("qk04")){
			mime = "bmp";
		}
		else if(gifAsBase64.replace("/","").substring(0, 4).toLowerCase().equals("qk04")){
			mime = "ppm";
		}
		else if(gifAsBase64.replace("/","").substring(0, 4).toLowerCase().equals("tu0a")){
			mime = "tiff";
		}
		else if(gifAsBase64.replace("/","").substring(0, 4).toLowerCase().equals("aaab")){
			mime = "ico";
		}
		else if(gifAsBase64.replace("/","").substring(0, 4).toLowerCase().equals("rert")){
			mime = "dds";
		}
		else if(gifAsBase64.replace("/","").substring(0, 4).toLowerCase().equals("aaak")){
			mime = "tga";
		}
		else if(gifAsBase64.replace("/","").substring(0, 4).toLowerCase().equals("uesf")){
			mime = "zip";
		}
		else if(gifAsBase64.replace("/","").substring(0, 4).toLowerCase().equals("aaya")){
			mime = "abr";
		}
		else {
			// Unrecognised data is still saved, as raw.
			mime = "raw";
		}

		// With readAgain false the XML defaults are applied only once, so a Storage value chosen
		// in Config stays.
		PreferenceManager.setDefaultValues(mContext,R.xml.config,false);
		SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(mContext);	
		String storage = shared.getString("Storage","");
		File mainDirectory = new File(Environment.getExternalStoragePublicDirectory(storage)+"/PS Mobile");
		boolean success = true;
		if (!mainDirectory.exists()) {
			// mkdirs also creates missing parent folders; a false result stops the save below.
			success = mainDirectory.mkdirs();
		}
				
		File mimeDirectory = new File(Environment.getExternalStoragePublicDirectory(storage)+"/PS Mobile/"+mime);
		boolean mimeSuccess = true;
		if (!mimeDirectory.exists()) {
			mimeSuccess = mimeDirectory.mkdirs();
		}

		if(success && mimeSuccess){
			final String convertedBase64 = gifAsBase64.replaceFirst("data:application/x-www-form-urlencoded;base64,", "");
			final byte[] gifAsBytes = Base64.decode(convertedBase64, Base64.DEFAULT);
			final File file = new File(Environment.getExternalStoragePublicDirectory(storage)+"/PS Mobile/"+mime+"/"+gifAsBytes+"."+mime);
			// The listener is called only after a successful write and only if one is set.
			if (saveGifToPath(gifAsBase64, file) && mDownloadGifSuccessListener != null) {
				mDownloadGifSuccessListener.downloadGifSuccess(file.getAbsolutePath());
			}
		}
	}

	/**
	 * Decoding and writing share one try block, so bad Base64 or an I/O error both end in a
	 * printed stack trace and false.
	 */
	private boolean saveGifToPath(final String gifAsBase64, final File location) {
		try {
			final String convertedBase64 = gifAsBase64.replaceFirst("data:application/x-www-form-urlencoded;base64,", "");
			final byte[] gifAsBytes = Base64.decode(convertedBase64, Base64.DEFAULT);
			// Overwrites any existing file at this path.
			final FileOutputStream os = new FileOutputStream(location, false);
			try {
				os.write(gifAsBytes);
				os.flush();
			} finally {
				os.close();
			}
			// Updated only after a successful write, so a failed save keeps the previous path.
			directory = location.toString();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
    }
	/**
	 * Shows a CafeBar notice naming the Storage preference, with a Close button; writes nothing.
	 */
	public static void ExportBox(final Context c){
		PreferenceManager.setDefaultValues(c,R.xml.config,false);
		SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(c);	
		String storage = shared.getString("Storage","");
		
		CafeBar.builder(c)
		.content("File exported successfully in "+storage+"PS Mobile")
		.neutralText("Close")
		.fitSystemWindow()
		.show();
	}
}

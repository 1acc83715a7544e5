package org.dorrovik.helper;

import android.text.Html;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpUrlConnectionHelper {
	private static final String CRLF = "\r\n";
	private static final String TwoHyphens = "--";
	private static final String Boundary = "*****";

	/**
	 * Posts the comment and the file as a multipart form. When the path is not a regular file, it
	 * opens no connection and returns null.
	 */
	public static HttpURLConnection uploadFileToDorroVik(String url, String pathToOurFile, String comment, String language) throws IOException 
	{
		HttpURLConnection connection = null;
		DataOutputStream outputStream = null;
		FileInputStream fileInputStream = null;

		File fDorroVik = new File(pathToOurFile);

		if(fDorroVik.isFile()) {
			//This gets us the file:
			fileInputStream = new FileInputStream(fDorroVik);

			URL urlC = new URL(url);
			connection = (HttpURLConnection) urlC.openConnection();
			
			// Don't use a cached copy.
			connection.setUseCaches(false);
			connection.setDoInput(true); // We use InputStream later
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Accept-Language", language);
			connection.setRequestProperty("ENCTYPE", "multipart/form-data");
			// This boundary must equal the one written between the parts below.
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + Boundary);
			connection.setRequestProperty("profile", fDorroVik.getName());
			connection.setRequestProperty("User-Agent", "DorroVik/0.2");

			outputStream = new DataOutputStream(connection.getOutputStream());
			//Add a boundary:
			outputStream.writeBytes(TwoHyphens + Boundary + CRLF); // First Boundary: Comment
			outputStream.writeBytes("Content-Disposition: form-data; name='comment'" + CRLF);
			byte[] commentBytes = comment.getBytes(StandardCharsets.UTF_8);
			outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + CRLF
					+ "Content-Length: " + commentBytes.length + CRLF + CRLF);
			outputStream.write(commentBytes);
			outputStream.writeBytes(CRLF);

			outputStream.writeBytes(TwoHyphens + Boundary + CRLF); // Second Boundary: Agent Stats
			// The filename attribute marks this part as a file upload, unlike the profile part in
			// uploadPasteToDorroVik.
			outputStream.writeBytes("Content-Disposition: form-data; name='profile'; filename='" + fDorroVik.getName() +"'" + CRLF);
			outputStream.writeBytes(CRLF);

			// create a buffer of maximum size
			int bytesAvailable = fileInputStream.available();
			// Each pass reads at most 1024*1024 = 1048576 bytes.
			int maxBufferSize = 1024*1024;
			int bufferSize = Math.min(bytesAvailable, maxBufferSize);
			byte[] buffer = new byte[bufferSize];

			// read file and write it into form...
			int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

			// The loop ends when read returns 0 or -1, so an empty file writes no body bytes.
			while (bytesRead > 0) {
				outputStream.write(buffer, 0, bufferSize);
				bytesAvailable = fileInputStream.available();
				bufferSize = Math.min(bytesAvailable, maxBufferSize);
				bytesRead = fileInputStream.read(buffer, 0, bufferSize);
			}

			// send multipart form data necesssary after file data...
			outputStream.writeBytes(CRLF);
			// The boundary followed by two hyphens closes the form; it must come after the last
			// part.
			outputStream.writeBytes(TwoHyphens + Boundary + TwoHyphens + CRLF);
			// close streams
			outputStream.flush();
			outputStream.close();

			fileInputStream.close();
		}

		return connection;
	}
	
	/**
	 * Builds the same form as uploadFileToDorroVik, but the profile part carries the pasted text
	 * in place of a file.
	 */
	public static HttpURLConnection uploadPasteToDorroVik(String url, String paste, String comment, String language) throws IOException 
	{
		HttpURLConnection connection = null;
		DataOutputStream outputStream = null;
		
		URL urlC = new URL(url);
		connection = (HttpURLConnection) urlC.openConnection();
		
		// Don't use a cached copy.
		connection.setUseCaches(false);
		connection.setDoInput(true); // We use InputStream later
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Connection", "Keep-Alive");
		connection.setRequestProperty("Accept-Language", language);
		connection.setRequestProperty("ENCTYPE", "multipart/form-data");
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + Boundary);
		connection.setRequestProperty("User-Agent", "DorroVik/0.2");

		outputStream = new DataOutputStream(connection.getOutputStream());
		//Add a boundary:
		outputStream.writeBytes(TwoHyphens + Boundary + CRLF); // First Boundary: Comment
		outputStream.writeBytes("Content-Disposition: form-data; name='comment'" + CRLF);
		byte[] commentBytes = comment.getBytes(StandardCharsets.UTF_8);
		outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + CRLF
				+ "Content-Length: " + commentBytes.length + CRLF + CRLF);
		outputStream.write(commentBytes);
		outputStream.writeBytes(CRLF);

		outputStream.writeBytes(TwoHyphens + Boundary + CRLF); // Second Boundary: Agent Stats
		outputStream.writeBytes("Content-Disposition: form-data; name='profile'" + CRLF);
		byte[] pasteBytes = paste.getBytes(StandardCharsets.UTF_8);
		outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + CRLF
				+ "Content-Length: " + pasteBytes.length + CRLF + CRLF);
		outputStream.write(pasteBytes);
		outputStream.writeBytes(CRLF);
		outputStream.writeBytes(TwoHyphens + Boundary + TwoHyphens + CRLF);
		// close streams
		outputStream.flush();
		outputStream.close();

		return connection;
	}
	
	public static String getResponseString(HttpURLConnection conn) throws IOException {
		// Uses the HTTP status reason phrase, not the body, and sends the request if it has not
		// gone yet; fromHtml strips markup and decodes entities.
		return Html.fromHtml(conn.getResponseMessage()).toString();
	}
}

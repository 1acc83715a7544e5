package org.dorrovik;

import java.net.PasswordAuthentication;

public class AppConfig {
    /**
     * PASTE_URL and OCR_URL append paths starting with "/" to MAIN_URL, which must therefore have
     * no trailing slash. The system property dorrovik.url points it at another server.
     */
    public final static String GOOGLE_CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com";
    public final static String MAIN_URL = System.getProperty("dorrovik.url", "https://www.statsportal.example");
    public final static String PASTE_URL = MAIN_URL + "/prime-tsv.php";
    public final static String OCR_URL = MAIN_URL + "/ocr.php";

    // credentials for basic authentication, none by default
    public final static PasswordAuthentication AUTHENTICATION = null;
}

/*
 * Opens HttpURLConnections with fixed timeouts and downloads images as Bitmaps. For https URLs,
 * the connection gets a TLS socket factory built from the platform's default X509 trust manager.
 * getBitmapFromURL calls createConnection, which calls getSSLSocketFactory, which depends on
 * getPlatformTrustManager. Any failure in that chain leaves the connection's default socket
 * factory in place. After a download, isNotAllWhite decides whether the image is fetched a second
 * time.
 */
package io.selvedex.sdk.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.network.TlsSocketFactory;
import io.selvedex.sdk.preference.PreferenceKey;
import io.selvedex.sdk.network.ApiUrls;
import io.selvedex.sdk.l.DataRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpConnectionUtils {

    /**
     * Each constant carries the string that createConnection passes to setRequestMethod.
     */
    public enum RequestMethod {
        GET("GET"), POST("POST"), DELETE("DELETE"), NONE("");

        public final String methodString;

        RequestMethod(String requestMethodString) {
            this.methodString = requestMethodString;
        }

        public String getMethodString() {
            return methodString;
        }
    }

    /**
     * @return true when appKey url
     */
    public static boolean isAppKeyUrl(final String urlStr, DataRegistry dataRegistry) {
        // Without a registry no app key is known, so getBitmapFromURL, which passes null, always
        // gets the 30-second timeouts.
        if (dataRegistry == null) {
            return false;
        }

        // A missing app key reaches String.format as null and is formatted as the text "null".
        // urlStr must be non-null, and equals compares the whole string exactly.
        String appKey = dataRegistry.getString(PreferenceKey.STRING_APPKEY, null);

        String appKeyUrl = String.format(ApiUrls.configUrl, appKey);
        return urlStr.equals(appKeyUrl);
    }

    public static HttpURLConnection createConnection(final String urlStr,
                                                     RequestMethod method, DataRegistry dataRegistry) throws IOException {

        URL url = new URL(urlStr);
        // openConnection only creates the object; no network traffic happens until the caller
        // connects or reads.
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setReadTimeout(30000);
        // Both timeouts are in milliseconds: 30 s by default, cut to 3 s below when urlStr equals
        // the app key config URL.
        urlConnection.setConnectTimeout(30000);

        // the app key request uses shorter timeouts
        if (isAppKeyUrl(urlStr, dataRegistry)) {
            urlConnection.setReadTimeout(3000);
            urlConnection.setConnectTimeout(3000);
        }

        // The prefix check is case-sensitive; a URL starting with "https" opens an
        // HttpsURLConnection, so the cast holds.
        if (urlStr.startsWith("https")) {
            HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) urlConnection;
            SSLSocketFactory sslSocketFactory = getSSLSocketFactory();
            // A null factory means trust-manager or TLS setup failed, and the connection keeps the
            // platform default factory.
            if(sslSocketFactory != null) {
                httpsUrlConnection.setSSLSocketFactory(sslSocketFactory);
            }
        }

        urlConnection.setRequestMethod(method.getMethodString());
        urlConnection.setInstanceFollowRedirects(true);

        return urlConnection;
    }

    /**
     * Callers start with retryCount 0. The recursive call passes 1, so one request makes at
     * most two downloads.
     */
    public static Bitmap getBitmapFromURL(String imageUrl, int retryCount) {
        if (CommonUtils.isNullOrEmpty(imageUrl)) {
            AbxLog.e("getBitmapFromURL is fail. imageUrl is null or empty", false);
            return null;
        }
        InputStream inputStream = null;
        HttpURLConnection httpURLConnection = null;
        Bitmap bitmap = null;
        try {
            httpURLConnection = HttpConnectionUtils.createConnection(imageUrl, RequestMethod.GET, null);
            httpURLConnection.setDoInput(true);        //Allow Inputs
            httpURLConnection.setUseCaches(false);    //Do not Cache the Image
            httpURLConnection.connect();
            int responseCode = httpURLConnection.getResponseCode();
            // On any non-200 response bitmap stays null. isNotAllWhite(null) is true, so null is
            // returned without a second download.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                //Read Incoming Stream
                inputStream = httpURLConnection.getInputStream();
                // decodeStream returns null for data it cannot decode. Like a non-200 response,
                // this ends in a null result without a retry.
                bitmap = BitmapFactory.decodeStream(inputStream);
            }
            AbxLog.i("getBitmapFromURL HttpURLConnection responseCode: " + httpURLConnection.getResponseCode() + " url: " + imageUrl, true);
            if (inputStream != null) {
                inputStream.close();
            }
            // The stream and connection are released before any retry, so the second attempt opens
            // a fresh connection.
            httpURLConnection.disconnect();
            // an all-white image is downloaded once more
            if (isNotAllWhite(bitmap) || retryCount >= 1) {
                return bitmap;
            } else {
                AbxLog.d("getBitmapFromURL isWhiteImage reDownload..", true);
                return getBitmapFromURL(imageUrl, 1);
            }
        } catch (Exception e) {
            // An exception thrown after decoding, such as from close, still returns the decoded
            // bitmap below; one thrown earlier returns null.
            AbxLog.e("getBitmapFromURL is fail. url: " + imageUrl, e, false);
            // disconnect also closes the connection's input stream
            if (httpURLConnection != null) httpURLConnection.disconnect();
        }
        return bitmap;
    }

    public static SSLSocketFactory getSSLSocketFactory() {

        // Returns null when no usable trust manager exists or TlsSocketFactory construction
        // throws.
        TrustManager[] trustManagers = getPlatformTrustManager();
        if (trustManagers == null) {
            return null;
        }

        try {
            return new TlsSocketFactory(trustManagers, new SecureRandom());
        } catch (KeyManagementException e) {
            AbxLog.e(e, true);
        } catch (NoSuchAlgorithmException e) {
            AbxLog.e(e, true);
        }

        return null;
    }

    /**
     * Returns the platform's default trust managers, or null if they cannot be obtained
     * or are not exactly one X509TrustManager.
     */
    public static TrustManager[] getPlatformTrustManager() {
        TrustManagerFactory trustManagerFactory = null;
        try {
            trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore initializes the factory from the system's default trusted
            // certificates. trustManagerFactory is null afterwards only if getInstance threw.
            trustManagerFactory.init((KeyStore) null);
        } catch (NoSuchAlgorithmException e) {
            AbxLog.e(e, true);
        } catch (KeyStoreException e) {
            AbxLog.e(e, true);
        }
        if (trustManagerFactory == null) {
            AbxLog.e("trustManagerFactory is null", true);
            return null;
        }

        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        // Exactly one X509TrustManager is required; for example, an array of two managers is
        // rejected and logged.
        if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
            AbxLog.e("Unexpected default trust managers:" + Arrays.toString(trustManagers), true);
            return null;
        }

        return trustManagers;
    }

    /**
     * Returns false only when every pixel of the bitmap is white;
     * a null bitmap or a failed check returns true.
     */
    public static boolean isNotAllWhite(Bitmap bitmap) {
        if (bitmap == null) {
            return true;
        }
        try {
            // Scans column by column and stops at the first pixel whose red, blue or green is not
            // 255; alpha is not checked. An all-white 100×100 image costs 10,000 getPixel calls
            // before returning false.
            for (int x = 0; x < bitmap.getWidth(); x++) {
                for (int y = 0; y < bitmap.getHeight(); y++) {
                    int pixel = bitmap.getPixel(x, y);
                    if (Color.red(pixel) != 255) {
                        return true;
                    }
                    if (Color.blue(pixel) != 255) {
                        return true;
                    }
                    if (Color.green(pixel) != 255) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception counts as not white, so getBitmapFromURL returns without a retry.
            AbxLog.e(e, true);
            return true;
        }
        return false;
    }
}

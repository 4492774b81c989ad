/*
 * Fetches a URL on a background thread and hands the body back through static fields in
 * AppSettings instead of a return value. The constructor clears serverResponse and isSessionReady.
 * It then either answers at once with "INVALID_CMD" or starts fetchResponse on a new thread.
 * fetchResponse sends the stored authorization header, reads the body (gunzipping it when the type
 * is "application/zip") and escapes characters for XmlPullParser. It ends by storing the text and
 * setting isSessionReady, so a true flag marks serverResponse as final for the request.
 */
package air.net.mediayou.AirMusicControlApp;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import app2.AppSettings;

class HttpRequest {

    /**
     * Both fields are reset before branching, so a reader does not see the previous request's
     * answer marked ready.
     */
    HttpRequest(String url, int timeout) {
        AppSettings.isSessionReady = false;
        AppSettings.serverResponse = "";

        boolean isUnreachableUrl = AppSettings.serverAddress == null || url.contains("/null/");
        // This case completes synchronously: every flag is set before the constructor returns, and
        // no thread is started.
        if (isUnreachableUrl) {
            AppSettings.serverResponse = "INVALID_CMD";
            AppSettings.isSearching = true;
            AppSettings.isUpdating = true;
            AppSettings.isSessionReady = true;
        } else {
            // The constructor returns at once; the result arrives later in the shared fields.
            Runnable runnable = () -> fetchResponse(url, timeout);
            Thread thread = new Thread(runnable);
            thread.start();
        }

    }

    private static void fetchResponse(String address, int limitMilliSecond) {
        String text = "Error";

        try {

            URL url = new URL(address);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Authorization", AppSettings.authorizationHeader);

            // With a zero limit, connect() runs under the connection's default timeouts. Otherwise
            // both timeouts are set, and the connection opens implicitly at getContentType below.
            if (limitMilliSecond == 0) {
                connection.connect();
            } else {
                connection.setConnectTimeout(limitMilliSecond);
                connection.setReadTimeout(limitMilliSecond);
            }
            InputStreamReader inputStreamReader;

            // A missing Content-Type header gives null, which is mapped to "" so the equals checks
            // below can't throw.
            String contentType = connection.getContentType();
            contentType = contentType == null ? "" : contentType;
            if (contentType.equals("application/zip")) {
                InputStream inputStream = connection.getInputStream();
                byte[] buffer = new byte[8000];
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                int count = 0;
                while ((count = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, count);
                }

                // The whole compressed body is first buffered in memory, in 8000-byte reads, and
                // only then decompressed.
                byte[] finalZipdata = outputStream.toByteArray();
                ByteArrayInputStream bis = new ByteArrayInputStream(finalZipdata);
                GZIPInputStream gis = new GZIPInputStream(bis);
                inputStreamReader = new InputStreamReader(gis);
            } else
            {
                inputStreamReader = new InputStreamReader(connection.getInputStream());
            }

            // readLine drops line terminators, so lines are joined with nothing between them; for
            // example "<a>\n<b>" becomes "<a><b>".
            BufferedReader reader = new BufferedReader(inputStreamReader);
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }

            // Assign data to global variables response
            text = response.toString();

            // '&' is escaped first, so the '&' of the entities added later is not escaped again.
            // For example, "a&b" becomes "a&#38;b".
            if (!contentType.equals("application/zip")) {

                // Replace '&' with '&#38;' for XmlPullParser
                text = text.replace("&", "&#38;");

                // Replace \'' with "&#39;' for XmlPullParser
                text = text.replace("\'", "&#39;");

                // Remove character(157)
                text = text.replace(String.valueOf((char) 0x9d), "");

                // Replace '<' and '>' in the <name> tag
                int index = text.indexOf("<name>");
                // Escapes '<' and '>' inside each name. For example, "<name>A<B</name>"
                // becomes "<name>A&#60;B</name>". The piece before the first tag is kept as is.
                if (index > 0) {
                    StringBuilder str = new StringBuilder();
                    String[] arr = text.split("<name>");
                    for (String item : arr) {
                        int pos = item.indexOf("</name>");
                        if (pos >= 0) {
                            String music = item.substring(0, pos);
                            String arrange = music.replace("<", "&#60;").replace(">", "&#62;");
                            // The "<name>" that split removed is put back only on pieces
                            // containing "</name>"; other pieces are appended unchanged.
                            item = "<name>" + item.replace(music, arrange);
                        }
                        str.append(item);
                    }
                    text = str.toString();
                }
            }
            // Trimming applies to both the zip and the plain branch.
            text = text.trim();
        } catch (Exception e) {
            // A failed connection (a ConnectException, "Failed to connect" on Android), or an
            // exception with no message, gives "Retry". Any other failure leaves "Error".
            if (e.getMessage() == null || e.getMessage().contains("Failed to connect") || e instanceof java.net.ConnectException) {
                text = "Retry";
            }
        } finally {
            // Running in finally, this stores the text before raising the flag, on success and on
            // every caught failure alike.
            AppSettings.serverResponse = text;
            AppSettings.isSessionReady = true;
        }
    }  // fetchResponse
}

/*
 * Sends form-encoded POST requests to one base address and hands back the response body as a
 * single string. The caller supplies a path fragment and name-value pairs. Every failure, whether
 * an exception or a status other than 200, comes back as null.
 */
package com.torsaria.referrer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class RestWebServiceClient {
    private final String url;

    public RestWebServiceClient(String url) {
        this.url = url;
    }

    // Posts the pairs form-encoded to url + method; answers the body, or null when the post fails.
    public String webPost(String method, List<NameValuePair> params) {
        try {
            // The method is appended to url exactly as given, with no separator added, so url must
            // already end where the method begins, for example with a slash.
            HttpURLConnection connection = (HttpURLConnection) new URL(url + method).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(URLEncodedUtils.format(params, "UTF-8").getBytes("UTF-8"));
            out.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            // readLine drops the line breaks, so a body of several lines comes back joined with
            // nothing between the lines.
            for (String line; (line = reader.readLine()) != null; ) body.append(line);
            reader.close();
            return body.toString();
        } catch (Exception e) {
            return null;
        }
    }
}

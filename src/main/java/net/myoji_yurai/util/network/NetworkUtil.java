/*
 * Sends one HTTP request per call through a new default client and keeps the response body for
 * getData. Both public methods encode the pairs as UTF-8 and pass the finished request to execute.
 * execute clears the stored body before sending, so after a thrown IOException getData gives null
 * rather than an older body.
 */
package net.myoji_yurai.util.network;

import java.io.IOException;
import java.util.List;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.methods.HttpRequestBase;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.util.EntityUtils;

/**
 * GET with URL-encoded parameters appended to the url (which ends in "?"), or POST with them as
 * the form body. getData() is the response body, or null when no successful response was read.
 */
public class NetworkUtil {

    /**
     * Every call overwrites this, so one instance only reports its latest request.
     */
    private String data;

    public void doGetHttp(String url, List<? extends NameValuePair> params) throws IOException {
        // The encoded pairs are appended with no separator of their own, so for pairs a=1 and b=2
        // the request goes to url followed directly by a=1&b=2.
        execute(new HttpGet(url + URLEncodedUtils.format(params, "UTF-8")), url);
    }

    public void doPostHttp(String url, List<? extends NameValuePair> params) throws IOException {
        HttpPost request = new HttpPost(url);
        request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        execute(request, url);
    }

    private void execute(HttpRequestBase request, String url) throws IOException {
        data = null;
        request.setHeader("ClientName", "myojiAndroid");
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpResponse response = client.execute(request);
            int status = response.getStatusLine().getStatusCode();
            // Any status other than 200 throws before the body is read, other 2xx codes included.
            if (status != HttpStatus.SC_OK) {
                throw new IOException("HTTP " + status + " " + url);
            }
            data = EntityUtils.toString(response.getEntity(), "UTF-8");
        }
    }

    public String getData() {
        return data;
    }
}

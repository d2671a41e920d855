/*
 * Sends JSON to a URL as a single HTTP POST, using a new Apache HttpClient for each call. It
 * returns a response whose body can still be read after that client has been shut down.
 */
package com.dralatec.store.net;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class NetUtils {

    /**
     * POSTs the given JSON to the given url.
     * @return the server's response, its body already read so that it outlives the connection.
     * @throws IOException when the server can't be reached.
     */
    public static HttpResponse post(JSONObject json, String url) throws IOException {
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            HttpPost post = new HttpPost(url);
            post.setHeader("Content-Type", "application/json");
            // StringEntity with "UTF-8" encodes the JSON text as UTF-8 bytes.
            post.setEntity(new StringEntity(json.toString(), "UTF-8"));
            HttpResponse response = client.execute(post);
            if (response.getEntity() != null) {
                // BufferedHttpEntity reads the whole body into memory now, because the shutdown in
                // finally closes the connection the stream would otherwise come from.
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            }
            return response;
        } finally {
            // Runs on success and on IOException alike, so no client is left holding connections
            // after a call.
            client.getConnectionManager().shutdown();
        }
    }
}

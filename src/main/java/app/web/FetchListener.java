/*
 * Callback through which HttpFetcher delivers a response body or an error code.
 */
package app.web;

import java.io.InputStream;

public interface FetchListener {
    boolean onData(InputStream is);

    void onError(int responseCode);
}

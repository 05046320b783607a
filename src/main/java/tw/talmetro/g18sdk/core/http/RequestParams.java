/*
 * Collects a target URL, named parameters, and connect and read timeouts for one request.
 * HttpManagerImpl reads them back, putting the text from toQuery into the URL for GET or into the
 * body for POST.
 */
package tw.talmetro.g18sdk.core.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class RequestParams {

    private final String url;
    /**
     * Keeps insertion order, so the query lists parameters in the order they were added; adding a
     * name again replaces its value in its first place.
     */
    private final Map<String, Object> parameters = new LinkedHashMap<>();
    /**
     * Both timeouts are in milliseconds; 15000 is 15 seconds.
     */
    private int connectTimeout = 15000;
    private int readTimeout = 15000;

    public RequestParams(String url) {
        this.url = url;
    }

    public void addParameter(String name, Object value) {
        parameters.put(name, value);
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public String getUrl() {
        return url;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    /**
     * The parameters form-encoded; a null value is left out.
     */
    public String toQuery() throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
            if (parameter.getValue() == null) {
                continue;
            }
            // The & goes before every pair but the first, so no separator leads or trails.
            if (query.length() > 0) {
                query.append('&');
            }
            // Names and values are both form-encoded: name "a b" with value 1.5 gives "a+b=1.5".
            query.append(URLEncoder.encode(parameter.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(parameter.getValue()), "UTF-8"));
        }
        return query.toString();
    }
}

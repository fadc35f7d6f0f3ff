/*
 * Read-only view of a response as a header map and body text; HEAD results carry a null body.
 */
package app.http;

import java.util.List;
import java.util.Map;

public interface HttpResponse {
    Map<String, List<String>> getHeaders();

    String getBody();
}

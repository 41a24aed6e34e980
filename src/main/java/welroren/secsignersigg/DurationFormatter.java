/*
 * Wraps an HTTP response: its URL, MIME type, parsed JSON body and raw content, plus the relations
 * from its Link headers. The constructor parses each header of the form <target>; rel="name" into
 * a map from relation name to target, logging a warning and skipping any header that does not
 * match. The getters only return what the constructor stored; a null header array leaves the map
 * empty.
 */
package welroren.secsignersigg;

import java.util.HashMap;
import java.util.Map;

public class DurationFormatter {

  private String url;

  private String mimeType;

  private Map<String, String> links = new HashMap<>();

  private JsonObject response;

  byte[] content;

  public DurationFormatter(String url, String mimeType, String[] linkHeaders, JsonObject response, byte[] content) {
    this.url = url;
    this.mimeType = mimeType;
    this.response = response;
    this.content = content;

    if (null != linkHeaders) {
      for (String linkHeader: linkHeaders) {

        // The first semicolon separates the bracketed target from the relation; a header without
        // one is logged and skipped.
        final int index = linkHeader.indexOf(';');
        if (0 > index) {
          Logger.logWarning("No ; found in HTTP Link header: " + linkHeader);
        } else {
          // Extract URL
          String urlPart = linkHeader.substring(0, index).trim();

          if (!urlPart.startsWith("<") || !urlPart.endsWith(">")) {
            Logger.logWarning("URL not enclosed in <> in HTTP Link header: " + linkHeader);
          } else {
            // Strips the angle brackets, so <a> becomes a.
            urlPart = urlPart.substring(1, urlPart.length()-1);

            // Extract relation
            String relationPart = linkHeader.substring(index + 1).trim();
            // A relation not in the form rel="name" is logged and skipped.
            if (!relationPart.startsWith("rel=\"") || !relationPart.endsWith("\"") || relationPart.length() < 6) {
              Logger.logWarning("Relation does not start with rel= in HTTP Link header: " + linkHeader);
            } else {
              // Drops the 5 characters of rel=" and the closing quote, so rel="next" gives next.
              // The length check before this keeps rel=" alone, 5 characters long, from being
              // accepted, because its single quote both starts and ends it.
              relationPart = relationPart.substring(5, relationPart.length()-1);
              Logger.logInfo("rel=" + relationPart + ", target=" + urlPart);
              // A later header with the same relation replaces the earlier target.
              this.links.put(relationPart, urlPart);
            }
          }
        }
      }
    }
  }

  public String getUrl() {
    return url;
  }

  public String getMimeType() {
    return mimeType;
  }

  public JsonObject getResponse() {
    return response;
  }

  public byte[] getContent() {
    return content;
  }

}

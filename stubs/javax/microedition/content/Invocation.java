// Stand-in for the phone's Content Handler API (JSR 211, javax.microedition.content) and its native handlers.
package javax.microedition.content;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class Invocation {

  public static final int INIT = 1;
  public static final int ACTIVE = 2;
  public static final int WAITING = 3;
  public static final int HOLD = 4;
  public static final int OK = 5;
  public static final int CANCELLED = 6;
  public static final int ERROR = 7;
  public static final int INITIATED = 8;

  private String url, type, id, action;

  // Set by the registry, then by the handler that finishes the invocation
  int status = INIT;

  public Invocation() {
  }

  public Invocation(String url) {
    this.url = url;
  }

  public String getURL() { return url; }

  public void setURL(String url) { this.url = url; }

  public String getType() { return type; }

  public void setType(String type) { this.type = type; }

  public String getID() { return id; }

  public void setID(String id) { this.id = id; }

  public String getAction() { return action; }

  public void setAction(String action) { this.action = action; }

  public int getStatus() { return status; }

  // The type set, else the one that reaching the content gives: an http server's Content-Type,
  // or for a file the JDK's file name map.
  public String findType() throws IOException {
    if (type == null) {
      URLConnection connection = new URL(url).openConnection();
      connection.getInputStream().close();
      String found = connection.getHeaderField("content-type");
      if (found == null)
        throw new ContentHandlerException("No type found for " + url);
      type = found.split(";")[0].trim();
    }
    return type;
  }
}

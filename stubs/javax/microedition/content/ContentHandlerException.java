// Stand-in for the phone's Content Handler API (JSR 211, javax.microedition.content) and its native handlers.
package javax.microedition.content;

import java.io.IOException;

public class ContentHandlerException extends IOException {

  public ContentHandlerException(String reason) {
    super(reason);
  }
}

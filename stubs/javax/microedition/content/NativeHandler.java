// Stand-in for the phone's Content Handler API (JSR 211, javax.microedition.content) and its native handlers.
package javax.microedition.content;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

class NativeHandler implements ContentHandler {

  // The phone's native handlers: ID, types, suffixes
  static final NativeHandler[] ALL = {
    new NativeHandler("phone.ImageViewer", "image/jpg image/jpeg image/png", ".jpg .jpeg .png"),
    new NativeHandler("phone.MediaPlayer",
        "video/3gp video/3gpp audio/3gpp video/mp4 audio/mpeg audio/m4a audio/mp4", ".3gp .mp4 .mp3 .m4a"),
    new NativeHandler("phone.Browser", "text/html application/xhtml+xml", ".html .xhtml"),
    new NativeHandler("phone.DocumentViewer", "application/vnd.ms-word application/msword"
        + " application/vnd.ms-excel application/vnd.ms-powerpoint application/pdf text/plain",
        ".doc .xls .ppt .pdf .txt"),
    new NativeHandler("phone.ZipManager", "application/x-zip-compressed application/zip", ".zip"),
    new NativeHandler("phone.Contacts", "text/x-vcard text/vcard", ".vcard")
  };

  private final String id;
  final String[] types, suffixes;

  private NativeHandler(String id, String types, String suffixes) {
    this.id = id;
    this.types = types.split(" ");
    this.suffixes = suffixes.split(" ");
  }

  public String getID() { return id; }

  boolean handles(String type) {
    for (String t : types)
      if (t.equalsIgnoreCase(type))
        return true;
    return false;
  }

  // Opens the content through its URL: OK when it could be read, ERROR when not.
  int open(String url) {
    try (InputStream in = new URL(url).openStream()) {
      while (in.read() != -1) {
      }
      return Invocation.OK;
    } catch (IOException e) {
      return Invocation.ERROR;
    }
  }
}

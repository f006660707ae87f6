// Stand-in for the phone's Content Handler API (JSR 211, javax.microedition.content) and its native handlers.
package javax.microedition.content;

public interface ContentHandlerServer extends ContentHandler {
}

// Stand-in for the phone's Content Handler API (JSR 211, javax.microedition.content) and its native handlers.
package javax.microedition.content;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;
import java.util.function.Function;

public class Registry {

  static {
    System.setProperty("microedition.chapi.version", "1.0");
  }

  // The phone runs one application at a time, so each class name gets the same registry.
  private static final Registry registry = new Registry();

  private final Vector<Invocation> responses = new Vector<>();
  private ResponseListener listener;

  public static Registry getRegistry(String classname) {
    return registry;
  }

  public void setListener(ResponseListener listener) {
    this.listener = listener;
  }

  public String[] getIDs() {
    return values(h -> new String[] {h.getID()});
  }

  public String[] getTypes() {
    return values(h -> h.types);
  }

  public String[] getSuffixes() {
    return values(h -> h.suffixes);
  }

  // Each value of the registered handlers once
  private static String[] values(Function<NativeHandler, String[]> of) {
    ArrayList<String> values = new ArrayList<>();
    for (NativeHandler h : NativeHandler.ALL)
      for (String v : of.apply(h))
        if (!values.contains(v))
          values.add(v);
    return values.toArray(new String[0]);
  }

  public ContentHandler[] forType(String type) {
    ArrayList<ContentHandler> found = new ArrayList<>();
    for (NativeHandler h : NativeHandler.ALL)
      if (h.handles(type))
        found.add(h);
    return found.toArray(new ContentHandler[0]);
  }

  // Picks the handler by ID, else by type, and lets it run beside the application, which
  // never has to exit for it. The finished invocation is queued as a response.
  public boolean invoke(Invocation invocation) throws IOException {
    String id = invocation.getID();
    String type = id == null ? invocation.findType() : null;
    for (NativeHandler handler : NativeHandler.ALL)
      if (id != null ? id.equals(handler.getID()) : handler.handles(type)) {
        invocation.status = Invocation.WAITING;
        new Thread(() -> {
          invocation.status = handler.open(invocation.getURL());
          responses.addElement(invocation);
          if (listener != null)
            listener.invocationResponseNotify(this);
        }).start();
        return false;
      }
    throw new ContentHandlerException("No handler for " + (id != null ? id : type));
  }

  public Invocation getResponse(boolean wait) {
    return responses.isEmpty() ? null : responses.remove(0);
  }
}

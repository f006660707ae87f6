package NativeInvoke;

import javax.microedition.content.ContentHandler;
import javax.microedition.content.ContentHandlerServer;
import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import javax.microedition.content.ResponseListener;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

// Midlet Class implementation
// Main menu lists the files; its commands run the invoke tests or change settings.
// Test forms display results

public class NativeInvoke_2 extends MIDlet
		      implements CommandListener, ResponseListener, Runnable {

  // Main menu commands and forms
  private List list;
  private Form form;

  // Commands list
  private Command backCommand;
  private Command exitCommand;                  // Close the application
  private Command runTestMimeType;              // Mime type based invoke test
  private Command runTestEmbedded;              // Embedded mime type based invoke test
  private Command runTestUrl;                   // Invoke url with findType test
  private Command runTestForType;               // Invoke url with forType query
  private Command setHttpUrl;	                // Use http urls sent to content handler
  private Command setFileUrl;                   // Use relative file urls sent to content handler
  private Command infoCommand;                  // Show info on handlers

  // Class
  private String CLASSNAME = this.getClass().getName();
  /**
   * Prefix for every invoked URL. Set Http url and Set file url switch it between the httpserver
   * and fileserver properties.
   */
  private String server = "";

  // Files to invoke, mime type

  String files[] = {"image.jpg",
                    "image.png",
                    "video.3gp",
                    "video.mp4",
                    "audio.mp3",
                    "audio.m4a",
                    "web.html",
                    "web.xhtml",
                    "word.doc",
                    "excel.xls",
                    "power.ppt",
                    "adobe.pdf",
                    "zip.zip",
                    "test.vcard",
                    "test.txt"
  };

  /**
   * Parallel to files: the type at index i belongs to the file at index i, so both arrays must
   * keep the same order and length.
   */
  String types[] = {"image/jpg",
                    "image/png",
                    "video/3gp",
                    "video/mp4",
                    "audio/mpeg",
                    "audio/m4a",                
                    "text/html",
                    "application/xhtml+xml",
                    "application/vnd.ms-word",
                    "application/vnd.ms-excel",
                    "application/vnd.ms-powerpoint",
                    "application/pdf",
                    "application/x-zip-compressed",
                    "text/X-vCard",
                    "text/plain"
  };

  private String file,
                 mime;

  /**
   * Selects the test that run() performs: 0 mime type, 1 findType, 2 forType, 3 embedded. It must
   * be set before the thread starts, since run() reads it only once.
   */
  private int control;

  // ContentHandler variables

  private ContentHandlerServer handler;       // Our content handler
  private Registry registry;                  // Registry of content handlers
  private Invocation invoc;                   // Invocation used for querying

  // Constructor, initialize commands and read the file server url.
  // Set command listener to main menu, show main menu form.

  public NativeInvoke_2() {

    // Initialize commands

    exitCommand        = new Command("Exit", Command.EXIT, 0);
    runTestMimeType    = new Command("Mime type based invoke", Command.SCREEN, 1);
    runTestEmbedded    = new Command("Embedded mime type based invoke", Command.SCREEN, 2);
    runTestUrl         = new Command("Url invoke (findType query)", Command.SCREEN, 3);
    runTestForType     = new Command("Id invoke (forType query)", Command.SCREEN, 4);
    setHttpUrl         = new Command("Set http url", Command.SCREEN, 5);
    setFileUrl         = new Command("Set file url", Command.SCREEN, 6);
    infoCommand        = new Command("Info on registered handlers", Command.SCREEN, 7);
    backCommand        = new Command("Back", Command.SCREEN, 6);

    // Main menu form ready with command listener
    // Select form with files to invoke

    list = new List("Select file", List.EXCLUSIVE);

    for(int i=0; i<files.length; i++)
      list.append(files[i], null);

    list.addCommand(runTestMimeType);
    list.addCommand(runTestUrl);
    list.addCommand(runTestForType);
    list.addCommand(runTestEmbedded);
    list.addCommand(setHttpUrl);
    list.addCommand(setFileUrl);
    list.addCommand(infoCommand);
    list.addCommand(exitCommand);

    list.setCommandListener(this);

    // The URL sent to the handler is server + file, so the property value must end with a
    // separator. Without the property, getAppProperty gives null and the URL starts with "null",
    // for example "nullimage.jpg".
    server = getAppProperty("fileserver");

    Display.getDisplay(this).setCurrent(list);

  } // end constructor


  // process events
  public void commandAction(Command c, Displayable s)
  {
     // Select file to invoke
     int index = list.getSelectedIndex();

     // Get mime type correspondent
     for(int i=0; i<types.length; i++)
       if(index == i) {
         // If nothing is selected (index -1), file and mime keep their previous values, which are
         // null before the first selection.
         file = files[i];
         mime = types[i];
       }

     // Mime Type based invoke
     if(c == runTestMimeType) {

        // The registry is fetched again for each test. The listener routes responses to
        // invocationResponseNotify.
        registry = Registry.getRegistry(CLASSNAME);
        registry.setListener(this);

        form = new Form("Chapi");
	form.setCommandListener(this);
	form.addCommand(backCommand);

        control = 0;

        Display.getDisplay(this).setCurrent(form);
        // The test runs on its own thread because invoke() and Thread.sleep() would otherwise
        // block commandAction, and with it the display, until the invocation returns.
        new Thread(this).start();
     }

    // Url/Findtype based invoke
    if(c == runTestUrl) {

        registry = Registry.getRegistry(CLASSNAME);
        registry.setListener(this);

	form = new Form("Chapi");
	form.setCommandListener(this);
	form.addCommand(backCommand);

        control = 1;
        Display.getDisplay(this).setCurrent(form);
        new Thread(this).start();
     }

    // Url/ForType based invoke
    if(c == runTestForType) {

        registry = Registry.getRegistry(CLASSNAME);
        registry.setListener(this);

	form = new Form("Chapi");
	form.setCommandListener(this);
	form.addCommand(backCommand);

        control = 2;
        Display.getDisplay(this).setCurrent(form);
        new Thread(this).start();
      }

    // Embedded mime type based invoke
    if(c == runTestEmbedded) {

        registry = Registry.getRegistry(CLASSNAME);
        registry.setListener(this);

	form = new Form("Chapi");
	form.setCommandListener(this);
	form.addCommand(backCommand);

        control = 3;
        Display.getDisplay(this).setCurrent(form);
        new Thread(this).start();
     }
    // Set to use http urls present in jad
    if(c == setHttpUrl) {
        form = new Form("Set url");
	Display.getDisplay(this).setCurrent(form);
        form.setCommandListener(this);
	form.addCommand(backCommand);

        server = getAppProperty("httpserver");
        form.append("Using http urls. Server located at: "+server);
    }

    // Set to use file urls present in jad
    if(c == setFileUrl) {
      	form = new Form("Set url");
	Display.getDisplay(this).setCurrent(form);
        form.setCommandListener(this);
	form.addCommand(backCommand);

        server = getAppProperty("fileserver");
        form.append("Using file urls. Content located at: "+server);
    }
    // Get relevant info on all registered handlers
    // Prints Chapi version, registered ids, types and suffixes
    if(c == infoCommand) {

        Registry registry = Registry.getRegistry(CLASSNAME);
        registry.setListener(this);

        form = new Form("Info on handlers");
	form.setCommandListener(this);

        Display.getDisplay(this).setCurrent(form);

        // Get Chapi version
        String chapiVersion = System.getProperty("microedition.chapi.version");

        form.append("Chapi Version: "+chapiVersion);

        // Get list of all registered ids
        String ids[] = registry.getIDs();

        form.append("\n\nListing handler id's: ");

        for(int i=0; i<ids.length; i++)
          form.append("\n- "+ids[i]);

        // List all registered Content handlers types
        String types[] = registry.getTypes();

        form.append("\n\nListing registered types:");

        for(int i=0; i<types.length; i++)
          form.append("\n- "+types[i]);

        // List all registered Content handlers suffixes
        String suffixes[] = registry.getSuffixes();

        form.append("\n\nListing registered suffixes:");

        for(int i=0; i<suffixes.length; i++)
          form.append("\n- "+suffixes[i]);

        // Drops this view's own reference; a test still waiting to invoke keeps the field.
        registry = null;

        form.addCommand(backCommand);

     }

     // Exit
     if(c == exitCommand) {
        // destroyApp has an empty body, so exiting amounts to notifyDestroyed.
        destroyApp(false);
	notifyDestroyed();
     }

     if(c == backCommand)
       Display.getDisplay(this).setCurrent(list);

  }


  // Runs the test selected by control on a separate thread
  public void run() {

    // Call runTestMimeType
    if(control == 0) {

      try {
      // Action and ID are null, so only the URL and type choose the handler.
      Invoke(server + file, mime, null, null);
      }catch(Exception e) { form.append("Exception: "+e.toString()); }
    }

    // Call runTestUrlFindType
    else

      if(control == 1) {
      try {
      urlInvoke(server + file);
      }catch(Exception e) { form.append("Exception: "+e.toString()); }
    }

      // Call runTestUrlForType
      else

        if(control == 2) {
          try {
            idInvoke(server + file, mime);
          }catch(Exception e) { form.append("Exception: "+e.toString()); }
        }


      // Call runTestEmbedded
      else

        if(control == 3) {
          try {
            // Same as the mime type test, but with the "open_embedded" action.
            Invoke(server + file, mime, "open_embedded", null);
          }catch(Exception e) { form.append("Exception: "+e.toString()); }
        }

  }

  public void destroyApp(boolean unconditional)
  {
  }

  public void pauseApp() {}

  public void startApp() {}

  //Invoke method
  void Invoke(String url, String type, String action, String id) {

    try {
	Invocation i;

	i = new Invocation();

	i.setURL(url);
	i.setType(type);
	// A null ID leaves the registry to pick the handler by type and URL.
	i.setID(id);
	i.setAction(action);

        form.append("Trying to invoke with details:");
	form.append("\nType: "+i.getType());
        form.append("\nUrl: "+i.getURL());
	form.append("\nAction: "+i.getAction());
        form.append("\nID: "+i.getID());
        form.append("\nWait... ");

        // A 500 ms pause before invoking, with the details already on the form.
        Thread.sleep(500);

	// Set again here so responses are still delivered to this MIDlet.
	registry.setListener(this);

	// Per the content handler API, true means this MIDlet must exit before the chosen handler can
	// run, so the app destroys itself instead of waiting.
	boolean needsToExitFlag = registry.invoke(i);

        if(needsToExitFlag) {
          destroyApp(true);
          notifyDestroyed();
        }

        else
          form.append("\nNo need to exit");

        form.append("\n... Invocation done");
    }

    catch (Exception e) { form.append("\nException: "+e.toString()); }

  }

  // Invoke based on url mapped to file suffix
  void urlInvoke(String url) {

    try {

     // This will use findType()
     form.append("\nInvoke based on url: \n"+url);
     Invocation i = new Invocation(url);
     i.setAction("open");

     form.append("\n\nTrying to find type using findType()");
     // Any exception from findType, for example when no type can be found, is caught below and
     // shown on the form.
     String foundType = i.findType();
     i.setType(foundType);

     form.append("\nType found : "+foundType);
     form.append("\nWait... ");

     Thread.sleep(500);

     boolean needsToExitFlag = registry.invoke(i);

     if(needsToExitFlag) {
       form.append("\nMidlet needs to close");
       destroyApp(true);
       notifyDestroyed();
     }
     else
       form.append("\nNo need to exit");

     form.append("\n... Invocation done");
    }
    catch (Exception e) { form.append("\nException: "+e.toString()); }
  }


  // Query handler with forType() and invoke it by id
  void idInvoke(String url, String type) {

    try {
    form.append("\nQuery handler for type: \n"+type+"\n");

    Invocation i = new Invocation(url);
    i.setAction("open");

    String vurl = i.getURL();

    ContentHandler cHandlers[] = registry.forType(type);

    if((cHandlers == null) || (cHandlers.length == 0))
      form.append("\nNo handlers found for mime type");

    if(cHandlers.length > 0) {

      // When several handlers match, only the first is used. Its ID makes invoke target that
      // handler directly.
      ContentHandler ch = cHandlers[0];
      form.append("\nFound handler: \n"+ch.getID());

      i.setID(ch.getID());
    }

    form.append("\n\nStart invocation. getUrl returned: \n"+vurl);
    form.append("\nWait... ");

    // A 2000 ms pause on the worker thread, not the display thread, before invoking.
    Thread.sleep(2000);

    boolean needsToExitFlag = registry.invoke(i);

    if(needsToExitFlag) {
      form.append("\nMidlet needs to close");
      destroyApp(true);
      notifyDestroyed();
    }
    else
      form.append("\nNo need to exit");

    form.append("\n... Invocation done");
    }
    catch (Exception e) { form.append("\nException: "+e.toString()); }
  }

  // Response from invocation
  public void invocationResponseNotify(Registry reg)
  {
    try {

    // With false the call does not wait: it returns null when no response is pending.
    Invocation i = reg.getResponse(false);

    if(i != null) {

      int status = i.getStatus();

      // At most one of these checks matches, since a status has a single value.
      if(status == Invocation.OK)
        form.append("\nInvocation Response received. Status: Invocation.OK ("+status+")");

      if(status == Invocation.CANCELLED)
        form.append("\nInvocation Response received. Status: Invocation.CANCELLED ("+status+")");

      if(status == Invocation.ERROR)
        form.append("\nInvocation Response received. Status: Invocation.ERROR ("+status+")");

      if(status == Invocation.INITIATED)
        form.append("\nInvocation Response received. Status: Invocation.INITIATED ("+status+")");

      if(status == Invocation.HOLD)
        form.append("\nInvocation Response received. Status: Invocation.HOLD ("+status+")");

      if(status == Invocation.INIT)
        form.append("\nInvocation Response received. Status: Invocation.INIT ("+status+")");

      if(status == Invocation.ACTIVE)
        form.append("\nInvocation Response received. Status: Invocation.ACTIVE ("+status+")");

      if(status == Invocation.WAITING)
        form.append("\nInvocation Response received. Status: Invocation.WAITING ("+status+")");

    }
    else
      form.append("\nInvocation response was null.");


    } catch(Exception e) { form.append("Exception while reading invocation response: "+e); }
  }

}

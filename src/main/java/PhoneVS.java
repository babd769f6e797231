/*
 * Shows a list of stored video servers, lets the user edit one entry, and while the video screen
 * is active repeatedly fetches a JPEG frame over HTTP and draws it. The constructor builds the
 * screens and wires their commands. startApp launches a background thread whose loop does the
 * rest: it picks up requests left by commandAction and keyPressed under a shared lock, gets a
 * session when the server changes, builds the frame URL and draws the result. The fields
 * actScreen, endApp, reqVsIndex and the camera request flags carry state between the UI callbacks
 * and that loop. Saving an edit updates both the in-memory node table and the record store.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet that lists up to four stored video servers, edits their connection data and polls one
 * server for JPEG frames. The polling loop runs on its own thread, which startApp starts, and
 * user input arrives through commandAction and keyPressed.
 */
public class PhoneVS extends MIDlet implements CommandListener, ItemStateListener, Runnable {

  private Command exitCommand;
  private Command listVSCommand;
  private Command editVSCommand;
  private Command OKVSCommand;
  private Command cancelVSCommand;
  private Command playCommand;
  private Command resetDBCommand;

  private List vsnodes;
  private VSCanvas screen;
  private Form editnode;
  private Display display;

  /**
   * Order matches the ChoiceGroup indexes used by updateEditFields and itemStateChanged: 0
   * operator, 1 supervisor, 2 administrator.
   */
  private final String[] listuid = {"operator", "supervisor", "administrator"};

  private TextField nameField;
  private TextField ipField;
  private ChoiceGroup uidField;
  private TextField pwdField;
  
  private PhoneVSNodes vsn = null;
  private PhoneVSSessionID vss = null;
  private VSNodesRMS vsr = null;
  private Thread poller = null;
  
  /**
   * Lock guarding changeVs, pendingRequest and requestedCam, which the UI thread sets and the
   * polling thread reads and clears in one step.
   */
  private Object sync = new Object();
    
  /**
   * Filled in by getVSImage on each request: the byte count, the bytes per second and the time of
   * each request stage.
   */
  private long bitrate=0;
  private int imageLength=0;
  private long previousStart=0, requestStart=0, connectedAt=0, responseAt=0, bodyReadAt=0;
  /**
   * Node table index of the server being viewed; the Video command sets it, and the loop and the
   * canvas read it.
   */
  private int reqVsIndex = 0;

  /**
   * mode is "T" while cycling cameras and "C" for a fixed camera, and is drawn before the camera
   * number on the video screen; cam is the camera in use, requestedCam the one the keypad asked
   * for.
   */
  private String mode = "T";
  private int requestedCam = 0,curcam = 1,cam = 0;
  private boolean pendingRequest = false;
  
  /**
   * changeVs starts true, so the first pass on the video screen fetches a session.
   */
  private boolean endApp = false,changeVs = true;
  /**
   * camInputState tracks keypad entry: 0 idle, 1 after '*', 2 after the first digit; actScreen is
   * 0 for the list, 1 for video and 2 for the edit form, and only 1 makes the loop fetch frames.
   */
  private int camInputState = 0, actScreen = 0;
  
  private int imgWidth = 176;
  /**
   * 176 * 3/4 = 132, a 4:3 frame. The constructor overwrites this with the canvas size.
   */
  private int imgHeight = imgWidth * 3/4;
  private String BASEURL= "/cgi-bin/app/get_image.py?camera=";
  private String WIDTHPARAM = "&width=";
  private String HEIGHTPARAM = "&height=";
  
  private String URLVS = null;
  private Image img = null;
  private int imageCount=0;
 

  
  public PhoneVS() {
    
    display = Display.getDisplay(this);

    exitCommand = new Command( "Exit", Command.EXIT, 2 );
    listVSCommand = new Command( "List VS", Command.SCREEN, 2 );
    editVSCommand = new Command( "Edit VS", Command.SCREEN, 2 );
    OKVSCommand = new Command( "OK", Command.SCREEN, 2 );
    cancelVSCommand = new Command( "Cancel", Command.SCREEN, 2 );
    playCommand = new Command( "Video", Command.SCREEN, 2 );
    resetDBCommand = new Command ("Clear VS List", Command.SCREEN, 2 );  

    screen = new VSCanvas(this);

    editnode = new Form("Edit VS data");
    
    nameField = new TextField ("Name= ","",32,TextField.ANY);
    ipField = new TextField ("IP:port= ","",45,TextField.URL);
    uidField = new ChoiceGroup("userId= ",Choice.EXCLUSIVE, listuid, null);
    pwdField = new TextField ("Password= ","",32,TextField.PASSWORD);
    
    // Items are appended once; later edits only change their contents.
    fillEditScreen();
    
    // The record store object is given the node table, and the list below is built from that
    // table's names, so list indexes equal node indexes.
    vsn = new PhoneVSNodes();
    vss = new PhoneVSSessionID();
    vsr = new VSNodesRMS(vsn);
    
    vsnodes = new List("Select VS", Choice.EXCLUSIVE, vsn.getNodesNames(), null);

    // Frames are requested at the canvas width with a 4:3 height, e.g. a 240-pixel-wide canvas
    // asks for 240x180.
    imgWidth = screen.getWidth();
    imgHeight = imgWidth * 3/4;
    
    screen.addCommand(listVSCommand);
    screen.addCommand(exitCommand);
    
    vsnodes.addCommand( playCommand );
    vsnodes.addCommand( editVSCommand );
    vsnodes.addCommand( resetDBCommand );
    vsnodes.addCommand( exitCommand );
    
    editnode.addCommand( OKVSCommand );
    editnode.addCommand( cancelVSCommand );
    
    screen.setCommandListener(this);
    vsnodes.setCommandListener(this);
    editnode.setCommandListener(this);
    editnode.setItemStateListener(this);

  }

  public void startApp() throws MIDletStateChangeException {
    // startApp returns at once, so that the platform can go on to deliver commands and keys.
    if (poller == null) {
      poller = new Thread(this);
      poller.start();
    }
  }

  public void run() {
    
    // Holds {status, session id} from getSessionID; it is kept across passes and replaced only
    // when changeVs is set.
    String[] session=null;
    
    // True while cycling cameras; it changes only when a camera request arrives.
    boolean move = true;

    actScreen = 0;
   
    // The list is the first screen; frames are fetched only after the Video command sets actScreen
    // to 1.
    display.setCurrent(vsnodes);
    
    try {
          
      // Runs until Exit sets endApp, then closes the record store and ends the MIDlet below.
      while (endApp== false) {        
      
        if (actScreen == 1) {
  
            boolean changeVs;
            // Flags are copied and cleared under the lock, so a key or command arriving during the
            // slow network work below is kept for the next pass instead of being lost.
            synchronized(sync) {
              changeVs = this.changeVs;
              this.changeVs = false;             
             
              if (pendingRequest) { 
                // A request for camera 0 restarts cycling (cam is reset to 0 and stepped to 1
                // below); any other number fixes that camera, e.g. '*','1','2' shows C12.
                move = (requestedCam == 0);
                if (move) {
                  cam = 0;
                  mode="T";
                } else {
                  mode = "C";
                  cam= requestedCam;
                }
                pendingRequest = false; 
              }
            }
            if (changeVs) {
              session = this.getSessionID(this.getCurrentVS(reqVsIndex),this.getCurrentUser(reqVsIndex),this.getCurrentPwd(reqVsIndex));
            }
            // session[0] is the server's status text; only "ok" means session[1] holds an id,
            // anything else is drawn as the error.
            if (session[0] == null) {
              screen.renderErrorMessage("Error: parse SID");
            } 
            else if (!session[0].equals("ok")) {
              screen.renderErrorMessage(session[0]);
            }
            else {
              // camera 0 means cycling through all cameras
              if (move) cam = (cam % 16)+1;
              // While cycling, cam has just been stepped by (cam % 16)+1, so it runs 1, 2, ..., 16
              // and then back to 1, one camera per frame.
              this.URLVS = "http://"+vsn.getVSIPs()[reqVsIndex]+":"+vsn.getHttpPorts()[reqVsIndex]+this.BASEURL+cam+this.WIDTHPARAM+imgWidth+this.HEIGHTPARAM+imgHeight+"&session="+session[1];
             
              img = this.getVSImage(URLVS);
              // A failed fetch yields null and nothing is drawn, so the last frame stays on screen
              // and the next pass retries.
              if (img != null) {
                imageCount++;
                screen.renderLiveVideo();
              } 

            }
            // The loop does not sleep while on the video screen, so it yields here to let other
            // threads run between frames.
            Thread.yield();
        }
        else {
          try {
              // Off the video screen the loop checks the flags every 100 ms instead of spinning.
              Thread.sleep(100);
          } catch(InterruptedException e) { System.err.println( "Timeout" ); }
        }
      }

      vsr.closeDB();
      // Destroyed only once the loop has stopped drawing: the display stops serving repaints
      // when the MIDlet is destroyed, and a frame drawn after that would block this thread.
      destroyApp(false);
      notifyDestroyed();
      
    }//try
    catch (Exception err) {
             // Any unexpected exception ends polling: the message is drawn, endApp is set and the
             // store is closed before the thread returns.
             screen.renderErrorMessage("Internal Error");
        endApp = true;
        vsr.closeDB();
    }
  

  }
  
  /**
   * Builds "ip:port" for a slot, e.g. dvr.demo.example and 82 give dvr.demo.example:82, the
   * address form the session calls take.
   */
  private String getCurrentVS(int index) {
    StringBuffer sbuf = new StringBuffer();
    sbuf.append(vsn.getVSIPs()[index]).append(":").append(vsn.getHttpPorts()[index]);
    return sbuf.toString();
  }
  
  private String getCurrentUser(int index) {
    return vsn.getUserIds()[index];
  }
  
  private String getCurrentPwd(int index) {
    return vsn.getPasswords()[index];
  }  

  /**
   * Returns {status, id}; a null challenge means the server could not be reached and is reported
   * as status text with a null id, otherwise the password and challenge give a user key and the
   * reply to getSID is copied as is.
   */
  private String[] getSessionID(String vsAddress, String userId, String password) {  
        String challenge = null;
        String user_key=null;
        String[] sid={null, null};
        String[] response=null;
       
        challenge= vss.getChallenge(vsAddress);
        if (challenge==null) {
          sid[0] = "Error: (cannot connect)";
          return sid;
        }
        else {
          user_key = vss.getUserKey(password, challenge);
          response = vss.getSID(vsAddress, challenge, user_key, userId);
          sid[0]=response[0];
          sid[1]=response[1];
          return sid;
        }

    
  }
  
  private void fillEditScreen() {
    
    editnode.append(nameField);
    editnode.append(ipField);
    editnode.append(uidField);
    editnode.append(pwdField);

  }
  
  private void updateEditFields() {
    
    // Loads the selected slot into the form; a slot with no IP counts as unused and the form gets
    // the defaults instead.
    int rec = this.vsnodes.getSelectedIndex();
    int item =0;
    String uid = vsn.getUserIds()[rec];
    if (vsn.getVSIPs()[rec].equals("")) resetEditFields();
    else {

      nameField.setString(vsn.getNodesNames()[rec]);
      ipField.setString(vsn.getVSIPs()[rec]+":"+vsn.getHttpPorts()[rec]);
      
      // Any stored id other than administrator or supervisor, including operator, selects index 0.
      if (uid.equals("administrator")) item=2;
      else if (uid.equals("supervisor")) item = 1;
      
      uidField.setSelectedIndex(item,true);
      pwdField.setString(vsn.getPasswords()[rec]);

    }
    
  }
  
  private void resetEditFields() {
    
    nameField.setString("");
    ipField.setString("");
    uidField.setSelectedIndex(0,true);
    // The default password matches the default user id, the same pairing itemStateChanged applies.
    pwdField.setString("operator");

  }
  
  private void writeVSData() {
    
    int i=vsnodes.getSelectedIndex();
    String name = nameField.getString();
    String pwd = pwdField.getString();
    String uid =  uidField.getString(uidField.getSelectedIndex());
    String port = "80";
    String ip;
    int pos = ipField.getString().indexOf(":");
    if (pos > 0) {
      port = ipField.getString().substring(pos+1);
      ip = ipField.getString().substring(0,pos);
    }
    else ip = ipField.getString();
    
    System.out.println("En writeVSData: "+name+", "+ip+", "+port+", "+uid);
    
    // A blank host turns the slot back into the default "empty" entry in both table and store;
    // otherwise a blank name falls back to the host.
    if (ip.trim().equals("")) {
      vsn.setVSNode(i,"empty","","80","operator","operator");
      vsr.writeVSRecord(vsr.getRecIdx(i),"empty","","80","operator","operator");
    }
    else {
      if (name.trim().equals("")) name=ip;
      vsn.setVSNode(i,name,ip,port,uid,pwd);
      vsr.writeVSRecord(vsr.getRecIdx(i),name,ip,port,uid,pwd);
    }
    
  }
  
  private Image getVSImage(String url) {
    
        Image feed = null;
        HttpConnection connection = null;
        DataInputStream inputStream = null;
        long startReading=0,endReading=0;
        int responseCode=0;
        int contentLength=0; 
        String contentType=null;
        byte[] imageData=null;
        
        try { 
         
          // This request's stage times go into fields, with the prior start saved first, so they
          // outlive the call.
          previousStart = requestStart;
          requestStart = System.currentTimeMillis();
          // Opened read-only, with the third argument asking the platform to raise timeout
          // exceptions.
          connection = (HttpConnection) Connector.open(url,Connector.READ,true);
          connectedAt = System.currentTimeMillis();
          
          responseCode=connection.getResponseCode();
          responseAt = System.currentTimeMillis();
          // Only a 200 response of type image/jpeg with a positive length is decoded; each other
          // case throws an IOException that is caught below and logged, leaving the result null.
          if (responseCode == HttpConnection.HTTP_OK) {
              // getLength gives -1 when the server sends no length, which lands in the
              // missing-length branch.
              contentLength =  (int) connection.getLength();
              contentType = connection.getType();
              if (contentType.equals("image/jpeg") ) {
                if ( contentLength > 0) {
                  inputStream = connection.openDataInputStream();
                  startReading=System.currentTimeMillis();
                  imageData = readBody(inputStream, contentLength);
                  endReading = System.currentTimeMillis();
                  bodyReadAt = System.currentTimeMillis();
                  feed =Image.createImage(imageData, 0, contentLength);
                  imageLength = contentLength;
                  // Bytes per second over the body read, e.g. 12000 bytes in 300 ms give
                  // 12000*1000/300 = 40000.
                  bitrate= (contentLength*1000) / (endReading-startReading);
                } 
                else throw new IOException("Content length is missing");
              }
              else throw new IOException("Expecting image, received " + contentType);   
              
          }
          
          else
            throw new IOException("HTTP Response Code = " + responseCode);
              
        }
          
        catch (IOException se) { System.err.println("Error: "+ se); }
        catch (Exception e) { System.err.println("Timeout: "+ e); }
        finally {
          // Closing happens in finally so the stream and connection are released whether the frame
          // decoded or not.
          try {
            if (inputStream != null)
              inputStream.close();
            if (connection != null)
              connection.close();
          } catch (IOException err) { System.err.println("Error al cerrar: "+ err); }
        }
   
    
        return feed;
  }

  /**
   * Reads exactly length bytes, since one read may return fewer than asked; e.g. 10000 bytes can
   * come as reads of 4096, 4096 and 1808, and a stream ending early throws EOFException, which
   * getVSImage logs like other I/O errors.
   */
  private static byte[] readBody(DataInputStream in, int length) throws IOException {
    byte[] chunk = new byte[4096];
    // The starting capacity is capped at one chunk and the buffer grows as data arrives.
    ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, chunk.length));
    int remaining = length;
    while (remaining > 0) {
      int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
      if (n < 0) throw new EOFException();
      out.write(chunk, 0, n);
      remaining -= n;
    }
    return out.toByteArray();
  }

 
  public void pauseApp() {
  
  }

  public void destroyApp(boolean unconditional) {

  }
  

  public void commandAction(Command c, Displayable d) {
    
    if (c == listVSCommand) {
      display.setCurrent( vsnodes );
      actScreen = 0;
      // Leaving the video asks the loop for a new session and camera 0 (cycling) the next time
      // video starts, and drops any half-typed camera number.
      synchronized(sync) {
        pendingRequest = true;
        changeVs = true;
        requestedCam = 0;
        camInputState = 0;
      }
    } 
    else if (c == editVSCommand) { 
      updateEditFields();
      display.setCurrent( editnode );
      actScreen = 2;
    }
    
    else if (c == resetDBCommand) { 
      vsr.resetDB();
      // Each list entry is rewritten from the node table's names after the store is reset.
      for (int i=0; i<vsn.getNodesNames().length; i++) vsnodes.set(i,vsn.getNodesNames()[i],null);
      display.setCurrent( vsnodes );

    }

    else if (c == OKVSCommand) {
      this.writeVSData();
      // Only the edited entry's label is refreshed, since writeVSData may have set it to the host
      // or to "empty".
      vsnodes.set(vsnodes.getSelectedIndex(),vsn.getNodesNames()[vsnodes.getSelectedIndex()],null);
      display.setCurrent( vsnodes );
      actScreen = 0;
    }
    
    else if (c == cancelVSCommand ) {
      actScreen = 0;
      display.setCurrent( vsnodes );  
    }
    
    else if (c == playCommand) { 
    
      // Video is refused for a slot with no IP and the list stays up; the session itself is
      // fetched by the loop, which relies on changeVs having been set at start-up or by List VS.
      reqVsIndex = vsnodes.getSelectedIndex();
  
      if (!vsn.getVSIPs()[reqVsIndex].equals("")) {
        screen.clearScreen();
        display.setCurrent( screen );
        actScreen = 1;
      }

    } 
   
    else if ( c == exitCommand ) {
      // The polling loop sees endApp, stops, closes the record store and destroys the MIDlet.
      endApp= true;
    }
  }

  public void itemStateChanged(Item item) {

    if (item==nameField) {
      // Clears the placeholder name "empty" once the field is changed, so it is not saved as a
      // real name.
      if (nameField.getString().trim().equals("empty"))nameField.setString("");
    }
    else if (item==ipField) {
      
    }
    else if (item== uidField) {
      // Choosing a user id fills in the password of the same name; indexes follow listuid.
      switch (uidField.getSelectedIndex()) {
        case 0: pwdField.setString("operator");
                break;
        case 1: pwdField.setString("supervisor");
                break;
        case 2: pwdField.setString("administrator");
                break;
        default: break;
      } 
    }
    else if (item==pwdField) {
      
    }
    
  }
  
  /**
   * Full-screen drawing surface that reads the frame, node name and counters straight from the
   * enclosing MIDlet and writes keypad requests back into it.
   */
  private static class VSCanvas extends GameCanvas {

    private int tmpcam;
    private final PhoneVS outer;


    public VSCanvas(PhoneVS out) {
      // false keeps key events flowing to keyPressed rather than suppressing them.
      super(false);
      outer = out;
      tmpcam=0;
    }

    /**
     * Runs on the UI thread and only records a request, which the polling loop picks up on its
     * next pass; any key other than '*' or a digit abandons a half-typed number.
     */
    protected void keyPressed( int keyCode ) {

        // '*' starts a two-digit camera number
        if (keyCode == Canvas.KEY_STAR ) { 
          outer.camInputState = 1;
          tmpcam=0;
        }
        else if ((keyCode >= Canvas.KEY_NUM0) && (keyCode <= Canvas.KEY_NUM9)) {      
          // KEY_NUM0 to KEY_NUM9 are consecutive codes, so the difference is the digit 0 to 9.
          int digit = keyCode - Canvas.KEY_NUM0; 
          // With no '*' entry under way, one digit picks camera 0 to 9 at once, 0 meaning cycle.
          if (outer.camInputState == 0) {
            if ((digit < 0) || (digit > 9)) return;
            else {
              synchronized(outer.sync) {  
                outer.pendingRequest = true;
                outer.requestedCam = digit;
              }
            }        
          }
          else if (outer.camInputState == 1) {
             tmpcam = digit;
             outer.camInputState = 2; 
          }
          
          else if (outer.camInputState == 2) { 
            synchronized(outer.sync) {
              // The second digit completes the number, e.g. '*','1','2' requests 1*10+2 = 12, and
              // '*','0','0' requests cycling.
              outer.requestedCam = (tmpcam * 10) + digit;
              outer.pendingRequest = true;
              outer.camInputState = 0;
            }
          } 
        }
        else outer.camInputState = 0;
    }

    /**
     * Called from the polling thread after each decoded frame: grey background, frame centred,
     * node name at bottom left and mode, camera and frame count at bottom right, e.g. T3=57.
     */
    public void renderLiveVideo() {
        Graphics gc = getGraphics();
      
        gc.setColor(80, 80, 80);
        gc.fillRect(0, 0, getWidth(), getHeight());
       
        gc.drawImage(outer.img,getWidth()/2,getHeight()/2,Graphics.VCENTER | Graphics.HCENTER);
      
        gc.setColor(0, 255, 0);
        gc.drawString(outer.vsn.getNodesNames()[outer.reqVsIndex],0,getHeight(),Graphics.BOTTOM | Graphics.LEFT);
        gc.drawString(outer.mode+outer.cam+"="+outer.imageCount,getWidth(),getHeight(),Graphics.BOTTOM | Graphics.RIGHT);

        flushGraphics();
      }
      

    /**
     * Draws the message in a large size of the current font with its bottom edge at mid-height,
     * then restores the previous font for later drawing.
     */
    public void renderErrorMessage(String message) {
        Graphics gc = getGraphics();
        Font usedFont = gc.getFont();

        gc.setColor( 64, 64, 64 );
        gc.fillRect( 0, 0, this.getWidth(), this.getHeight() );
        gc.setColor( 255, 0, 0 );
        gc.setFont( Font.getFont(usedFont.getFace(), usedFont.getStyle(), Font.SIZE_LARGE) );
        gc.drawString( message, this.getWidth()/2, this.getHeight()/2, 
                       Graphics.BOTTOM | Graphics.HCENTER );
        this.flushGraphics();
        gc.setFont( usedFont );
    }

    /**
     * Blank grey screen shown when video starts, before the first frame or error is drawn.
     */
    public void clearScreen() {
        Graphics gc = getGraphics();
        gc.setColor( 64, 64, 64 );
        gc.fillRect( 0, 0, this.getWidth(), this.getHeight() );
        this.flushGraphics();

    }

  } // VSCanvas

}

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
  //The running MIDlet instance
  public static Midlet instance = null;

  //Primary point of execution; used for the majority of in-game action.
  public static TowerGameCanvas canvas ;

  //Initializer for this class; sets our instance
  public Midlet() {
    instance = this;
  }

  //Start the application - starts our run() in our canvas
  public void startApp() {
    // startApp can run again after a pause; the null check keeps a second canvas and game thread
    // from being created on resume.
    if (canvas == null) {
      canvas = new TowerGameCanvas();
      Display.getDisplay(this).setCurrent(canvas);
      new Thread(canvas).start();
    }
  }

  public void pauseApp() {
    notifyPaused();
  }

  public void destroyApp(boolean unconditional) {
    //Display a blank display
    Display.getDisplay(this).setCurrent(null);
    //Set the app context to 'destroyed'
    notifyDestroyed();
    //Set the current canvas to null
    canvas = null;
  }
}

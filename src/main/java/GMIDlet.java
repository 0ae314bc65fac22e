/*
 * Creates a single game canvas on the first start and shows it. Later starts reuse it; pause
 * forwards to hideNotify and destroy sends the exit event.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GMIDlet extends MIDlet {
  public static GameCanvas canvas;
  
  public final void startApp() {
    if (GMIDlet.canvas == null) {
      GMIDlet.canvas = new KimPossibleCanvas(this);
      Display.getDisplay(this).setCurrent(GMIDlet.canvas);
	}
  }
  
  public final void destroyApp(boolean unconditional) {
	  GMIDlet.canvas.onSystemEvent(GameCanvas.SYSTEM_EVENT_EXIT);
  }
  
  public final void pauseApp() {
	  GMIDlet.canvas.hideNotify();
  }
}

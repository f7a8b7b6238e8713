/*
 * Runs a scene as an applet: init loads the file named by the scene parameter, relative to the
 * page, and calls i on every bob; start fires system event 1 and starts a thread that renders a
 * frame and repaints about every 40 ms. stop ends that loop by clearing the thread field, and
 * mouse events go to the scene.
 */
import java.applet.Applet;
import java.awt.Event;
import java.awt.Graphics;
import java.net.URL;

// the applet: loads the scene named by the "scene" parameter and plays it
public class Player extends Applet implements Runnable
{
  Scene m;
  private Thread thread;

  public void init()
  {
    try
    {
      m=new Scene(this,new URL(getDocumentBase(),getParameter("scene")).openStream());
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // m stays null, and start, paint and handleEvent then do nothing.
      return;
    }
    for (int i=0;i<m.wobs.length;i++)
    {
      m.wobs[i].i();
    }
  }

  public void start()
  {
    if (m==null)
    {
      return;
    }
    m.sysEv(1);
    thread=new Thread(this);
    thread.start();
  }

  public void stop()
  {
    thread=null;
  }

  public void run()
  {
    Thread me=Thread.currentThread();
    while (thread==me)
    {
      m.frame(System.currentTimeMillis());
      repaint();
      try
      {
        Thread.sleep(40);
      }
      catch (InterruptedException e)
      {
        return;
      }
    }
  }

  public void update(Graphics g)
  {
    paint(g);
  }

  public void paint(Graphics g)
  {
    if (m!=null)
    {
      g.drawImage(m.image,0,0,this);
    }
  }

  public boolean handleEvent(Event e)
  {
    // The id range MOUSE_DOWN to MOUSE_DRAG takes in press, release, move, enter, exit and drag.
    if (m!=null&&e.id>=Event.MOUSE_DOWN&&e.id<=Event.MOUSE_DRAG)
    {
      m.mouse(e);
      return true;
    }
    return super.handleEvent(e);
  }

  public void showDocument(URL u,String target)
  {
    getAppletContext().showDocument(u,target);
  }
}

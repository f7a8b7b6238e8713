/*
 * Loads a scene from a binary stream and runs it: the constructor builds bobs by reflection, and
 * each frame advances a pausable clock, notifies tick listeners, lets every bob prepare, and
 * repaints the shared 24-bit pixel buffer only when something is dirty. Bobs talk through a fixed
 * link table: send finds every link from a bob and event and calls the target's handleEv
 * synchronously. frame and mouse are synchronized on the scene, so a frame and a mouse dispatch
 * never run at the same time.
 */
import java.awt.Event;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Vector;

// the engine: the scene's bobs, links, clock, buffer and event dispatch
public class Scene
{
  public long ft; // frame time in ms since the scene started, less paused time
  public bob []wobs; // every bob, in file order
  public ResourceManager rm;
  public int []pixels;
  public Image image;
  boolean dirt=true;
  Vector []sys={new Vector(),new Vector()}; // bobs listening to system events 0 and 1
  private Player a;
  private int width,height,background;
  private int [][]links; // source bob, event, target bob, input
  private MemoryImageSource source;
  private long start=-1,paused,pauseStart=-1;
  private int []scratch=new int[0];
  private bob hovered;

  public Scene(Player a,InputStream in) throws Exception
  {
    this.a=a;
    rm=new ResourceManager(a);
    // Record layout, in order: width, height and background as ints; a short count of embedded
    // resources, each a UTF name, an int length and the bytes; a short count of bobs; a short
    // count of links of four shorts each.
    DataInputStream di=new DataInputStream(new BufferedInputStream(in));
    width=di.readInt();
    height=di.readInt();
    background=di.readInt();
    for (int n=di.readShort();n>0;n--)
    {
      String name=di.readUTF();
      byte []data=new byte[di.readInt()];
      di.readFully(data);
      rm.resources.put(name,new Resource(data));
    }
    // One rectangle of the scene's bounds is shared by every bob.
    Rectangle tsr=new Rectangle(width,height);
    wobs=new bob[di.readShort()];
    for (int i=0;i<wobs.length;i++)
    {
      // The type number picks the class by name, so type 60 loads class bob60, which needs a
      // public no-argument constructor; the common fields are set before rd, so rd can already use
      // m, a and tsr.
      bob b=(bob)Class.forName("bob"+di.readShort()).newInstance();
      b.m=this;
      b.a=a;
      b.tsr=tsr;
      for (int k=0;k<4;k++)
      {
        b.tr[k]=di.readDouble();
      }
      b.graphics=new String[di.readShort()];
      for (int k=0;k<b.graphics.length;k++)
      {
        b.graphics[k]=di.readUTF();
      }
      // The bob's own fields follow its graphics names; rd must consume exactly its share or every
      // later record is misread.
      b.rd(di);
      wobs[i]=b;
    }
    links=new int[di.readShort()][4];
    for (int i=0;i<links.length;i++)
    {
      for (int k=0;k<4;k++)
      {
        links[i][k]=di.readShort();
      }
    }
    in.close();
    pixels=new int[width*height];
    // The colour model reads only the low 24 bits, so any alpha byte left in pixels is ignored;
    // setAnimated lets each newPixels call push a redraw to the image.
    source=new MemoryImageSource(width,height,new DirectColorModel(24,0xFF0000,0xFF00,0xFF),pixels,0,width);
    source.setAnimated(true);
    image=a.createImage(source);
  }

  public String getProp(String name)
  {
    return a.getParameter(name);
  }

  // pauses (true) or resumes (false) the clock behind ft
  public void p(boolean pause)
  {
    long now=System.currentTimeMillis();
    // A second pause keeps the first start time and resuming while not paused does nothing.
    // Example: paused at 5000 and resumed at 5300 adds 300, so later frames read ft 300 lower. A
    // pause ended before the first frame is not counted.
    if (pause&&pauseStart<0)
    {
      pauseStart=now;
    }
    else if (!pause&&pauseStart>=0)
    {
      if (start>=0)
      {
        paused+=now-pauseStart;
      }
      pauseStart=-1;
    }
  }

  /**
   * Grow-only scratch array shared by all bobs: it may be longer than size and holds whatever the
   * last user wrote, so its contents are good only until the next caller.
   */
  public int []gb(int size)
  {
    if (scratch.length<size)
    {
      scratch=new int[size];
    }
    return scratch;
  }

  void send(bob from,bob arg,int event)
  {
    // Scans every link in table order; each match calls its target with arg and that link's input
    // number, and a target may send further events before this loop goes on. With no match the
    // event goes nowhere.
    for (int i=0;i<links.length;i++)
    {
      if (wobs[links[i][0]]==from&&links[i][1]==event)
      {
        wobs[links[i][2]].handleEv(arg,links[i][3]);
      }
    }
  }

  /**
   * Event 0 fires once per frame and event 1 from Player.start; each listener gets an Event whose
   * target is itself and whose id is the event number.
   */
  synchronized void sysEv(int id)
  {
    Object []l=sys[id].toArray(); // a bob may disable while being called
    for (int i=0;i<l.length;i++)
    {
      ((bob)l[i]).handleSysEv(new Event(l[i],id,null));
    }
  }

  // one frame at clock reading now (ms)
  public synchronized void frame(long now)
  {
    // The first frame's clock reading becomes time zero.
    if (start<0)
    {
      start=now;
    }
    ft=now-start-paused;
    sysEv(0);
    for (int i=0;i<wobs.length;i++)
    {
      wobs[i].renderPrep();
    }
    // A bob with an empty rectangle neither triggers nor joins a redraw; with alwaysDirty left
    // true, any bob with a non-empty rectangle forces a full repaint every frame.
    boolean redraw=dirt;
    for (int i=0;i<wobs.length;i++)
    {
      redraw|=!wobs[i].tr().isEmpty()&&wobs[i].isDirty();
    }
    if (redraw)
    {
      dirt=false;
      // The repaint is full: background first, then each bob in file order, so later bobs cover
      // earlier ones.
      Arrays.fill(pixels,background);
      for (int i=0;i<wobs.length;i++)
      {
        if (!wobs[i].tr().isEmpty())
        {
          wobs[i].ap();
          wobs[i].clean();
        }
      }
      source.newPixels();
    }
  }

  public synchronized void mouse(Event e)
  {
    bob under=null;
    // The last bob in file order whose rectangle holds the point wins, which is the one painted on
    // top.
    for (int i=0;i<wobs.length;i++)
    {
      if (wobs[i].tr().contains(e.x,e.y))
      {
        under=wobs[i];
      }
    }
    // Presses and releases go only to that bob and leave the hover state alone.
    if (e.id==Event.MOUSE_DOWN||e.id==Event.MOUSE_UP)
    {
      if (under!=null)
      {
        under.mouseEvent(e);
      }
      return;
    }
    if (e.id==Event.MOUSE_EXIT)
    {
      under=null;
    }
    // Move, drag or leaving the applet give the old hovered bob an exit and the new one an enter;
    // entering the applet itself changes nothing.
    if (under!=hovered&&(e.id==Event.MOUSE_MOVE||e.id==Event.MOUSE_DRAG||e.id==Event.MOUSE_EXIT))
    {
      if (hovered!=null)
      {
        hovered.mouseEvent(new Event(hovered,e.when,Event.MOUSE_EXIT,e.x,e.y,0,e.modifiers));
      }
      if (under!=null)
      {
        under.mouseEvent(new Event(under,e.when,Event.MOUSE_ENTER,e.x,e.y,0,e.modifiers));
      }
      hovered=under;
    }
  }
}

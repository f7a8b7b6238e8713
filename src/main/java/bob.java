/*
 * Base behaviour for scene objects: the scene fills in m, a, tr, tsr and graphics and calls rd for
 * the subclass fields, Player.init calls i, each frame calls renderPrep and a repaint calls ap,
 * and handleEv, handleSysEv and mouseEvent receive events; all of these do nothing here.
 * Subclasses draw through apply, which maps each visible scene pixel back into a source image with
 * rotation and optional smoothing and alpha-blends it into the scene buffer. Events leave through
 * createEv and the scene's link table, and decoded graphics are cached per index.
 */
import java.awt.Event;
import java.awt.Rectangle;
import java.io.DataInputStream;

// base of every scene object ("bob"); the scene makes one per record, class "bob"+type
public class bob
{
  public Scene m;
  public Player a;
  /**
   * Left true, the bob counts as dirty every frame; a subclass must clear it for makeDirty and
   * clean to matter.
   */
  public boolean alwaysDirty=true;
  public boolean dc=true;
  public double []tr=new double[4]; // x, y, width, height in scene pixels
  public Rectangle tsr; // the scene: 0, 0, width, height
  public double r; // rotation in degrees, clockwise
  public String []graphics=new String[0]; // image resource names from the scene file
  /**
   * Per-index cache of gid results, filled on first use.
   */
  private int [][][]decoded;
  private boolean dirty=true;

  public void i()
  {
  }

  public void ap()
  {
  }

  public void rd(DataInputStream di)
  {
  }

  public void handleEv(bob b,int num)
  {
  }

  public void handleSysEv(Event e)
  {
  }

  public void mouseEvent(Event e)
  {
  }

  public void renderPrep()
  {
  }

  public boolean isDirty()
  {
    return alwaysDirty||dirty;
  }

  public void makeDirty()
  {
    dirty=true;
  }

  void clean()
  {
    dirty=false;
  }

  /**
   * Makes the next frame redraw even if no bob is dirty.
   */
  public void addDirtToScene()
  {
    m.dirt=true;
  }

  /**
   * Each coordinate is cut toward zero, so {2.7, 3.9, 10.5, 4.2} gives the rectangle 2, 3, 10, 4.
   */
  public Rectangle tr()
  {
    return new Rectangle((int)tr[0],(int)tr[1],(int)tr[2],(int)tr[3]);
  }

  public Rectangle vr()
  {
    // Empty when the bob lies off the scene; drawing then touches no pixel.
    return tr().intersection(tsr);
  }

  public int []targetPixels()
  {
    return m.pixels;
  }

  public Resource get(String name)
  {
    return m.rm.get(name);
  }

  // {{width, height}, pixels, alpha (each pixel's top byte) or null}
  public int [][]gid(String name,boolean alpha)
  {
    // Decodes the named resource with GifDecoder and packs its size, pixels and, when asked, the
    // alpha bytes; a pixel 0xFF00FF00 gives alpha 255.
    GifDecoder d=new GifDecoder();
    d.read(get(name).is());
    PixelImage im=d.getImage();
    int []al=null;
    if (alpha)
    {
      al=new int[im.pixels.length];
      for (int i=0;i<al.length;i++)
      {
        al[i]=im.pixels[i]>>>24;
      }
    }
    return new int[][]{{im.width,im.height},im.pixels,al};
  }

  private int [][]graphic(int n)
  {
    // An index past the names yields null, so a bob with no graphics draws nothing through
    // apply(n).
    if (n>=graphics.length)
    {
      return null;
    }
    if (decoded==null)
    {
      decoded=new int[graphics.length][][];
    }
    if (decoded[n]==null)
    {
      decoded[n]=gid(graphics[n],true);
    }
    return decoded[n];
  }

  public int []pixels(int n)
  {
    return graphic(n)==null?null:graphic(n)[1];
  }

  public Rectangle getGr(int n)
  {
    return graphic(n)==null?null:new Rectangle(graphic(n)[0][0],graphic(n)[0][1]);
  }

  public void apply(int n)
  {
    if (graphic(n)!=null)
    {
      Rectangle g=getGr(n);
      // Draws graphic n at its own size at the bob's top-left corner, unturned, with its own
      // alpha.
      applyFast(pixels(n),g.width,g,graphic(n)[2],g.width,g);
    }
  }

  public void apply(int []src,int srcW,Rectangle srcRect,int []alpha,int alphaW,Rectangle alphaRect,boolean smooth)
  {
    apply(src,srcW,srcRect,alpha,alphaW,alphaRect,smooth,tr);
  }

  public void apply(int []src,int srcW,Rectangle srcRect,int []alpha,int alphaW,Rectangle alphaRect,boolean smooth,double []dst)
  {
    // Turns by the bob's current rotation r about the centre of dst.
    draw(src,srcW,srcRect,alpha,alphaW,alphaRect,smooth,dst,r);
  }

  public void applyFast(int []src,int srcW,Rectangle srcRect,int []alpha,int alphaW,Rectangle alphaRect)
  {
    // The destination keeps the source rectangle's size at the bob's truncated position, with no
    // rotation or smoothing.
    draw(src,srcW,srcRect,alpha,alphaW,alphaRect,false,new double[]{(int)tr[0],(int)tr[1],srcRect.width,srcRect.height},0);
  }

  // draws srcRect of src stretched over dst, turned by rot degrees about dst's centre,
  // blended by the alpha sampled the same way from alphaRect; only inside vr()
  private void draw(int []src,int srcW,Rectangle sr,int []alpha,int alphaW,Rectangle ar,boolean smooth,double []dst,double rot)
  {
    // Only pixels inside vr() are visited, so nothing is written outside the scene.
    Rectangle v=vr();
    int []target=targetPixels();
    double cx=dst[0]+dst[2]/2,cy=dst[1]+dst[3]/2;
    double cos=Math.cos(Math.toRadians(rot)),sin=Math.sin(Math.toRadians(rot));
    for (int y=v.y;y<v.y+v.height;y++)
    {
      for (int x=v.x;x<v.x+v.width;x++)
      {
        // where this pixel's centre lies in dst before the turn, 0..1 each way
        double dx=x+0.5-cx,dy=y+0.5-cy;
        // Turns the offset back and scales it to dst. With dst 0,0,10,10 and rot 0, pixel 5,5
        // gives u=w=0.55, which in a 2x2 source picks src[1+1*2]; at rot 90, pixel 2,2 gives
        // u=0.25, w=0.75, the source's lower left.
        double u=(dx*cos+dy*sin)/dst[2]+0.5,w=(dy*cos-dx*sin)/dst[3]+0.5;
        // Pixels outside the turned destination keep their colour.
        if (u<0||u>=1||w<0||w>=1)
        {
          continue;
        }
        int a=255;
        if (alpha!=null)
        {
          int ax=ar.x+(int)(u*ar.width),ay=ar.y+(int)(w*ar.height);
          // A sample past the row width or the array end skips the pixel; the alpha image is never
          // smoothed, and alpha 0 leaves the target as it was.
          if (ax>=alphaW||ax+ay*alphaW>=alpha.length)
          {
            continue;
          }
          a=alpha[ax+ay*alphaW]&0xFF;
        }
        double sx=sr.x+u*sr.width,sy=sr.y+w*sr.height;
        if ((int)sx>=srcW||(int)sx+(int)sy*srcW>=src.length)
        {
          continue;
        }
        // Smoothing shifts by half a pixel so that sample points line up with source pixel
        // centres.
        int c=smooth?bilinear(src,srcW,sx-0.5,sy-0.5):src[(int)sx+(int)sy*srcW];
        // The target is indexed with the scene's width, the layout of Scene's buffer.
        int i=x+y*tsr.width;
        target[i]=blend(c,target[i],a);
      }
    }
  }

  /**
   * Coordinates are clamped to the image, so edges repeat; each of the low three bytes is
   * interpolated and the result's top byte is 0. Example: sx 0.5, sy 0 mixes columns 0 and 1 of
   * row 0 half and half.
   */
  private static int bilinear(int []src,int srcW,double sx,double sy)
  {
    int h=src.length/srcW;
    int x0=Math.max(0,Math.min(srcW-1,(int)Math.floor(sx))),y0=Math.max(0,Math.min(h-1,(int)Math.floor(sy)));
    int x1=Math.min(srcW-1,x0+1),y1=Math.min(h-1,y0+1);
    double fx=Math.max(0,Math.min(1,sx-x0)),fy=Math.max(0,Math.min(1,sy-y0));
    int c=0;
    for (int s=0;s<24;s+=8)
    {
      double top=(src[x0+y0*srcW]>>s&0xFF)*(1-fx)+(src[x1+y0*srcW]>>s&0xFF)*fx;
      double bottom=(src[x0+y1*srcW]>>s&0xFF)*(1-fx)+(src[x1+y1*srcW]>>s&0xFF)*fx;
      c|=(int)Math.round(top*(1-fy)+bottom*fy)<<s;
    }
    return c;
  }

  /**
   * Mixes each colour byte with integer division: a=255 gives c, a=0 gives old, and a=128 with a c
   * byte of 255 over 0 gives 128; the top byte is dropped.
   */
  private static int blend(int c,int old,int a)
  {
    int result=0;
    for (int s=0;s<24;s+=8)
    {
      result|=((c>>s&0xFF)*a/255+(old>>s&0xFF)*(255-a)/255)<<s;
    }
    return result;
  }

  // sends arg to the target of each link whose source is this bob and whose event is event
  public void createEv(bob arg,int event)
  {
    m.send(this,arg,event);
  }

  /**
   * Wraps the number in a fresh bob10 outside the scene and sends it as the argument.
   */
  public void createNumberEv(double v,int event)
  {
    bob10 b=new bob10();
    b.value=v;
    createEv(b,event);
  }

  /**
   * Wraps the text in a fresh bob12 outside the scene and sends it as the argument.
   */
  public void createTextEv(String s,int event)
  {
    bob12 b=new bob12();
    b.value=s;
    createEv(b,event);
  }

  public void enableSysEv(int id)
  {
    // A second enable is ignored, so one sysEv call reaches a bob at most once.
    if (!m.sys[id].contains(this))
    {
      m.sys[id].addElement(this);
    }
  }

  public void disableSysEv(int id)
  {
    // Removing a bob that is not listening does nothing; during sysEv the change shows from the
    // next event because of the snapshot.
    m.sys[id].removeElement(this);
  }
}

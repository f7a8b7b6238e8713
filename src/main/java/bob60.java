import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.PixelGrabber;
import java.io.DataInputStream;

/**
 * Push button or checkbox with up to five visual states. Selecting a button deselects the buttons
 * listed in linkedIndices.
 */
public class bob60 extends bob
{
  private boolean textMode; // no image, just text

  // index to the images and colors.
  private int state=UP;
  private final static int UP=0;
  private final static int PUSHED=1;
  private final static int PUSH_OVER=2;
  private final static int PUSH_OUT=3;
  private final static int LOCKED_IN=4;

  // status of the button:
  private boolean hovered; // mouse is over the button
  private boolean selected; // already clicked.
  private boolean locked; // cannot be clicked.

  // text mode:
  private String caption;
  private int []selectedPixels;
  private int []selectedAlpha;
  private int []plainPixels;
  private int []plainAlpha;

  // image mode:
  private String imageNames[]=new String[5];
  private String overlayNames[]=new String[5];

  // cached values:
  private int width,height;

  private final static Color lightColor=new Color(0x00CCCCCC);
  private final static Color darkColor=new Color(0x00666666);
  private int []linkedIndices;

  private int [][]stateImages=new int[5][];
  private int [][]stateAlphas=new int[5][];

  public void i()
  {
    super.dc=false;
    // All cached state and check images are built at this size.
    width=tr().width;
    height=tr().height;
    alwaysDirty=false;
  }

  public void mouseEvent(Event e)
  {
    if (locked)
    {
      return;
    }
    // Selection happens on press, and release only repaints.
    if (e.id==Event.MOUSE_DOWN)
    {
      select(true);
    }
    else if (e.id==Event.MOUSE_UP)
    {
      makeDirty();
    }
    if (e.id==Event.MOUSE_ENTER)
    {
      // mouse over:
      hovered=true;
      makeDirty();
    }
    else if (e.id==Event.MOUSE_EXIT)
    {
      // mouse away:
      hovered=false;
      makeDirty();
    }
  }

  public void select(boolean value)
  {
    // Events fire only on a change: 1 when selected, 2 when deselected. Linked buttons are
    // deselected before this one reports. linkedIndices must already have been read by rd.
    if (value!=selected)
    {
      if (value)
      {
        // deselect those in my group!
        for (int i=0;i<linkedIndices.length;i++)
        {
          ((bob60)m.wobs[linkedIndices[i]]).select(false);
        }
      }
      createEv(null,value?1:2);
    }
    selected=value;
    makeDirty();
  }

  /**
   * Composes the base image and the optional overlay for a state once and caches the result. ap
   * passes the current state.
   */
  private void renderState(int st)
  {
    if (stateImages[st]==null)
    {
      int result[]=new int[width*height];
      int resultAlpha[]=new int[width*height];
      // this is one of the cached images, only built once
      int [][]d=gid(imageNames[st],true);
      int pa[]=d[1];
      int w=d[0][0];
      int h=d[0][1];
      int alpha[]=d[2];
      // center vertically
      int y1=(height-h)/2;
      blendPixels(result,resultAlpha,width,pa,alpha,w,0,y1);
      if (!overlayNames[st].equals(""))
      {
        // the overlay is placed right of the base image
        int x1=w;
        d=gid(overlayNames[st],true);
        pa=d[1];
        w=d[0][0];
        h=d[0][1];
        alpha=d[2];
        y1=(height-h)/2;
        blendPixels(result,resultAlpha,width,pa,alpha,w,x1,y1);
      }
      stateImages[state]=result;
      stateAlphas[state]=resultAlpha;
    }
  }

  private void updateState()
  {
    if (textMode)
      return; // text mode has no state images
    // locked either in: stateImages[4] or nothing.
    if (locked)
    {
      // check image:
      if (!imageNames[LOCKED_IN].equals(""))
      {
        // locked in has an image, use it:
        state=LOCKED_IN;
      }
      // When locked without a locked-in image, the state from before the lock is kept.
      return;
    }
    if (selected)
    {
      // Hover variants are used only when their image name is set. Otherwise the plain state image
      // is shown.
      if (hovered && !imageNames[PUSH_OUT].equals(""))
      {
        state=PUSH_OUT;
      }
      else
      {
        state=PUSHED;
      }
    }
    else
    {
      if (hovered && !imageNames[PUSH_OVER].equals(""))
      {
        state=PUSH_OVER;
      }
      else
      {
        state=UP;
      }
    }
  }
  
  /**
   * Draws the checkbox and caption on a solid blue background, which ap turns into transparent
   * pixels.
   */
  private int []createCheckImage(boolean pushed)
  {
    Image im=a.createImage(width,height);
    Graphics g=im.getGraphics();
    g.setColor(Color.blue);
    g.fillRect(0,0,width,height);
    int [] x={2,6,8,8,6,2,0,0,2};
    int [] y={0,0,2,6,8,8,6,2,0};
    // checkbox outline at 5,5, shadow one pixel up-left
    for(int i=0;i<x.length;i++)
    {
      // Moves the octagon outline to 5,5. The dark copy is then drawn one pixel up-left.
      x[i]+=5;
      y[i]+=5;
    }
    g.setColor(Color.white);
    g.drawPolyline(x,y,x.length);
    for(int i=0;i<x.length;i++)
    {
      x[i]--;
      y[i]--;
    }
    g.setColor(darkColor);
    g.drawPolyline(x,y,x.length);
    if (pushed)
    {
      // draw black thing
      g.setColor(Color.black);
      g.fillRect(6,7,5,3); // horizontal bar of the mark
      g.fillRect(7,6,3,5); // vertical bar of the mark
    }
    g.setFont(new Font("Dialog",Font.BOLD,12));
    FontMetrics fm=g.getFontMetrics();
    g.setColor(Color.black);
    int x1=18; // text starts right of the checkbox
    // Placing the baseline at 1 plus the ascent puts the top of the caption about one pixel below
    // the top edge.
    int y1=1+fm.getAscent();
    g.drawString(caption,x1,y1);
    g.dispose();
    int []result=new int[width*height];
    // If grabbing fails, pixels left at 0 show as opaque black, because ap makes only blue
    // transparent.
    PixelGrabber pg=new PixelGrabber(im,0,0,width,height,result,0,width);
    try
    {
      pg.grabPixels();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * Blends st/sa source-over onto pixels/alpha at x1,y1, clipped to both rectangles. Source rows
   * are w wide, and destination rows are width wide.
   */
  private void blendPixels(int [] pixels,int [] alpha,int width,int st[],int sa[],int w,int x1,int y1)
  {
    // add second onto first, as source over dest.
    // There is no alpha channel in the colors, black pixels are really
    // black pixels, not "non drawn" ones.
    // to know what is drawn, we keep our own opacity information/array.

    int h=st.length/w;
    int dh=pixels.length/width;
    // set an all 255 alpha array if none:
    if (sa==null)
    {
      sa=newFilledArray(w,h,255);
    }
    // draw only where source and dest overlap.
    int xstart=Math.max(0,-x1);
    int xend=Math.min(w,width-x1);
    int ystart=Math.max(0,-y1);
    int yend=Math.min(h,dh-y1);

    int ii;
    int si;
    int a1,a2,c1,c2;
    int ra;
    for (int y=ystart;y<yend;y++)
    {
      for (int x=xstart;x<xend;x++)
      {
        ii=(x+x1)+((y1+y)*width);
        c1=pixels[ii]&0x00FFFFFF;
        a1=alpha[ii]&0xFF;
        si=(x+(y*w));
        c2=st[si]&0x00FFFFFF;
        a2=sa[si]&0xFF;

        // Combined opacity: 128 over 128 gives 128+128-64 = 192.
        ra=(a1+a2)-((a1*a2)/255);
        if (ra==0)
          pixels[ii]=0;
        else // drawing an alpha over a possibly transparent area
        {
          // The weights a1*(255-a2)/ra and a2*255/ra add up to about 255. With a1 255 and a2 128
          // they are 127 and 128.
          if (a2==255)
            pixels[ii]=c2; // blend of color 2 over color 1 is color2 if a2=255
          else  
            pixels[ii]=colorAdd(colorAdjust(c1,a1*(255-a2)/ra), colorAdjust(c2,a2*255/ra));
        }
        alpha[ii]=ra;
      }
    }
  }

  private int []newFilledArray(int x,int y,int color)
  {
    int []d=new int[x*y];
    for (int i=0;i<d.length;i++)
      d[i]=color;
    return d;
  }

  public final static int colorAdd(int c1,int c2)
  {
    // add each color, saturating at 255 per channel:
    int m=((c1&0xFEFEFF)+(c2&0xFEFEFF));
    int m1=m&0x01010100;
    return (m1-(m1>>8))|m; // avoid value overflows.
  }

  public final static int colorAdjust(int c,int value)
  {
    // scale each channel by value/256
    int m1=((c&0xFF00FF)*value)&~0xFF00FF; // red and blue
    int m2=((c&0x00FF00)*value)&0xFF0000; // green
    return (m1|m2)>>>8;
  }

  public void ap()
  {
    updateState();
    if (textMode)
    {
      // Both check images are built together and dropped together when the caption changes.
      if (selectedPixels==null)
      {
        // Need new images.
        selectedPixels=createCheckImage(true);
        selectedAlpha=new int[selectedPixels.length];
        // set alpha.
        for(int i=0;i<selectedAlpha.length;i++)
        {
          // the blue background stays transparent
          if ((selectedPixels[i]&0x00FFFFFF)!=0xFF)
          {
            // Only the pure blue background (0x0000FF) keeps alpha 0. Everything else drawn is
            // opaque.
            selectedAlpha[i]=0xFF;
          }
        }
        plainPixels=createCheckImage(false);
        plainAlpha=new int[plainPixels.length];
        // set alpha.
        for(int i=0;i<plainAlpha.length;i++)
        {
          // the blue background stays transparent
          if ((plainPixels[i]&0x00FFFFFF)!=0xFF)
          {
            plainAlpha[i]=0xFF;
          }
        }
      }
      Rectangle r=new Rectangle(0,0,width,height);
      applyFast(selected?selectedPixels:plainPixels,
        width,r,
        selected?selectedAlpha:plainAlpha,width,r);
    }
    else
    {
      // now in image mode, render the things only if not already existing
      renderState(state);
      Rectangle r=new Rectangle(width,height);
      if (stateAlphas[state]==null && width==tr().width && height==tr().height)
      {
        // fast apply possible
        applyFast(stateImages[state],width,new Rectangle(0,0,width,height),null,0,null);
      }
      else
      {
        apply(stateImages[state],width,r,stateAlphas[state],width,r,false);
      }
    }
  }

  public void handleEv(bob b,int num)
  {
    if (num==1) // select command
    {
      select(true);
    }
    else if (num==3) // set label
    {
      caption=((bob12)b).value;
      // Dropping the cached images makes ap redraw them with the new caption.
      selectedPixels=null;
      makeDirty();
    }
    else if (num==4) // unlock
    {
      locked=false;
      makeDirty();
    }
    else if (num==5) // lock
    {
      // While locked, mouse input is ignored, but a select command still works.
      locked=true;
      makeDirty();
    }
    super.handleEv(b,num);
  }

  public void rd(DataInputStream di)
  {
    try
    {
      // Record order: the mode flag, then five image/overlay name pairs or a caption, then a short
      // count of linked button indices, then the initial selection.
      textMode=di.readBoolean();
      if (!textMode)
      {
        // image and overlay name for each of the 5 states
        for(int i=0;i<5;i++)
        {
          imageNames[i]=di.readUTF();
          overlayNames[i]=di.readUTF();
        }
      }
      else
      {
        caption=di.readUTF();
      }
      // read linked indices:
      linkedIndices=new int[di.readShort()];
      for(int i=0;i<linkedIndices.length;i++)
      {
        linkedIndices[i]=di.readShort();
      }
      // initial selection state
      selected=di.readBoolean();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}

import java.io.DataInputStream;

public class bob57 extends bob
{
  private int fillColor;
  
  public void i()
  {
    makeDirty();
    alwaysDirty=false; // opaque, can overwrite anything
  }
  
  public void ap()
  {
    // fills the visible rectangle with the fill color, using the
    // line offsets of the target pixels.
    int []pixels=targetPixels();
    int start,end;
    for (int y=vr().y;y<vr().y+vr().height;y++)
    {
      // Each target row is tsr.width pixels wide, so row y starts at y*tsr.width. Only the visible
      // rectangle is filled.
      int line=y*tsr.width;
      end=vr().x+vr().width+line;
      start=line+vr().x;
      for (int x=start;x<end;x++)
      {
        pixels[x]=fillColor;
      }
    }
    apply(0);
  }
  
  public void rd(DataInputStream di)
  {
    try
    {
      fillColor=di.readInt();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
  public void handleEv(bob b,int num)
  {
    if (num==1) // color switch command
    {
      // Only marks the object dirty. The new color is painted by the next ap.
      fillColor=((bob14)b).color;
      makeDirty();
    }
    super.handleEv(b,num);
  }
}

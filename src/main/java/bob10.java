/*
 * Carries one double from its scene record, left 0 if the read fails, and is passed on as the
 * argument of its event 1 links.
 */
import java.io.DataInputStream;

public class bob10 extends bob
{
  public double value;

  public void rd(DataInputStream di)
  {
    try
    {
      value=di.readDouble();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public void handleEv(bob b,int num)
  {
    createEv(this,1); // any event sends this value on
  }
}

/*
 * Carries one string from its scene record, left null if the read fails, and is passed on as the
 * argument of its event 1 links.
 */
import java.io.DataInputStream;

public class bob12 extends bob
{
  public String value;

  public void rd(DataInputStream di)
  {
    try
    {
      value=di.readUTF();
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

/*
 * Reads a URL and a target name, in that order, from the data stream. Command 1 resolves the URL
 * against the document base from a and shows it in target, printing any failure. Command 2 takes
 * the URL from the sending bob12.
 */
import java.io.DataInputStream;
import java.net.URL;

public class bob52 extends bob
{
  public String url;
  public String target;

  public void rd(DataInputStream di)
  {
    try
    {
      url=di.readUTF();
      target=di.readUTF();
    }
    catch (Exception e)
    {
    }
  }

  public void handleEv(bob b,int num)
  {
    if (num==1) // go command
    {
      try
      {
        URL u=new URL(a.getDocumentBase(),url);
        a.showDocument(u,target);
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }
    else if (num==2)
    {
      url=((bob12)b).value;
    }
  }
}

import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

public class ResourceManager
{
  public Hashtable resources=new Hashtable(); // name -> Resource; fetched ones under "ext:"+name
  private Player a;

  public ResourceManager(Player a)
  {
    this.a=a;
  }

  public Resource get(String name)
  {
    Resource r=(Resource)resources.get(name);
    if (r==null)
    {
      // Embedded names are looked up first, so they win over a fetched file of the same name.
      r=(Resource)resources.get("ext:"+name);
    }
    if (r==null)
    {
      // not embedded: fetch it once from the document base
      try
      {
        InputStream in=new URL(a.getDocumentBase(),name).openStream();
        r=new Resource(in.readAllBytes());
        in.close();
        // Only successful fetches are cached; a failed name is fetched again on every call.
        resources.put("ext:"+name,r);
      }
      catch (Exception e)
      {
        // A missing resource gives null, which callers must allow for.
        return null;
      }
    }
    return r;
  }
}

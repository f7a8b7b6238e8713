/*
 * Keeps a resource's bytes; each is() call opens a new stream from the start.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class Resource
{
  public byte []data;

  public Resource(byte []data)
  {
    this.data=data;
  }

  public InputStream is()
  {
    return new ByteArrayInputStream(data);
  }
}

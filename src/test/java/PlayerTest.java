/*
 * Builds scenes with the Host fixture, plays them, and checks two things: a fill stops at the
 * scene edge, and a named resource is read from the Host directory only once.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

public class PlayerTest
{
  @Test
  public void startPlaysAFillClippedAtTheSceneEdge() throws Exception
  {
    Host h=new Host();
    h.scene(20,10,0x112233);
    h.out.writeShort(1);
    h.bob(57,15,2,10,5).writeInt(0xFF0000);
    Player p=h.play();
    p.m.frame(0);
    int[] px=p.m.pixels;
    assertEquals(0xFF0000,px[15+2*20]&0xFFFFFF);
    // Pixels are row-major at x+y*20, so this is the last column of row 6, where the fill is cut.
    assertEquals(0xFF0000,px[19+6*20]&0xFFFFFF);
    assertEquals(0x112233,px[14+2*20]&0xFFFFFF);
    assertEquals(0x112233,px[15+7*20]&0xFFFFFF);
    assertEquals(0x112233,px[0]&0xFFFFFF);
  }

  @Test
  public void anExternalResourceIsFetchedOnceFromTheDocumentBase() throws Exception
  {
    Host h=new Host();
    h.scene(4,4,0);
    h.out.writeShort(0);
    Player p=h.play();
    File f=new File(h.dir,"out.gif");
    byte[] gif=Host.gif(2,2,0xFF0000);
    Files.write(f.toPath(),gif);
    assertEquals(gif.length,p.m.rm.get("out.gif").data.length);
    f.delete();
    // The file is already deleted, so an unchanged length shows the first read was kept.
    assertEquals(gif.length,p.m.rm.get("out.gif").data.length);
    assertEquals(null,p.m.rm.get("missing.gif"));
  }
}

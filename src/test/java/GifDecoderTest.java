/*
 * Checks GifDecoder on GIFs built by Host: interlaced row order, disposal to background under a
 * transparent frame with its delay, and the error status for a malformed stream.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import org.junit.Test;

public class GifDecoderTest
{
  private static GifDecoder read(byte[] gif)
  {
    GifDecoder d=new GifDecoder();
    assertEquals(GifDecoder.STATUS_OK,d.read(new ByteArrayInputStream(gif)));
    return d;
  }

  @Test
  public void interlacedRowsLandInTheirPlaces() throws Exception
  {
    // Row y is all palette index y with grey level y+1, so eleven rows cover every interlace pass;
    // decoded pixels are opaque ARGB.
    int[] palette=new int[16];
    byte[] rows=new byte[2*11];
    for (int y=0;y<11;y++)
    {
      palette[y]=0x010101*(y+1);
      rows[2*y]=rows[2*y+1]=(byte)y;
    }
    GifDecoder d=read(Host.gif(2,palette,0,"none",false,true,rows));
    for (int y=0;y<11;y++)
    {
      assertEquals(0xFF000000|palette[y],d.getFrame(0).pixels[2*y+1]);
    }
  }

  @Test
  public void disposalToBackgroundClearsTheFrameUnderATransparentOne() throws Exception
  {
    byte[] second=new byte[4];
    second[3]=2;
    // Frame 0 is all red with restore-to-background disposal; frame 1 is transparent except green
    // pixel 3, so its pixel 0 must come out 0, not red.
    GifDecoder d=read(Host.gif(2,new int[]{0,0xFF0000,0x00FF00,0},70,"restoreToBackgroundColor",true,false,Host.filled(4,1),second));
    assertEquals(2,d.getFrameCount());
    assertEquals(70,d.getDelay(1));
    assertEquals(0xFFFF0000,d.getFrame(0).pixels[0]);
    assertEquals(0,d.getFrame(1).pixels[0]);
    assertEquals(0xFF00FF00,d.getFrame(1).pixels[3]);
  }

  @Test
  public void tooLargeCodeSizeIsAFormatError()
  {
    byte[] gif={'G','I','F','8','9','a',1,0,1,0,(byte)0x80,0,0, 0,0,0,-1,-1,-1,
      0x2C,0,0,0,0,1,0,1,0,0, 13,1,0,0, 0x3B};
    // read must report the error as a status rather than throw.
    assertEquals(GifDecoder.STATUS_FORMAT_ERROR,new GifDecoder().read(new ByteArrayInputStream(gif)));
  }
}

/*
 * Checks the animation bob, type 63, against the scene buffer: each case builds a 40x40 grey scene
 * with a bob63 and a recorder bob999 linked to its events 1 and 2, drives frames at chosen clock
 * readings, then reads pixels and the recorder's log. The cases cover play, loop and reverse modes
 * with their events, go-to-frame clamping, the four fit modes, rotation, a mask graphic and an
 * image named by an applet parameter.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Test;

public class AnimationTest
{
  /**
   * Index 0 black, 1 red, 2 green, 3 blue.
   */
  static final int[] PALETTE={0,0xFF0000,0x00FF00,0x0000FF};
  // three 2x2 frames, red, green, blue, 100 ms each
  static final byte[] RGB=gif(Host.filled(4,1),Host.filled(4,2),Host.filled(4,3));

  static byte[] gif(byte[]... frames)
  {
    // The checked exception is wrapped so the helper can fill a static field.
    try
    {
      return Host.gif(2,PALETTE,100,"none",false,false,frames);
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  // bob 0 a bob63 at rect showing "a.gif", bob 1 a recorder of its events
  static Player anim(Host h,byte[] gif,double[] rect,int fit,float rotation,String prop,int state,String... graphics) throws Exception
  {
    h.scene(40,40,0x808080,"a.gif",gif);
    h.out.writeShort(2);
    // After the common fields the bob63 record holds the image name, a fit byte, a false flag, a
    // property name, the rotation as a float and a starting state.
    h.bob(63,rect[0],rect[1],rect[2],rect[3],graphics).writeUTF("a.gif");
    h.out.write(fit);
    h.out.writeBoolean(false);
    h.out.writeUTF(prop);
    h.out.writeFloat(rotation);
    h.out.writeShort(state);
    h.bob(999,0,0,0,0);
    // Bob 0's events 1 and 2 go to the recorder's inputs 1 and 2; the first frame at clock 0 sets
    // the scene's time zero.
    Player p=h.play(0,1,1,1, 0,2,1,2);
    p.m.frame(0);
    return p;
  }

  static Player anim(int state) throws Exception
  {
    return anim(new Host(),RGB,new double[]{0,0,10,10},1,0,"",state);
  }

  static int at(Player p,int x,int y)
  {
    // Keeps only the RGB bytes, the part the 24-bit colour model shows.
    return p.m.pixels[x+y*40]&0xFFFFFF;
  }

  static int[] shown(Player p,long... times)
  {
    int[] c=new int[times.length];
    for (int i=0;i<times.length;i++)
    {
      p.m.frame(times[i]);
      c[i]=at(p,5,5);
    }
    return c;
  }

  static bob10 number(double v)
  {
    bob10 b=new bob10();
    b.value=v;
    return b;
  }

  @Test
  public void playShowsEachFrameForItsDelayThenStopsOnTheLastWithTheEndEvent() throws Exception
  {
    Player p=anim(1);
    assertEquals(0xFF0000,at(p,5,5));
    // With 100 ms frames the colour changes at 100 and 200 ms and stays blue; the log expects
    // frame events on input 2 with indices 0, 1 and 2, then an end event on input 1 with no
    // argument.
    assertArrayEquals(new int[]{0xFF0000,0x00FF00,0x00FF00,0x0000FF,0x0000FF,0x0000FF},shown(p,50,101,150,202,303,404));
    assertEquals(Arrays.asList("2:0.0","2:1.0","2:2.0","1:null"),bob999.log);
  }

  @Test
  public void loopAndBackWrapAroundAndBackAndResetEndOnTheFirstFrame() throws Exception
  {
    Player p=anim(2);
    // State 2 loops: 101 shows green, 202 blue, 303 red again.
    assertArrayEquals(new int[]{0x00FF00,0x0000FF,0xFF0000},shown(p,101,202,303));
    p=anim(0);
    // Input 5 plays backwards from the first frame, wrapping round to blue.
    p.m.wobs[0].handleEv(null,5);
    assertArrayEquals(new int[]{0x0000FF,0x00FF00,0xFF0000,0x0000FF},shown(p,1,102,203,304));
    // Input 6 jumps to the first frame and holds it, logging an end event and then frame 0.
    p.m.wobs[0].handleEv(null,6);
    assertArrayEquals(new int[]{0xFF0000,0xFF0000},shown(p,305,500));
    assertEquals(Arrays.asList("1:null","2:0.0"),bob999.log.subList(bob999.log.size()-2,bob999.log.size()));
    p=anim(0);
    // Input 4 plays backwards once and stops on the first frame with an end event.
    p.m.wobs[0].handleEv(null,4);
    assertArrayEquals(new int[]{0x0000FF,0x00FF00,0xFF0000,0xFF0000,0xFF0000},shown(p,1,102,203,304,400));
    assertEquals("1:null",bob999.log.get(bob999.log.size()-1));
  }

  @Test
  public void goToFrameIsClampedToTheFrames() throws Exception
  {
    Player p=anim(0);
    // Input 8 takes a bob10 number; 99 clamps to the last frame and -5 to the first.
    p.m.wobs[0].handleEv(number(99),8);
    assertArrayEquals(new int[]{0x0000FF},shown(p,10));
    p.m.wobs[0].handleEv(number(-5),8);
    assertArrayEquals(new int[]{0xFF0000},shown(p,20));
  }

  // the box of the scene's pixels in the image's colour
  static Rectangle drawn(int fit,double... rect) throws Exception
  {
    // The image is a 4x2 red GIF, so the box shows how that size is fitted into rect.
    Player p=anim(new Host(),Host.gif(4,2,0xFF0000),rect,fit,0,"",0);
    Rectangle box=null;
    for (int y=0;y<40;y++)
    {
      for (int x=0;x<40;x++)
      {
        if (at(p,x,y)==0xFF0000)
        {
          box=box==null?new Rectangle(x,y,1,1):box.union(new Rectangle(x,y,1,1));
        }
      }
    }
    return box;
  }

  @Test
  public void fitModesPlaceTheImage() throws Exception
  {
    // Fit 0 scales by min(20/4, 20/2)=5 to 20x10 and centres it, so y is 10+(20-10)/2=15; in a
    // 20x4 rect the scale is 2, giving 8x4 at x 16. Fit 1 stretches over the whole rect, fit 2
    // keeps 4x2 centred in 20x20 but gives 2x1 in a 2x1 rect, and fit 3 puts 4x2 at the top left.
    assertEquals(new Rectangle(10,15,20,10),drawn(0,10,10,20,20));
    assertEquals(new Rectangle(16,10,8,4),drawn(0,10,10,20,4));
    assertEquals(new Rectangle(10,10,20,20),drawn(1,10,10,20,20));
    assertEquals(new Rectangle(18,19,4,2),drawn(2,10,10,20,20));
    assertEquals(new Rectangle(10,10,2,1),drawn(2,10,10,2,1));
    assertEquals(new Rectangle(10,10,4,2),drawn(3,10,10,20,20));
  }

  @Test
  public void aQuarterTurnPutsTheLeftSideOnTop() throws Exception
  {
    // Left column red, right column green; after a 90 degree turn red must lie on top and green
    // below.
    byte[] leftRight={1,2,1,2};
    Player p=anim(new Host(),gif(leftRight),new double[]{0,0,10,10},1,90,"",0);
    assertEquals(0xFF0000,at(p,2,2));
    assertEquals(0xFF0000,at(p,8,2));
    assertEquals(0x00FF00,at(p,2,8));
    assertEquals(0x00FF00,at(p,8,8));
  }

  @Test
  public void graphicZeroIsTheAlphaMask() throws Exception
  {
    Host h=new Host();
    // A 2x1 mask, white left and black right, served from the document base rather than embedded,
    // named as the bob's graphic 0.
    Files.write(new File(h.dir,"m.gif").toPath(),Host.gif(2,new int[]{0,0xFFFFFF},0,"none",false,false,new byte[]{1,0}));
    Player p=anim(h,RGB,new double[]{0,0,10,10},1,0,"",0,"m.gif");
    // The animation shows through the white half and the grey background stays under the black
    // half.
    assertEquals(0xFF0000,at(p,2,5));
    assertEquals(0x808080,at(p,8,5));
  }

  @Test
  public void thePropertyNamesAnImageFetchedFromTheDocumentBase() throws Exception
  {
    Host h=new Host();
    // Parameter pic names b.gif, which is fetched from the document base and shown in place of
    // a.gif.
    h.params.put("pic","b.gif");
    Files.write(new File(h.dir,"b.gif").toPath(),Host.gif(2,2,0x00FFFF));
    Player p=anim(h,RGB,new double[]{0,0,10,10},1,0,"pic",0);
    assertEquals(0x00FFFF,at(p,5,5));
  }
}

/*
 * Checks the timer (type 201), link-opening (type 52) and fill (type 57) bobs by wiring them to a
 * checkbox and a recorder and driving frames by hand.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import org.junit.Test;

public class EventsTest
{
  // bob 0 a checkbox whose press starts bob 1, a timer, whose ticks go to bob 2, a recorder
  private Player timer(double intervalMs,int... moreLinks) throws Exception
  {
    Host h=new Host();
    h.scene(100,100,0);
    h.out.writeShort(3);
    h.checkbox(0,0,50,20,"go");
    h.bob(201,0,0,0,0).writeDouble(intervalMs);
    h.bob(999,0,0,0,0);
    // Eleven links of four: slot 0 sends the checkbox's press to the timer's input 1, and slots 1
    // to 10 send timer event k to recorder input k; extra links follow.
    int[] links=new int[44+moreLinks.length];
    for (int k=1;k<=10;k++)
    {
      System.arraycopy(new int[]{1,k,2,k},0,links,k*4,4);
    }
    System.arraycopy(new int[]{0,1,1,1},0,links,0,4);
    System.arraycopy(moreLinks,0,links,44,moreLinks.length);
    Player p=h.play(links);
    // The first frame fixes time zero at clock 1000, and the press then starts the timer at ft 0.
    p.m.frame(1000);
    Host.press(p,5,5);
    return p;
  }

  @Test
  public void timerTicksAtItsIntervalAndEndsAfterTheTenth() throws Exception
  {
    Player p=timer(100);
    // Starting logs event 1 with value 0 at once; at 1099 the first tick, due at 100, has not
    // come.
    assertEquals(Arrays.asList("1:0.0"),bob999.log);
    p.m.frame(1099);
    assertEquals(1,bob999.log.size());
    p.m.frame(1300);
    // One frame at 1300 catches up three ticks, events 2 to 4 with values 1 to 3.
    assertEquals(Arrays.asList("1:0.0","2:1.0","3:2.0","4:3.0"),bob999.log);
    p.m.frame(5000);
    assertEquals("10:9.0",bob999.log.get(9));
    assertEquals(10,bob999.log.size());
    // After event 10 the timer no longer listens to frame ticks.
    assertFalse(p.m.sys[0].contains(p.m.wobs[1]));
  }

  @Test
  public void aStartFromInsideATickRestartsTheTimerAtOnce() throws Exception
  {
    Player p=timer(100,1,2,1,1); // tick 2 starts the timer again
    p.m.frame(1100);
    // Tick 2 restarts the timer within the same frame, so its start event is logged right after,
    // and the next tick is due 100 ms later at 1200, not at 1150.
    assertEquals(Arrays.asList("1:0.0","2:1.0","1:0.0"),bob999.log);
    p.m.frame(1150);
    p.m.frame(1200);
    assertEquals(Arrays.asList("1:0.0","2:1.0","1:0.0","2:1.0","1:0.0"),bob999.log);
  }

  @Test
  public void linkOpensTheUrlItWasGivenInItsTarget() throws Exception
  {
    Host h=new Host();
    h.scene(100,100,0);
    h.out.writeShort(3);
    h.checkbox(0,0,50,20,"go");
    h.bob(12,0,0,0,0).writeUTF("other.html");
    h.bob(52,0,0,0,0).writeUTF("page.html");
    h.out.writeUTF("_blank");
    // Link order matters: bob12 first passes other.html to the link bob's input 2, then the same
    // press reaches its input 1, which opens that page resolved against the document base.
    Player p=h.play(0,1,1,1, 1,1,2,2, 0,1,2,1);
    Host.press(p,5,5);
    assertEquals(Arrays.asList(h.dir.toURI()+"other.html _blank"),h.shown);
  }

  @Test
  public void fillTakesItsNewColourOnTheNextFrame() throws Exception
  {
    Host h=new Host();
    h.scene(100,100,0);
    h.out.writeShort(3);
    h.bob(57,0,50,100,50).writeInt(0x0000FF);
    h.checkbox(0,0,50,20,"go");
    h.bob(14,0,0,0,0).writeInt(0x00FF00);
    // The checkbox drives bob14, whose event 1 gives the fill at index 0 its green colour on input
    // 1.
    Player p=h.play(1,1,2,1, 2,1,0,1);
    p.m.frame(0);
    assertEquals(0x0000FF,p.m.pixels[60*100]&0xFFFFFF);
    Host.press(p,5,5);
    p.m.frame(40);
    // Point 0,60 lies in the fill; it turns green once the next frame runs.
    assertEquals(0x00FF00,p.m.pixels[60*100]&0xFFFFFF);
  }
}

/*
 * Checks image buttons, bob type 60, through real AWT mouse events and row 5 of the scene:
 * selection within a group and its events, the hover image, locking, and a checkbox-mode button's
 * mark.
 */
import static org.junit.Assert.assertEquals;

import java.awt.event.MouseEvent;
import java.util.Arrays;
import org.junit.Test;

public class ButtonTest
{
  // bob 0 and bob 1 image buttons in one group at (0,0) and (20,0), bob 1 selected;
  // bob 2 records bob 0's event 1 and bob 1's event 2
  static Player buttons() throws Exception
  {
    Host h=new Host();
    h.scene(40,20,0x808080,"up",Host.gif(10,10,0xFF0000),"pushed",Host.gif(10,10,0x00FF00),"over",Host.gif(10,10,0x0000FF),"locked",Host.gif(10,10,0xFFFF00));
    h.out.writeShort(3);
    for (int i=0;i<2;i++)
    {
      // Image-mode record: a false checkbox flag, five image and text pairs in the order up,
      // pushed, over, an empty one, locked, then one group mate, the other button, and the
      // selected flag.
      h.bob(60,20*i,0,10,10).writeBoolean(false);
      for (String image:new String[]{"up","pushed","over","","locked"})
      {
        h.out.writeUTF(image);
        h.out.writeUTF("");
      }
      h.out.writeShort(1);
      h.out.writeShort(1-i);
      h.out.writeBoolean(i==1);
    }
    h.bob(999,0,0,0,0);
    Player p=h.play(0,1,2,1, 1,2,2,2);
    p.m.frame(0);
    return p;
  }

  static int at(Player p,int x)
  {
    // Row 5 crosses the middle of both 10x10 buttons.
    return p.m.pixels[x+5*40]&0xFFFFFF;
  }

  @Test
  public void aPressSelectsTheButtonAndDeselectsItsGroupMate() throws Exception
  {
    Player p=buttons();
    assertEquals(0xFF0000,at(p,5));
    assertEquals(0x00FF00,at(p,25));
    Host.press(p,5,5);
    p.m.frame(40);
    // The mate's deselect event is logged before the pressed button's own event, and the images
    // swap on the next frame.
    assertEquals(Arrays.asList("2:null","1:null"),bob999.log);
    assertEquals(0x00FF00,at(p,5));
    assertEquals(0xFF0000,at(p,25));
  }

  @Test
  public void hoverShowsThePushOverImage() throws Exception
  {
    Player p=buttons();
    // A move over bob 0 makes the scene send it an enter; moving to x 15, between the buttons,
    // sends it an exit.
    p.dispatchEvent(new MouseEvent(p,MouseEvent.MOUSE_MOVED,0,0,5,5,0,false));
    p.m.frame(40);
    assertEquals(0x0000FF,at(p,5));
    p.dispatchEvent(new MouseEvent(p,MouseEvent.MOUSE_MOVED,0,0,15,5,0,false));
    p.m.frame(80);
    assertEquals(0xFF0000,at(p,5));
  }

  @Test
  public void aLockedButtonShowsItsLockedImageAndIgnoresPresses() throws Exception
  {
    Player p=buttons();
    // Input 5 locks bob 0 and input 4 unlocks it; once unlocked, a press is logged at once, with
    // no frame needed.
    p.m.wobs[0].handleEv(null,5);
    Host.press(p,5,5);
    p.m.frame(40);
    assertEquals(0xFFFF00,at(p,5));
    assertEquals(0,bob999.log.size());
    p.m.wobs[0].handleEv(null,4);
    Host.press(p,5,5);
    assertEquals(Arrays.asList("2:null","1:null"),bob999.log);
  }

  @Test
  public void aCheckedCheckboxShowsItsMark() throws Exception
  {
    Host h=new Host();
    h.scene(60,20,0x808080);
    h.out.writeShort(1);
    h.checkbox(0,0,60,20,"check");
    Player p=h.play();
    p.m.frame(0);
    // Point 8,8 is grey before the press and black after it, where the mark is drawn.
    assertEquals(0x808080,p.m.pixels[8+8*60]&0xFFFFFF);
    Host.press(p,30,10);
    p.m.frame(40);
    assertEquals(0,p.m.pixels[8+8*60]&0xFFFFFF);
  }
}

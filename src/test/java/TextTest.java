/*
 * Renders text bobs with either a hand-packed bitmap font or a system font file, then checks which
 * pixels of a 20-wide scene are blue. Covers wrapping, alignment, appended and deleted characters,
 * and text taken from a parameter.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextTest
{
  static final int W=20;

  static String bits(int value,int n)
  {
    // Setting bit n keeps at least n+1 digits, so the last n digits are the value zero-padded; for
    // example bits(4,6) turns 68 into 1000100 and returns 000100.
    String s=Integer.toBinaryString(value|1<<n);
    return s.substring(s.length()-n);
  }

  // a "(wff)" font: box 4x4, advance 4; 'A' 3x4 with the top row 1 0 0, the rest set; ' ' blank
  static byte[] wff()
  {
    String s="000"+bits(4,10)+bits(4,10)+bits(0,11)+bits(0,11)+bits(2,15)
      +bits('A',16)+bits(3,6)+bits(4,6)+bits(0,7)+bits(0,7)+bits(4,8)+"100111111111"
      +bits(' ',16)+bits(0,6)+bits(0,6)+bits(0,7)+bits(0,7)+bits(4,8);
    // Rounds up to whole bytes, and any unused trailing bits stay zero.
    byte[] b=new byte[(s.length()+7)/8];
    for (int i=0;i<s.length();i++)
    {
      // Packs bits most significant first; for example i=9 sets 0x40 in byte 1.
      b[i/8]|=(s.charAt(i)-'0')<<(7-i%8);
    }
    return b;
  }

  // bob 0 a text in a box of width w, height 10, in blue; bob 1 a recorder of its event 1
  static Player text(Host h,String font,byte[] fontFile,int alignment,String text,String prop,int w) throws Exception
  {
    h.scene(W,12,0x808080,font,fontFile);
    h.out.writeShort(2);
    h.bob(94,0,0,w,10).writeBoolean(false);
    h.out.writeInt(alignment);
    h.out.writeInt(0x0000FF);
    h.out.writeUTF(text);
    h.out.writeUTF(font);
    h.out.writeUTF(prop);
    h.bob(999,0,0,0,0);
    Player p=h.play(0,1,1,1);
    p.m.frame(0);
    return p;
  }

  static Player text(int alignment,String text,int w) throws Exception
  {
    return text(new Host(),"f(wff)",wff(),alignment,text,"",w);
  }

  static boolean inked(Player p,int x,int y)
  {
    return (p.m.pixels[x+y*W]&0xFFFFFF)==0x0000FF;
  }

  // the glyph 'A' has its top-left corner at x,y
  static void assertA(Player p,int x,int y)
  {
    assertTrue(inked(p,x,y));
    assertTrue(!inked(p,x+1,y));
    // The bottom row is fully set, but the glyph is 3 wide within a 4-pixel advance, so column 3
    // stays clear.
    assertTrue(inked(p,x+2,y+3));
    assertTrue(!inked(p,x+3,y+3));
  }

  @Test
  public void glyphBitsLandInTheBoxInTheColour() throws Exception
  {
    Player p=text(1,"A A",W);
    assertA(p,0,0);
    assertA(p,8,0);
    assertTrue(!inked(p,4,3));
  }

  @Test
  public void linesWrapAtASpaceAndCutAWordLongerThanTheBox() throws Exception
  {
    Player p=text(1,"AA AA",10);
    // The box fits two 4-wide glyphs (8 of 10 pixels), so the line breaks at the space and the
    // second line starts 4 pixels lower.
    assertA(p,4,0);
    assertA(p,4,4);
    assertTrue(!inked(p,8,0)&&!inked(p,8,4));
    p=text(1,"AAAA",10);
    assertA(p,4,0);
    assertA(p,4,4);
    assertTrue(!inked(p,8,0));
    p=text(1,"A",2); // the glyph's right column cut at every row
    assertTrue(inked(p,0,4)&&!inked(p,1,4)&&inked(p,0,5)&&inked(p,1,5));
  }

  @Test
  public void rightAndBottomAlignment() throws Exception
  {
    // Right and bottom alignment in a 10x10 box put the 4x4 glyph at 10-4=6 on both axes.
    assertA(text(2|16,"A",10),6,6);
  }

  @Test
  public void appendAddsAndBackspaceDeletesTheLastCharacter() throws Exception
  {
    Player p=text(1,"A",W);
    bob12 v=new bob12();
    v.value="A";
    p.m.wobs[0].handleEv(v,3);
    p.m.frame(40);
    assertA(p,4,0);
    v.value="\b";
    p.m.wobs[0].handleEv(v,3);
    p.m.wobs[0].handleEv(null,2);
    p.m.frame(80);
    assertTrue(!inked(p,4,3));
    // The log is static, so it holds every event the recorder bob logged during the run.
    assertEquals("[1:A]",bob999.log.toString());
  }

  @Test
  public void theTextComesFromThePropertyItNames() throws Exception
  {
    Host h=new Host();
    h.params.put("msg","AA");
    // The drawn text is the parameter's AA rather than the literal A, because a second glyph
    // appears at x=4.
    assertA(text(h,"f(wff)",wff(),1,"A","msg",W),4,0);
  }

  @Test
  public void aTextFontFileDrawsWithTheSystemFont() throws Exception
  {
    Player p=text(new Host(),"font.txt","Dialog\n1\n12\n".getBytes(),1,"II","",W);
    int ink=0;
    for (int i=0;i<W*10;i++)
    {
      ink+=inked(p,i%W,i/W)?1:0;
    }
    assertTrue(ink>5);
  }
}

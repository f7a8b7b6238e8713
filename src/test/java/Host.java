/*
 * Builds scene files byte for byte in the layout Scene's constructor reads, writes them into a
 * fresh temporary folder and starts a Player on them with a stub whose document base is that
 * folder. One proxy serves as stub and applet context, answers parameters from params and records
 * showDocument calls. Tests then call frame and press themselves, since the applet's thread is
 * never started. gif makes indexed GIFs with ImageIO, both for embedded resources and for decoder
 * checks.
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

// plays the host's part for the tests: writes a scene file, serves the folder as the
// document base, gives the applet its parameters and a displayable Frame
class Host
{
  final File dir;
  /**
   * Applet parameters; scene points at the file play writes.
   */
  final Map<String,String> params=new HashMap<>();
  final List<String> shown=new ArrayList<>(); // showDocument calls: url + " " + target
  final ByteArrayOutputStream bytes=new ByteArrayOutputStream();
  /**
   * Everything written here, in order, becomes the scene file.
   */
  final DataOutputStream out=new DataOutputStream(bytes);

  Host() throws IOException
  {
    dir=Files.createTempDirectory("scene").toFile();
    params.put("scene","test.scene");
  }

  // header and embedded resources: name, byte[] pairs
  DataOutputStream scene(int w,int h,int background,Object... resources) throws IOException
  {
    out.writeInt(w);
    out.writeInt(h);
    out.writeInt(background);
    // Arguments alternate name and bytes; the count written is half their number.
    out.writeShort(resources.length/2);
    for (int i=0;i<resources.length;i+=2)
    {
      byte[] data=(byte[])resources[i+1];
      out.writeUTF((String)resources[i]);
      out.writeInt(data.length);
      out.write(data);
    }
    return out;
  }

  /**
   * Writes the fields every bob record shares, type, rectangle and graphics names, and returns out
   * so the caller appends the type's own fields.
   */
  DataOutputStream bob(int type,double x,double y,double w,double h,String... graphics) throws IOException
  {
    out.writeShort(type);
    out.writeDouble(x);
    out.writeDouble(y);
    out.writeDouble(w);
    out.writeDouble(h);
    out.writeShort(graphics.length);
    for (String g:graphics)
    {
      out.writeUTF(g);
    }
    return out;
  }

  // links: source, event, target, input, ...
  Player play(int... links) throws Exception
  {
    // Writes the link count and the flat list, then the whole file to disk.
    out.writeShort(links.length/4);
    for (int l:links)
    {
      out.writeShort(l);
    }
    Files.write(new File(dir,"test.scene").toPath(),bytes.toByteArray());
    Player p=new Player();
    // getAppletContext returns the proxy itself, so Player.showDocument lands in shown; any other
    // method returns null.
    p.setStub((AppletStub)Proxy.newProxyInstance(Host.class.getClassLoader(),new Class[]{AppletStub.class,AppletContext.class},(proxy,method,args)->
    {
      switch (method.getName())
      {
        case "getDocumentBase": case "getCodeBase": return dir.toURI().toURL();
        case "getParameter": return params.get(args[0]);
        case "getAppletContext": return proxy;
        case "showDocument": shown.add(args[0]+" "+args[1]); return null;
        case "isActive": return true;
        default: return null;
      }
    }));
    // The recorder's log is static, so it is cleared here to start each scene empty.
    bob999.log.clear();
    Frame f=new Frame();
    f.add(p);
    f.setSize(300,300);
    f.addNotify();
    // start is not called, so system event 1 never fires and no animation thread runs; callers
    // pass their own clock readings to frame.
    p.init();
    return p;
  }

  // a checkbox-mode button: caption, group, selected
  DataOutputStream checkbox(double x,double y,double w,double h,String caption,int... group) throws IOException
  {
    // Checkbox-mode record: a true flag, the caption, the group size and member indices, then
    // selected false.
    bob(60,x,y,w,h).writeBoolean(true);
    out.writeUTF(caption);
    out.writeShort(group.length);
    for (int g:group)
    {
      out.writeShort(g);
    }
    out.writeBoolean(false);
    return out;
  }

  static void press(Player p,int x,int y)
  {
    // dispatchEvent runs synchronously, and AWT hands the press to Player.handleEvent as an
    // old-style MOUSE_DOWN.
    p.dispatchEvent(new MouseEvent(p,MouseEvent.MOUSE_PRESSED,0,0,x,y,1,false,MouseEvent.BUTTON1));
  }

  // a GIF of w-wide frames of palette indices, each with the delay, disposal method
  // ("none", "restoreToBackgroundColor") and, when transparent, index 0 transparent
  static byte[] gif(int w,int[] palette,int delayMs,String disposal,boolean transparent,boolean interlace,byte[]... frames) throws IOException
  {
    ImageWriter writer=ImageIO.getImageWritersByFormatName("gif").next();
    ByteArrayOutputStream b=new ByteArrayOutputStream();
    ImageOutputStream stream=ImageIO.createImageOutputStream(b);
    writer.setOutput(stream);
    writer.prepareWriteSequence(null);
    for (byte[] f:frames)
    {
      // Each frame is an 8-bit indexed image w columns wide and f.length/w rows high, using the
      // given palette.
      BufferedImage im=new BufferedImage(w,f.length/w,BufferedImage.TYPE_BYTE_INDEXED,new IndexColorModel(8,palette.length,palette,0,false,-1,DataBuffer.TYPE_BYTE));
      im.getRaster().setDataElements(0,0,w,f.length/w,f);
      ImageWriteParam param=writer.getDefaultWriteParam();
      // In ImageIO's GIF writer, progressive mode means interlaced.
      param.setProgressiveMode(interlace?ImageWriteParam.MODE_DEFAULT:ImageWriteParam.MODE_DISABLED);
      IIOMetadata meta=writer.getDefaultImageMetadata(new ImageTypeSpecifier(im),param);
      IIOMetadataNode root=new IIOMetadataNode("javax_imageio_gif_image_1.0");
      IIOMetadataNode gce=new IIOMetadataNode("GraphicControlExtension");
      gce.setAttribute("disposalMethod",disposal);
      gce.setAttribute("userInputFlag","FALSE");
      gce.setAttribute("transparentColorFlag",transparent?"TRUE":"FALSE");
      // GIF delays count hundredths of a second, so 100 ms writes 10 and 70 writes 7; anything
      // under 10 ms becomes 0.
      gce.setAttribute("delayTime",""+delayMs/10);
      // Index 0 is named transparent on every frame but counts only when the flag is TRUE.
      gce.setAttribute("transparentColorIndex","0");
      root.appendChild(gce);
      meta.mergeTree("javax_imageio_gif_image_1.0",root);
      writer.writeToSequence(new IIOImage(im,null,meta),param);
    }
    writer.endWriteSequence();
    stream.close();
    return b.toByteArray();
  }

  // a one-frame GIF in one colour
  static byte[] gif(int w,int h,int colour) throws IOException
  {
    // Palette index 1 holds the colour and every pixel uses it.
    return gif(w,new int[]{0,colour},0,"none",false,false,filled(w*h,1));
  }

  static byte[] filled(int n,int index)
  {
    // One frame's palette indices: n bytes, all set to index.
    byte[] f=new byte[n];
    java.util.Arrays.fill(f,(byte)index);
    return f;
  }
}

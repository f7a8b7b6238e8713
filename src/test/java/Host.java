import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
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
import javax.imageio.ImageIO;

// plays the host's part for the tests: writes a scene file, serves the folder as the
// document base, gives the applet its parameters and a displayable Frame
class Host
{
  final File dir;
  final Map<String,String> params=new HashMap<>();
  final List<String> shown=new ArrayList<>(); // showDocument calls: url + " " + target
  final ByteArrayOutputStream bytes=new ByteArrayOutputStream();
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
    out.writeShort(links.length/4);
    for (int l:links)
    {
      out.writeShort(l);
    }
    Files.write(new File(dir,"test.scene").toPath(),bytes.toByteArray());
    Player p=new Player();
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
    bob999.log.clear();
    Frame f=new Frame();
    f.add(p);
    f.setSize(300,300);
    f.addNotify();
    p.init();
    return p;
  }

  // a checkbox-mode button: caption, group, selected
  DataOutputStream checkbox(double x,double y,double w,double h,String caption,int... group) throws IOException
  {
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
    p.dispatchEvent(new MouseEvent(p,MouseEvent.MOUSE_PRESSED,0,0,x,y,1,false,MouseEvent.BUTTON1));
  }

  static byte[] gif(BufferedImage image) throws IOException
  {
    ByteArrayOutputStream b=new ByteArrayOutputStream();
    ImageIO.write(image,"gif",b);
    return b.toByteArray();
  }
}

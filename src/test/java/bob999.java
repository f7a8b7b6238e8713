import java.util.ArrayList;
import java.util.List;

// test-only bob: records each event it gets as "input:value"
public class bob999 extends bob
{
  static final List<String> log=new ArrayList<>();

  public void handleEv(bob b,int num)
  {
    // Senders other than bob10, bob12 or bob14, and null, log null.
    Object v=b instanceof bob10?(Object)((bob10)b).value:b instanceof bob12?((bob12)b).value:b instanceof bob14?((bob14)b).color:null;
    log.add(num+":"+v);
  }
}

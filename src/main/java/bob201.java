import java.awt.Event;
import java.io.DataInputStream;

/**
 * Fires up to 10 numbered ticks, intervalMs apart, after a start command. Ticks are checked
 * whenever the frame time changes.
 */
public class bob201 extends bob
{
  private long startTime;
  private int tickCount;
  private long lastTime;
  private boolean active; // true while the timer is running
  private double intervalMs;
  
  private boolean restartPending=false;
  private boolean firing=false;

  public void handleSysEv(Event e)
  {
    fireDueEvents();
  }
  
  private void fireDueEvents()
  {
    if (active && (lastTime!=m.ft))
    {
      // only handle event if the frame time changed since last time
      lastTime=m.ft;
      firing=true;
      // number of ticks already fired is tickCount-1 !
      while (((startTime+(tickCount-1)*intervalMs)<=m.ft)&&(tickCount<=10))
      {
        createNumberEv(tickCount-1,tickCount);
        // A start issued from inside a tick resets the counters. The recursive call runs the new
        // sequence, and this loop is abandoned.
        if (restartPending)
        {
          restartPending=false;
          firing=false;
          // was restarted from the event.
          fireDueEvents();
          return;
        }
        tickCount++;
      }
      firing=false;
      if (tickCount>10)
      {
        disableSysEv(0);
      }
    }
  }

  public void handleEv(bob b,int num)
  {
    if (num==1)
    {
      // start timer
      startTime=m.ft;
      tickCount=1;
      lastTime=-1; // a start fires its due ticks at once, also from inside a tick
      if (firing)
      {
        restartPending=true; // currently executing event (functions)
      }
      else
      {
        active=true;
        enableSysEv(0);
        fireDueEvents();
      }
    }
    if (num==2)
    {
      // stop action
      disableSysEv(0);
      active=false;
    }
    if (num==3)
    {
      // time value
      intervalMs=((bob10)b).value*1000.0;
    }
  }

  public void rd(DataInputStream di)
  {
    try
    {
      intervalMs=di.readDouble();
    }
    catch (Exception e)
    {
    }
  }
}

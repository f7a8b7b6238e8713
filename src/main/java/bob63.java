/*
 * Plays a GIF frame sequence in the object's box. The image is decoded through GifDecoder the
 * first time it is needed. handleEv turns play, loop, backward, reset, stop and go-to-frame
 * requests into state or pendingFrame. Each ap() steps frameIndex by the frame delay, picks source
 * and destination rectangles by fitMode and passes the pixels to apply. Frame changes and ends are
 * only recorded in ap() and reset(); frameEvent and endPending hold them until the id-0 system
 * event sends them as END_FRAME and END.
 */
import java.awt.Event;
import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.InputStream;

public class bob63 extends bob{

	public String imageName;
	private String propName;
	private GifDecoder decoder;
	private long lastTime;
	private int [] pixels = null;
	private int [] alphas = null;
	private int frameIndex = 0, fitMode;
	private boolean smooth = true;
	private Rectangle srcRect = new Rectangle();
	private double [] dstRect = new double[4];
	private int state, lastFrame;
	private int pendingFrame = -1;
	private boolean endPending = false;
	private int frameEvent = -1;

	/**
	 * The image loads here only when its resource key exists, with an "ext:" prefix when propName
	 * names an existing prop; otherwise ap() or a play request loads it later.
	 */
	public void i()
	{
		// Set to not default to boolean "alwaysDirty"
		super.alwaysDirty=false;

		// Test to see if a prop name was specified
		boolean prop = !propName.equals("") && m.getProp(propName)!=null;

		// Tack on the external scope
		String scope = (prop)?"ext:":"";

		// Try to load image
		if(m.rm.resources.get(scope+imageName)!=null)
			loadImage();

		// Listen to the animation tick and event dispatch system events
		enableSysEv(1);
		enableSysEv(0);
	}

	//Sees if anything has changed
	public boolean isDirty()
	{
		if(super.isDirty()||state!=STOPPED)
			return true;
    	return false;
	}

	/**
	 * Method that handles System Events;
	 * id 1 advances the animation, id 0 sends pending events.
	 */
	public void handleSysEv(Event evt){
		// The tick only re-applies the current state, which stamps lastTime with m.ft; frames
		// advance in ap().
		if(evt.id == 1){
			if(state==PLAY)
				playForward(false);
			else if(state==LOOP)
				playForward(true);
			else if(state==BACK)
				playBackward(false);
			else if(state==LOOP_BACK)
				playBackward(true);
			
			lastTime = m.ft;
		}else if(evt.id == 0){
			if(frameEvent!=-1){
				createNumberEv(frameEvent, END_FRAME);
				frameEvent = -1;
			}
			if(endPending){
				createEv(null, END);
				endPending = false;
			}
		}
	}

	public void renderPrep()
	{
		super.renderPrep();
		if(!propName.equals("")){
			String newImageName = m.getProp(propName);
			
			if(newImageName!=null&&!newImageName.equals(imageName)){
				imageName = newImageName;

				loadImage();
				makeDirty();
			}
		}
	}

	private void loadImage()
	{
		m.p(true);
		InputStream in = get(imageName).is();

		decoder = new GifDecoder();
		decoder.read(in);

		// lastFrame -1 matches no index, so the next ap() records frame 0 as a change and queues
		// its END_FRAME.
		frameIndex = 0;
		lastFrame = -1;
		decodeFrame();
		m.p(false);
	}

	private void decodeFrame()
	{
		PixelImage frame = decoder.getFrame(frameIndex);

		pixels = frame.pixels;

		// Like to find another way to get rid of this duplication of memory...
		alphas = new int[pixels.length];
		for(int i=0;i<alphas.length;i++)
			alphas[i] = pixels[i]>>24;
	}

	private void playForward(boolean loop)
	{
		if(pixels==null) // Load the image if it is not loaded yet
			loadImage();
		if(loop)
			state = LOOP;
		else
			state = PLAY;
		lastTime = m.ft; // Save the current tick as the last tick.
	}

	private void playBackward(boolean loop)
	{
		if(pixels==null)
			loadImage();
		if(loop)
			state = LOOP_BACK;
		else
			state = BACK;
		lastTime = m.ft;
		// Backward play from frame 0 jumps to the last frame, so the whole sequence runs in
		// reverse.
		if(frameIndex==0)
		{
			frameIndex = decoder.getFrameCount()-1;
			decodeFrame();
		}
	}

	private void reset()
	{
		state = STOPPED;
		frameIndex = 0;
		// The next ap() decodes frame 0, and the next id-0 system event sends END.
		pendingFrame = 0; // shown by the next ap()
		endPending = true;
		makeDirty();
	}

	private void halt()
	{
		state = STOPPED;
	}

	public void ap()
	{
		if(pixels==null)
			loadImage();
		if(pixels==null)
			return;

		if(pendingFrame!=-1)
		{
			// With 10 frames, a request of 99 shows frame 9 and a request of -3 shows frame 0.
			frameIndex = Math.min(Math.max(0, pendingFrame), decoder.getFrameCount()-1);
			pendingFrame = -1;
			decodeFrame();
		}
		if(state!=STOPPED)
		{
			int delay = decoder.getDelay(frameIndex);
			// A step needs more than the delay since lastTime. Because m.ft then exceeds
			// lastTime+delay, lastTime always ends at m.ft, so at most one frame moves per call
			// and lost time is not caught up: lastTime 100, delay 50 and ft 180 give 150, then
			// 180.
			if(m.ft>lastTime+delay)
			{
				lastTime+=delay;
				if(lastTime<m.ft)
					lastTime=m.ft;
				if(state==PLAY||state==LOOP)
				{
					frameIndex++;
					// PLAY stops on the last frame and flags END; LOOP wraps to frame 0.
					if(frameIndex>=decoder.getFrameCount()){
						if(state==PLAY){
							state = STOPPED;
							endPending = true;
							frameIndex = decoder.getFrameCount()-1;
						}else
							frameIndex=0;
					}
				}
				else
				{
					frameIndex--;
					// BACK running past frame 0 resets, which shows frame 0 and flags END;
					// LOOP_BACK wraps to the last frame.
					if(frameIndex<0)
					{
						if(state==BACK)
							reset();
						else
							frameIndex = decoder.getFrameCount()-1;
					}
				}
				decodeFrame();
			}
		}
		if(frameIndex!=lastFrame){
			lastFrame=frameIndex;
			frameEvent = frameIndex;
		}

		int imageWidth = decoder.getFrameSize().width;
		int imageHeight = decoder.getFrameSize().height;

		// dstRect starts as tr and srcRect as the whole image. CLIP narrows the source to a
		// box-sized area at the image's top-left, and an unlisted mode such as 1 keeps both as set
		// here.
		System.arraycopy(tr, 0, dstRect, 0, 4);
		srcRect.setBounds(0,0, imageWidth, imageHeight);

		if(fitMode==FIT)
		{
			// Cross-multiplying compares shapes without division. A 200x100 image in a 100x100 box
			// is wider, so it takes the box width with height 100*(100/200)=50, centred 25 down;
			// Math.max keeps at least one pixel.
			if(imageWidth*this.tr().height>=imageHeight*this.tr().width){
				double height = Math.max(1, imageHeight*(tr[2]/imageWidth) );
				dstRect[1] = tr[1] + (tr[3]-height)/2;
				dstRect[3] = height;
			}
			else{
				double width = Math.max(1, imageWidth*(tr[3]/imageHeight) );
				dstRect[0] = tr[0] + (tr[2]-width)/2;
				dstRect[2] = width;
			}
		}else if(fitMode==CUT){
			// CUT does not scale: a 300-wide image in a 200-wide box is read from x 50, and a
			// 100-wide image is placed 50 to the right.
			srcRect = new Rectangle(0,0, Math.min(this.tr().width, imageWidth), Math.min(this.tr().height, imageHeight) );
			dstRect[2] = srcRect.width; dstRect[3] = srcRect.height;
			if(this.tr().width<imageWidth)
				srcRect.x = (imageWidth-this.tr().width)/2;
			else dstRect[0]+=(this.tr().width-imageWidth)/2;
			if(this.tr().height<imageHeight)
				srcRect.y = (imageHeight-this.tr().height)/2;
			else dstRect[1]+=(this.tr().height-imageHeight)/2;
		}else if(fitMode==CLIP)
			srcRect.setBounds(0,0, this.tr().width, this.tr().height);

		// No target buffer: pass the alpha channel
		if(pixels(0)==null){
			apply(pixels, imageWidth, srcRect, alphas, imageWidth, srcRect, smooth, dstRect);
		}
		// Draw into the target buffer
		else{
			apply(pixels, imageWidth, srcRect, pixels(0), getGr(0).width, (fitMode==FIT)?srcRect:getGr(0), smooth, dstRect);
		}
	}

	// Handles events sent by other bobs
	public void handleEv(bob o, int ev)
	{
		super.handleEv(o, ev);
		if(ev == 1) // rotation
		{
			bob10 vb = (bob10)o;
			if(vb.value!=r)
			{
				// Dirt is added while r still holds the old rotation; an equal value changes
				// nothing.
				addDirtToScene();
				makeDirty();
				r = vb.value;
			}
		}else if(ev==2) // play
		{
			playForward(false);
		}else if(ev==3) // loop
		{
			playForward(true);
		}else if(ev==4) // play backward
		{
			playBackward(false);
		}else if(ev==5) // loop backward
		{
			playBackward(true);
		}else if(ev==6) // reset
		{
			reset();
		}else if(ev==7) // stop
		{
			halt();
		}else if(ev==8) // go to frame
		{
			// The truncated value is only stored; the next ap() clamps and decodes it.
			int goFrame = (int)((bob10)o).value;
			makeDirty();
			pendingFrame = goFrame;
		}
	}

	public void rd(DataInputStream din)
	{
		try
		{
			// Stream order is UTF image name, one byte for fitMode, smooth flag, UTF prop name,
			// float rotation, then short start state; a failure leaves the later fields unread.
			imageName = din.readUTF();
			fitMode = din.read();
			smooth = din.readBoolean();
			propName = din.readUTF();
			r = din.readFloat();
			state = din.readShort();
		}catch(Exception ex){ex.printStackTrace();}
	}
	
	// Animation states
	private static final int STOPPED = 0;
	private static final int PLAY = 1;
	private static final int LOOP = 2;
	private static final int BACK = 3;
	private static final int LOOP_BACK = 4;
	
	// Outgoing events
	private static final int END = 1;
	private static final int END_FRAME = 2;
	
	// Fit modes
	private static final int FIT = 0;
	private static final int CUT = 2;
	private static final int CLIP = 3;
}

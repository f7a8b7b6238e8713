/*
 * Decodes a GIF stream into a list of fully composed frames. read resets state and wraps the
 * stream. It then parses the header and the global color table, and loops over the content blocks.
 * Graphic control extensions set disposal, delay and transparency for the next image. Each image
 * descriptor triggers readFrame, which LZW-decodes color indices, draws them over the previous
 * canvas into a new PixelImage and stores it with its delay. The readers record failures in status
 * rather than throwing, and the parsing loops stop once hasError sees a non-OK status.
 */
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class GifDecoder
{
    public final static int STATUS_OK = 0; // successful decoding
    public final static int STATUS_FORMAT_ERROR = 1; // file incorrectly formatted
    public final static int STATUS_OPEN_ERROR = 2; // no input stream given

    /**
     * Set by read before any parsing; all file bytes are pulled from it through readByte,
     * readBlock or readColorTable.
     */
    protected BufferedInputStream input;
    /**
     * Holds one of the STATUS_ constants; once it leaves STATUS_OK the parsing loops stop and read
     * returns it.
     */
    protected int status;

    /**
     * Logical screen size from the header; each composed frame image has this size.
     */
    protected int width;
    protected int height;
    protected boolean hasGlobalColorTable;
    /**
     * Entry count derived as 2 << (packed & 7), so between 2 and 256.
     */
    protected int globalColorTableSize;
    protected int loopCount = 1; // Loop Netscape extension (animated gif)
    protected int[] globalColorTable;
    protected int[] localColorTable;
    /**
     * Maps the indices of the frame being decoded: the local table when the frame has one,
     * otherwise the global table.
     */
    protected int[] activeColorTable;
    protected int bgIndex;
    protected int bgColor;
    /**
     * Background color saved when a frame is finished, used by the next frame when the disposal
     * method is 2.
     */
    protected int lastBgColor;

    protected int pixelAspect; // not used, just read from file

    // image specific 'local' gif data:
    protected boolean hasLocalColorTable;
    protected boolean interlace;
    protected int localColorTableSize;
    protected int frameX;
    protected int frameY;
    protected int frameWidth;
    protected int frameHeight;
    /**
     * Area of the previous frame, filled when that frame's disposal method is 2.
     */
    protected Rectangle frameRect;
    protected PixelImage currentImage;
    /**
     * Composed image of the last finished frame, the base that the next frame is drawn over.
     */
    protected PixelImage previousImage;

    /**
     * Holds one data sub-block, whose length byte is at most 255, so 256 bytes suffice.
     */
    protected byte[] blockBuffer = new byte[256];
    protected int blockSize = 0;
    /**
     * Disposal method from the latest graphic control extension; 0 is turned into 1, and
     * resetFrame sets it back to 1.
     */
    protected int disposal = 0;
    /**
     * Disposal method of the previous frame, which decides how composeFrame prepares the canvas.
     */
    protected int lastDisposal = 0;
    protected boolean hasTransparency = false;
    protected int delay = 0; // milliseconds
    protected int transparentIndex; // transparent color if given

    // LZW stuff:
    protected static final int MAX_TABLE_SIZE = 1 << 12;
    /**
     * For each code, the code of its string without the last pixel; together with suffixTable this
     * forms the LZW string table of up to 4096 entries.
     */
    protected short[] prefixTable;
    protected byte[] suffixTable;
    /**
     * Pixels of one decoded string, pushed last to first and popped in order.
     */
    protected byte[] pixelStack;
    /**
     * Color indices of the current frame, row by row with frameWidth per row; reused across frames
     * when large enough.
     */
    protected byte[] pixelIndices;

    /**
     * GifFrame entries in file order, so index n matches getFrame(n).
     */
    protected Vector frames;
    protected int frameCount;

    /**
     * Returns the delay in milliseconds of the given frame, or -1 when the index is out of range;
     * the result is also left in the delay field.
     */
    public int getDelay(int frame)
    {
        delay = -1;
        if ((frame >= 0) && (frame < frameCount))
        {
            delay = ((GifFrame)frames.elementAt(frame)).delay;
        }
        return delay;
    }

    public int getFrameCount()
    {
        return frameCount;
    }

    public PixelImage getImage()
    {
        return getFrame(0);
    }

    public int getLoopCount()
    {
        return loopCount;
    }

    /**
     * Builds currentImage from the previous canvas and pixelIndices. For disposal 1 the previous
     * image is copied as is. For 2 the previous frame rectangle is then filled with lastBgColor,
     * or with 0 when this frame has transparency. For 3 the frame before the previous one is used
     * instead, and nothing is copied when there is none. The frame rows are then mapped through
     * activeColorTable at frameX, frameY.
     */
    protected void composeFrame()
    {
        int []pixels=currentImage.pixels;
        if (lastDisposal > 0)
        {
            if (lastDisposal == 3)
            {
                // Revert to previous frame
                int n = frameCount - 2;
                if (n > 0)
                {
                    previousImage = getFrame(n - 1);
                }
                else
                {
                    previousImage = null;
                }
            }

            if (previousImage != null)
            {
                // Copies the whole canvas; both images are width by height.
                System.arraycopy(previousImage.pixels, 0, pixels, 0, width * height);

                if (lastDisposal == 2)
                {
                    int c = hasTransparency ? 0 : lastBgColor;
                    // Clamps the rectangle to the canvas, so a frame that reaches past the edge
                    // clears only the visible part.
                    int xStart = Math.max(frameRect.x, 0);
                    int yStart = Math.max(frameRect.y, 0);
                    int xEnd = Math.min(frameRect.x + frameRect.width, currentImage.width);
                    int yEnd = Math.min(frameRect.y + frameRect.height, height);
                    for (int y = yStart; y < yEnd; y++)
                    {
                        for (int x = xStart; x < xEnd; x++)
                        {
                            pixels[(y * currentImage.width) + x] = c;
                        }
                    }
                }
            }
        }

        // Interlaced rows arrive in four passes: 0,8,16.., then 4,12.., then 2,6,10.., then
        // 1,3,5..; for frameHeight 10 the source rows land on rows 0,8,4,2,6,1,3,5,7,9.
        int pass = 1;
        int inc = 8;
        int iline = 0;

        for (int i = 0; i < frameHeight; i++)
        {
            int line = i;
            if (interlace)
            {
                // Moves to the next pass once the current one runs past the bottom; case 4 falls
                // through into default, which does nothing.
                if (iline >= frameHeight)
                {
                    pass++;
                    switch (pass)
                    {
                        case 2:
                            iline = 4;
                            break;
                        case 3:
                            iline = 2;
                            inc = 4;
                            break;
                        case 4:
                            iline = 1;
                            inc = 2;
                        default:
                            break;
                    }
                }
                line = iline;
                iline += inc;
            }
            line += frameY;

            // Rows outside the canvas are skipped, but i still advances, so later source rows stay
            // aligned.
            if ((line >= 0) && (line < height))
            {
                int k = line * width;
                int dx = k + frameX; // start of line in dest
                int dlim = dx + frameWidth; // end of dest line
                // Clips at the right edge: with width 100, frameX 90 and frameWidth 20, only 10
                // pixels are written, while sx still starts each row at i*frameWidth.
                if ((k + width) < dlim)
                {
                    dlim = k + width; // past src
                }
                int sx = i * frameWidth; // start of line in source
                while (dx < dlim)
                {
                    // map color and insert in destination
                    int index = pixelIndices[sx++] & 0xff;
                    int c = activeColorTable[index];
                    // A zero entry leaves the canvas pixel as it was; this is the transparent
                    // index after readFrame patches it, or any slot past the table's colors.
                    if (c != 0)
                    {
                        pixels[dx] = c;
                    }
                    dx++;
                }
            }
        }
    }

    public PixelImage getFrame(int n)
    {
        PixelImage im = null;
        if ((n >= 0) && (n < frameCount))
        {
            im = ((GifFrame)frames.elementAt(n)).image;
        }
        return im;
    }

    public Dimension getFrameSize()
    {
        return new Dimension(width, height);
    }

    /**
     * Decodes a whole GIF and returns the final status; the frames stay readable afterwards
     * through getFrame. A given stream is closed even after an error.
     */
    public int read(java.io.InputStream is)
    {
        // Clears status and frames so that one decoder can read several streams.
        resetState();

        if (is != null)
        {
            // need to wrap for broken inputStreams:
            if (!(is instanceof BufferedInputStream))
            {
                is = new BufferedInputStream(is);
            }
            input = (BufferedInputStream)is;
            readHeader();
            if (!hasError())
            {
                readContents();
                if (frameCount < 0)
                {
                    status = STATUS_FORMAT_ERROR;
                }
            }
        }
        else
        {
            status = STATUS_OPEN_ERROR;
        }
        try
        {
            if (is != null)
            {
                is.close();
            }
        }
        catch (java.io.IOException ie)
        {
        }
        return status;
    }

    /**
     * LZW-decodes the image sub-blocks into frameWidth*frameHeight indices. The first byte is the
     * minimum code size. Codes are taken least significant bit first from an accumulator fed one
     * byte at a time. Each code's string is unwound through prefixTable onto pixelStack and popped
     * one pixel per loop pass. Decoding stops at end-of-information, an empty block, an
     * out-of-range code or a full table, and the pixels left over are set to 0.
     */
    protected void decodePixels()
    {
        int NullCode = -1;
        int npix = frameWidth * frameHeight;
        int available;
        int clear;
        int code_mask;
        int code_size;
        int end_of_information;
        int in_code;
        int old_code;
        int bits;
        int code;
        int count;
        int i;
        int datum;
        int data_size;
        int first;
        int top;
        int bi;
        int pi;

        // Buffers are kept between frames, and the index buffer only grows.
        if ((pixelIndices == null) || (pixelIndices.length < npix))
        {
            pixelIndices = new byte[npix]; // allocate new pixel array
        }
        if (prefixTable == null)
        {
            prefixTable = new short[MAX_TABLE_SIZE];
        }
        if (suffixTable == null)
        {
            suffixTable = new byte[MAX_TABLE_SIZE];
        }
        if (pixelStack == null)
        {
            pixelStack = new byte[MAX_TABLE_SIZE + 1];
        }

        // Initialize GIF data stream decoder.

        data_size = readByte();
        if (data_size > 11)
        {
            status = STATUS_FORMAT_ERROR; // codes would not fit the 12-bit table
            return;
        }
        // With data_size 2: clear is 4, end is 5, the first free code is 6, and codes start 3 bits
        // wide with mask 7.
        clear = 1 << data_size;
        end_of_information = clear + 1;
        available = clear + 2;
        old_code = NullCode;
        code_size = data_size + 1;
        code_mask = (1 << code_size) - 1;
        // Codes below clear stand for single pixels of that index.
        for (code = 0; code < clear; code++)
        {
            prefixTable[code] = 0;
            suffixTable[code] = (byte)code;
        }

        // Decode GIF pixel stream.

        datum = bits = count = first = top = pi = bi = 0;

        for (i = 0; i < npix;)
        {
            // A new code is read only when every pixel of the last string has been popped.
            if (top == 0)
            {
                if (bits < code_size)
                {
                    // Load bytes until there are enough bits for a code.
                    if (count == 0)
                    {
                        // Read a new data block.
                        count = readBlock();
                        // An empty or unreadable block ends decoding early; the pixels not reached
                        // are zeroed below.
                        if (count <= 0)
                        {
                            break;
                        }
                        bi = 0;
                    }
                    // Places the new byte above the bits already held, so codes come out least
                    // significant bit first.
                    datum += (blockBuffer[bi] & 0xff) << bits;
                    bits += 8;
                    bi++;
                    count--;
                    continue;
                }

                // Get the next code.

                code = datum & code_mask;
                datum >>= code_size;
                bits -= code_size;

                // Interpret the code

                if ((code > available) || (code == end_of_information))
                {
                    // Stops for end-of-information, or for a code past the next free slot, which
                    // cannot yet be defined.
                    break;
                }
                // Clear restores the initial code width and forgets every added string.
                if (code == clear)
                {
                    // Reset decoder.
                    code_size = data_size + 1;
                    code_mask = (1 << code_size) - 1;
                    available = clear + 2;
                    old_code = NullCode;
                    continue;
                }
                // The first code after a clear is a single pixel and has no previous string to
                // extend.
                if (old_code == NullCode)
                {
                    pixelStack[top++] = suffixTable[code];
                    old_code = code;
                    first = code;
                    continue;
                }
                in_code = code;
                // The code being defined right now: its string is the previous string plus that
                // string's own first pixel.
                if (code == available)
                {
                    pixelStack[top++] = (byte)first;
                    code = old_code;
                }
                // Walks the chain down to the root pixel, pushing suffixes so that the string lies
                // reversed on the stack.
                while (code > clear)
                {
                    pixelStack[top++] = suffixTable[code];
                    code = prefixTable[code];
                }
                // The root is the string's first pixel and becomes the suffix of the new table
                // entry.
                first = suffixTable[code] & 0xff;
                // Add a new string to the string table,
                if (available >= MAX_TABLE_SIZE)
                {
                    // No room is left for another entry in the 4096-code table.
                    break;
                }
                pixelStack[top++] = (byte)first;
                prefixTable[available] = (short)old_code;
                suffixTable[available] = (byte)first;
                available++;
                // Widens codes when the next free code needs another bit: when available reaches 8
                // with mask 7, code_size becomes 4 and the mask 15; growth stops at 12 bits.
                if (((available & code_mask) == 0) && (available < MAX_TABLE_SIZE))
                {
                    code_size++;
                    code_mask += available;
                }
                // The raw code, not the unwound one, is the previous string for the next entry.
                old_code = in_code;
            }

            // Pop a pixel off the pixel stack.

            top--;
            pixelIndices[pi++] = pixelStack[top];
            i++;
        }

        for (i = pi; i < npix; i++)
        {
            pixelIndices[i] = 0; // clear missing pixels
        }
    }

    protected boolean hasError()
    {
        if (status != STATUS_OK)
        {
            return true;
        }
        return false;
    }

    protected void resetState()
    {
        status = STATUS_OK;
        frameCount = 0;
        frames = new Vector();
        globalColorTable = null;
        localColorTable = null;
    }

    /**
     * Returns 0 to 255, or -1 at end of stream; an I/O error sets a format error and returns 0.
     */
    protected int readByte()
    // Read a single unsigned byte.
    {
        int curByte = 0;
        try
        {
            curByte = input.read();
        }
        catch (java.io.IOException ie)
        {
            status = STATUS_FORMAT_ERROR;
        }
        return curByte;
    }

    protected int readBlock()
    // Read next variable length block.
    // (a block is a sequence of bytes, prefixed by a length byte)
    // Returns the number of bytes read.
    {
        int n = 0;
        // blockSize stays visible to callers, which loop until it is 0 or -1.
        blockSize = readByte();
        if (blockSize > 0)
        {
            try
            {
                int count;
                while (n < blockSize)
                {
                    // Repeats the read because one call may deliver fewer bytes than asked.
                    count = input.read(blockBuffer, n, blockSize - n);
                    if (count == -1)
                    {
                        break;
                    }
                    n += count;
                }
            }
            catch (java.io.IOException ie)
            {
            }
            // A short block, from end of stream or an I/O error, sets a format error.
            if (n < blockSize)
            {
                status = STATUS_FORMAT_ERROR;
            }
        }
        return n;
    }

    /**
     * Returns a 256-entry table of opaque ARGB colors, with entries past ncolors left 0. It
     * returns null with a format error when one read yields fewer than 3*ncolors bytes.
     */
    protected int[] readColorTable(int ncolors)
    {
        // reads ncolor*rgb byte values
        int nbytes = 3 * ncolors;
        int[] tab = null;
        byte[] c = new byte[nbytes];
        int n = 0;
        try
        {
            n = input.read(c);
        }
        catch (java.io.IOException ie)
        {
        }
        if (n < nbytes)
        {
            status = STATUS_FORMAT_ERROR;
        }
        else
        {
            tab = new int[256]; // max size to avoid bounds checks
            int i = 0;
            int j = 0;
            while (i < ncolors)
            {
                int r = c[j++] & 0xff;
                int g = c[j++] & 0xff;
                int b = c[j++] & 0xff;
                // Full alpha makes every real color nonzero, which lets composeFrame treat 0 as
                // transparent.
                tab[i++] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return tab;
    }

    /**
     * Dispatches on each block introducer until the trailer, an error or end of stream; end of
     * stream reads as -1 and lands in the default branch.
     */
    protected void readContents()
    {
        // read GIF file content blocks
        boolean done = false;
        while (!(done || hasError()))
        {
            int code = readByte();
            switch (code)
            {
                case 0x2C: // image separator
                    readFrame();
                    break;

                case 0x21: // extension
                    code = readByte();
                    switch (code)
                    {
                        case 0xf9: // graphics control extension
                            readGraphicControl();
                            break;

                        case 0xff: // application extension
                            // The first sub-block holds the 11-byte application identifier.
                            readBlock();
                            {
                                String app = "";
                                for (int i = 0; i < 11; i++)
                                {
                                    app += (char)blockBuffer[i];
                                }
                                if (app.equals("NETSCAPE2.0"))
                                {
                                    readNetscapeLoop();
                                }
                                else
                                {
                                    // don't care
                                    skipBlock();
                                }
                            }
                            break;

                        default: // uninteresting extension
                            skipBlock();
                            break;
                    }
                    break;

                case 0x3b: // terminator
                    done = true;
                    break;

                case 0x00: // bad byte, but keep going and see what happens
                    break;

                default:
                    status = STATUS_FORMAT_ERROR;
            }
        }
    }

    /**
     * The settings read here apply to the next image only, since resetFrame clears them after that
     * image.
     */
    protected void readGraphicControl()
    {
        readByte(); // block size
        int packed = readByte(); // packed fields
        // The disposal method sits in bits 2 to 4 of the packed byte.
        disposal = (packed & 0x1c) >> 2; // disposal method
        if (disposal == 0)
        {
            disposal = 1; // assume no action
        }
        hasTransparency = (packed & 1) != 0;
        // The delay is stored in hundredths of a second, so 5 becomes 50 ms.
        delay = readShort() * 10;
        transparentIndex = readByte(); // transparent color index
        readByte(); // block terminator
    }

    /**
     * Reads the 6-byte signature and version, checking only the GIF prefix, then the screen
     * descriptor and the global color table.
     */
    protected void readHeader()
    {
        String id = "";
        for (int i = 0; i < 6; i++)
        {
            id += (char)readByte();
        }
        if (!id.startsWith("GIF"))
        {
            status = STATUS_FORMAT_ERROR;
            return;
        }
        readLogicalScreenDescriptor();
        // readShort never exceeds 65535 but returns -1 at end of stream; the long product keeps
        // width*height array sizes within int.
        if ((width < 0) || (height < 0) || ((long)width * height > Integer.MAX_VALUE))
        {
            status = STATUS_FORMAT_ERROR;
            return;
        }
        if (hasGlobalColorTable && !hasError())
        {
            globalColorTable = readColorTable(globalColorTableSize);
            if (globalColorTable != null)
            {
                // The background index must fall inside the 256-entry table; the -1 from end of
                // stream fails here.
                if ((bgIndex >= 0) && (bgIndex < globalColorTable.length))
                {
                    bgColor = globalColorTable[bgIndex];
                }
                else
                {
                    status = STATUS_FORMAT_ERROR;
                }
            }
        }
    }

    /**
     * Reads one image: descriptor, optional local table and LZW data, then composes and stores the
     * frame. The transparent entry of the active table is set to 0 only while this frame is drawn
     * and is restored afterwards, so a shared global table is unchanged for later frames.
     */
    protected void readFrame()
    {
        frameX = readShort(); // image position
        frameY = readShort();
        frameWidth = readShort();
        frameHeight = readShort();
        // readShort returns -1 only at end of stream.
        if ((frameX < 0) || (frameY < 0) || (frameWidth < 0) || (frameHeight < 0)
            || ((long)frameWidth * frameHeight > Integer.MAX_VALUE))
        {
            status = STATUS_FORMAT_ERROR;
            return;
        }
        int packed = readByte();
        hasLocalColorTable = (packed & 0x80) != 0; // local color table flag
        interlace = (packed & 0x40) != 0; // interlace flag
        // Entry count as 2 << (packed & 7): 0 gives 2 and 7 gives 256.
        localColorTableSize = 2 << (packed & 7); // size of local color table

        if (hasLocalColorTable)
        {
            localColorTable = readColorTable(localColorTableSize);
            activeColorTable = localColorTable;
        }
        else
        {
            activeColorTable = globalColorTable;
            // Without a local table, a background equal to the transparent index is cleared to 0.
            if (bgIndex == transparentIndex)
            {
                bgColor = 0;
            }
        }
        int save = 0;
        if (hasTransparency && activeColorTable != null)
        {
            if ((transparentIndex >= 0) && (transparentIndex < activeColorTable.length))
            {
                save = activeColorTable[transparentIndex];
                activeColorTable[transparentIndex] = 0;
            }
            else
            {
                status = STATUS_FORMAT_ERROR;
            }
        }

        if (activeColorTable == null)
        {
            status = STATUS_FORMAT_ERROR;
        }

        if (hasError())
        {
            return;
        }

        decodePixels();

        // Consumes the rest of the image data up to its terminator block.
        skipBlock();

        if (hasError())
        {
            return;
        }

        // Counted before composeFrame, which uses frameCount to find older frames for disposal 3.
        frameCount++;
        currentImage = new PixelImage(width, height);
        composeFrame();
        frames.addElement(new GifFrame(currentImage, delay));

        if (hasTransparency)
        {
            activeColorTable[transparentIndex] = save;
        }
        // Hands this frame's disposal, rectangle, image and background over to the next frame.
        resetFrame();
    }

    /**
     * Fields are read in file order, and each short is little-endian.
     */
    protected void readLogicalScreenDescriptor()
    // logical screen size
    {
        width = readShort();
        height = readShort();

        // packed fields (and other values that get thrown away
        // and then recreated:
        int packed = readByte();
        hasGlobalColorTable = (packed & 0x80) != 0; // 1 : global color table flag
        // 2-4 : color resolution
        // 5 : gct sort flag
        globalColorTableSize = 2 << (packed & 7); // 6-8 : gct size
        bgIndex = readByte(); // background color index
        pixelAspect = readByte(); // pixel aspect ratio
    }

    /**
     * Reads sub-blocks until the terminator; one starting with 1 carries a little-endian loop
     * count, so bytes 3, 0 give 3.
     */
    protected void readNetscapeLoop()
    {
        // Netscape application extension
        // look for loop count sub-block
        do
        {
            readBlock();
            if (blockBuffer[0] == 1)
            {
                int b1 = blockBuffer[1] & 0xff;
                int b2 = blockBuffer[2] & 0xff;
                loopCount = (b2 << 8) | b1;
            }
        }
        while ((blockSize > 0) && !hasError());
    }

    /**
     * Little-endian: bytes 0x2C, 0x01 give 300; at end of stream both reads return -1 and so does
     * the result.
     */
    protected int readShort()
    {
        return readByte() | (readByte() << 8);
    }

    /**
     * Called after each stored frame: moves its state into the last-frame fields and clears the
     * per-frame extension settings.
     */
    protected void resetFrame()
    {
        lastDisposal = disposal;
        frameRect = new Rectangle(frameX, frameY, frameWidth, frameHeight);
        previousImage = currentImage;
        lastBgColor = bgColor;
        localColorTable = null;
        disposal = 1; // a graphic control extension applies to one frame only
        hasTransparency = false;
        delay = 0;
    }

    protected void skipBlock()
    // Skip data blocks in gif stream.
    {
        // Blocks are multi-byte units with a length byte before their
        // content. Reading stops after a block with size 0, which is
        // the block terminator.
        do
        {
            readBlock();
        }
        while ((blockSize > 0) && !hasError());
    }
}

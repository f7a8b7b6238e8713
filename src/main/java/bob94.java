/*
 * Draws text in the object's box with a bitmap font, wrapping at spaces and aligning by bit flags.
 * load() builds the glyph tables: fontInfo rows of [code, width, height, x offset, y offset,
 * advance] and fontPixels rows of width×height values. They come either from a packed bit-field
 * file, when the file name contains "(wff)", or from rendering each character of the text with an
 * AWT font, after which every text character is mapped to a glyph index. ap() fills the box with
 * backColor and has draw() place glyph pixels in textBuffer for apply. Tables are shared with
 * other bob94 objects on the same file and antiAlias setting, and each text change reruns load().
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.PixelGrabber;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class bob94 extends bob
{
    /**
     * RIGHT is tested before CENTER; without BOTTOM, text starts at the box top.
     */
    public static final int LEFT = 1;
    public static final int RIGHT = 2;
    public static final int CENTER = 4;
    public static final int TOP = 8;
    public static final int BOTTOM = 16;

    public boolean antiAlias;
    /**
     * FBBx>>2 is the gap drawn for a glyphless character, and FBBy+FBByo is the line step.
     */
    public int FBBx;
    public int FBBy;
    public int FBBxo;
    public int FBByo;
    /**
     * load() may take these arrays from another object; the shown code builds new arrays rather
     * than changing them.
     */
    public int[][] fontInfo;
    public int[][] fontPixels;

    private int backColor = 0;
    private int alignment;
    private String text = null;
    /**
     * -1 marks a character without a glyph and -2 marks a newline.
     */
    private int[] charIndices = new int[0];
    private int boxWidth = 0;
    private int boxHeight = 0;
    public String fileName;
    private int[] textBuffer;
    private String propName;
    private boolean binary;
    /**
     * curByte and bitPos keep the unread bits of the current byte between readBits calls, so
     * fields pack without byte alignment.
     */
    private int curByte;
    private int bitPos;

    // Reads a big-endian bit field; with signed set, the first bit is the sign
    private int readBits(int bits, boolean signed, InputStream is)
    {
        try
        {
            int sign = 1;
            int value = 0;
            for(;bits > 0;bits--)
            {
                if(bitPos == 0)
                {
                    curByte = is.read();
                    bitPos = 8;
                }
                // Bits come from the top, so reading 0xA0 one bit at a time gives 1, 0, 1, 0.
                int bit = 1 & curByte >>> bitPos - 1;
                // The sign bit uses part of the width, so readBits(11, true) is a sign plus a
                // 10-bit magnitude: 1 0000000101 gives -5.
                if(signed)
                {
                    signed = false;
                    if(bit == 1)
                        sign = -1;
                } else
                {
                    value = (value << 1) + bit;
                }
                bitPos--;
            }
            return sign * value;
        }catch(Exception e){
        	e.printStackTrace();
        }
        return 0;
    }

    public void i()
    {
    	// Without the font resource, loading waits for ap().
    	if(m.rm.resources.get(fileName)!=null)
    		load(binary);
    	alwaysDirty = false;
    }

    // Returns the width of the characters from start up to end or the next line break, and where it stopped
    final int[] measure(int start, int end)
    {
        // Adds advances up to min(end, text length) or the first newline, counting FBBx>>2 for a
        // glyphless character (5 for FBBx 20). The returned position, either the newline's index
        // or the limit, is where draw() ends a line.
        int total = 0;
        int limit = Math.min(end, charIndices.length);
        int pos = start;
        for(; pos < limit; pos++)
        {
            int idx = charIndices[pos];
            if(idx == -1)
                total += FBBx >> 2;
            else
            if(idx == -2)
                break;
            else
                total += fontInfo[idx][5];
        }

        return new int[] {
            total, pos
        };
    }

    final int fontIndex(int ch)
    {
        // Newline is answered with -2 before any search, so it never maps to a glyph.
        if(ch == 10)
            return -2;
        for(int i = 0; i < fontInfo.length; i++)
            if(ch == fontInfo[i][0])
                return i;

        return -1;
    }

    /**
     * Returns the y offset of the last line, which the bottom-alignment pass treats as the text
     * height less one line.
     */
    public int draw(int[] pixels, int width, int height, boolean measureOnly)
    {
        boxWidth = width;
        boxHeight = height;
        int offsetX = 0;
        int offsetY = 0;
        // For example, height 100, FBBy 20, FBByo 0 and a measured 40 give offsetY 40, so three
        // lines end at the bottom.
        if(!measureOnly)
        {
            // A measuring pass gives the text height for bottom alignment
            if((alignment & BOTTOM) != 0)
                offsetY = height - FBBy - draw(pixels, width, height, true);
        }
        // The first line shrinks from the end while too wide, back to its last space or else by
        // one character. With advance 10 and width 100, "hello world" measures 110, is cut at the
        // space at index 5 and gives strEnd 5.
        int[] segment = measure(0, text.length());
        int strEnd = segment[1];
        int strWidth = segment[0];
        String textLeft = text;
        int strStart = 0;
        int spacePos;
        for(; strWidth > width; strWidth = segment[0])
        {
            spacePos = textLeft.lastIndexOf(" ");
            if(spacePos != -1)
            {
                segment = measure(strStart, strStart + spacePos);
                strEnd = segment[1];
                textLeft = textLeft.substring(0, spacePos);
            } else
            {
                textLeft = textLeft.substring(0, textLeft.length() - 1);
                segment = measure(strStart, strStart + textLeft.length());
                strEnd = segment[1];
            }
        }

        int lineStart = strEnd;
        String textRight = text.substring(lineStart);
        // charsLeft drops by one per character and reaches zero one past the line's end, where the
        // next line starts; that is index 5 in the example.
        int charsLeft = strEnd + 1;
        if((alignment & RIGHT) != 0)
            offsetX = width - strWidth;
        else
        if((alignment & CENTER) != 0)
            offsetX = width / 2 - strWidth / 2;
        for(int currentChar = 0; currentChar < charIndices.length; currentChar++)
        {
            int charIdx = charIndices[currentChar];
            if(charIdx < 0)
            {
                if(charIdx == -1)
                    offsetX += FBBx >> 2;
                else
                if(charIdx == -2)
                {
                    // Each newline after the first in a row adds a line step here; the first one's
                    // step comes from the break at the next glyph.
                    lineStart++;
                    while(currentChar + 1 < charIndices.length && charIndices[currentChar + 1] == -2)
                    {
                        currentChar++;
                        offsetY += FBBy + FBByo;
                        lineStart++;
                        textRight = textRight.substring(1);
                    }

                    textRight = textRight.substring(1);
                }
                charsLeft--;
            } else
            {
                charsLeft--;
                if(charsLeft <= 0)
                {
                    // A wrapped line does not start with the space it broke at, unless that space
                    // follows a newline.
                    if(currentChar > 0 && charIndices[currentChar] >= 0 && fontInfo[charIndices[currentChar]][0] == 32 && charIndices[currentChar - 1] != -2)
                    {
                        lineStart++;
                        currentChar++;
                        if(currentChar >= charIndices.length)
                            continue;
                        charIdx = charIndices[currentChar];
                        textRight = textRight.substring(1);
                    }
                    int[] temp = measure(lineStart, text.length());
                    int currentWidth = temp[0];
                    int currentEnd = temp[1];
                    for(; currentWidth > width; currentWidth = temp[0])
                    {
                        int strEndPos = textRight.lastIndexOf(" ");
                        if(strEndPos != -1)
                        {
                            // A space only at position 0 leaves no word break, so characters are
                            // added while the run stays narrower than width, and the last one that
                            // fit ends the line.
                            if(strEndPos == 0)
                            {
                                do
                                    strEndPos++;
                                while(measure(lineStart, lineStart + strEndPos)[0] < width);
                                strEndPos--;
                                temp = measure(lineStart, lineStart + strEndPos);
                                currentWidth = temp[0];
                                currentEnd = temp[1];
                            } else
                            {
                                temp = measure(lineStart, lineStart + strEndPos);
                                currentWidth = temp[0];
                                currentEnd = temp[1];
                                textRight = textRight.substring(0, strEndPos);
                            }
                            continue;
                        }
                        textRight = textRight.substring(0, textRight.length() - 1);
                        temp = measure(lineStart, lineStart + textRight.length());
                        currentWidth = temp[0];
                        currentEnd = temp[1];
                    }

                    // Restarts the countdown with the new line's length: "world" from index 6
                    // gives 5 and lineStart 11.
                    charsLeft = currentEnd - lineStart;
                    lineStart += charsLeft;
                    textRight = text.substring(lineStart);
                    if((alignment & RIGHT) != 0)
                        offsetX = width - currentWidth;
                    else
                    if((alignment & CENTER) != 0)
                        offsetX = width / 2 - currentWidth / 2;
                    else
                    if((alignment & LEFT) != 0)
                        offsetX = 0;
                    offsetY += FBBy + FBByo;
                }
                if(!measureOnly)
                {
                    // The glyph's bottom row sits on the line's bottom, offsetY+FBBy+FBByo, raised
                    // by its y offset; a glyph whose top lies at or below the box bottom ends
                    // drawing.
                    int glyphY = ((offsetY + FBBy) + FBByo) - fontInfo[charIdx][2] - fontInfo[charIdx][4];
                    if(glyphY >= height)
                        return offsetY;
                    int dstPos = glyphY * width + offsetX + fontInfo[charIdx][3];
                    int bitOffset = 0;
                    // Rows above the box move dstPos and bitOffset on by a row without writing.
                    for(int row = 0; row < fontInfo[charIdx][2]; row++)
                        if(dstPos < 0)
                        {
                            dstPos += width;
                            bitOffset += fontInfo[charIdx][1];
                        } else
                        if(glyphY + row < height)
                        {
                            // Columns beyond the right edge are not written; the next row's bits
                            // start a whole glyph row on.
                            for(int col = 0; col < fontInfo[charIdx][1] && offsetX + col < width; col++)
                                pixels[dstPos + col] = fontPixels[charIdx][bitOffset + col];

                            bitOffset += fontInfo[charIdx][1];
                            dstPos += width;
                        } else
                        {
                            break;
                        }
                    
                }
                offsetX += fontInfo[charIdx][5];
            }
        }
        return offsetY;
    }

    public void load(boolean binaryFormat)
    {
        m.p(true);
        // Adopts the tables of the bob94 with the most glyphs on the same file and antiAlias, if
        // it has more than this object. In binary mode a found table skips reading the file; in
        // text mode fontInfo is cleared below, but fi keeps the rows for reuse.
        for(int i = 0; i < m.wobs.length; i++)
            if(m.wobs[i] instanceof bob94)
            {
                bob94 stb = (bob94)m.wobs[i];
                if(stb.fontInfo != null && stb.fileName.equals(fileName) && stb.antiAlias == antiAlias && (fontInfo == null || stb.fontInfo.length > fontInfo.length))
                {
                    FBBx = stb.FBBx;
                    FBBy = stb.FBBy;
                    FBBxo = stb.FBBxo;
                    FBByo = stb.FBByo;
                    fontInfo = stb.fontInfo;
                    fontPixels = stb.fontPixels;
                }
            }

        char[] chars = null;
        int[] charInt = null;
        if(!binaryFormat)
        {
            // Collect the distinct printable characters of the text
            chars = text.toCharArray();
            int count = 0;
            char[] unique = text.toCharArray();
            for(int ci = 0; ci < chars.length; ci++)
            {
                boolean isNew = true;
                char c = chars[ci];
                // Codes below 32, newline among them, get no glyph; "Hello" yields H, e, l, o.
                if(c < 32)
                    continue;
                for(int cj = 0; cj < count; cj++)
                    if(c == unique[cj])
                        isNew = false;

                if(isNew)
                    unique[count++] = c;
            }

            charInt = new int[count];
            for(int ci = 0; ci < count; ci++){
                charInt[ci] = unique[ci];
            }
        }
        int[][] fi = fontInfo;
        int[][] fp = fontPixels;
        if(!binaryFormat){
            fontInfo = null;
        }
        if(fontInfo == null)
            try
            {
                BufferedInputStream bis = new BufferedInputStream(get(fileName).is());
                if(binaryFormat){
                    // Binary layout: 3 skipped bits, then FBBx and FBBy in 10 bits each, signed
                    // 11-bit FBBxo and FBByo, and a 15-bit glyph count. Each glyph then has a
                    // 16-bit code, 6-bit width and height, signed 7-bit offsets, an 8-bit advance
                    // and width×height one-bit pixels stored as 255 or 0.
                    readBits(3, false, bis);
                }
                Font font = null;
                FontMetrics fontMetrics = null;
                if(!binaryFormat)
                {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(bis));
                    // The text file's first three lines are the font name, style and size.
                    font = new Font(reader.readLine(), Integer.parseInt(reader.readLine()), Integer.parseInt(reader.readLine()));
                    Toolkit toolkit = Toolkit.getDefaultToolkit();
                    fontMetrics = toolkit.getFontMetrics(font);
                }
                if(binaryFormat){
                    FBBx = readBits(10, false, bis);
                    FBBy = readBits(10, false, bis);
                    FBBxo = readBits(11, true, bis);
                    FBByo = readBits(11, true, bis);
                }else{
                    FBBx = fontMetrics.getMaxAdvance();
                    // FBByo = -leading removes the leading again, so the line step is ascent plus
                    // descent.
                    FBBy = fontMetrics.getMaxAscent() + fontMetrics.getMaxDescent() + fontMetrics.getLeading();
                    FBBxo = 0;
                    FBByo = -fontMetrics.getLeading();
                }
                int glyphCount;
                if(binaryFormat){
                    glyphCount = readBits(15, false, bis);
                }else{
                	glyphCount = charInt.length;
                }
                fontInfo = new int[glyphCount][];
                fontPixels = new int[glyphCount][];
                Image image = null;
                if(!binaryFormat){
                    image = a.createImage(FBBx, FBBy);
                }
                for(int glyph = 0; glyph < glyphCount; glyph++)
                {
                    int code;
                    if(binaryFormat){
                        code = readBits(16, false, bis);
                    }else{
                    	code = charInt[glyph];
                    }
                    boolean found = false;
                    // In binary mode fi is null here, so every glyph comes from the file; in text
                    // mode a code already in fi reuses its rows.
                    if(fi != null)
                    {
                        for(int prev = 0; prev < fi.length; prev++)
                            if(code == fi[prev][0])
                            {
                                fontInfo[glyph] = fi[prev];
                                fontPixels[glyph] = fp[prev];
                                found = true;
                            }

                    }
                    if(found)
                        continue;
                    char c = (char)code;
                    int glyphWidth;
                    if(binaryFormat){
                        glyphWidth = readBits(6, false, bis);
                    }else{
                    	glyphWidth = fontMetrics.charWidth(c);
                    }
                    int glyphHeight;
                    if(binaryFormat){
                        glyphHeight = readBits(6, false, bis);
                    }else{
                    	glyphHeight = fontMetrics.getMaxAscent() + fontMetrics.getMaxDescent();
                    }
                    int xOffset;
                    if(binaryFormat){
                        xOffset = readBits(7, true, bis);
                    }else{
                    	xOffset = 0;
                    }
                    int yOffset;
                    if(binaryFormat){
                        yOffset = readBits(7, true, bis);
                    }else{
                    	yOffset = 0;
                    }
                    int advance;
                    if(binaryFormat){
                        advance = readBits(8, false, bis);
                    }else{
                    	advance = glyphWidth;
                    }
                    fontInfo[glyph] = (new int[] {
                        		code, glyphWidth, glyphHeight, xOffset, yOffset, advance
                    		});
                    int size = glyphWidth * glyphHeight;
                    fontPixels[glyph] = new int[size];
                    if(binaryFormat)
                    {
                        for(int bit = 0; bit < size; bit++)
                            if(readBits(1, false, bis) == 1)
                                fontPixels[glyph][bit] = 255;

                    } else
                    {
                        // Each glyph is drawn white on black at baseline maxAscent, and its
                        // width×height corner is grabbed as ARGB ints; grab exceptions are
                        // ignored.
                        Graphics g = image.getGraphics();
                        g.setFont(font);
						g.setColor(Color.black);
						g.fillRect(0, 0, 500, 500);
						g.setColor(Color.white);
						g.drawString(String.valueOf(c), 0, fontMetrics.getMaxAscent());
						g.dispose();
                        try{
                        	PixelGrabber pg = new PixelGrabber(image, 0, 0, glyphWidth, glyphHeight, fontPixels[glyph], 0, glyphWidth);
                        	pg.grabPixels();
                        }catch(Exception e){}
                        
                    }
                }

                bis.close();
            }catch(Exception e){
            	e.printStackTrace();
            }
        // Rebuilt on every load, since the text may have changed and text-mode tables follow the
        // text's characters.
        buildCharIndices();
        m.p(false);
    }

    private void buildCharIndices()
    {
        char[] chars = text.toCharArray();
        charIndices = new int[chars.length];
        for(int k = 0; k < charIndices.length; k++)
            charIndices[k] = fontIndex(chars[k]);

    }

    public void renderPrep(){
    	super.renderPrep();
		// A differing prop value replaces the text and reloads, as a text event does.
		if(!propName.equals("")){
			String newText = m.getProp(propName);
			if(newText!=null&&!newText.equals(text)){
				text = newText;
				load(binary);
				makeDirty();
			}
		}
	}
    
    public void ap()
    {
        if(fontInfo == null)
            load(binary);
        boxWidth = this.tr().width;
        boxHeight = this.tr().height;
        int pixs[] = m.gb(boxWidth*boxHeight);
        int size = boxWidth*boxHeight;
        // The first row is filled and copied down; a reused textBuffer is cleared the same way,
        // while a new one is already zero.
        for(int k= 0;k<boxWidth; k++)
        	pixs[k] = backColor;
        for(int k=1;k<boxHeight;k++)
        	System.arraycopy(pixs, 0, pixs, k*boxWidth, boxWidth);
        if(textBuffer==null||textBuffer.length<size)
        	textBuffer = new int[size];
        else{
        	for(int k = 0; k<boxWidth; k++)
            	textBuffer[k] = 0;
            for(int k=1;k<boxHeight;k++)
            	System.arraycopy(textBuffer, 0, textBuffer, k*boxWidth, boxWidth);
        }
        
        draw(textBuffer, boxWidth, boxHeight, false);
        Rectangle rect = new Rectangle(0,0,boxWidth, boxHeight);
        apply(pixs, boxWidth, rect, textBuffer, boxWidth, rect, false);
    }

    public void rd(DataInputStream din)
    {
        try
        {
            // Field order is antiAlias, alignment, background colour, text, font file name, prop
            // name; "(wff)" anywhere in the file name selects the binary format.
            antiAlias = din.readBoolean();
            alignment = din.readInt();
            backColor = din.readInt();
            text = din.readUTF();
            fileName = din.readUTF();
            binary = fileName.indexOf("(wff)") != -1;
            propName = din.readUTF();
        }catch(Exception e){
        	e.printStackTrace();
        }
    }

    /**
     * Event 1 sets the text from bob12, and event 3 appends to it, with "\b" removing the last
     * character. Event 2 emits the text as event 1, and event 4 takes bob14's colour. Text changes
     * reload, so new characters get glyphs.
     */
    public void handleEv(bob o, int ev){
        if(ev == 1){
            text = ((bob12)o).value;
            load(binary);
            makeDirty();
        }else if(ev == 2){
        	createTextEv(text, 1);
        }else if(ev == 3){
            String app = ((bob12)o).value;
            if(app.equals("\b"))
                text = text.substring(0, Math.max(0, text.length() - 1));
            else
                text += app;
            load(binary);
            makeDirty();
        }else if(ev == 4){
            backColor = ((bob14)o).color;
            makeDirty();
        }
        super.handleEv(o, ev);
    }
}

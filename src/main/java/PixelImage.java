/**
 * Decoded picture: its size and width*height pixels, all zero until filled.
 */
class PixelImage
{
    public int width;
    public int height;
    public int[] pixels; // ARGB, row by row

    public PixelImage(int width,int height)
    {
        this.width=width;
        this.height=height;
        this.pixels=new int[width*height];
    }
}

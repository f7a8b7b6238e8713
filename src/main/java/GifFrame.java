/**
 * Pairs one composed frame image with its delay in milliseconds.
 */
class GifFrame
{
    public PixelImage image;
    public int delay;

    public GifFrame(PixelImage image,int delay)
    {
        this.image=image;
        this.delay=delay;
    }
}

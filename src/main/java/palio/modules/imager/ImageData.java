/*
 * Holds one decoded image together with a format code that decides how it is written back out. The
 * bytes are decoded with ImageIO on construction. Resize, thumbnail, sharpen and blur each draw
 * into a new BufferedImage and return a new ImageData that keeps the same format code. getBytes
 * encodes the current image as JPG or PNG according to that code.
 */
package palio.modules.imager;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import palio.pelements.buffered.PBufferedImage;

public class ImageData
{
    /**
     * Format code, JPG or PNG. getBytes rejects any other value, while getPBufferedImage treats
     * any non-JPG value as PNG.
     */
    private int          filetype;

    private BufferedImage bimage;

    public static final int JPG = 0;

    public static final int PNG = 1;

    /**
     * Leaves bimage null. The transform methods use it and then set both fields directly.
     */
    public ImageData()
    {}

    public ImageData(final byte[] data, final int filetype) throws IOException
    {
        this.filetype = filetype;

        final ByteArrayInputStream bin = new ByteArrayInputStream(data);
        // ImageIO.read returns null when no registered reader recognises the bytes, which leaves
        // bimage null.
        bimage = ImageIO.read(bin);
    }

    public byte[] getBytes() throws UnsupportedFormatException, IOException
    {
        final ByteArrayOutputStream bout = new ByteArrayOutputStream();
        if (filetype == JPG)
        {
            // ImageIO.write returns false when no JPG writer accepts this image's type, so that
            // case is raised as an IOException instead of returning empty bytes.
            if (!ImageIO.write(bimage, "JPG", bout))
            {
                throw new IOException("No JPG writer for this image type");
            }
        }
        else if (filetype == PNG)
        {
            ImageIO.write(bimage, "PNG", bout);
        }
        else
        {
            throw new UnsupportedFormatException();
        }
        return bout.toByteArray();
    }

    public ImageData resize(int sizeX, int sizeY)
    {
        final ImageData tmp = new ImageData();

        // A zero dimension is derived from the other one to keep the aspect ratio. For example,
        // resizing 800x600 with (200, 0) gives a scale of 0.75 and a height of 150.
        if (sizeY == 0)
        {
            final float scale = 1.0f * bimage.getHeight() / bimage.getWidth();
            sizeY = Math.round(sizeX * scale);
        }
        else if (sizeX == 0)
        {
            final float scale = 1.0f * bimage.getWidth() / bimage.getHeight();
            sizeX = Math.round(sizeY * scale);
        }

        final Image scaled = bimage.getScaledInstance(sizeX, sizeY, Image.SCALE_SMOOTH);
        // TYPE_CUSTOM cannot be passed to this constructor, so ARGB is used in its place.
        final BufferedImage bb = new BufferedImage(sizeX, sizeY, bimage.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : bimage.getType());

        bb.getGraphics().drawImage(scaled, 0, 0, null);

        tmp.bimage = bb;
        tmp.filetype = filetype;
        return tmp;
    }

    public ImageData thumbnail(int sizeX, int sizeY, final boolean crop)
    {
        final ImageData tmp = new ImageData();

        final float scaleX = (1.0f * sizeX) / bimage.getWidth();
        final float scaleY = (1.0f * sizeY) / bimage.getHeight();

        // The smaller ratio fits the whole image inside the box. For 800x600 into 200x200, scaleX
        // is 0.25 and scaleY is 0.333, so scale is 0.25 and the result is 200x150. Without crop,
        // the canvas shrinks to that size.
        final float scale = scaleX > scaleY ? scaleY : scaleX;

        int nwX = (int) (bimage.getWidth() * scale);
        int nwY = (int) (bimage.getHeight() * scale);

        int dX = 0;
        int dY = 0;
        if (crop)
        {
            // Crop uses the larger ratio so the image covers the box. In the same example it
            // becomes 266x200, giving dX = 33 and dY = 0. Drawing at -33 centres it on the 200x200
            // canvas and cuts off the sides.
            final float sc = scaleX > scaleY ? scaleX : scaleY;
            nwX = (int) (bimage.getWidth() * sc);
            nwY = (int) (bimage.getHeight() * sc);

            dX = Math.abs(sizeX - nwX) / 2;
            dY = Math.abs(sizeY - nwY) / 2;
        }
        else
        {
            sizeX = nwX;
            sizeY = nwY;
        }

        final Image scaled = bimage.getScaledInstance(nwX, nwY, Image.SCALE_SMOOTH);
        BufferedImage bb;

        int imageType = bimage.getType();
        // The constructor cannot take TYPE_CUSTOM, and for indexed images it would use a fixed
        // default palette, so both are drawn onto ARGB instead.
        if ((BufferedImage.TYPE_CUSTOM == imageType) || (BufferedImage.TYPE_BYTE_INDEXED == imageType))
        {
            imageType = BufferedImage.TYPE_INT_ARGB;
        }

        bb = new BufferedImage(sizeX, sizeY, imageType);

        bb.getGraphics().drawImage(scaled, -dX, -dY, null);

        tmp.bimage = bb;
        tmp.filetype = filetype;
        return tmp;
    }

    public ImageData sharpen()
    {
        final ImageData tmp = new ImageData();

        final BufferedImage bb = new BufferedImage(getWidth(), getHeight(), bimage.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : bimage.getType());

        // The weights sum to 1 (9 - 8), so flat areas keep their brightness while differences from
        // neighbouring pixels are amplified.
        final float[] elements =
        {
        -1.0f, -1.0f, -1.0f, -1.0f, 9.0f, -1.0f, -1.0f, -1.0f, -1.0f
        };

        // create a 3x3 convolution kernel
        final Kernel kernel = new Kernel(3, 3, elements);
        final ConvolveOp op = new ConvolveOp(kernel);
        // ConvolveOp's default edge handling fills the one-pixel border, where the 3x3 kernel does
        // not fit, with zeros.
        op.filter(bimage, bb);

        tmp.bimage = bb;
        tmp.filetype = filetype;
        return tmp;
    }

    public ImageData blur()
    {
        final ImageData tmp = new ImageData();

        final BufferedImage bb = new BufferedImage(getWidth(), getHeight(), bimage.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : bimage.getType());

        // Nine weights of 1/9 each make every output pixel the average of its 3x3 neighbourhood.
        final float cf = 1.0f / 9.0f;
        final float[] elements =
        {
        cf, cf, cf, cf, cf, cf, cf, cf, cf
        };

        // create a 3x3 convolution kernel
        final Kernel kernel = new Kernel(3, 3, elements);

        // create a ConvolveOp for applying the kernel to a buffered image
        final ConvolveOp op = new ConvolveOp(kernel);

        // apply the operation to the image
        op.filter(bimage, bb);

        tmp.bimage = bb;
        tmp.filetype = filetype;
        return tmp;
    }

    public int getWidth()
    {
        return bimage.getWidth();
    }

    public int getHeight()
    {
        return bimage.getHeight();
    }

    @Override
    public Object clone()
    {
        final ImageData tmp = new ImageData();
        tmp.filetype = filetype;
        // The BufferedImage is shared, not copied, so drawing into getImage() of either object
        // shows in both.
        tmp.bimage = bimage;
        return tmp;
    }

    public BufferedImage getImage()
    {
        return bimage;
    }

    public PBufferedImage getPBufferedImage(final String filename)
    {
        // Any format code other than JPG is passed on as PNG.
        if (filetype == JPG)
        {
            return new PBufferedImage(PBufferedImage.JPG, filename, getImage());
        }
        else
        {
            return new PBufferedImage(PBufferedImage.PNG, filename, getImage());
        }
    }
}

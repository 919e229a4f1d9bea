/*
 * Writes a held BufferedImage to a servlet response as PNG or JPEG, chosen by the type code passed
 * to the constructor. It sets an inline filename built from the label plus the matching extension.
 */
package palio.pelements.buffered;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletResponse;

public class PBufferedImage implements PBufferedResource {
    private int type;
    private BufferedImage content;
    private String label;
    
    public static final int PNG = 1; 
    public static final int JPG = 2;
    
    public void output(HttpServletResponse response) throws IOException {
        OutputStream out = response.getOutputStream();
        try {
            // A type other than PNG or JPG matches no case, so no headers are set and nothing is
            // written, but the stream is still closed, giving an empty body.
            switch(type) {
            case PNG:
                response.setHeader("Content-disposition", "inline; filename=" + label + ".png");
                response.setContentType("image/png");
                ImageIO.write(content, "PNG", out);
                break;
            case JPG:
                response.setHeader("Content-disposition", "inline; filename=" + label + ".jpg");
                response.setContentType("image/jpeg");
                // ImageIO.write returns false when no registered writer can encode this image,
                // which this branch turns into an IOException.
                if (!ImageIO.write(content, "JPEG", out))
                    throw new IOException("No JPEG writer for this image type");
                break;    
            }
        } finally {
            // Runs even when writing throws, so the stream is always flushed and closed.
            out.flush();
            out.close();
        }     
    }

    public PBufferedImage(int type, String label, BufferedImage content) {
        this.type = type;
        this.content = content;
        this.label = label;
    }
}

/*
 * Writes held SVG markup text to a servlet response as an inline .svg file, using the charset from
 * PalioConfig.
 */
package palio.pelements.buffered;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

import palio.config.PalioConfig;

public class PBufferedSVG implements PBufferedResource {
    private String content;
    private String label;
    
    public void output(HttpServletResponse response) throws IOException {
        response.setHeader("Content-disposition", "inline; filename=" + label + ".svg");
        // Must come before getWriter, because the servlet API ignores a charset set after the
        // writer is obtained.
        response.setContentType("image/svg+xml; charset=" + PalioConfig.getCharset());
        PrintWriter out = response.getWriter();
        out.write(content);
        out.flush();
        out.close();     
    }

    public PBufferedSVG(String label, String content) {
        this.label = label;
        this.content = content;
    }
}

/*
 * Defines content that can write itself to an HTTP servlet response.
 */
package palio.pelements.buffered;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public interface PBufferedResource {

    public void output(HttpServletResponse response) throws IOException;

}

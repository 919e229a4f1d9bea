/*
 * Streams one stored media record, or its thumbnail when _Thumb is true, to the HTTP client. It
 * reads the request parameters, checks that the instance is enabled and that the query string
 * carries a valid checksum, then loads the record through PMedia. If If-Modified-Since equals the
 * record's update time, the client gets 304 with no body. Otherwise disposition and type headers
 * are set and the content is written. A PalioException becomes an error page, and the output
 * stream is closed in every case.
 */
package html;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import palio.Instance;
import palio.Messages;
import palio.PalioException;
import palio.PalioServer;
import palio.Utils;
import palio.config.PalioConfig;
import palio.pelements.PMedia;

public final class wmedia extends HttpServlet{

  protected final void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
    request.setCharacterEncoding(PalioConfig.getCharset());

    // Read up front; a null value later falls back to the media's own attachment setting.
    String asAttachmentParam = ValidParameterReader.getParameter(request, "_AsAttachment");

    ServletOutputStream out=response.getOutputStream();
    try {
      String instanceName=ValidParameterReader.getParameter(request,"_Instance");
      //log name
      Thread.currentThread().setName("evvoTix - "+instanceName+ " - html.wmmedia - "+request.getRemoteAddr());
      String connectorName=ValidParameterReader.getParameter(request,"_Connector");
      Instance instance=PalioServer.getInstance(instanceName);
      // Long.valueOf throws NumberFormatException for a missing or non-numeric _ID, which the
      // PalioException handler does not catch.
      Long ID=Long.valueOf(ValidParameterReader.getParameter(request,"_ID"));

      if(run.instanceEnabled(instance, request)){
        
        // The checksum is checked before the media row is loaded.
        Utils.HTTPverifyCheckSum(instance, request.getQueryString());

        PMedia media = Boolean.parseBoolean(ValidParameterReader.getParameter(request, "_Thumb")) ? 
                       new PMedia(instance,connectorName!=null ? connectorName : "data", "W_MEDIA_THUMBNAILS", "ID", "'thumb.img'", null, 
                       "MIME_TYPE", "LAST_UPDATED", "DOC_SIZE", "CONTENT", ID) :
                       new PMedia(instance,connectorName!=null ? connectorName : "data", "W_MEDIA M", "M.ID", "M.FILE_NAME", null, 
                       "(select VALUE from P_MIME_TYPES where ID=M.P_MIME_TYPE_ID)", "LAST_UPDATED", "DOC_SIZE", "CONTENT", ID);
        // check if modified since last request
        long lastModifiedSince=request.getDateHeader("If-Modified-Since");
        long lastModified=media.getLastUpdated().getTime();
        // getDateHeader returns -1 when the header is absent, so only an exact millisecond match
        // yields 304.
        if(lastModified==lastModifiedSince) {
          response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
          return;
        }else{
          //set modification date header
          response.setDateHeader("Last-Modified", lastModified);
          // set MIME headers
          boolean asAttachment = asAttachmentParam == null ? media.asAttachment() : Boolean.parseBoolean(asAttachmentParam);
          String attachment = asAttachment ? "attachment" : "inline";
          if(media.getFileName()!=null) {
            response.setHeader("Content-disposition", attachment+"; filename=\"" + media.getFileName() + "\"");
          }else {
            response.setHeader("Content-disposition", attachment);
          }
          if(media.getMimeType()!=null) response.setContentType(media.getMimeType()+"; charset="+PalioConfig.getCharset());
          // A size of zero or less leaves Content-Length unset.
          if(media.getSize()>0) response.setContentLength((int)media.getSize());
          out.write(media.getContent());
          out.flush();
        }

      }else{
        run.mainErrorFormatNotFound(response, Messages.getLabel("Error.NoInstance")+instanceName);
      }
    }catch (PalioException ex) {
      run.mainErrorFormat(response, Messages.getLabel("Error.Name"),ex.getMessage(),ex.getCode(),null);
    }finally {
      // The stream is closed in finally, so it is released after a 304, an error page or a
      // completed write.
      out.close();
    }
    //clean name
    Thread.currentThread().setName("Empty-html.wmedia");
  }
}

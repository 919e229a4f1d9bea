/*
 * Builds a relative "html.run?" query string that carries the instance, page id, session id and
 * session key, plus any extra parameters, and ends it with a checksum computed from the query text
 * and an integer. getHash gives a row id's String hash code as text.
 */
package palio.modules.urlmodule;

public class EvvoTixUrl{

   public static String INSTANCE_STRING        = "_Instance";
   public static String SESSION_ID_STRING      = "_SessionID";
   public static String SESSION_KEY_STRING     = "_SessionKey";
   public static String PAGE_ID_STRING         = "_PageID";
   public static String CHECKSUM_STRING        = "_CheckSum";

   public static String URL_RUN_STRING         = "html.run?";
   
   public static String  getEvvoTixUrl(String instance,
                                      Object pageId,
                                      String sessionId,
                                      String sessionKey,
                                      String  additionalParams,
                                      int    sid){
      String buffer = URL_RUN_STRING + 
                      INSTANCE_STRING + "=" + instance + "&" +
                      PAGE_ID_STRING + "=" + pageId + "&" +
                      SESSION_ID_STRING + "=" + sessionId + "&" +
                      SESSION_KEY_STRING + "=" + sessionKey;

      // Null or empty extra parameters add nothing, so no stray "&" is written.
      if (additionalParams != null && additionalParams.length() != 0)
         buffer += "&" + additionalParams;
      
      // The checksum hashes the query without the "html.run?" prefix, with sid appended as text;
      // e.g. "...=k" and sid 7 hash "...=k7". The int result can be negative, so the value may
      // begin with "-".
      int hashCode = (buffer + sid).substring(URL_RUN_STRING.length()).hashCode();
      buffer += "&" + CHECKSUM_STRING + "=" + hashCode;
      return buffer.toString() ;                                  
   }
   
   public static String getHash(String rowId){
      return "" + rowId.hashCode();
   }
  
}

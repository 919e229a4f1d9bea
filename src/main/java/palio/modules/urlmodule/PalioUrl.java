/*
 * Collects session, page, row, extra-parameter and page-type values in a Properties map through
 * setters, each of which logs the call. getPartialUrl then turns the stored values into a query
 * fragment. The session id and key are always written, joined by "_". Page id, row id and
 * additional parameters appear only when set and non-empty. The page type is stored and can be
 * read back, but it is never part of the fragment.
 */
package palio.modules.urlmodule;

import java.util.Properties;

import palio.Logger;

public class PalioUrl{

   public static String SESSION_ID_STRING = "Session_";
   public static String SESSION_KEY_STRING = "SessionKey";
   public static String PAGE_ID_STRING = "PageId_";
   public static String ROW_ID_STRING = "RowId_";
   public static String ADDITIONAL_PARAMS_STRING = "AdditionalParams";
   public static String PAGE_TYPE_STRING = "PageType";
   public static String SESSION_STRING = "Session_";
   
   /**
    * Properties rejects null values, so passing null to any setter throws NullPointerException
    * instead of clearing the entry.
    */
   private Properties urlParameters = new Properties();

   public PalioUrl(){
   }

   public void setSessionId(String sessionId){
      Logger.info("Setting sessionId : " + sessionId);
      urlParameters.setProperty(SESSION_ID_STRING, sessionId);
   }

   public void setSessionKey(String sessionKey){
      // The key's value is deliberately left out of the log, unlike the other setters.
      Logger.info("Setting sessionKey");
      urlParameters.setProperty(SESSION_KEY_STRING, sessionKey);
   }

   public void setPageId(String pageId){
      Logger.info("Setting pageId : " + pageId);
      urlParameters.setProperty(PAGE_ID_STRING, pageId);
   }

   public void setRowId(String rowId){
      Logger.info("Setting rowId : " + rowId);
      urlParameters.setProperty(ROW_ID_STRING, rowId);
   }

   public void setAdditionalParams(String additionalParams){
      Logger.info("Setting additionalParams : " + additionalParams);
      urlParameters.setProperty(ADDITIONAL_PARAMS_STRING, additionalParams);
   }
   
   public void setPageType(String pageType){
      Logger.info("Setting pageType : " + pageType);
      urlParameters.setProperty(PAGE_TYPE_STRING, pageType);
   }
   
   public String getPageType(){
     return urlParameters.getProperty(PAGE_TYPE_STRING);
   }
   
   /**
    * Returns "" for an absent or empty value. With putName the result is "&PageId_=5"; without it
    * only "&" and the raw value are written, so additional params must already be name=value text.
    */
   private String addNotNullParamToUrl(String paramName, boolean putName){
      String result = "";
      String paramValue = urlParameters.getProperty(paramName);
      if(paramValue != null && paramValue.length() != 0){
         if(putName){
            result += "&" + paramName + "=" + paramValue;
         }else{
            result += "&" + paramValue;
         }
      }
      return result;
   }

   public String getPartialUrl(){
      // Both parts are always written: id "12" and key "ab" give "Session_=12_ab", and an unset
      // one appears as the text "null".
      String result = SESSION_STRING + "=" + urlParameters.getProperty(SESSION_ID_STRING) + 
                    "_" + urlParameters.getProperty(SESSION_KEY_STRING);
      result += addNotNullParamToUrl(PAGE_ID_STRING, true);
      result += addNotNullParamToUrl(ROW_ID_STRING, true);
      result += addNotNullParamToUrl(ADDITIONAL_PARAMS_STRING, false);
      Logger.info("Returning patrial url");
      return result;
   }
}

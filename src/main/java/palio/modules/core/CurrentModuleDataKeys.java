package palio.modules.core;

/**
 * This interface contains predefined keys for module data. To distinguish them, each of below keys starts
 * with prefix like "html." or "xls.".
 */
public interface CurrentModuleDataKeys {
		
	/**
	 * This is a {@link String} constant that is key for data object of class HtmlFormBuilder 
	 */
	public final static String HTML_FORM_BUILDER	= "html.FormBuilder";

	/**
	 * This is a {@link String} constant that is key for data object of class MenuBuilder 
	 */
	public final static String HTML_MENU_BUILDER	= "html.MenuBuilder";

	/**
	 * This is a {@link String} constant that is key for data object of class MapBuilder 
	 */
	public final static String HTML_MAP_BUILDER		= "html.MapBuilder";


	/**
	 * This is a {@link String} constant that is key for data object of class TooltipsBuffer 
	 */
	public final static String HTML_TOOLTIPS_BUFFER 	= "html.TooltipsBuffer";
	
	/**
	 * This is a {@link String} constant that is key for data object of class XLSDocument
	 */
	public final static String XLS_DOCUMENT		    = "xls.XLSDocument";
	
	/**
	 * This is a {@link String} constant that is key for data object of class ITextDocument  
	 */
	public final static String ITEXT_DOCUMENT = "itext.ITextDocument";
	
	/**
	 * This is a {@link String} constant that is key for data object of class XmlDocument
	 */
	public final static String XML_DOCUMENT = "xml.XmlDocument";

	/**
	 * This is a {@link String} constant that is key for data object of mail message (mail module)
	 */
	public final static String MAIL_MESSAGE = "mail.Message";
	
	/**
	 * This is a {@link String} constant that is key for data object needed by module designer
	 */
	public final static String DESIGNER_ACTIONS_BUFFER	= "designer.ActionsBuffer";
}

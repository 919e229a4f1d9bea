package palio.modules.hetman.tools;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import palio.PalioException;
import palio.modules.Xml;

/**
 * Hetman Designer Definition converter.
 * <p>This class gives ability to transform various definition formats (resolved by definition structures)
 * to hetman definition format
 */
public class DefinitionConverter
{
    
    /**
     * Converts UML definition format to hetman definition format.
     * @param processName new process name
     * @param processPrefix new process prefix
     * @param processManager new process manager
     * @param inputXml UML definition XML file content
     * @return String representation of hetman definition XML file content
     * @throws palio.PalioException thrown when an error occurs
     */
    public static String fromUML(String processName, String processPrefix, String processManager, String inputXml)
    throws PalioException
    {
        try
        {
            String xsl = HetmanTools.getResourceAsString("/xslt/uml2hetman.xsl", null);
            Map<String, String> params = new HashMap<String, String>(3, 1);
            params.put("processName", processName);
            params.put("processPrefix", processPrefix);
            params.put("processManager", processManager);
            return Xml.transform(inputXml, xsl, params, "utf-8", "utf-8");
        }
        catch (IOException ex)
        {
            throw PalioException.putException(ex);
        }
    }
    
}

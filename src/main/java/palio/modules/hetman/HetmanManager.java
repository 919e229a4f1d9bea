/*
 * Maps process names to definition object codes and caches parsed Process objects for one
 * Instance. Construction loads the mapping from the XML of the "hetman.config" object, taking the
 * name and definition attributes of each /hetman/processes/process element, and then registers a
 * listener. getProcess parses a definition the first time a name is requested and keeps the result
 * until an element change, a REFRESH event or updateProcessDefinition removes it. Every public
 * method that touches the two maps synchronizes on the manager, and the listener locks the same
 * monitor, so reloads and lookups do not interleave.
 */
package palio.modules.hetman;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import palio.Instance;
import palio.InstanceEvent;
import palio.InstanceListener;
import palio.PalioException;
import palio.modules.Hetman;
import palio.modules.hetman.exceptions.HetmanException;
import palio.modules.hetman.exceptions.ProcessException;
import palio.modules.hetman.tools.DesignerSupport;
import palio.pelements.PObject;
import palio.resources.PResources;

public class HetmanManager {
	
	public static final String CONFIGURATION_OBJECT = "hetman.config";
	public static final String LOGGER_NAME = "hetman";
	
	/**
	 * Maps a process name to its definition object code. loadConfig fills it and reloadConfig
	 * clears it.
	 */
	private final HashMap<String,String> configProcesses = new HashMap<String,String>();
	/**
	 * Keyed by the name passed to getProcess, which need not be a configured name.
	 */
	private final HashMap<String,Process> cachedProcesses = new HashMap<String,Process>();
	private final Instance instance;
	private final DesignerSupport designerSupport;

    public HetmanManager(Instance instance) throws HetmanException, PalioException {
		
		this.instance = instance;
		this.designerSupport = new DesignerSupport(instance);
		// The listener is added only after the first load has finished.
		this.loadConfig();
        instance.addInstanceListener(new HetmanInstanceListener());		
	}
	
	// Parser that does not resolve external entities or DTDs
	private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		
		// Each setFeature call throws ParserConfigurationException if the factory does not support
		// that feature.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);
		return factory.newDocumentBuilder();
	}
	
	public synchronized void loadConfig() throws HetmanException, PalioException {
		
                PObject configObject = null;
                try {
                    // If the configuration object is missing, a warning is logged and loading
                    // stops, leaving the mapping as it was instead of failing.
                    configObject = instance.getObject(instance.getElementByCodeCache().getElementByCode(2, CONFIGURATION_OBJECT));
                    getLogger().info(PResources.get("Module.Hetman.Info.ConfigObjectLoaded"));
                } catch (PalioException e) {
                    getLogger().warn(PResources.get("Module.Hetman.Warn.NoConfigObject"));
                    return;
                }
              
                try {
                    DocumentBuilder builder = newDocumentBuilder();
                    Document document = builder.parse(new InputSource(new StringReader(configObject.getTag())));
            XPath xpath = XPathFactory.newInstance().newXPath();
            NodeList processesNodes;

            processesNodes = (NodeList)xpath.evaluate("/hetman/processes/process",
                   document, XPathConstants.NODESET);

            // If two elements share a name, the later one overwrites the earlier in the map.
            for (int i = 0; i < processesNodes.getLength(); i++) {

                Node node = processesNodes.item(i);
                String processName = ConfigUtils.getAttribute(node, "name");
                String definitionObjectCode = ConfigUtils.getAttribute(node, "definition");

                configProcesses.put(processName, definitionObjectCode);
				getLogger().info(PResources.get("Module.Hetman.Info.ProcessAdded", new Object[] {processName, definitionObjectCode}));
            }
        
        } catch (SAXException ex) {
            throw new HetmanException(PResources.get("Module.Hetman.Error.ConfigParserException"), ex);
        } catch (Exception ex) {
            throw new PalioException(ex);
        }        
	}
	
	public synchronized void reloadConfig() throws HetmanException, PalioException {
		
		getLogger().info(PResources.get("Module.Hetman.Info.ConfigReloadStarted"));
		// Clearing comes first, so if the configuration object is now missing the mapping ends up
		// empty.
		this.clearConfig();
		this.loadConfig();
		getLogger().info(PResources.get("Module.Hetman.Info.ConfigReloadFinished"));
	}
	
	public synchronized String getProcessDefinitionObjectCode(String processName)
	{
		String objectCode = configProcesses.get(processName);
		// Falls back to the name itself. For example, an unconfigured "orders" process is read
		// from the object whose code is "orders".
		return objectCode != null ? objectCode : processName;
	}
	
	public synchronized String getProcessName(String definitionObjectCode)
	{
		// This is a reverse lookup. If several names share one definition code, the first one met
		// in HashMap iteration order wins. It returns null for unknown codes.
		if (configProcesses.containsValue(definitionObjectCode))
		{
			for (Map.Entry<String, String> entryPair : configProcesses.entrySet())
			{
				if (definitionObjectCode.equals(entryPair.getValue()))
					return entryPair.getKey();
			}
		}
		return null;
	}
	
	private void clearConfig()
	{
		configProcesses.clear();
	}
	
	public Logger getLogger() {
		
		return palio.Logger.getLogger(instance, LOGGER_NAME);
	}
	
	public synchronized Process getProcess(String processName) throws ProcessException, HetmanException, PalioException {
		
		// A cache hit returns the same Process instance to every caller.
		Process process = cachedProcesses.get(processName);
		if (process != null) {
			
			return process;
		}
		
        String processDefinition  = getProcessDefinition(processName);
		
        try {        
            DocumentBuilder builder = newDocumentBuilder();
            Document document = builder.parse(new InputSource(new StringReader(processDefinition)));

            process = new Process(instance, processName, document, false);
			cachedProcesses.put(processName, process);
			return process;
        
        } catch (SAXException ex) {
            throw new HetmanException(PResources.get("Module.Hetman.Error.DefinitionParserException"), ex);
        } catch (Exception ex) {
            throw new PalioException(ex);
        }
	}
	
	public synchronized SortedSet<String> getCachedProcessesNames() {
		
		// Copies the keys into a TreeSet, so the caller gets a sorted snapshot rather than a live
		// view of the map.
		return new TreeSet<String>(cachedProcesses.keySet());
	}
	
	public synchronized SortedSet<String> getConfigProcessesNames() {

		return new TreeSet<String>(configProcesses.keySet());
	}
	
	/**
	 * Finds the module registered as "hetman". The cast fails if that module is of another type.
	 */
	public static HetmanManager getManager(Instance instance) throws PalioException {
		
		return ((Hetman)instance.getModule("hetman")).getManager();
	}
	
	public DesignerSupport getDesignerSupport()
	{
		return designerSupport;
	}
	
	public synchronized String getProcessDefinition(String processName) throws HetmanException, PalioException {
		
        PObject definitionObject;
        try {
            // A lookup failure becomes a HetmanException naming the process, and the original
            // exception is not chained.
            definitionObject = instance.getObject(instance.getElementByCodeCache().getElementByCode(2, getProcessDefinitionObjectCode(processName)));
        } catch (PalioException ex) {
            throw new HetmanException(PResources.get("Module.Hetman.Error.NoProcessDefinition", processName));
        }
		return definitionObject.getTag();
	}
	
	public synchronized void updateProcessDefinition(String processName, String definitionXml) throws PalioException {
		
		designerSupport.updateProcessDefinition(processName, definitionXml);
		// Removing the cached entry makes the next getProcess read and parse the updated
		// definition.
		if (cachedProcesses.containsKey(processName)) cachedProcesses.remove(processName);
	}

	private class HetmanInstanceListener implements InstanceListener {
		
		public void handleInstanceEvent(InstanceEvent event) throws PalioException {
			
			switch (event.getEventType()) {
			case ELEMENT_CHANGED:
				if (event.getElement() instanceof PObject) {
					PObject obj = (PObject)event.getElement();
					synchronized (HetmanManager.this) {
						// A change to the configuration object reloads the mapping but leaves the
						// cached processes in place.
						if ((CONFIGURATION_OBJECT).equals(obj.getCode())) {
							reloadConfiguration();
						} else {
							// When the code is not a configured definition, the object's own code
							// is used as the process name, matching the fallback in
							// getProcessDefinitionObjectCode.
							String processName = getProcessName(obj.getCode());
							if (processName == null) processName = obj.getCode();
							if (cachedProcesses.containsKey(processName))
								cachedProcesses.remove(processName);
							else {
								// Otherwise the changed object may be a cached process's manager
								// class. Only the first match has its manager cleared, because of
								// the break.
								for (Map.Entry<String, Process> entry : cachedProcesses.entrySet()) {
									Process process = entry.getValue();
									if (process.getManagerClassName().equals(obj.getCode())) {
										process.clearProcessManager();
										break;
									}
								}
							}
						}
					}
				}
				break;
				
			case REFRESH:
				synchronized (HetmanManager.this) {
					// REFRESH discards every parsed process as well as reloading the mapping.
					cachedProcesses.clear();
					reloadConfiguration();
				}
				break;
			}
		}
		
		private void reloadConfiguration() throws PalioException {
			
			try {
				// A HetmanException is logged and rethrown wrapped. A PalioException from the
				// reload passes through unchanged.
				reloadConfig();
			} catch (HetmanException ex) {
				getLogger().error(PResources.get("Module.Hetman.Error.ConfigurationException"), ex);
				throw new PalioException(ex);
			}
		}
	}
}

/*
 * Builds the Designer objects and pages a Hetman process needs from its XML definition, and
 * rewrites a stored definition. createProcessTemplate parses the XML into a Process model, then
 * opens one transaction on "palio" and writes objects in a fixed order: definition, manager,
 * views, page, then transition artifacts. Every object goes through addHetmanObject, which skips
 * codes that already exist and files new ones under a tree path taken from the dotted code. On
 * success the transaction is committed and the designer notified; on any failure it is rolled
 * back, so no partial template is kept.
 */
package palio.modules.hetman.tools;

import java.io.StringReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import palio.Instance;
import palio.PalioException;
import palio.modules.Designer;
import palio.modules.Sql;
import palio.modules.hetman.HetmanManager;
import palio.modules.hetman.State;
import palio.modules.hetman.Transition;
import palio.modules.hetman.exceptions.HetmanException;
import palio.pelements.PObject;
import palio.resources.PResources;

/**
 * This class is responsible for supporting Process Designer
 */

public class DesignerSupport {

  /**
   * Source of the sql and designer modules and the element cache; every operation here goes
   * through it.
   */
  private Instance instance;

  public DesignerSupport(Instance instance) {
    this.instance = instance;
  }

  /**
   * Creates standard process template based on process definition
   * <code>xml</code>. It creates each object which does not exist for given process yet
   * and is required by Hetman, for example:
   * error, state views, process manager, actions, conditions, forms. Additionaly
   * it posts information into log indicating wheither template was built sucessfuly.
   * If the definition is not valid, it'll throw
   * a HetmanException indicating it. It also fires notification to designer.
   * @param xml XML text of process definition
   * @throws HetmanException thrown when the process definition cannot be parsed
   * @throws palio.PalioException thrown when an error occuers during creating process template
   */
  public synchronized void createProcessTemplate(String xml) throws HetmanException, PalioException {
    Sql sql = (Sql) instance.getModule("sql");

    palio.modules.hetman.Process process;
    // Parsing happens before the transaction opens, so an invalid definition writes nothing: a SAX
    // failure becomes a HetmanException with a localized message, and any other failure is wrapped
    // as a PalioException.
    try {
      javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
      // external entities are never resolved while parsing definitions
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      javax.xml.parsers.DocumentBuilder builder = factory.newDocumentBuilder();
      org.w3c.dom.Document document = builder.parse(new org.xml.sax.InputSource(new StringReader(xml)));

      // The Process model supplies every name and object code used by the writes below.
      process = new palio.modules.hetman.Process(instance, null, document, true);
    } catch (org.xml.sax.SAXException ex) {
      throw new HetmanException(PResources.get("Module.Hetman.Error.DefinitionParserException"), ex);
    } catch (Exception ex) {
      throw PalioException.putException(ex);
    }

    try {
      sql.transactionStart();
      // Enlists "palio" in the transaction, so every Designer write below is committed or rolled
      // back together.
      sql.transactionAdd("palio");

      HetmanManager.getManager(instance).getLogger().info(PResources.get("Module.Hetman.Info.CreateProcessTemplateStarted"));

      addProcessDefinitionObject(process.getName(), xml);
      addProcessManagerObject(process.getManagerClassName());

      //add state view
      addStateViewObject(process.getStateView().getPalioObjectCode());

      //add error view
      addErrorViewObject(process.getErrorView().getPalioObjectCode());
      
      //add break view
      addBreakViewObject(process.getBreakView().getPalioObjectCode());

      //add process page
      addProcessPage(process.getName(), process.getProcessPage().getPalioPageCode(), process.getErrorView().getPalioObjectCode());

      // Transition artifacts come last; they are collected across all states so that shared codes
      // are created once.
      addTransitionsObjects(process.getStates().values());

      // The designer is notified only after the commit succeeds; if the commit throws, the catch
      // rolls back and no notification is sent.
      sql.commit();
      getDesigner().notifyDesigner();

      HetmanManager.getManager(instance).getLogger().info(PResources.get("Module.Hetman.Info.CreateProcessTemplateFinished"));
    }
    catch (Exception ex) {
      // Rolls back every object and page added so far, logs the error, and rethrows it wrapped;
      // transactionStop in finally runs on both paths.
      sql.rollback();

      HetmanManager.getManager(instance).getLogger().error(PResources.get("Module.Hetman.Error.CreateProcessTemplateError"), ex);

      throw PalioException.putException(ex);
    }
    finally {
      sql.transactionStop();
    }
  }

  /**
   * The definition object is stored under the process name itself, with the raw XML as its
   * content.
   */
  private Long addProcessDefinitionObject(String processName, String xml) throws PalioException {
    return addHetmanObject(processName, PObject.Type.EVVOTIX_CLASSIC, xml);
  }

  private Long addProcessManagerObject(String processManagerClassName) throws java.io.IOException, PalioException {
    // The class name must contain a dot. For "a.b.Manager", the package is "a.b" and the class is
    // "Manager"; with no dot, pos is -1 and substring throws, which rolls back the whole template.
    int pos = processManagerClassName.lastIndexOf('.');
    String packageName = processManagerClassName.substring(0, pos);
    String className = processManagerClassName.substring(pos + 1);

    Map<String, String> params = new HashMap<String, String>();
    params.put("MANAGER_PACKAGE_NAME", packageName);
    params.put("MANAGER_CLASS_NAME", className);

    // Fills the "manager" template with the package and class names; the same names identify the
    // Groovy object that is created.
    String content = getTemplate("manager", params);

    return addHetmanObject(processManagerClassName, PObject.Type.GROOVY, content);
  }

  private Long addStateViewObject(String objectCode) throws java.io.IOException, PalioException {
    // View, error and break templates take no parameters and are stored as EVVOTIX_CLASSIC
    // objects, while actions and conditions are stored as GROOVY.
    String content = getTemplate("view", null);
    return addHetmanObject(objectCode, PObject.Type.EVVOTIX_CLASSIC, content);
  }

  private Long addErrorViewObject(String objectCode) throws java.io.IOException, PalioException {
    String content = getTemplate("error", null);
    return addHetmanObject(objectCode, PObject.Type.EVVOTIX_CLASSIC, content);
  }
  
  private Long addBreakViewObject(String objectCode) throws java.io.IOException, PalioException {
    String content = getTemplate("break", null);
    return addHetmanObject(objectCode, PObject.Type.EVVOTIX_CLASSIC, content);
  }

  private Long addActionObject(String objectCode) throws java.io.IOException, PalioException {
    String content = getTemplate("action", null);
    return addHetmanObject(objectCode, PObject.Type.GROOVY, content);
  }

  private Long addConditionObject(String objectCode) throws java.io.IOException, PalioException {
    String content = getTemplate("condition", null);
    return addHetmanObject(objectCode, PObject.Type.GROOVY, content);
  }

  private Long addFormObject(Transition transition) throws java.io.IOException, PalioException {
    Map<String, String> params = new HashMap<String, String>();
    // The form template is filled with the destination state's id, so each form's content depends
    // on the transition it was created for.
    params.put("DESTINATION_STATE_NAME", transition.getDestination().getId());
    String content = getTemplate("form", params);

    return addHetmanObject(transition.getForm().getPalioObjectCode(), PObject.Type.EVVOTIX_CLASSIC, content);
  }

  private void addTransitionsObjects(Collection<State> states) throws java.io.IOException, PalioException {
    // A single set covers action, condition and form codes. Two transitions sharing action "p.a"
    // create it once, and a form whose code equals an already-added action code is not created at
    // all.
    Set<String> addedObjects = new HashSet<String>();
    for (State state : states) {
      for (Transition transition : state.getTransitions().values()) {
        String action = transition.getAction().getPalioObjectCode();
        String condition = transition.getCondition().getPalioObjectCode();
        String form = transition.getForm().getPalioObjectCode();

        if (!addedObjects.contains(action)) {
          addActionObject(action);
          addedObjects.add(action);
        }
        if (!addedObjects.contains(condition)) {
          addConditionObject(condition);
          addedObjects.add(condition);
        }
        if (!addedObjects.contains(form)) {
          // Only the first transition seen with a given form code sets that form's destination in
          // the template.
          addFormObject(transition);
          addedObjects.add(form);
        }
      }
    }
  }

  /**
   *
   * This method updates process definition in 'palio' schema without validating or applying it.
   */

  public void updateProcessDefinition(String processName, String definitionXml) throws PalioException {
    // Unlike createProcessTemplate, this only rewrites the stored content; it does not parse or
    // check the XML.
    Designer designer = getDesigner();
    Sql sql = (Sql) instance.getModule("sql");

    try {
      sql.transactionStart();
      sql.transactionAdd("palio");

      // Finds the definition object by the code HetmanManager derives from the process name; if
      // nothing is found, the failure is caught below, rolled back and rethrown.
      PObject obj = instance.getObject(instance.getElementByCodeCache()
          .getElementByCode(2, HetmanManager.getManager(instance).getProcessDefinitionObjectCode(processName)));

      // Passes the new XML as content and keeps the object's existing description.
      designer.updateObject(obj.getID(), null, null, null, null, definitionXml, obj.getDescription());

      sql.commit();
      designer.notifyDesigner();
    }
    catch (Exception ex) {
      sql.rollback();

      throw PalioException.putException(ex);
    }
    finally {
      sql.transactionStop();
    }
  }

  /**
   * Creates the Groovy page object, then a Designer page pointing to it. If the object code
   * already exists, objectId is null and that null is what addPage receives.
   */
  private Long addProcessPage(String processName, String pageCode, String errorViewObjectCode) throws java.io.IOException, PalioException {
    Map<String, String> params = new HashMap<String, String>();
    params.put("PROCESS_NAME", processName);
    params.put("ERROR_OBJECT_CODE", errorViewObjectCode);

    String content = getTemplate("page", params);

    Long objectId = addHetmanObject(pageCode, PObject.Type.GROOVY, content);
    return addHetmanPage(pageCode, objectId);
  }

  /**
   * Returns the new object id, or null with a warning when the code is already taken, so rerunning
   * a template keeps existing objects untouched.
   */
  private Long addHetmanObject(String objectCode, PObject.Type objectType, String content) throws PalioException {
    Designer designer = getDesigner();

    if (designer.objectExists(objectCode)) {
      HetmanManager.getManager(instance).getLogger().warn(PResources.get("Module.Hetman.Warn.ObjectExists", objectCode));
      return null;
    }

    String[] splitted = objectCode.split("\\.");

    Long treeTypeId = null;
    // Every segment except the last becomes a tree type under the previous one. "proc.views.state"
    // gives "proc", then "views" beneath it, and the object sits in "views"; a code without dots
    // gives a null parent.
    for (int i = 0; i < splitted.length - 1; i++) {
      treeTypeId = designer.addTreeType(treeTypeId, splitted[i], splitted[i]);
    }
    // The full dotted code is used as both the code and the name of the object.
    Long id = designer.addObject(treeTypeId, objectType.getId(), objectCode, objectCode, content, (String) null);

    HetmanManager.getManager(instance).getLogger().info(PResources.get("Module.Hetman.Info.ObjectAdded", objectCode));
    return id;
  }

  /**
   * Same skip-if-present and tree-path rules as addHetmanObject, applied to pages and linking the
   * page to objectId.
   */
  private Long addHetmanPage(String pageCode, Long objectId) throws PalioException {
    Designer designer = getDesigner();

    if (designer.pageExists(pageCode)) {
      HetmanManager.getManager(instance).getLogger().warn(PResources.get("Module.Hetman.Warn.PageExists", pageCode));
      return null;
    }

    String[] splitted = pageCode.split("\\.");

    Long treeTypeId = null;
    for (int i = 0; i < splitted.length - 1; i++) {
      treeTypeId = designer.addTreeType(treeTypeId, splitted[i], splitted[i]);
    }

    Long id = designer.addPage(treeTypeId, pageCode, pageCode, objectId, null, false, false, false, false, null);

    HetmanManager.getManager(instance).getLogger().info(PResources.get("Module.Hetman.Info.PageAdded", pageCode));
    return id;
  }

  private String getTemplate(String name, Map<String, String> params) throws java.io.IOException {
    // Templates are loaded from resources under "/template/" by name, with params substituted by
    // HetmanTools.
    return HetmanTools.getResourceAsString("/template/" + name, params);
  }

  private Designer getDesigner() throws PalioException {
    // Looked up from the instance on every call rather than cached.
    return (Designer) instance.getModule("designer");
  }
}

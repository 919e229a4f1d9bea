package palio.modules;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

import palio.Instance;
import palio.Logger;
import palio.ModuleManager;
import palio.PalioException;
import palio.modules.core.Module;
import palio.modules.hetman.HetmanManager;
import palio.modules.hetman.ProcessDispatcher;
import palio.modules.hetman.ProcessExecutionContext;
import palio.modules.hetman.Result;
import palio.modules.hetman.State;
import palio.modules.hetman.Subprocess;
import palio.modules.hetman.Transition;
import palio.modules.hetman.TransitionsGroup;
import palio.modules.hetman.exceptions.BussinessException;
import palio.modules.hetman.exceptions.HetmanException;
import palio.modules.hetman.exceptions.ProcessException;
import palio.modules.hetman.tools.DefinitionConverter;
import palio.resources.PResources;

/**
 * Klasa definiująca moduł Hetman
 * 
 */
public class Hetman extends Module {
    
    /**
     * Nazwa klasy CSS używanej do oznaczenia wiadomości systemowych informujących wykonawcę
     * o akcjach wykonywanych przez niego
     */ 
    public static final String MESSAGE_CSS_CLASS = "HMessage";

    /**
     * Nazwa klasy CSS używanej do oznaczenia wiadomości o błędach
     */ 
    public static final String ERROR_MESSAGE_CSS_CLASS = "HErrorMessage";

    /**
     * Nazwa klasy CSS używanej do oznaczenia przycisków przejścia, gdy nie jest zdefiniowana inna
     */ 
    public static final String TRANSITION_BUTTON_CSS_CLASS = "HButton";
    
    /**
     * Obiekt zarządzający
     */
	private final HetmanManager manager;
	
    /**
     * Rejestracja modułu
     */
	static {
	    ModuleManager.registerModule("hetman", Hetman.class, 2);
	}

    /**
     * Tworzy menadżera procesów
     * @param i Wskaźnik na klasę kontekstu
     * @param params Parametry przekazane do modułu
     * @throws PalioException
     *          Gdy wystąpi błąd podczas tworzenia modułu
     */
    public Hetman(Instance i, Properties params) throws PalioException {
        super(i, params);
        try {
            manager = new HetmanManager(i);
        } catch (Exception ex){
            Logger.fatal(i, PResources.get("Module.Hetman.Error.ConfigurationException"), ex);
            throw PalioException.putException(ex);

        }
    }
    
    @Override
    public String getVersion() {
        return "3.0.1";
    }

    /*-------------------------------------------------------------------------*/
    /* process execution                                                       */
    /*-------------------------------------------------------------------------*/

	/**
	 * Wykonuje proces 
	 * 
	 * @param processName nazwa procesu, który chcemy wykonać
	 * @param instanceId id instancji procesu, jaką będziemy wykonywać
	 * @param contextParams parametry, które chcemy udostępnić dla przejścia w kontekście wykonania procesu
	 * @throws PalioException 
	 * @throws HetmanException
	 * @throws ProcessException 
	 */
    public void executeProcess(String processName, Object instanceId, Map<String, Object> contextParams) throws PalioException, HetmanException, ProcessException {
	    palio.modules.hetman.Process p = getManager().getProcess(processName);
	    p.executeProcess(instanceId, contextParams);
	}
    
    /**
     * Wykonuje proces
     * 
     * @param processName nazwa procesu, który chcesz wykonać
     * @param instanceId id instancji procesu, jaką będziemy wykonywać
     * @throws PalioException
     * @throws HetmanException
     * @throws ProcessException
     */
    public void executeProcess(String processName, Object instanceId) throws PalioException, HetmanException, ProcessException {
        executeProcess(processName, instanceId, null);
    }
    
    /**
     * Tworzy szablony procesów
     * 
     * @param processXml
     *            deklaracja procesu w XML'u
     * @throws HetmanException
     *             gdy nie można utworzyć szablonów
     */
    public void createProcessTemplate(String processXml) throws HetmanException, PalioException {
        getManager().getDesignerSupport().createProcessTemplate(processXml);
    }
    
    
    /*-------------------------------------------------------------------------*/
    /* UML support                                                             */
    /*-------------------------------------------------------------------------*/
    
    /**
     * konwersja UML -> evvoTix
     * @param processName nazwa procesu
     * @param processPrefix prefiks procesu
     * @param processManager zarządca procesu
     * @param inputXml wejściowy XML
     * @return definicja procesu
     * @throws PalioException
     */

    public static String fromUML(String processName, String processPrefix, String processManager, String inputXml) throws PalioException {

        return DefinitionConverter.fromUML(processName, processPrefix, processManager, inputXml);
    }	
    
    /*-------------------------------------------------------------------------*/
    /* transition execution                                                    */
    /*-------------------------------------------------------------------------*/

    /**
     * Wykonuje przejście <code>destinationStateId</code> procesu <code>processName</code> w zasięgu z aktualnie
     * wykonywanym procesem
     * 
     * @param processName nazwa procesu zawierającego przejście, które chcemy wykonać
     * @param instanceId id instancji procesu związanej z przejściem
     * @param destinationStateId id stanu docelowego (wejściowego) na liście stanów docelowych przjścia, które chcemy 
     * wykonać
     * @throws PalioException 
     * @throws HetmanException
     * @throws ProcessException
     * @throws BussinessException
     */
    public Result executeTransition(String processName, Object instanceId, String destinationStateId) throws PalioException, HetmanException, ProcessException, BussinessException {
        return executeTransition(processName, instanceId, destinationStateId, null, Boolean.FALSE);
    }
    
    /**
     * Wykonuje przejście <code>destinationStateId</code> procesu <code>processName</code> w zasięgu z aktualnie
     * wykonywanym procesem
     * 
     * @param processName nazwa procesu zawierającego przejście, które chcemy wykonać
     * @param instanceId id instancji procesu związanej z przejściem
     * @param destinationStateId id stanu docelowego (wejściowego) na liście stanów docelowych przjścia, które chcemy wykonać
     * @param createOwnTransaction indicates if the method should wrap execution with own transaction
     * @throws PalioException 
     * @throws HetmanException
     * @throws ProcessException
     * @throws BussinessException
     */
    public Result executeTransition(String processName, Object instanceId, String destinationStateId, Boolean createOwnTransaction) throws PalioException, HetmanException, ProcessException, BussinessException {
        return executeTransition(processName, instanceId, destinationStateId, null, createOwnTransaction);
    }
    
    /**
     * Wykonuje przejście <code>destinationStateId</code> procesu <code>processName</code> w zasięgu z aktualnie
     * wykonywanym procesem
     * 
     * @param processName nazwa procesu zawierającego przejście, które chcemy wykonać
     * @param instanceId id instancji procesu związanej z przejściem
     * @param destinationStateId id stanu docelowego (wejściowego) na liście stanów docelowych przjścia, które chcemy wykonać
     * @param contextParams parametry udostępniane w przejściu w kontekście wykonania procesu
     * @throws PalioException 
     * @throws HetmanException
     * @throws ProcessException 
     * @throws BussinessException
     */
    public Result executeTransition(String processName, Object instanceId, String destinationStateId, Map<String, Object> contextParams) throws PalioException, HetmanException, ProcessException, BussinessException {
        return executeTransition(processName, instanceId, destinationStateId, contextParams, Boolean.FALSE);
    }    
    
    /**
     * Wykonuje przejście <code>destinationStateId</code> procesu <code>processName</code> w zasięgu z aktualnie
     * wykonywanym procesem
     * 
     * @param processName nazwa procesu zawierającego przejście, które chcemy wykonać
     * @param instanceId id instancji procesu związanej z przejściem
     * @param destinationStateId id stanu docelowego (wejściowego) na liście stanów docelowych przjścia, które chcemy wykonać
     * @param contextParams parametry udostępniane w przejściu w kontekście wykonania procesu
     * @param createOwnTransaction indicates if the method should wrap execution with own transaction
     * @throws PalioException 
     * @throws HetmanException
     * @throws ProcessException 
     * @throws BussinessException
     */
    public Result executeTransition(String processName, Object instanceId, String destinationStateId, Map<String, Object> contextParams, Boolean createOwnTransaction) throws PalioException, HetmanException, ProcessException, BussinessException {
        palio.modules.hetman.Process p = getManager().getProcess(processName);
        State destinationState = p.getState(destinationStateId);
        return p.getProcessManager().executeTransition(instanceId, destinationState, contextParams, createOwnTransaction);
    }
    
    /**
     * Konstruuje obiekt reprezentujący wynik wykonywanej operacji
     * 
     * @param successful - wartość <code>false</code> oznacza, że operacja, której wynik jest konstruowany została
     * zakończona wykryciem błędnego zachowania użytkownika
     * @return Zwraca skonstruowany obiekt
     */
    public Result newResult(Boolean successful) {
        return new Result(successful);
    }

    /**
     * Konstruuje obiekt reprezentujący wynik wykonywanej operacji
     * 
     * @param successful - wartość <code>false</code> oznacza, że operacja, której wynik jest konstruowany została
     * zakończona wykryciem błędnego zachowania użytkownika
     * @param message - komunikat informacyjny (zwykle będzie to komunikat błędu użytkownika)
     * @return Zwraca skonstruowany obiekt
     */
    public Result newResult(Boolean successful, String message) {
        return new Result(successful, message);
    }
    
    /**
     * Konstruuje obiekt reprezentujący wynik wykonywanej operacji
     * 
     * @param successful - wartość <code>false</code> oznacza, że operacja, której wynik jest konstruowany została
     * zakończona wykryciem błędnego zachowania użytkownika
     * @param message - komunikat informacyjny
     * @param errorMessage - komunikat błędu użytkownika
     * @return Zwraca skonstruowany obiekt
     */
    public Result newResult(Boolean successful, String message, String errorMessage) {
        return new Result(successful, message, errorMessage);
    }    
    
    /*-------------------------------------------------------------------------*/
    /* display transitions                                                     */
    /*-------------------------------------------------------------------------*/
    
    /**
     * Zwraca referencję do kontekstu wykonania przejścia
     * @throws HetmanException
     *          Gdy <code>processExecutionContext</code> nie jest ustawione
     */
    public static ProcessExecutionContext getProcessExecutionContext() throws HetmanException {
        ProcessExecutionContext rslt = ProcessDispatcher.getProcessExecutionContext();
        if (rslt == null) {
            throw new HetmanException(PResources.get("Module.Hetman.Error.NoProcessExecutionContext"));
        }
        return rslt;
    }    

    /*
     * Zwraca parametr kontekstu wykonania przejścia (oznacza to, że można go używać tylko w zasięgu aktualnie
     * wykonywanego przejścia)
     * 
     * @param paramName nazwa parametru
     * @throws HetmanException
     *             gdy nie ma kontekstu wykonania przejścia
     */
    public static Object getProcessExecutionContextParam(String paramName) throws HetmanException {
        ProcessExecutionContext processExecutionContext = ProcessDispatcher.getProcessExecutionContext();
        if (processExecutionContext == null) {
            throw new HetmanException(PResources.get("Module.Hetman.Error.NoProcessExecutionContext"));
        }
        return processExecutionContext.getParam(paramName);
    }    
    
    /**
     * Wyświetla opcje formularza wykonywania przejścia (sposoby na przejście do kolejnego stanu procesu z aktualnie
     * wyświetlanego stanu)
     * 
     * @throws PalioException
     * @throws HetmanException
     */
    public void displayTransitions() throws PalioException, HetmanException{
        displayGroupedTransitions();
        displayNotGroupedTransitions();
    }
    
    
    /**
     * Wyświetla formularze grup przejść z aktualnego stanu, o ile warunek co najmniej jednego dozwolonego
     * przejścia z grupy jest spełniony
     * 
     * @throws PalioException
     * @throws HetmanException
     */
    private void displayGroupedTransitions() throws PalioException, HetmanException{
        ProcessExecutionContext context = getProcessExecutionContext();
        
        // for each group
        for (TransitionsGroup group : context.getCurrentState().getGroups().values()) {
            
            // display only if form exists
            if (group.getForm() != null) {
                Result rslt = null;
                for (Transition t : group.getForm().getTransitions()) {
                    try {
                        // check permissions
                        if (!context.getProcess().getSecurity().hasPriv(t.getPrivs())) {
                            continue;
                        }
                        // execute condition
                        context.setCurrentTransition(t);
                        rslt = t.getCondition().execute(context.getInstanceId()); 
                        // if condition success break the loop, othrwise try next transition
                        if (rslt.isSuccessful()) {
                            break;
                        }
                    } finally {
                        context.setCurrentTransition(null);
                    }
                }
                // display form for the group if any condition success
                if (rslt != null && rslt.isSuccessful()) {
                    group.getForm().execute(context.getInstanceId());
                } 
            }
        }
    }

    /**
     * Wyświetla opcje formularza wykonywania przejść, które nie należa do żadnej grupy z własnym formularzem
     * (sposoby na bezpośrednie przejście do stanu docelowego)
     * 
     * @throws PalioException
     * @throws HetmanException
     */
    private void displayNotGroupedTransitions () throws PalioException, HetmanException{
        ProcessExecutionContext context = getProcessExecutionContext();
        
        // for each transition (that is not grouped)
        for (Transition transition : context.getCurrentState().getTransitions().values()) {
            
            if (!(transition.getGroup() != null && transition.getGroup().getForm() != null) &&
                context.getProcess().getSecurity().hasPriv(transition.getPrivs())
            ) {
                try {
                    context.setCurrentTransition(transition);
                    // execute condition. if successufl then display transition form
                    Result rslt = transition.getCondition().execute(context.getInstanceId());
                    if (rslt.isSuccessful()) {
                        transition.getForm().execute(context.getInstanceId());
                    } else {
                        // or display messages if any
                        if (rslt.getMessage() != null) {
                            displayMessage(rslt.getMessage());
                        }
                        if (rslt.getErrorMessage() != null) {
                            displayErrorMessage(rslt.getErrorMessage());
                        }
                    }
                } finally {
                    context.setCurrentTransition(null);
                }
            }
        }
    }    
  
    /**
     * Wyświetla wiadomość o działaniu systemu z perspektywy wykonawcy przejścia
     * @param message Wyświetlana wiadomość
     * @see #MESSAGE_CSS_CLASS
     */
    private void displayMessage(String message) {
        StringBuilder buff = new StringBuilder();
        buff.append("<div class=\"");
        buff.append(Hetman.MESSAGE_CSS_CLASS);
        buff.append("\">");
        buff.append(message);
        buff.append("</div>");
        Instance.getCurrent().getWriter().println(buff.toString());
    }

    /**
     * Wyświetla wiadomość o błędzie
     * @param errorMessage Wyświetlana wiadomość
     * @see #ERROR_MESSAGE_CSS_CLASS
     */
    private void displayErrorMessage(String errorMessage) {
        StringBuilder buff = new StringBuilder();
        buff.append("<div class=\"");
        buff.append(Hetman.ERROR_MESSAGE_CSS_CLASS);
        buff.append("\">");
        buff.append(errorMessage);
        buff.append("</div>");
        Instance.getCurrent().getWriter().println(buff.toString());
    }
  

    /*-------------------------------------------------------------------------*/    
    /* display view                                                            */
    /*-------------------------------------------------------------------------*/

    /**
     * Wyświetla przejścia oraz dodatkowe, definiowane przez wykonawcę procesu, informacje o stanie procesu, właściwe
     * dla bieżącego kontekstu wykonania procesu.
     * 
     * @throws HetmanException
     *          gdy nie znaleziono kontekstu procesu
     * @throws PalioException
     *          gdy wystąpił błąd przy wyświetlaniu informacji
     */
    public void displayProcess() throws HetmanException, PalioException {
        displayTransitions();
        displayAdditionalStateView();
    }
    
    /**
     * Wyświetla dodatkowe, definiowane przez wykonawcę procesu, informacje o stanie procesu (stan, zmienne kontekstu,
     * itp), właściwe dla bieżącego kontekstu wykonania procesu.
     * 
     * @throws HetmanException
     *          gdy nie znaleziono kontekstu procesu
     * @throws PalioException
     *          gdy wystąpił błąd przy wyświetlaniu informacji
     */
    private void displayAdditionalStateView() throws HetmanException, PalioException {
        ProcessExecutionContext context = getProcessExecutionContext();
        State s = context.getCurrentState();
        if (s != null) {
            s.getView().execute(context.getInstanceId());
        } 
    }    
    
    /*-------------------------------------------------------------------------*/
    /* transition button - facility for transition forms                        */
    /*-------------------------------------------------------------------------*/
    
    // displays button name - it can be used in comparison: request.getParameter(<button_name>) != null
    public void displayTransitionButtonName(String destinationStateId) {
        Instance.getCurrent().getWriter().println("HTransition_" + destinationStateId);
    }

    // displays transition button - type: submit and class: HButton if none given
    public void displayTransitionButton(String destinationStateId, String buttonLabel, String cssClass) throws PalioException, HetmanException, ProcessException {
        ProcessExecutionContext context = getProcessExecutionContext();
        Transition t = context.getCurrentState().getTransition(destinationStateId);
        String buttonName = "HTransition_" + destinationStateId;
        if (cssClass == null) {
            cssClass = TRANSITION_BUTTON_CSS_CLASS;
        }
        if (buttonLabel == null) {
            buttonLabel = t.getLabel();
        }        
        StringBuilder buff = new StringBuilder();
        buff.append("<input type=\"submit\" id=\"").append(buttonName).append("\" name=\"").append(buttonName).append("\" value=\"").append(buttonLabel).append("\" class=\"").
            append(cssClass).append("\" >");
            
        Instance.getCurrent().getWriter().println(buff.toString());
    } 
    
    // displays transition button - type: submit and label: null (meaning that will use the default one from process definition)
    public void displayTransitionButton(String destinationStateId, String cssClass) throws PalioException, HetmanException, ProcessException {
        displayTransitionButton(destinationStateId, null, cssClass);
    }
    
    // displays transition button - type: submit, class: HButton and label: null (meaning that will use the default one from process definition)
    public void displayTransitionButton(String destinationStateId) throws PalioException, HetmanException, ProcessException {
        displayTransitionButton(destinationStateId, null, null);
    }

    // displays transition hidden field - it can be used in comparison: request.getParameter("HTransition") != null
    public void displayTransitionHiddenField(String destinationStateId) throws PalioException, HetmanException, ProcessException {
        ProcessExecutionContext context = getProcessExecutionContext();
        // validate destination state name
        context.getProcess().getState(destinationStateId);
        String fieldName = "HTransition";
        StringBuilder buff = new StringBuilder();
        buff.append("<input type=\"hidden\" id=\"").append(fieldName).append("\" name=\"").append(fieldName).
            append("\" value=\"").append(destinationStateId).append("\">");
            
        Instance.getCurrent().getWriter().println(buff.toString());
    }
    
    // returns transition options for drop list (destination state names and labels)
    public LinkedList<Object[]> getTransitionsForDropList() throws PalioException, HetmanException, ProcessException {
        return getTransitionsForDropList(null, true);
    }
    
    // returns transition options for drop list in given group or in whole state (destination state names and labels), optionaly validate transitions
    public LinkedList<Object[]> getTransitionsForDropList(String groupName, Boolean validateTransition) throws PalioException, HetmanException, ProcessException {
        ProcessExecutionContext context = getProcessExecutionContext();
        LinkedList<Object[]> dropListOptions = new LinkedList<Object[]>();
        Collection<Transition> transitions;
        if (groupName != null) {
              transitions = context.getCurrentState().getGroup(groupName).getTransitions();
        } else {
              transitions = context.getCurrentState().getTransitions().values();
        }
        for (Transition t : transitions) {
            if (validateTransition != null && validateTransition) {
                if (isTransitionPossible(t)) {
                    dropListOptions.add(new Object[]{ t.getDestination().getId(), t.getLabel()});
                }                
            } else {
                dropListOptions.add(new Object[]{ t.getDestination().getId(), t.getLabel()});
            }
        }
        return dropListOptions;
    }

    public Boolean isTransitionPossible(String destinationStateId) throws HetmanException, PalioException, ProcessException {
        ProcessExecutionContext context = getProcessExecutionContext();        
        return isTransitionPossible(context.getCurrentState().getTransition(destinationStateId));
    }

    private boolean isTransitionPossible(Transition t) throws HetmanException, PalioException {
        ProcessExecutionContext context = getProcessExecutionContext();  
        Transition currentTransition = context.getCurrentTransition();
        try {
            context.setCurrentTransition(t);
            if (context.getProcess().getSecurity().hasPriv(t.getPrivs())) {
                // execute condition
                Result rslt = t.getCondition().execute(context.getInstanceId());
                if (rslt.isSuccessful()) {
                    return true;
                }
            } 
            return false;
        } finally {
            context.setCurrentTransition(currentTransition);
        }      
        
    }

    // returns value of given parameter from given state
    public Object getStateParamValue(String processName, String stateName, String paramName) throws ProcessException, HetmanException, PalioException {
        return getManager().getProcess(processName).getState(stateName).getParamValue(paramName);
    }

    // returns value of given parameter from given transition
    public Object getTransitionParamValue(String processName, String sourceStateName, String destinationStateName, String paramName) throws ProcessException, HetmanException, PalioException {
        return getManager().getProcess(processName).getState(sourceStateName).getTransition(destinationStateName).getParamValue(paramName);
    }
    
    // sets automatic transition from the destination of the current transition
    public void setAutoTransition(String destinationStateId) throws HetmanException, ProcessException {
        ProcessExecutionContext context = getProcessExecutionContext();

        Transition currentTransition = context.getCurrentTransition();
        if (currentTransition == null) {
            throw new HetmanException(PResources.get("Module.Hetman.Error.NoCurrentTransition"));
        }

        context.setAutoTransition(currentTransition.getDestination().getTransition(destinationStateId));
    }
    
    public Boolean isSubprocessFinished(String processName, Long processInstanceId, String subprocessName) throws PalioException, ProcessException, HetmanException {
        palio.modules.hetman.Process p = getManager().getProcess(processName);
        return p.getProcessManager().isSubprocessFinished(processInstanceId, p.getSubprocess(subprocessName));
    }
    
    public Boolean isSubprocessFinishedSuccessfully(String processName, Long processInstanceId, String subprocessName) throws PalioException, ProcessException, HetmanException {
        palio.modules.hetman.Process p = getManager().getProcess(processName);
        return p.getProcessManager().isSubprocessFinishedSuccessfully(processInstanceId, p.getSubprocess(subprocessName));
    }
    
    /**
     * @param processName name of process
     * @param destinationStateName name of destination state
     * @throws PalioException
     * @throws ProcessException
     */
    public java.util.ArrayList<String> getSourceStates(String processName, String destinationStateName) throws ProcessException, HetmanException, PalioException {
        return getSourceStates(processName, new Object[] {destinationStateName});
    }

    /**
     * @param processName name of process
     * @param destinationStateNames names of destination states
     * @throws PalioException
     * @throws ProcessException
     */
    public java.util.ArrayList<String> getSourceStates(String processName, Object[] destinationStateNames) throws ProcessException, HetmanException, PalioException {
        java.util.HashSet<String> sourceStateNames = new java.util.HashSet<String>();
        for (Object destinationStateName: destinationStateNames) {
            State destinationState = getManager().getProcess(processName).getState((String) destinationStateName);
            for (State sourceState: destinationState.getSourceStates()) {
                sourceStateNames.add(sourceState.getId());
            }
        }
        return new java.util.ArrayList<String>(sourceStateNames);
    }    
    
    /**
     * 
     * @param processName name of process
     * @param subprocessName name of sub-process
     * @throws PalioException
     * @throws ProcessException
     */
    public java.util.ArrayList<String> getSubprocessStates(String processName, String subprocessName, Boolean includeLastNoSuccessStates) throws ProcessException, HetmanException, PalioException {
        Subprocess p = getManager().getProcess(processName).getSubprocess(subprocessName);
        java.util.ArrayList<String> rslt = new java.util.ArrayList<String>(p.getStates().size());
        for (State s: p.getStates()) {
            if (!s.isLast() || includeLastNoSuccessStates || (s.isLast() && s.isSuccess())) {
                rslt.add(s.getId());
            }
        }
        return rslt;
    }    
    
    /**
     * 
     * @param processName name of process
     * @throws PalioException
     * @throws ProcessException
     */
    public java.util.ArrayList<String> getStatesBefore(String processName, String stateName, Boolean includeRefState) throws ProcessException, HetmanException, PalioException {
        palio.modules.hetman.Process p = getManager().getProcess(processName);
        java.util.HashSet<State> states = p.getStatesBefore(p.getState(stateName), includeRefState);
        java.util.ArrayList<String> rslt = new java.util.ArrayList<String>(states.size());
        for (State s: states) {
            rslt.add(s.getId());
        }
        return rslt;
    }
    
    /**
     * 
     * @param processName name of process
     * @throws PalioException
     * @throws ProcessException
     */
    public java.util.ArrayList<String> getStatesAfter(String processName, String stateName, Boolean includeRefState) throws ProcessException, HetmanException, PalioException {
        palio.modules.hetman.Process p = getManager().getProcess(processName);
        java.util.HashSet<State> states = p.getStatesAfter(p.getState(stateName), includeRefState);
        java.util.ArrayList<String> rslt = new java.util.ArrayList<String>(states.size());
        for (State s: states) {
            rslt.add(s.getId());
        }
        return rslt;
    }    
    
    /*-------------------------------------------------------------------------*/    
    /* properties                                                              */
    /*-------------------------------------------------------------------------*/
    
    /**
     * Zwraca powiązanego z modułem zarządcę
     * @return  Instancja Hetman'a
     */
    public HetmanManager getManager() {
        return manager;
    }

    public void createProcessExecutionContext(String processName, Object instanceId, Map<String, Object> params) throws HetmanException, ProcessException, PalioException {
        getManager().getProcess(processName).getProcessManager().createProcessExecutionContext(instanceId, params);
    }
    
}

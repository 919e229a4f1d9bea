/*
 * Base class for controllers that choose one annotated handler method per request, call it with
 * values taken from request parameters, and render the views it names. dispatchRequest matches the
 * cached handlers against the request and passes the winner to
 * invokeRequestHandlerMethodAndGenerateView. That method checks the request token and privileges,
 * sets the view chains from the annotation, invokes the handler and runs the views with its result
 * as view parameters. View chains and data binders live in the current Instance's module data
 * under keys built from the runtime class name. Failures go to the annotation's handler class,
 * then a configured ExceptionHandler, then handleException.
 */
package evvotix.mvc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import evvotix.commons.bind.CommonsBeanUtilsDataBinderImpl;
import evvotix.commons.bind.DataBinder;
import evvotix.commons.exception.ExceptionHandler;
import evvotix.mvc.annotations.RequestHandler;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import palio.Groovy;
import palio.Instance;
import palio.PalioException;
import palio.modules.Page;
import palio.modules.Palio;
import palio.modules.User;
import palio.mvc.MvcEngine;
import palio.mvc.MvcUtils;
import palio.mvc.RequestBeanData;
import palio.mvc.RequestHandlerData;
import palio.mvc.RequestHandlerParamData;
import palio.mvc.RequestParamData;
import palio.mvc.RequestParamUtils;
import palio.security.InsufficientPrivilegesException;

public abstract class Controller {

	private final Object[] EMPTY_ARRAY = new Object[] {};
	
	/**
	 * Either parameter can name the handler explicitly; the long form is read first and the
	 * shorthand only when it is null.
	 */
	public final static String REQUEST_HANDLER_PARAM = "requestHandler";
	public final static String REQUEST_HANDLER_SHORTHAND_PARAM = "rh";

	/**
	 * Built once per controller instance on first dispatch; volatile so the double-checked lock in
	 * getRequestHandlers publishes the list safely.
	 */
	private volatile List<RequestHandlerData> requestHandlers = null;
	/**
	 * Uses the runtime subclass name, so each controller class keeps its own view and binder
	 * entries.
	 */
	private final String PARAM_VIEW = getClass().getName() + ".view";
	private final String PARAM_FINAL_VIEW = getClass().getName() + ".finalView";
	private final String PARAM_DATA_BINDER = getClass().getName() + ".dataBinder";

	private ExceptionHandler exceptionHandler;

	/**
	 * Hands the current request to the shared MVC engine.
	 */
	public static void run() throws PalioException {
		MvcEngine.getInstance().run();
	}

	/**
	 * init runs inside the base constructor, before subclass field initializers, so fields
	 * assigned by initializers are still unset there.
	 */
	public Controller() {
		init();
	}

	public ExceptionHandler getExceptionHandler() {
		return exceptionHandler;
	}

	public void setExceptionHandler(ExceptionHandler exceptionHandler) {
		this.exceptionHandler = exceptionHandler;
	}

	public void dispatchRequest() {
		long now = System.currentTimeMillis();
		if (isTraceEnabled()) {
			trace("Starting dispatching request with parameters: " + Instance.getCurrent().getParamsAsString());
		}
		RequestHandlerData matchedRequestHandler = null;
		RequestHandlerData defaultRequestHandler	= null;
		int matchedRequestHandersNumber = 0;

		// If several handlers are marked default, the last one listed wins.
		for (RequestHandlerData requestHandler : getRequestHandlers()) {
			if (requestHandler.isDefaultHandler()) {
				defaultRequestHandler = requestHandler;
			}
			else if (isRequestHandlerMatched(requestHandler)) {
				// A more specific match, with more required params, replaces the current one and
				// resets the count. A less specific one is skipped. An equal one bumps the count.
				// Example: A (2 required) then B (3) leaves B with count 1; a later C (3) makes
				// the count 2.
				if (matchedRequestHandler != null) {
					if (requestHandler.getRequiredRequestParamsNumber() != matchedRequestHandler.getRequiredRequestParamsNumber()) {
						if (requestHandler.getRequiredRequestParamsNumber() > matchedRequestHandler.getRequiredRequestParamsNumber()) {
							matchedRequestHandler = requestHandler;
							matchedRequestHandersNumber = 1;
						}
						continue;
					}
				}
				matchedRequestHandler = requestHandler;
				matchedRequestHandersNumber++;
			}
		}

		// Two equally specific matches are ambiguous and abort the request instead of picking one.
		if (matchedRequestHandersNumber > 1) {
			trace("Many methods matched");
			throw new RuntimeException("Many methods match to this request");
		}
		if (matchedRequestHandler == null && defaultRequestHandler == null) {
			trace("No default handler or no method matched");
			throw new RuntimeException("No default handler set or no method matches to this request");
		}

		// Any parameter match beats the default handler.
		RequestHandlerData finalRequestHandler = matchedRequestHandler != null
				? matchedRequestHandler
				: defaultRequestHandler;
		trace("Request handler matched: " + finalRequestHandler.getMethod().getName());
		invokeRequestHandlerMethodAndGenerateView(finalRequestHandler);
		if (isTraceEnabled()) {
			trace(String.format("Request handled %d ms", System.currentTimeMillis() - now));
		}
	}

	// overriden methods
	protected void init() {}

	protected abstract void handleException(Exception exc);

	// protected methods

	protected void invokeView(String viewName, Object... viewParams) throws PalioException {
		// Views are rendered as objects of the "palio" module, with the handler's result as
		// arguments.
		Groovy.<Palio>module("palio").object(viewName, viewParams);
	}

	protected Object getParam(String name) {
		return Palio.getParam(name);
	}

	protected void setParam(String name, Object value) {
		Palio.setParam(name, value);
	}

	/**
	 * Replaces the whole chain, unlike appendView.
	 */
	protected final void setView(String... viewNames) {
		List<String> viewChains = getViewChain();
		if (!viewChains.isEmpty()) {
			viewChains.clear();
		}
		for (String viewName : viewNames) {
			viewChains.add(viewName);
		}
	}

	protected final void appendView(String view) {
		getViewChain().add(view);
	}

	protected final void setFinalView(String... viewNames) {
		List<String> viewChains = getFinalViewChain();
		if (!viewChains.isEmpty()) {
			viewChains.clear();
		}
		for (String viewName : viewNames) {
			viewChains.add(viewName);
		}
	}

	protected final void appendFinalView(String view) {
		getFinalViewChain().add(view);
	}

	protected Logger getLogger() {
		return palio.Logger.getLogger(getClass().getCanonicalName());
	}

	// private methods

	private List<String> getCompleteViewChain() {
		// Final views are appended after the regular ones, so they always render last.
		List<String> completeChain = getViewChain();
		completeChain.addAll(getFinalViewChain());
		return completeChain;
	}

	private void invokeCompleteViewChain(Object... viewParams) throws PalioException {

		for (String view : getCompleteViewChain()) {
			try {
				invokeView(view, viewParams);
			} catch (PalioException e) {
				throw e;
			}
		}

	}

	/**
	 * The list is created on first use and stored back, so later calls on the same Instance see
	 * the same list.
	 */
	private static List<String> getOrCreateContextParamList(String paramName) {
		List<String> params = (List<String>) Instance.getCurrent().getModuleData(paramName);
		if (params == null) {
			params = new ArrayList<String>();
			Instance.getCurrent().setModuleData(paramName, params);
		}
		return params;
	}

	private List<String> getViewChain() {
		return getOrCreateContextParamList(PARAM_VIEW);
	}

	private List<String> getFinalViewChain() {
		return getOrCreateContextParamList(PARAM_FINAL_VIEW);
	}
	
	/**
	 * Double-checked locking: the synchronized block is entered only until the list has been
	 * built.
	 */
	private List<RequestHandlerData> getRequestHandlers() {
		if (this.requestHandlers == null) {
			synchronized (this) {
				if (this.requestHandlers == null) {
					this.requestHandlers = MvcUtils.getRequestHandlers(this.getClass());
				}
			}
		}
		return this.requestHandlers;
	}
	
	private boolean isRequestHandlerMatched(RequestHandlerData requestHandler) {
		Object requestHandlerName = Palio.getParam(REQUEST_HANDLER_PARAM);
		if (Palio.isNull(requestHandlerName)) {
			requestHandlerName = Palio.getParam(REQUEST_HANDLER_SHORTHAND_PARAM);
		}
		// When a handler is named, it must match the method name or the annotation alias. Its
		// params are still checked below.
		if (Palio.isNotNull(requestHandlerName)) {
			if (!requestHandlerName.equals(requestHandler.getMethod().getName())
					&& !requestHandlerName.equals(requestHandler.getAnnotation().alias())) {
				return false;
			}
		}
		else if (requestHandler.getRequiredRequestParamsNumber() == 0) {
			// Without an explicit name, a handler needing no params would match every request, so
			// only handlers with required params can match implicitly.
			return false;
		}
		// Bean parameters never affect matching; only plain request parameters do.
		for (RequestHandlerParamData param : requestHandler.getParams()) {
			if (param instanceof RequestParamData) {
				if (!isRequestParamMatched((RequestParamData) param)) {
					return false;
				}
			}
		}
		return true;
	}
	
	private boolean isRequestParamMatched(RequestParamData param) {
		Object value = getParam(param.getAnnotation().name());
		// A missing required param fails the match, while a missing optional one passes unless a
		// fixed value is demanded.
		if (param.isRequired() && Palio.isNull(value)) {
			return false;
		}
		// A non-empty annotation value acts as a filter: the request value must equal it exactly.
		if (!"".equals(param.getAnnotation().value())
				&& !param.getAnnotation().value().equals(value)) {
			return false;
		}
		return true;
	}
	
	private void invokeRequestHandlerMethodAndGenerateView(RequestHandlerData requestHandler) {
		RequestHandler requestHandlerAnnotation = requestHandler.getAnnotation();
		try {
			// The token check runs before the privilege check, so an invalid token is reported
			// even for users lacking privileges.
			if (requestHandler.isRequestTokenCheckingRequired() 
					&& !Groovy.<Page>module("page").checkUniqueID()) {
				throw new InvalidRequestTokenException();
			}
			if (!hasUserOneOfPrivs(requestHandlerAnnotation.privs())) {
				throw new InsufficientPrivilegesException(
						Groovy.<User>module("user").userID(),
						Arrays.asList(requestHandlerAnnotation.privs()));
			}
			// Chains are reset from the annotation before invoking, so the handler can still
			// change them with setView or appendView.
			setView(requestHandlerAnnotation.view());
			setFinalView(requestHandlerAnnotation.finalView());

			Object result = requestHandler.getMethod().invoke(this, prepareParamValues(requestHandler));
			Object[] viewParams;
			// An array result is used as the view parameters as is, and a collection is converted.
			// Any other result, including null, gives no view parameters.
			if (result instanceof Object[]) {
				viewParams = (Object[]) result;
			}
			else if (result instanceof Collection<?>) {
				viewParams = ((Collection<?>) result).toArray();
			}
			else {
				viewParams = EMPTY_ARRAY;
			}
			invokeCompleteViewChain(viewParams);
		} catch (Exception ex) {
			trace("Request handler error", ex);

			// An interface class is treated as "none set". Otherwise a new handler instance is
			// made for each failure. Any error creating it or thrown by it is rethrown as a
			// RuntimeException.
			if (!requestHandlerAnnotation.exceptionHandler().isInterface()) {
				try {
					requestHandlerAnnotation.exceptionHandler().newInstance().handleException(ex);
				} catch (Exception e) {
					throw new RuntimeException("Exception handler must have a default public constructor", e);
				}
			}
			else if (getExceptionHandler() != null) {
				getExceptionHandler().handleException(ex);
			}
			else {
				handleException(ex);
			}
		}
	}
	
	/**
	 * Values are positional, in the same order as getParams, so they line up with the method's
	 * parameters. Parameters of unknown kinds get null.
	 */
	private Object[] prepareParamValues(RequestHandlerData requestHandler) throws PalioException {

		Object[] params = new Object[requestHandler.getParams().size()];
		int i = 0;

		for (RequestHandlerParamData param : requestHandler.getParams()) {
			if (param instanceof RequestParamData) {
				RequestParamData requestParam = (RequestParamData) param;
				params[i] = RequestParamUtils.getParamValue(
						requestParam.getParamClass(), requestParam.getAnnotation().name(), requestParam.getAnnotation().format());
			}
			else if (param instanceof RequestBeanData) {
				RequestBeanData requestBean = (RequestBeanData) param;
				// A blank bean name becomes a null prefix, so the bean is bound without a prefix
				// and its binder is stored under the unsuffixed key.
				params[i] = getBean(requestBean.getParamClass(), StringUtils.trimToNull(requestBean.getAnnotation().name()));
			}
			else {
				params[i] = null;
			}
			i++;
		}

		return params;
	}
	
	/**
	 * An empty privilege list allows everyone. Otherwise one privilege held in the user's region
	 * is enough. A PalioException counts as denied.
	 */
	@SuppressWarnings("unchecked")
	private static boolean hasUserOneOfPrivs(String[] privs) {
		if (privs.length == 0) {
			return true;
		}
		User user = Groovy.module("user");
		try {
			for (String priv : privs) {
				if (user.hasPriv(priv, user.getRegionID())) {
					return true;
				}
			}
			return false;
		} catch (PalioException e) {
			return false;
		}
	}

	/* data binder */

	protected <T> T getBean(Class<T> beanClass, String prefix) throws PalioException {
		DataBinder dataBinder = createDataBinder(beanClass);

		// The binder is stored before initDataBinder and binding, so getDataBinder(prefix) can
		// reach it during and after the request.
		Instance.getCurrent().setModuleData(getDataBinderParamName(prefix), dataBinder);

		initDataBinder(prefix, dataBinder);
		return (T) dataBinder.bind(RequestParamUtils.getParamsWithPrefix(prefix));
	}

	private String getDataBinderParamName(final String prefix) {
		// Example: for class shop.Cart and prefix "order" the key is "shop.Cart.dataBinder.order";
		// with a null prefix it is "shop.Cart.dataBinder".
		return PARAM_DATA_BINDER + (prefix == null ? "" : "." + prefix);
	}

	private DataBinder createDataBinder(Class<?> clazz) {
		try {
			return new CommonsBeanUtilsDataBinderImpl(clazz.newInstance());
		} catch (Exception e) {
			throw new RuntimeException("Unable to instantiate a bean");
		}
	}

	public DataBinder getDataBinder(String prefix) {
		return (DataBinder) Instance.getCurrent().getModuleData(getDataBinderParamName(prefix));
	}

	public DataBinder getDataBinder() {
		// Returns the binder for unprefixed beans, or null if none was bound on this Instance.
		return (DataBinder) Instance.getCurrent().getModuleData(getDataBinderParamName(null));
	}

	protected void initDataBinder(String prefix, DataBinder dataBinder) {
	}

	/* trace log */

	private Logger getTraceLogger() {
		return palio.Logger.getLogger(Controller.class.getName());
	}

	private boolean isTraceEnabled() {
		return getTraceLogger().isTraceEnabled();
	}

	/**
	 * Tracing always goes to the Controller logger, whatever the subclass. The message carries the
	 * subclass name, user name and session id, and is built only when trace is enabled.
	 */
	private void trace(String msg, Throwable e) {
		if (isTraceEnabled()) {
			User user = Groovy.module("user");
			palio.Logger.getLogger(Controller.class.getName())
					.trace(String.format("[%s] user: %s, session id: %s - %s",
							getClass().getName(), user.userName(), user.sessionID(), msg), e);
		}
	}

	private void trace(String msg) {
		trace(msg, null);
	}

}

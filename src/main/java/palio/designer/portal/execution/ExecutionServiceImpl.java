/*
 * Runs stored objects or ad-hoc tag code and checks code for compilation errors, as a web service,
 * each time against the instance of the calling designer user. Every public method resolves that
 * instance through getInstance and installs a Current for the thread with Instance.setCurrent. It
 * then does its work and resets the current to null in a finally block, so the thread keeps no
 * context after the call. Output and errors come back as strings rather than being written
 * anywhere else.
 */
package palio.designer.portal.execution;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.jws.WebService;

import palio.Current;
import palio.ErrorFormatter;
import palio.Instance;
import palio.InstanceLifeCycleState;
import palio.ObjectExecutionContext;
import palio.PalioException;
import palio.PalioServer;
import palio.compiler.PalioCompiler;
import palio.compiler.parser.Language;
import palio.pelements.PObject;
import palio.services.users.DesignerUser;

import pl.com.torn.evvotix.PalioServerException;
import pl.com.torn.evvotix.portal.execution.ExecutionService;

import torn.omea.net.ServerUtils;
import torn.omea.net.User;

@WebService(endpointInterface = "pl.com.torn.evvotix.portal.execution.ExecutionService",
			targetNamespace = "http://evvotix.torn.com.pl",
			serviceName = "ExecutionService",
			portName = "execution"
)
public class ExecutionServiceImpl implements ExecutionService {

	/**
	 * Any failure is reported inside the returned text, not thrown. The catch walks the cause
	 * chain to its innermost cause, stopping when a cause is null or refers to itself, then prints
	 * that message after whatever output was already written.
	 */
	public String executeObject(long objectId) {
		Instance instance = getInstance();

		StringWriter response = new StringWriter(256);
		PrintWriter writer = new PrintWriter(response);
		Current current = new Current(instance, ErrorFormatter.HTML_STYLE);
		current.setWriter(writer);
		Instance.setCurrent(current);
		try{
			instance.getObject(objectId).execute(null);
		}catch (Throwable e) {
			while(e.getCause() != null && e.getCause() != e) e = e.getCause();
			writer.println(e.getMessage());
		}finally{
			// The current is cleared before the writer is flushed and closed. The buffered output
			// still reaches the returned string.
			Instance.setCurrent(null);
		}

		writer.flush();
		writer.close();
		return response.toString();
	}

	/**
	 * Only PalioException is converted to PalioServerException, keeping its message. Other
	 * exceptions propagate after both finally blocks have run.
	 */
	public String executePalio(String body) throws PalioServerException {
		Current current = new Current(getInstance(), ErrorFormatter.HTML_STYLE);
		Instance.setCurrent(current);
		try{
			String s;
			// The execution context is pushed just for this execution and popped in the inner
			// finally, before the outer finally clears the current.
			current.addObjectExecutionContext(new ObjectExecutionContext(null, null));
			try{
				s = PalioCompiler.executeToBuffer(PalioCompiler.compileTag(body, true));
			}catch (PalioException e) {
				throw new PalioServerException(e.getMessage());
			} finally{
				current.removeObjectExecutionContext();
			}
			return s;
		}finally{
			Instance.setCurrent(null);
		}
	}

	/**
	 * Returns null when no error was collected, otherwise one message per error. The code argument
	 * is used only for the Groovy family.
	 */
	public String[] getCompilationErrors(long typeId, String code, String body) {
		Instance instance = getInstance();

		final ArrayList<String> errors = new ArrayList<String>(1);

		// The formatter gathers reported errors into the list instead of writing them. When there
		// is an exception, its string form is appended to the message.
		Current current = new Current(instance, new ErrorFormatter(){
			@Override
			public void writeError(PrintWriter out, String message, Object exception) {
				if (exception != null)
					errors.add(message + exception);
				else
					errors.add(message);
			}
		});
		// Output goes to a buffer that is never read.
		current.setWriter(new PrintWriter(new StringWriter()));

		Instance.setCurrent(current);
		try{

			// Families other than EVVOTIX and GROOVY are not compiled here, so only errors already
			// gathered are returned for them.
			switch(PObject.Type.getType(typeId).getFamily()) {
				case EVVOTIX:
					PalioCompiler.compileTag(body, true);
					// The return value is discarded.
					Language.getAndClearLocalTypes();
					break;
				case GROOVY:
					Exception e = instance.getGroovyEngine().getCompilationError(code, body);
					if (e != null)
						errors.add((e.getCause() != null ? e.getCause() : e).getMessage());
					break;
			}
		} catch (PalioException e) {
			errors.add(e.getMessage());
		} finally {
			Instance.setCurrent(null);
		}

		return errors.isEmpty() ? null : errors.toArray(new String[errors.size()]);
	}

	/**
	 * Throws SecurityException when the user's instance is unknown or has not reached READY. Every
	 * public method calls this before it touches the instance.
	 */
	private Instance getInstance() {
		User user = ServerUtils.getUser();
		DesignerUser designerUser = (DesignerUser)user;
		Instance instance = PalioServer.getInstance(designerUser.getInstanceName());
		if (instance == null) {
			throw new SecurityException("Unknown instance: " + designerUser.getInstanceName());
		} else if (!instance.isStateMinimumAt(InstanceLifeCycleState.READY)) {
			throw new SecurityException("Instance not ready: " + designerUser.getInstanceName());
		}
		return instance;
	}
}

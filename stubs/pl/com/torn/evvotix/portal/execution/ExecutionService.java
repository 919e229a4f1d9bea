// Stand-in for the maker's pl.com.torn.evvotix library (not available): written from this project's callers only; see README.
package pl.com.torn.evvotix.portal.execution;

import javax.jws.WebService;

import pl.com.torn.evvotix.PalioServerException;

/**
 * Runs and checks portal code for the designer (palio.designer.portal.execution.ExecutionServiceImpl).
 */
@WebService(targetNamespace = "http://evvotix.torn.com.pl", name = "ExecutionService")
public interface ExecutionService {

	/** @return the object's output */
	String executeObject(long objectId);

	/** @return the output of Palio code */
	String executePalio(String body) throws PalioServerException;

	/** @return the compilation errors of an object's source; null if none */
	String[] getCompilationErrors(long typeId, String code, String body);
}

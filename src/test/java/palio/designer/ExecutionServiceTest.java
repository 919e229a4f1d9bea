/*
 * Checks the execution web service through a CXF proxy that signs each request as the designer
 * user. It runs inline source, runs the body object of a freshly added page, and asks for
 * compilation errors of one valid and two broken sources, where null means no errors.
 */
package palio.designer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import palio.test.ServerTestSupport;

import pl.com.torn.evvotix.portal.execution.ExecutionService;

/** /designer/execution: runs and checks code in the designer user's instance. */
public class ExecutionServiceTest {

	@Test
	public void executesAndChecksCode() throws Exception {
		ExecutionService execution = DesignerClient.service(ExecutionService.class, "execution", DesignerClient.LOGIN, DesignerClient.start());
		assertEquals("up=X", execution.executePalio("up=$text.toUpper(\"x\")"));
		long page = ServerTestSupport.addPage("ws_exec", 1, "sum=$mth.add(3, 4)", false);
		// addPage returns the page id, and the test takes the page's body object to be the id just
		// below it, so page - 1 is that object.
		assertEquals("sum=7", execution.executeObject(page - 1).trim());
		assertNull(execution.getCompilationErrors(1, "ws_ok", "ok=$text.toUpper(\"x\")"));
		assertNotNull(execution.getCompilationErrors(1, "ws_bad", "bad=$text.toUpper(1,)"));
		// The same check with the first argument 101 and an unterminated string literal, which
		// must also report errors.
		assertNotNull(execution.getCompilationErrors(101, "ws_groovy", "print 'unclosed"));
	}
}

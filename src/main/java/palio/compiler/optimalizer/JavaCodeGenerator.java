/*
 * Renders a list of compiled call nodes as the text of a Java method body, one statement per
 * element, each ending in ";\n". A MethodCaller becomes target.method(args), or uses the declaring
 * class's name when it has no target, and a PObjectByIdCaller becomes
 * instance.getObject(id).execute(args); arguments are rendered recursively through the same
 * overloads. Non-string targets get generated names that are cached, so one object keeps one name,
 * and each method built is named from its position in classContent.
 */
package palio.compiler.optimalizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import palio.compiler.MethodCaller;
import palio.compiler.PObjectByIdCaller;

public class JavaCodeGenerator {
	public JavaCodeGenerator(LinkedList code) {
		generateMethod(code);
	}

	private JavaMethod generateMethod(LinkedList code) {
		JavaMethod method = newMethod();
		StringBuffer buffer = new StringBuffer(2048);
		generateBody(buffer, code);
		method.fillBody(buffer.toString());
		return method;
	}

	private HashMap invocableTargets = new HashMap();
	private int counter = 0;

	private String getNameForInvocable(Object target) {
		assert target != null;
		if (target instanceof String)
			return (String) target;

		// Lookup uses the map's equals/hashCode, so equal targets share one name; the first new
		// target becomes "_invocable_1", the next "_invocable_2".
		String name = (String) invocableTargets.get(target);
		if (name != null)
			return name;

		invocableTargets.put(target, name = "_invocable_" + ++counter);

		return name;
	}

	private void generateBody(StringBuffer buffer, LinkedList code) {
		Iterator iterator = code.iterator();
		while (iterator.hasNext()) {
			// next() is typed Object, so this picks the Object overload, which then dispatches on
			// the runtime type; an element of any other type appends nothing and leaves a bare
			// ";".
			generateBody(buffer, iterator.next());
			buffer.append(";\n");
		}
	}

	private void generateBody(StringBuffer buffer, Object element) {
		if (element instanceof MethodCaller)
			generateBody(buffer, (MethodCaller) element);
		else if (element instanceof PObjectByIdCaller)
			generateBody(buffer, (PObjectByIdCaller) element);
	}

	private void generateBody(StringBuffer buffer, MethodCaller caller) {
		Object target = caller.getTarget();
		if (target != null)
			buffer.append(getNameForInvocable(target));
		else
			buffer.append(caller.getMethod().getDeclaringClass().getName());
		buffer.append('.');
		buffer.append(caller.getMethod().getName());

		buffer.append('(');
		Object[] params = caller.getParams();
		for (int i = 0; i < params.length; i++) {
			if (i != 0)
				buffer.append(", ");
			generateBody(buffer, params[i]);
		}
		buffer.append(')');
	}

	private void generateBody(StringBuffer buffer, PObjectByIdCaller caller) {
		buffer.append("instance.getObject(");
		buffer.append(getNameForInvocable(caller.getID()));
		buffer.append(").execute(");

		Object[] params = caller.getParams();
		for (int i = 0; i < params.length; i++) {
			if (i != 0)
				buffer.append(", ");
			generateBody(buffer, params[i]);
		}
		buffer.append(')');
	}

	private class JavaMethod {
		private final String name;

		private String body = null;

		public String getName() {
			return name;
		}

		public String getBody() {
			return body;
		}

		public JavaMethod(String name) {
			this.name = name;
		}

		public void fillBody(String body) {
			this.body = body;
		}
	}

	private ArrayList classContent = new ArrayList();

	private JavaMethod newMethod() {
		int count = classContent.size();
		// The first method is "_invoke", later ones "_invoke_1", "_invoke_2" and so on; adding at
		// index count appends to the end.
		JavaMethod newMethod = new JavaMethod(count == 0 ? "_invoke"
				: "_invoke_" + count);
		classContent.add(count, newMethod);
		return newMethod;
	}
}

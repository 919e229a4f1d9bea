/*
 * Defines the role strings that a DesignerUser can hold, checked through hasRole and hasAnyRole.
 */
package palio.services.users;

public class DesignerRoles {
	public static final String DESIGNER = "designer";
	public static final String DESIGNER_READONLY = "designer-readonly";
	public static final String VERSIONER = "versioner";
	public static final String VERSIONER_READONLY = "versioner-readonly";
	public static final String TASK_MANAGER = "task-manager";
	/**
	 * ALL lists all five constants in declaration order, with each read-write role ahead of its
	 * readonly counterpart.
	 */
	public static final String[] ALL = new String[] {DESIGNER, DESIGNER_READONLY, VERSIONER,
	        VERSIONER_READONLY, TASK_MANAGER };
}

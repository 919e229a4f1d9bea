/*
 * Names a companion Palio object after its parent: with no code given, it uses the parent's code
 * plus "$action", e.g. "p.s.form$action".
 */
package palio.modules.hetman.objects;

public class Action extends HetmanObject {
	private final HetmanObject parentObject;

	public Action (palio.modules.hetman.Process process, HetmanObject parentObject, String palioObjectCode) {
		super(process, palioObjectCode);
		this.parentObject = parentObject;
	}

	@Override
	protected String getDefaultPalioObjectCode() {
		return parentObject.getPalioObjectCode() + "$action";
	}
}

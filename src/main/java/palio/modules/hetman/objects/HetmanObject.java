/*
 * Base for hetman objects that each stand for one Palio object, named by a code and run through
 * the process's instance. execute first looks the code up, then calls the object through the
 * "palio" module with the given parameters. Subclasses supply a default code, which is used when
 * the constructor got null or an empty code.
 */
package palio.modules.hetman.objects;

import palio.Instance;
import palio.PalioException;
import palio.modules.Palio;
import palio.modules.hetman.exceptions.NoSuchObjectException;
import palio.pelements.PObject;

public abstract class HetmanObject {
	protected String palioObjectCode;
	protected final palio.modules.hetman.Process process;

	public HetmanObject(palio.modules.hetman.Process process, String palioObjectCode) {
		this.process = process;
		this.palioObjectCode = palioObjectCode;
	}

	/**
	 * Will get default palio object code for hetman object with respect to given hetman structure
	 */
	protected abstract String getDefaultPalioObjectCode();
	
	private boolean exists() {
		try {
			Instance instance = getProcess().getInstance();
			// Any PalioException during lookup counts as a missing object rather than propagating.
			PObject obj = instance.getObject(instance.getElementByCodeCache().getElementByCode(2, getPalioObjectCode()));
			return obj != null;
		} catch (PalioException e) {
			return false;
		}
	}
	
	/**
	 * Throws NoSuchObjectException when the lookup fails, which subclasses catch to log, warn or
	 * skip.
	 */
	protected Object execute(Object ...params) throws PalioException, NoSuchObjectException {
		if (!exists()) {
			throw new NoSuchObjectException(getPalioObjectCode());
		}
		Palio palio = (Palio) getProcess().getInstance().getModule("palio");
		return palio.object(getPalioObjectCode(), params);
	}	
	
	public String getPalioObjectCode() {
		// The default is computed on first read and stored, so later calls reuse it.
		if (palioObjectCode == null || "".equals(palioObjectCode)) {
			palioObjectCode = getDefaultPalioObjectCode();
		}
		return palioObjectCode;
	}
	
	public palio.modules.hetman.Process getProcess() {
		return process;
	}
	
}

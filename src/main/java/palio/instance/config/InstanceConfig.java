/*
 * Wraps a PatchesConfig, created up front so getPatchesConfig returns non-null until set
 * otherwise.
 */
package palio.instance.config;

public class InstanceConfig {

	public PatchesConfig getPatchesConfig() {
		return patchesConfig;
	}

	public void setPatchesConfig(PatchesConfig patchesConfig) {
		this.patchesConfig = patchesConfig;
	}

	PatchesConfig patchesConfig=new PatchesConfig();
}

/*
 * Base class for a process page: it holds the owning Process and a page code, and lets a subclass
 * supply a default code whenever the stored one is null or empty. exists() resolves that code
 * through the instance's element cache to tell whether the page object is present.
 */
package palio.modules.hetman.pages;

import palio.Instance;
import palio.PalioException;
import palio.modules.hetman.Process;
import palio.pelements.PObject;

public abstract class HetmanPage
{

    protected final Process process;
    protected String palioPageCode;
    
    public HetmanPage(Process process, String palioPageCode)
    {
        this.process = process;
        this.palioPageCode = palioPageCode;
    }
    
    protected abstract String getDefaultPalioPageCode();
    
    protected boolean exists()
    {
        try
        {
            Instance instance = getProcess().getInstance();
            PObject obj = instance.getObject(instance.getElementByCodeCache().getElementByCode(1, getPalioPageCode()));
            return (obj != null);
        }
        catch (PalioException ex)
        {
            // Any PalioException from the lookup counts as "not present" rather than being passed
            // on to the caller.
            return false;
        }
    }
    
    public String getPalioPageCode()
    {
        // The default is computed lazily and written back into the field, so later calls return
        // the same code without asking the subclass again.
        if (palioPageCode == null || "".equals(palioPageCode))
            palioPageCode = getDefaultPalioPageCode();
        return palioPageCode;
    }
    
    public Process getProcess()
    {
        return process;
    }
    
}

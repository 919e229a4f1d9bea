/*
 * Page whose default code is the process prefix followed by ".page"; for example, prefix "orders"
 * gives "orders.page".
 */
package palio.modules.hetman.pages;

import palio.modules.hetman.Process;

public class ProcessPage extends HetmanPage
{
    
    private static final String PROCESS_PAGE_CODE_SUFFIX = "page";
    
    public ProcessPage(Process process, String palioObjectCode)
    {
        super(process, palioObjectCode);
    }
    
    @Override
    protected String getDefaultPalioPageCode()
    {
        return getProcess().getPrefix() + "." + PROCESS_PAGE_CODE_SUFFIX;
    }
    
}

/*
 * Supplies Polish display labels for a bug base: a guest name, ordered arrays of priorities,
 * categories and states, and single labels keyed by a code letter.
 */
package palio.resources;

import java.util.ListResourceBundle;

@SuppressWarnings("hiding")
public class BugBaseResources_pl extends ListResourceBundle {
    @Override
    protected Object[][] getContents() {
        return contents;
    }
    
    /**
     * The PRIORITIES, CATEGORIES and STATES arrays are positional lists. The PRIORITY_, CATEGORY_
     * and STATUS_ keys each map one code letter to one label. Callers therefore read the two forms
     * differently, by index for the arrays and by built key for the single labels.
     */
    private static final Object[][] contents =
        {
            {"GUEST", "Gość"},
            
            {"PRIORITIES", new String[] {"krytyczna", "poważna", "średnia", "niska", "trywialna"}},
            {"CATEGORIES", new String[] {"programistyczny", "merytoryczny"}},
            {"STATES", new String[] {"zgłoszony", "przyjęty", "zamknięty", "odrzucony", "oczekujący"}},
            
            {"PRIORITY_A", "krytyczna"},
            {"PRIORITY_B", "poważna"},
            {"PRIORITY_C", "średnia"},
            {"PRIORITY_D", "niska"},
            {"PRIORITY_E", "trywialna"},
            
            {"CATEGORY_P", "programistyczny"},
            {"CATEGORY_M", "merytoryczny"},
            {"CATEGORY_N", "propozycja"},
            
            {"STATUS_A", "zgłoszony"},
            {"STATUS_B", "przyjęty"},
            {"STATUS_C", "zamknięty"},
        }; 
}

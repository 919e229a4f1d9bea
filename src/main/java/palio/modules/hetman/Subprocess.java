/*
 * Groups process states under a name and comment, storing them by id, so a second state with the
 * same id replaces the first and a null state is skipped.
 */
package palio.modules.hetman;

import java.util.Collection;
import java.util.HashMap;

public class Subprocess {
    
    private final HashMap<String, State> statesMap = new HashMap<String, State>();

    private final String name;

    private final String comment;

    public Subprocess(String name, String comment) {
        this.name = name;
        this.comment = comment;
    }

    public void addState(State state) {
        if (state != null) {
            statesMap.put(state.getId(), state);
        }
    }

    public String getName() {
        return name;
    }

    public String getComment() {
        return comment;
    }

    /**
     * Returns the live value view of the map, in no fixed order.
     */
    public Collection<State> getStates() {
        return statesMap.values();
    }

}

// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.framework.core;

import java.io.Serializable;

public interface Query extends Serializable
{
}

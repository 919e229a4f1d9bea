package palio.compiler;

import java.util.LinkedList;

/**
 * A wrapper class for <code>Language.htmlPalioLanguage</code>. Used for storing the code to execute.
 */
public final class PalioCode
{
    public final LinkedList code;

    public PalioCode(LinkedList code) {
	   this.code = code;
    }

    public String toString() {
        return code.toString();
    }

}

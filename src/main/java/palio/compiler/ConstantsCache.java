package palio.compiler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.Timer;

/**
 * Class for caching common constant objects. This cache is used in the {@link Language} parsing to unbox a single
 * instance for all occurrences of the same text constants. The cache is cleaned automatically by timeout so it cannot
 * affect running of the program.
 */
public class ConstantsCache implements ActionListener {
    /** The text values cache. */
    private static final HashMap cache = new HashMap();

    /** The timer that clears the cache after a period without use. */
    private static final Timer timer = new Timer(3600000/*in milliseconds*/, new ConstantsCache());

    /**
     * Caches an object. If the same object was cached before, an instance of cached object is returned. Otherwise
     * the parameter object is returned.
     * @param object the object to be cached.
     * @return first instance of object with same {@link Object#equals} equality.
     */
    public static Object cache(Object object) {
        if (object == null) return null;

        // repeat flow each hour
        timer.restart();

        // get previous object instance from cache
        Object result = cache.get(object);
        if (result != null) return result;

        // cache object
        cache.put(object, object);

        // return it
        return object;
    }

    /**
     * Handles timer timeout - clears cache to make System memory clean.
     * @param e the executed {@link Timer} event.
     */
    public void actionPerformed(ActionEvent e) {
        timer.stop();
        cache.clear();
    }

    /**
     * Allow to set timeout. See {@link Timer#setDelay(int)}.
     * @param seconds timeout time in seconds.
     */
    public void setTimeout(int seconds) {
        timer.setDelay(seconds * 1000);
    }

}

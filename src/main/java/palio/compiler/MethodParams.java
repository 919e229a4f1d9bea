package palio.compiler;

/**
 * A wrapper class for <code>MethodCaller</code>. Used for storing information on methods parameters to check if
 * method should be used.
 */
public class MethodParams
{
   public final Object[] objects;
   public final Class[] classes;

   public MethodParams(Object[] objects, Class[] classes) {
      this.objects = objects;
      this.classes = classes;
   }

    public String toString() {
        if (objects != null) {
            StringBuffer buf = new StringBuffer(1024).append("PARAMS: (");

            for (int i = 0; i < objects.length; i++) {
                buf.append(objects[i]).append("::").append(classes[i]);
                buf.append(" | ");
            }
            buf.append(")");
            return buf.toString();
        }
        else
            return "PARAMS: ()";
    }

}

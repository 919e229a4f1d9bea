/*
 * Bean holding three Boolean flags that switch tracing of read, write and execute for patches; the
 * no-argument constructor turns all of them off.
 */
package palio.instance.config;

/**
 * Configuration of Patches
 */
public class PatchesConfig {
    /**
     * Boxed Booleans, so each may hold null if null is passed to a setter or the three-argument
     * constructor; unboxing such a getter result throws NullPointerException.
     */
    Boolean traceRead, traceWrite, traceExecute;

    public Boolean getTraceRead() {
        return traceRead;
    }

    public void setTraceRead(Boolean traceRead) {
        this.traceRead = traceRead;
    }

    public Boolean getTraceWrite() {
        return traceWrite;
    }

    public void setTraceWrite(Boolean traceWrite) {
        this.traceWrite = traceWrite;
    }

    public Boolean getTraceExecute() {
        return traceExecute;
    }

    public void setTraceExecute(Boolean traceExecute) {
        this.traceExecute = traceExecute;
    }

    public PatchesConfig() {
        // Delegates to the full constructor so a default instance has every trace flag false.
        this(false, false, false);
    }

    public PatchesConfig(Boolean traceRead, Boolean traceWrite, Boolean traceExecute) {
        this.traceRead = traceRead;
        this.traceWrite = traceWrite;
        this.traceExecute = traceExecute;
    }
}

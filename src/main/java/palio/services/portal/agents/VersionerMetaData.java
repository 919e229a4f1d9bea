/*
 * Builds one shared schema for the "palio.versioner" context, with three Long-keyed pools:
 * versions, files and contents. The private constructor defines every pool once at class load, and
 * the static accessors look pools up by name and cast them to SimplePool.
 */
package palio.services.portal.agents;

import java.util.Date;

import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.core.std.StandardPool;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.meta.StandardContextMetaData;

public class VersionerMetaData extends StandardContextMetaData
{

    static final long serialVersionUID = 4308000677701572964L;
    /**
     * Created eagerly during class initialization, so getInstance and the pool accessors can use
     * it without a null check.
     */
    private static final ContextMetaData instance =
        new VersionerMetaData();

    public static ContextMetaData getInstance() {
        return instance;
    }

    private VersionerMetaData() {
        super("palio.versioner");
        StandardPool versions = createSimplePool("versions", Long.class);
        versions.addAttribute("name", String.class);
        versions.addAttribute("create-date", Date.class);
        versions.addAttribute("description", String.class);
        // The parent reference points back into the same pool, so versions can link to earlier
        // versions.
        versions.addReference("parent", versions);
        {
            StandardPool pool=createSimplePool("files", Long.class);
            pool.addReference("version", versions);
            pool.addReference("diff-version", versions);
            pool.addAttribute("create-date", Date.class);
        }
        {
            StandardPool pool=createSimplePool("contents", Long.class);
            pool.addAttribute("content", byte[].class);
        }
    }

    /**
     * The name passed here must match the one given to createSimplePool in the constructor.
     */
    public static SimplePool versions() {
        return (SimplePool)instance.getPool("versions");
    }

    public static SimplePool files() {
        return (SimplePool)instance.getPool("files");
    }

    public static SimplePool contents() {
        return (SimplePool)instance.getPool("contents");
    }
}

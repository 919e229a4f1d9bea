/*
 * Holds the merge choice for each data pool of a portal import as a map from OmeaPool to
 * MergeOption, with UPDATE_ALL_INSERT as the fallback for any pool that has no entry. Callers fill
 * the map one pool at a time, by the application-code group of pools, or by translating the older
 * string flags through importCompatibleOptions. Each call overwrites earlier entries for the same
 * pools, so the last call wins. setDefaultOptions empties the map and clears the task flag. The
 * MergeOption predicates sort a choice into updating, inserting and deleting.
 */
package palio.services.portal.importing;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import palio.services.designer.PalioMetaData;

import torn.omea.framework.core.OmeaPool;
import torn.util.CollectionUtils;

public class PortalImportOptions implements Serializable {

    private static final long serialVersionUID = -221770065201063595L;

    // import options
    /**
     * Delete old portal and insert new from the import file.
     */
    public static final String DELETE_ALL = "delete-all";

    /**
     * Ignore media.
     */
    public static final String IGNORE_MEDIA = "ignore-media";


    /**
     * Ignore privs and roles.
     */
    public static final String IGNORE_PRIVS = "ignore-privs";

    /**
     * Ignore roles but import privilages.
     */
    public static final String IGNORE_ROLES = "ignore-roles";

    /**
     * Ignore all tasks.
     */
    public static final String IGNORE_TASKS = "ignore-tasks";
    
    /**
     * Ignore misc global parameters.
     */
    public static final String IGNORE_PARAMS = "ignore-params";
    
    public enum MergeOption implements Serializable {
         /**
         * Nothing from the package will be imported.
         */
        NOTHING,
        
        /**
         * Installation will be up-dated without deleting any rows, but will insert new ones.
         */
        UPDATE_ALL_INSERT,

        /**
         * Installation will be up-dated without deleting, and new ones will be inserted.
         */
        UPDATE_OLD_INSERT,

        /**
         * All the items from the package will be inserted into installation,
         * but there wont be any update nor deleting.
         */
        INSERT,

        /**
         * Old items will be deleted,
         * then new items from the package will be inserted.
         */
        DROP_INSERT,

        /**
         * Old items will be deleted,
         * nothing from the package will be inserted.
         */
        DROP;

        /**
         * Compares each argument with this constant in turn; an empty argument list gives false.
         */
        boolean isOneOf(MergeOption... mergeOptions) {
            for (MergeOption mo: mergeOptions)
                if (mo.equals(this)) return true;
            return false;
        }

        /**
         * True only for the two UPDATE_* values, so INSERT and DROP_INSERT insert rows but never
         * update them.
         */
        boolean isUpdating() {
            return isOneOf(UPDATE_ALL_INSERT, UPDATE_OLD_INSERT);
        }

        /**
         * Every value except NOTHING and DROP counts as inserting, which includes both UPDATE_*
         * values, INSERT and DROP_INSERT.
         */
        boolean isInserting() {
            return !isOneOf(NOTHING, DROP);
        }

        /**
         * DROP_INSERT is both deleting and inserting.
         */
        boolean isDeleting() {
            return isOneOf(DROP, DROP_INSERT);
        }
    }

    /**
     * Returned by getOptionsFor for any pool missing from the map, including every pool after
     * setDefaultOptions.
     */
    private static final MergeOption defaultMergeOption = MergeOption.UPDATE_ALL_INSERT;

    /**
     * A pool mapped to null behaves like an unmapped pool, because getOptionsFor treats a null
     * lookup result as absent.
     */
    private final Map<OmeaPool, MergeOption> mergeOptions = new HashMap<OmeaPool, MergeOption>();
    /**
     * Three states: null means no choice was made, and setDefaultOptions sets it back to null.
     */
    private Boolean activateTasks = null;

    /**
     * Combines the two older flags into one option; for example, deleteAll true with ignore false
     * gives DROP_INSERT, and deleteAll false with ignore true gives NOTHING.
     */
    private static MergeOption getCompatibleMergeOption(boolean deleteAll, boolean ignore) {
        return deleteAll ? (ignore ? MergeOption.DROP : MergeOption.DROP_INSERT) : (ignore ? MergeOption.NOTHING : MergeOption.UPDATE_ALL_INSERT);
    }

    public void setActivateTasks(Boolean activateTasks) {
        this.activateTasks = activateTasks;
    }
    
    public Boolean isActivateTasks() {
        return activateTasks;
    }

    /**
     * Lists the same twelve pools, in the same order, that importCompatibleOptions sets; the list
     * is built fresh on each call and does not reflect the map.
     */
    public static Collection<OmeaPool> getPools() {
        return Arrays.asList(PalioMetaData.types(), PalioMetaData.mimeTypes(), PalioMetaData.media(), PalioMetaData.objects(),
                    PalioMetaData.pages(), PalioMetaData.privs(), PalioMetaData.pagesPrivs(), PalioMetaData.roles(),
                    PalioMetaData.privsRoles(), PalioMetaData.tasks(), PalioMetaData.tasksGroups(), PalioMetaData.globals());
    }

    /**
     * Each flag is checked with CollectionUtils.contains, and values other than the six string
     * constants have no effect. Every pool returned by getPools gets an entry, replacing any
     * earlier setting.
     */
    public void importCompatibleOptions(Object... options) {
        boolean deleteAll = CollectionUtils.contains(options, DELETE_ALL);
        setOptionsFor(PalioMetaData.types(), getCompatibleMergeOption(deleteAll, false));
        setOptionsFor(PalioMetaData.mimeTypes(), getCompatibleMergeOption(deleteAll, false));
        setOptionsFor(PalioMetaData.media(), getCompatibleMergeOption(deleteAll, CollectionUtils.contains(options, IGNORE_MEDIA)));
        setOptionsFor(PalioMetaData.objects(), getCompatibleMergeOption(deleteAll, false));
        setOptionsFor(PalioMetaData.pages(), getCompatibleMergeOption(deleteAll, false));
        boolean ignorePrivs = CollectionUtils.contains(options, IGNORE_PRIVS);
        setOptionsFor(PalioMetaData.privs(), getCompatibleMergeOption(deleteAll, ignorePrivs));
        setOptionsFor(PalioMetaData.pagesPrivs(), getCompatibleMergeOption(deleteAll, ignorePrivs));
        boolean ignoreRoles = CollectionUtils.contains(options, IGNORE_ROLES);
        // IGNORE_PRIVS also implies ignoring roles. IGNORE_PRIVS alone gives NOTHING for privs,
        // pagesPrivs, roles and privsRoles, while IGNORE_ROLES alone leaves privs and pagesPrivs
        // at UPDATE_ALL_INSERT.
        setOptionsFor(PalioMetaData.roles(), getCompatibleMergeOption(deleteAll, ignorePrivs || ignoreRoles));
        setOptionsFor(PalioMetaData.privsRoles(), getCompatibleMergeOption(deleteAll, ignorePrivs || ignoreRoles));
        boolean ignoreTasks = CollectionUtils.contains(options, IGNORE_TASKS);
        setOptionsFor(PalioMetaData.tasks(), getCompatibleMergeOption(deleteAll, ignoreTasks));
        setOptionsFor(PalioMetaData.tasksGroups(), getCompatibleMergeOption(deleteAll, ignoreTasks));
        setOptionsFor(PalioMetaData.globals(), getCompatibleMergeOption(deleteAll, CollectionUtils.contains(options, IGNORE_PARAMS)));
    }

    public void setOptionsFor(OmeaPool pool, MergeOption mergeOption) {
        mergeOptions.put(pool, mergeOption);
    }
    
    /**
     * Sets only seven pools; roles, privsRoles, tasks, tasksGroups and globals keep whatever
     * entries they already have.
     */
    public void setOptionsForApplicationCode(MergeOption mergeOption){
        setOptionsFor(PalioMetaData.types(), mergeOption);
        setOptionsFor(PalioMetaData.mimeTypes(), mergeOption);
        setOptionsFor(PalioMetaData.media(), mergeOption);
        setOptionsFor(PalioMetaData.objects(), mergeOption);
        setOptionsFor(PalioMetaData.pages(), mergeOption);
        setOptionsFor(PalioMetaData.privs(), mergeOption);
        setOptionsFor(PalioMetaData.pagesPrivs(), mergeOption);
    }

    public void setDefaultOptions() {
        mergeOptions.clear();
        activateTasks = null;
    }

    /**
     * Falls back to defaultMergeOption when the pool is absent or mapped to null.
     */
    public MergeOption getOptionsFor(OmeaPool pool) {
        MergeOption ret = mergeOptions.get(pool);
        return ret != null ? ret : defaultMergeOption;
    }

}

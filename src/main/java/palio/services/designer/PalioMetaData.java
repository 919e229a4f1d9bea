/*
 * Builds the schema of the designer context once: each create step registers named pools with
 * their attributes, and with references to pools made in earlier steps. The static accessors later
 * fetch those pools again by the same names. The constructor's call order is a dependency order,
 * because several steps look up earlier pools by name through getPool. Pools made through
 * createPalioPool share a factory that fills in a default name and timestamps on each new object.
 */
package palio.services.designer;

import java.math.BigInteger;
import java.util.Date;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectFactory;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.core.std.StandardPool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.meta.StandardContextMetaData;

public class PalioMetaData extends StandardContextMetaData
{
	static final long serialVersionUID = -3238086100140334444L;

	/**
	 * Built eagerly when the class is initialized, so the whole schema exists before any accessor
	 * below runs, and every accessor reads this one object.
	 */
	private static final ContextMetaData instance = new PalioMetaData();

    /**
     * Pool names held as constants, used both when the pools are created and when they are looked
     * up, so the two uses cannot drift apart.
     */
    public static final String MEDIA_CONTENTS = "media contents";
    public static final String OBJECT_TAGS = "object tags";

	public static ContextMetaData getInstance()
	{
		return instance;
	}

	/**
	 * Private, so getInstance and the static accessors are the only ways to reach the schema.
	 */
	private PalioMetaData()
	{
		super("palio.designer");

        // Order matters. The types pool comes first because createPalioPool with useTypes looks it
        // up by name. The mime types dictionary must exist before createPages and createMedia
        // refer to it, and objects must exist before pages and tasks. Privs, made in createPages,
        // must exist before createRoles.
        createTypes();
        createDictionary("mime types", Long.class);
        createObjects();
        createPages();
        createRoles();
        createMedia();
        createTasks();
        createGlobals();
        createDesignerEnvironment();
    }

    private void createTypes()
    {
        StandardPool types = createSimplePool("types", Long.class);
        types.addParentReference();
        types.addAttribute("name", String.class);
        types.addAttribute("code", String.class);
        types.addAttribute("description", String.class);
    }

    /**
     * Creates a Long-keyed pool that always has a name attribute and, by flag, a type reference, a
     * description and a code. For example, createTasks passes false, true, false and gets only
     * name and description. A null defaultName, as for media, leaves new objects unnamed.
     */
    private StandardPool createPalioPool(String name, final String defaultName, boolean useTypes, boolean useDescriptions, boolean useCodes)
    {
        SimplePool poolWithType = createSimplePool(name, Long.class, new OmeaObjectFactory()
        {
            // The checks for created and lastUpdated run each time an object is created, against
            // the pool's attributes at that moment. Attributes added after createPalioPool
            // returns, as objects and pages do, are therefore still stamped with the current time.
            public OmeaObject createObject(OmeaObjectId id, boolean exists) throws OmeaException
            {
                // Building and signing are handed to the standard cube factory; this wrapper only
                // sets initial values on the result.
                OmeaObject object = StandardPool.cubeFactory.createObject(id, exists);
                if(defaultName != null)
                    object.setAttribute("name", defaultName);
                if(id.getPool().isAttribute("created"))
                    object.setAttribute("created", new java.util.Date());
                if(id.getPool().isAttribute("lastUpdated"))
                    object.setAttribute("lastUpdated", new java.util.Date());

                return object;
            }

            public void signObject(OmeaObject omeaObject)
            {
                StandardPool.cubeFactory.signObject(omeaObject);
            }
        });
        poolWithType.addAttribute("name", String.class);
        if(useTypes)
            poolWithType.addReference("type", (StandardPool)getPool("types"));
        if(useDescriptions)
            poolWithType.addAttribute("description", String.class);
        if(useCodes)
            poolWithType.addAttribute("code", String.class);
        return poolWithType;
    }

    private void createObjects()
    {
        StandardPool objectTypes =  createSimplePool("object-types", Long.class);
        objectTypes.addAttribute("name", String.class, true);

        // Gets name, type, description and code, plus the default name for new objects.
        StandardPool objects = createPalioPool("objects", "Nowy obiekt", true, true, true);
        // The tag pool is created before objects so objects can refer to it. Its own fields are
        // added afterwards so its master reference can point back at objects, giving references in
        // both directions between the two pools.
        StandardPool objectTags = createSimplePool("object tags", Long.class);
        objects.addReference("tag", objectTags, true);
        objects.addAttribute("compression", Boolean.class);
        objects.addAttribute("compatible", Long.class);
        objects.addAttribute("created", Date.class);
        objects.addAttribute("lastUpdated", Date.class);
        objects.addReference("object-type", objectTypes);

        objectTags.addAttribute("content", String.class);
        objectTags.addReference("master", objects, true);
    }

    private void createPages()
    {
        StandardPool pages = createPalioPool("pages", "Nowa strona", true, true, true);
        pages.addReference("header", (StandardPool)getPool("objects"));
        pages.addReference("body", (StandardPool)getPool("objects"));
        pages.addReference("mimeType", (StandardPool)getPool("mime types"));
        pages.addAttribute("protected", Boolean.class);
        pages.addAttribute("noChecksum", Boolean.class);
        pages.addAttribute("binary", Boolean.class);
        pages.addAttribute("noRefresh", Boolean.class);
        pages.addAttribute("langCategoryCode", Boolean.class);
        pages.addAttribute("created", Date.class);
        pages.addAttribute("lastUpdated", Date.class);

        StandardPool privs = createPalioPool("privs", "Nowy przywilej", true, true, true);
        // Pair pool linking pages with privs, its two sides named page and priv.
        createPairPool("pages privs", pages, privs, "page", "priv");
    }

    private void createRoles()
    {
        StandardPool roles = createSimplePool("roles", Long.class);
        roles.addAttribute("name", String.class);
        roles.addAttribute("displayName", String.class);
        roles.addAttribute("description", String.class);

        // Privs comes from createPages, so this step must follow it.
        createPairPool("privs roles", getPool("privs"), roles, "priv", "role");
    }

    private void createMedia()
    {
        // With a null default name, new media start without a name. The factory stamps lastUpdated
        // at creation but not created, since media declares no created attribute.
        StandardPool media = createPalioPool("media", null, true, true, true);

        // Content bytes live in their own pool, linked to media through master in one direction
        // and content in the other.
        StandardPool mediaContents = createSimplePool(MEDIA_CONTENTS, Long.class);
        mediaContents.addAttribute("content", byte[].class);

        mediaContents.addReference("master", media, true);
        media.addAttribute("fileName", String.class);
        media.addAttribute("lastUpdated", Date.class);
        media.addAttribute("docSize", BigInteger.class);
        media.addAttribute("noChecksum", Boolean.class);
        media.addReference("mimeType", (StandardPool)getPool("mime types"));
        media.addReference("content", mediaContents, true);
    }

    private void createTasks()
    {
        // Passing false for useTypes and useCodes leaves both pools with only name and description
        // from createPalioPool.
        StandardPool groups = createPalioPool("tasks-groups", "Nowa grupa", false, true, false);
        groups.addAttribute("name", String.class);
        StandardPool tasks = createPalioPool("tasks", "Nowe zadanie", false, true, false);
        tasks.addAttribute("active", Boolean.class);
        tasks.addAttribute("startDate", Date.class);
        tasks.addReference("object", (StandardPool)getPool("objects"));
        // Looks up the tasks-groups pool created at the start of this method.
        tasks.addReference("group", (StandardPool)getPool("tasks-groups"));
        tasks.addAttribute("period", BigInteger.class);
        tasks.addAttribute("priority", Long.class);
    }

    private void createGlobals()
    {
        // Keyed by String, unlike the other pools in this class, which use Long keys.
        SimplePool globals = createSimplePool("globals", String.class);
        globals.addAttribute("value", String.class);
        globals.addAttribute("default_value", String.class);
        globals.addAttribute("description", String.class);
    }

    private void createDesignerEnvironment()
    {
        // Patches and users are created first because the history pool refers to both. The
        // designer-users-types pair links users with the pool from createTypes.
        SimplePool patches = createSimplePool("patches", Long.class);
        patches.addParentReference();
        patches.addAttribute("name", String.class);
        patches.addAttribute("description", String.class);
        patches.addAttribute("startDate", Date.class);
        patches.addAttribute("endDate", Date.class);

        SimplePool users = createSimplePool("designer-users", Long.class);
        users.addAttribute("login", String.class);
        users.addAttribute("createDate", Date.class);
        users.addAttribute("firstName", String.class);
        users.addAttribute("lastName", String.class);
        users.addAttribute("description", String.class);
        users.addAttribute("locked", Boolean.class);

        SimplePool roles = createSimplePool("designer-roles", Long.class);
        roles.addReference("user", users);
        roles.addAttribute("systemId", String.class);
        createPairPool("designer-users-types", users, getPool("types"), "user", "type");

        SimplePool history = createSimplePool("designer-history", Long.class);
        history.addAttribute("objectPool", String.class);
        history.addAttribute("objectID", String.class);
        history.addAttribute("operationType", String.class);
        history.addAttribute("operationDate", Date.class);
        history.addReference("patch", patches);
        history.addReference("user", users);
    }

    /**
     * Each accessor fetches its pool by the exact name string used at creation, so renaming a pool
     * means changing both places. The cast throws ClassCastException at run time if the stored
     * pool is not of that class.
     */
    public static SimplePool pages()
    {
        return (SimplePool)instance.getPool("pages");
    }

    public static SimplePool privs()
    {
        return (SimplePool)instance.getPool("privs");
    }

    public static SimplePool roles()
    {
        return (SimplePool)instance.getPool("roles");
    }

    public static PairPool pagesPrivs()
    {
        return (PairPool)instance.getPool("pages privs");
    }

    public static PairPool privsRoles()
    {
        return (PairPool)instance.getPool("privs roles");
    }

    public static SimplePool media()
    {
        return (SimplePool)instance.getPool("media");
    }

    public static SimplePool objects()
    {
        return (SimplePool)instance.getPool("objects");
    }

    public static SimplePool types()
    {
        return (SimplePool)instance.getPool("types");
    }

    public static SimplePool tasks()
    {
        return (SimplePool)instance.getPool("tasks");
    }

    public static SimplePool tasksGroups()
    {
        return (SimplePool)instance.getPool("tasks-groups");
    }

    public static SimplePool globals()
    {
        return (SimplePool)instance.getPool("globals");
    }

    public static SimplePool patches()
    {
        return (SimplePool)instance.getPool("patches");
    }

    public static SimplePool designerUsers()
    {
        return (SimplePool)instance.getPool("designer-users");
    }

    public static SimplePool designerRoles()
    {
        return (SimplePool)instance.getPool("designer-roles");
    }

    public static PairPool designerUsersTypes()
    {
        return (PairPool)instance.getPool("designer-users-types");
    }

    public static SimplePool designerHistory()
    {
        return (SimplePool)instance.getPool("designer-history");
    }

    public static SimplePool objectTypes()
    {
        return (SimplePool)instance.getPool("object-types");
    }

    public static SimplePool mimeTypes()
    {
        return (SimplePool)instance.getPool("mime types");
    }

    /**
     * The constants keep this lookup and the one below matched to the names used in createMedia
     * and createObjects.
     */
    public static SimplePool mediaContents()
    {
        return (SimplePool)instance.getPool(MEDIA_CONTENTS);
    }

    public static SimplePool objectTags()
    {
        return (SimplePool)instance.getPool(OBJECT_TAGS);
    }
}

package palio.pelements;

import groovy.lang.GroovyObject;
import groovy.lang.GroovyRuntimeException;
import groovy.lang.Script;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import palio.Current;
import palio.Instance;
import palio.Logger;
import palio.ObjectExecutionContext;
import palio.PalioException;
import palio.api.elements.IObject;
import palio.compiler.PalioCompiler;
import palio.compiler.groovy.GroovyBinding;
import palio.compiler.groovy.SystemOutputDispatcher;
import palio.compiler.parser.Language;

import torn.omea.utils.JavaUtils;

/**
 *
 * Object class as stored in palio cache.
 */
public final class PObject implements Serializable, PElement, IObject {

    // ------------------------------------------------------- static fields --

    private static final long serialVersionUID = -7633647557756337313L;

    // ------------------------------------------------------------ nested --

    /**
     * Type family
     */
    public enum TypeFamily {
        /**
         * Families split the type id space into closed ranges: EVVOTIX 1..100, GROOVY 101..200,
         * STATIC 201..3000. Each Type id must fall inside the range of its family.
         */
        EVVOTIX(1L, 100L),
        GROOVY(101L, 200L),
        STATIC(201L, 3000L);

        private final Long idLowerLimit;
        private final Long idUpperLimit;

        private TypeFamily(Long idLowerLimit, Long idUpperLimit) {
            this.idLowerLimit = idLowerLimit;
            this.idUpperLimit = idUpperLimit;
        }

        public Long getIdLowerLimit() {
            return idLowerLimit;
        }

        public Long getIdUpperLimit() {
            return idUpperLimit;
        }
    }

    /**
     * Type
     */
    public enum Type {
        EVVOTIX_CLASSIC(TypeFamily.EVVOTIX, 1L),
        EVVOTIX_STATIC(TypeFamily.EVVOTIX, 11L),
        GROOVY(TypeFamily.GROOVY, 101L),
        JAVA(TypeFamily.GROOVY, 102L),
        JPA_MAPPING_CLASS(TypeFamily.GROOVY, 110L),
        STATIC(TypeFamily.STATIC, 201L);

        private final TypeFamily family;
        private final Long id;

        private Type(TypeFamily family, Long id) {
            this.family = family;

            // The range check runs only when assertions are enabled (-ea). Without them an
            // out-of-range id is accepted silently. For example, JAVA is 102, which lies inside
            // GROOVY's 101..200.
            assert id >= family.getIdLowerLimit() && id <= family.getIdUpperLimit() : "Invalid id value for given family";

            this.id = id;
        }

        public Long getId() {
            return id;
        }

        public TypeFamily getFamily() {
            return family;
        }

        /**
         * This is a linear search over all constants. An id matching no constant throws
         * IllegalArgumentException, and a null id throws NullPointerException from equals.
         */
        public static Type getType(Long id) {
            for (Type type : values()) {
                if (id.equals(type.id)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Invalid object type id: " + id);
        }
    }

    /**
     * When groovy system output dispatcher is not set,
     * then the groovy output is going to System.out, so
     * we grab all system output to our dispatcher, which
     * then will properly redirect the groovy output to
     * correct page.
     */
    private static final SystemOutputDispatcher sod = new SystemOutputDispatcher();

    // -------------------------------------------------------- members --

    /**
     * Instance object belongs to
     */
    private Instance instance;
    private Long ID;
    private Long typeID;

    private Date created;
    private Date lastUpdated;

    /**
     * Type
     */
    private Long languageTypeId;
    /**
     * Holds the compiled form: a LinkedList for EVVOTIX and STATIC objects, a GroovyClassReference
     * for GROOVY-family objects, and null when not compiled yet. It is volatile so the unlocked
     * first read in precompile sees a fully assigned value.
     */
    private volatile Object tagStruct;

    /**
     * Needed for object recompilation.
     */
    private String name;
    private String tag;
    private String description;
    private String code;
    private boolean compress;

    /**
     * Type
     */
    private Type type;

    private Long compatible;

    // -------------------------------------------------------------- nested --

    /**
     * As the classes are permanent in groovy compiling conspect,
     * they are stored in GroovyEngine as unique names. See {@link GroovyEngine}
     */
    private static class GroovyClassReference {
        /**
         * Only the name is kept, not the Class. The class is looked up in the engine on each use,
         * so precompile can notice when it was dropped and recompile.
         */
        private final String lastKnownClassName;

        private GroovyClassReference(String lastKnownClassName) {
            this.lastKnownClassName = lastKnownClassName;
        }

        public String getLastKnownClassName() {
            return lastKnownClassName;
        }
    }

    // -------------------------------------------------------------- public --

    public Long getLanguageTypeId() {
        return languageTypeId;
    }

    /**
     * PObject constructor.
     * @param instance of this object
     * @param ID of  this object
     * @param typeID of this object
     * @param created timestamp
     * @param lastUpdated timestamp
     * @param name of this object
     * @param tag of this object
     * @param description of this object
     * @param code of this object
     * @param compress mode
     * @param languageTypeId of this object
     * @param compatible value
     */
    public PObject(Instance instance, Long ID, Long typeID, Date created, Date lastUpdated, String name,
                   String tag, String description, String code, boolean compress, Long languageTypeId,
                   Long compatible) {
        this.instance = instance;
        this.ID = ID;
        this.typeID = typeID;
        this.created = created;
        this.lastUpdated = lastUpdated;
        this.name = name;
        this.tag = tag;
        this.description = description;
        this.code = code;
        this.compress = compress;
        this.languageTypeId = languageTypeId;
        // The constructor throws when languageTypeId is null or unknown, so every object built
        // here has a type.
        this.type = Type.getType(languageTypeId);
        this.compatible = compatible;
    }

    public Long getID() {
        return ID;
    }

    public Long getTypeID() {
        return typeID;
    }

    public Date getCreated() {
        return created;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public String getName() {
        return name;
    }

    public String getTag() {
        return tag;
    }

    public String getDescription() {
        return description;
    }

    public String getCode() {
        return code;
    }

    public Long getCompatible() {
        return compatible;
    }

    public Instance getInstance() {
        return instance;
    }

    public Type getType() {
        return type;
    }

    /**
     * Execute method. Set execution context and compile
     * content if needed.
     * Executing objects mean possible sub object executions,
     * so we must update context accordinly.
     * @param params method parameters
     */
    public Object execute(Object[] params) throws PalioException {
        Current current = Instance.getCurrent();
        // The context is pushed before compiling, so compiler logging and nested executions see
        // this object. The finally block pops it on every path, including the early return below.
        current.addObjectExecutionContext(new ObjectExecutionContext(this, params));

        Object result;

        try {
            // compile content, if it is not compiled yet
            // or the compiled class is no longer available
            precompile();

            // palio tag object
            if (tagStruct instanceof LinkedList) {

                return PalioCompiler.executeAsObject((LinkedList) tagStruct);

            // groovy or java object
            } else if (tagStruct instanceof GroovyClassReference) {

                try {
                    // A new instance is created per call, so no field state carries over between
                    // executions.
                    GroovyObject object = (GroovyObject) getGroovyClass().newInstance();

                    if (object instanceof Script) {
                        // scripts get a binding with the object parameters only
                        ((Script) object).setBinding(new GroovyBinding(null, params));
                    }

                    // Captures groovy writes to System.out for the current page. It is stopped in
                    // finally so a failing run does not leave redirection on.
                    sod.startRedirection();
                    try {
                        // Scripts receive their parameters through the binding and run with no
                        // arguments. Other classes receive params as the arguments of run.
                        result = object.invokeMethod("run", object instanceof Script ? null : params);
                    } catch (GroovyRuntimeException e) {
                        // groovy unifies errors by throwing that exception, we un-unify'em :-)
                        throw e.getCause() != null ? e.getCause() : e;
                    } finally {
                        sod.stopRedirection();
                    }
                } catch (Throwable e) {
                    // Every Throwable, including a cause unwrapped above, leaves as the result of
                    // PalioException.putException.
                    throw PalioException.putException(e);
                }

            } else if (tagStruct == null) {
                // otherwise, nothing happened
                result = null;

            } else {
                throw new PalioException("Unknown compiled data: " + tagStruct.getClass().getName());
            }

        } finally {
            current.removeObjectExecutionContext();
        }
        return result;
    }

    public void executeAsRoot(Map requestParams) throws PalioException {
        Current current = Instance.getCurrent();
        current.addObjectExecutionContext(new ObjectExecutionContext(this, null));
        try {
            // compile content, if it is not compiled yet
            // or the compiled class is no longer available
            precompile();

            // A page runs through executeAsPage rather than executeAsObject. Request parameters
            // reach only Script bindings; other classes run with no arguments.
            if (tagStruct instanceof LinkedList) {

                PalioCompiler.executeAsPage((LinkedList) tagStruct);

            } else if (tagStruct instanceof GroovyClassReference) {

                try {
                    GroovyObject object = (GroovyObject) getGroovyClass().newInstance();

                    if (object instanceof Script) {
                        ((Script) object).setBinding(new GroovyBinding(requestParams, null));
                    }

                    sod.startRedirection();
                    try {
                        object.invokeMethod("run", null);
                    } finally {
                        sod.stopRedirection();
                    }

                } catch (Throwable e) {
                    throw PalioException.putException(e);
                }

            } else {
                throw new PalioException("Unknown compiled data: " + tagStruct.getClass().getName());
            }

        } finally {
            current.removeObjectExecutionContext();
        }
    }

    /**
     * Get java class.
     * This function must be used on leaf elements - java objects,
     * so tag does contain class name, not code.
     */
    public Class getGroovyClass() throws PalioException {

        // Compiles on first use, so the class can be fetched before the object was ever executed.
        precompile();

        if (tagStruct instanceof GroovyClassReference) {
            try {
                return instance.getGroovyEngine().getCompiledClass(((GroovyClassReference) tagStruct).getLastKnownClassName());
            } catch (ClassNotFoundException e) {
                // this cannot happen!
                throw new PalioException("BUG! Cannot get already compiled groovy class", e);
            }
        } else {
            throw new PalioException("Object of id " + code + " is not a groovy object");
        }
    }

    /**
     * Precompile of this objects' content. The content is
     * compiled when it has not been compiled yet, or when
     * the compiled groovy class is no longer available.
     */
    public void precompile() throws PalioException {
        // The lookup only checks availability. If the engine no longer has the class, resetting
        // tagStruct makes the block below compile again.
        if (tagStruct instanceof GroovyClassReference) {
            try {
                instance.getGroovyEngine().getCompiledClass(((GroovyClassReference) tagStruct).getLastKnownClassName());
            } catch (ClassNotFoundException e) {
                // the class is no longer available, so we recompile object, instead of throwing that error
                tagStruct = null;
            }
        }
        if (tagStruct == null) {
            // Double-checked locking on this object, relying on tagStruct being volatile. Only one
            // thread compiles; the others wait on the monitor and then see its result.
            synchronized (this) { // double - check pattern
                if (tagStruct == null) {
                    compileTag();
                }
            }
        }
    }

    // ------------------------------------------------------------- private --

    /**
     * Compile tag.
     */
    @SuppressWarnings("unchecked")
    private void compileTag() throws PalioException {
        switch (this.type.getFamily()) {
            case EVVOTIX:
                if (tag == null) {
                    // A null tag compiles to an empty list, so executing the object does nothing.
                    tagStruct = new LinkedList();
                } else {
                    Current current = Instance.getCurrent();
                    // Current can be null when compiling outside a request. Then no context is
                    // pushed and logging uses this object's own instance.
                    if (current != null) {
                        current.addObjectExecutionContext(new ObjectExecutionContext(this, null));
                    }
                    try {
                        // log here, so we can distinguish compiler messages per object
                        Logger.getLogger(current != null ? current.getInstance() : instance, "compiler").debug("Compiling palio object id - "+code);
                        tagStruct = PalioCompiler.compileTag(tag, compress, ID);

                        // The returned value is discarded; only the clearing of local types after
                        // this tag matters here.
                        Language.getAndClearLocalTypes();
                    } finally {
                        if (current != null) {
                            current.removeObjectExecutionContext();
                        }
                    }
                }
                break;

            case GROOVY:
                try {
                    Class newClass = instance.getGroovyEngine().compileToPalioClass(ID, code, tag);
                    // When the class has no package and the object code ends with its name,
                    // the object code is used as the class reference name.
                    tagStruct = new GroovyClassReference(newClass.getPackage() == null && code.endsWith(newClass.getName())
                            ? code : newClass.getName());

                } catch (ClassNotFoundException e) {
                    throw new PalioException(e);
                }
                break;

            case STATIC:
                List<String> compilationResult = new LinkedList<String>();
                // An empty tag yields an empty list; otherwise the list holds the raw tag text as
                // its single element.
                if (!JavaUtils.isEmpty(tag)) {
                    compilationResult.add(tag);
                }
                tagStruct = compilationResult;
                break;

            default: // cannot happen with current type families
                break;
        }

        // if code is not cached, the source is dropped after compilation
        if (!instance.cacheCode()) {
            // Once tag is dropped, getContent reads the source from the database instead.
            tag = null;
        }
    }

    /**
     * Serialization method.
     * @param out stream
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Only these fields are written, in the order readObject expects. instance, tagStruct,
        // type and compress are not written, so after reading, setInstance must be called before
        // compiling, and the object compiles again on first use.
        out.writeObject(this.ID);
        out.writeObject(this.typeID);
        out.writeObject(this.created);
        out.writeObject(this.lastUpdated);
        out.writeObject(this.name);
        out.writeObject(this.tag);
        out.writeObject(this.description);
        out.writeObject(this.code);
        out.writeObject(this.languageTypeId);
        out.writeObject(this.compatible);
    }

    /**
     * Deserialization method.
     * @param in stream
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        ID = (Long)in.readObject();
        typeID = (Long)in.readObject();
        created = (Date)in.readObject();
        lastUpdated = (Date)in.readObject();
        name = (String)in.readObject();
        tag = (String)in.readObject();
        description = (String)in.readObject();
        code = (String)in.readObject();
        languageTypeId = (Long)in.readObject();
        compatible = (Long)in.readObject();
        // type is derived from the language type id, it is needed for compilation
        if (languageTypeId != null) {
            type = Type.getType(languageTypeId);
        }
    }

    public void setInstance(Instance instance) {
        this.instance = instance;
    }

    @Override
    public String toString() {
        return "Object " + code + " (" + ID + ')';
    }

    @Override
    public String getContent() throws PalioException {
        if (tag != null)
            return tag;

        // Used when the source was not cached. Returns null when no row comes back.
        Object[] result = instance.getPalioConnector().readLine("select TAG from P_OBJECTS where ID = ?", new Object[] {ID});
        return result != null ? (String) result[0] : null;
    }
}

/*
 * Runs PALIO objects on a repeating schedule stored in the P_TASKS table, and keeps an in-memory
 * copy of every task in a map keyed by task ID. A background thread loads the table, retrying
 * every 20 seconds until it succeeds. It then registers a listener that applies Omea transaction
 * notices about created, changed or deleted tasks to that map. A shared master thread calls
 * scheduleTasks, which starts a daemon PalioTaskRunner for each active task whose start date has
 * passed and which has no runner yet. The runner moves the start date to the next period boundary,
 * saves it, then executes the object. Most public setters change both the map entry and the table
 * row; apart from the initial load, access to the map synchronizes on the map itself.
 */
package palio.modules;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Set;

import evvotix.modules.PalioParam;

import palio.Current;
import palio.GroupThread;
import palio.Instance;
import palio.InstanceLifeCycleState;
import palio.Logger;
import palio.ModuleManager;
import palio.PalioException;
import palio.PalioServer;
import palio.compiler.MethodCaller;
import palio.connectors.SQLConnectable;
import palio.modules.core.Module;
import palio.resources.PResources;
import palio.services.designer.DesignerServices;
import palio.services.designer.PalioMetaData;

import pl.com.torn.evvotix.lang.modules.annotations.PalioParamMeaning;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.server.ServerContext;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.framework.transaction.TransactionNoticeDeliverConfirmation;

/**
 * Modu˝ <code>Scheduler</code> ma za zadanie w danych odstÍpach czasowych uruchamiaÊ
 * okreúlone obiekty PALIO. Czasy uruchomieÒ tych obiektÛw i poszczegÛlne parametry
 * przechowywane sπ w tabeli <code>P_TASKS</code>.
 * <p>
 * Obiekty po zainicjowaniu serwera pobierane sπ z tej tabelki.
 * WÍz≥y bazy danych sπ pobierane raz aby nie obciπøaÊ jπ niepotrzebnie,
 * zmiany zadaÒ w Omea docierajπ przez mechanizm transakcji i aktualizujπ
 * listÍ zadaÒ.
 * <p>
 * WszÍdzie tam,
 * gdzie operuje siÍ na obiektach typu Date, godzina i minuta tego obiektu jest
 * czasem lokalnym.
 *
 */
public class Scheduler extends Module {

    /**
     * Returned as it stands by getVersion.
     */
    private static final String VERSION = "2.1.2";
    /**
     * Values written to the ACTIVE column. On reading, only the NOT_ACTIVE value counts as
     * inactive, so a null or any other value in that column loads as an active task.
     */
    private static final String ACTIVE = "Y";
    private static final String NOT_ACTIVE = "N";

    /**
     * Tasks by ID. Each entry also holds the thread currently running it, which is what keeps the
     * same task from running twice at once. Callers copy an entry out under the map lock and then
     * work on it outside the lock. The 21 is only the initial capacity.
     */
    private final HashMap<Long, PalioTask> palioTasks = new HashMap<Long, PalioTask>(21);

    static {
        // Registers this class under the module name "scheduler" when the class is loaded; the
        // third argument is passed through as it stands.
        ModuleManager.registerModule("scheduler", Scheduler.class, 3);
    }

    /* LOCAL THREADS */
    private final static GroupThread schedulerMaster = new GroupThread("Scheduler Master", 30000L, 1000L);

    /**
     * Pattern for the start and next dates in the debug line each runner writes before executing
     * its task.
     */
    private static final SimpleDateFormat DEFAULT_DATE_FORMAT = new SimpleDateFormat("yy.MM.dd HH:mm:ss");

    /**
     * Konstruktor tworzπcy nowy Scheduler
     *
     * @param instance
     * @param parameters
     */
    public Scheduler(final Instance instance, Properties parameters) {
        // The module is constructed without touching P_TASKS; loading is left to the thread below,
        // so a failing read cannot make construction fail.
        super(instance, parameters);

        Logger.getLogger(instance, "scheduler").info("");
        Logger.getLogger(instance, "scheduler").info("");
        Logger.getLogger(instance, "scheduler").info("Scheduler starting with evvoTix server version "
            +
            PalioServer.getSpecificationVersion() + " ...");

        // Loader thread: it waits 20 seconds before every attempt, the first one included, and
        // loops until loadTasks returns without throwing. Only then does it register the context
        // listener, so transaction notices are applied only once the map has been filled.
        Thread task = new Thread("evvoTix - " + instance.getName() + " - Loading Scheduler") {
            public void run() {
                boolean notLoaded = true;
                while (notLoaded) {
                    try {
                        sleep(20000L);
                    } catch (InterruptedException e) {
                        // An interrupt only cuts the wait short; the loop goes on to the load
                        // attempt anyway.
                        ;
                    }
                    try {
                        // If this throws part-way, some rows may already be in the map. The retry
                        // puts them again under the same IDs, so they are replaced rather than
                        // duplicated.
                        loadTasks();
                        notLoaded = false;
                    } catch (Throwable ex) {
                        Logger.getLogger(instance, "scheduler").error("Loading tasks", ex);
                    }
                }
                // Nastπpπ za≥adowanie listenera w razie jakichkolwiek update√≥w
                // mogπ siÍ pojawiÊ w tabeli z zadaniami
                DesignerServices.getPalioDesignerServer(instance).addContextListener(new SchedulerContextListener());
                Logger.getLogger(instance, "scheduler").info("Scheduler inited");
            }
        };
        task.setDaemon(true); // zeby sie dalo zamknac serwer i ten watek nie przeszkadzal
        task.start();

        // The method is registered by its name as a string, so renaming scheduleTasks requires
        // changing this string too; how often it is called depends on the master thread's
        // construction arguments.
        schedulerMaster.registerMethod(this, "scheduleTasks", instance);
    }

    /**
     * Reads every P_TASKS row through a per-row callback and puts each one into the map. The
     * column order in the select must match the indices cast in read: 0 ID, 1 OBJECT_ID, 2
     * START_DATE, 3 PERIOD, 4 PRIORITY, 5 NAME, 6 GROUP_ID, 7 ACTIVE. Any failure propagates to
     * the loader thread, which retries.
     */
    private void loadTasks() throws PalioException {
        // ∆adujemy z WÍz≥Ûw bazy
        int loadedTasks =
            instance.getPalioConnector().fastRead(new SQLConnectable.QueryReader() {
                public void read(Object[] row) {
                    // Example: a row whose ACTIVE column holds "Y", or is null, gives true; only
                    // "N" gives false.
                    final boolean isActive = !NOT_ACTIVE.equals(row[7]);
                    final PalioTask pt =
                        new PalioTask((Long)row[0], (Long)row[1], (Date)row[2],
                            (Long)row[3], (Long)row[4], (String)row[5], (Long)row[6],
                            isActive);
                    // This put runs on the loader thread without the map lock.
                    palioTasks.put((Long)row[0], pt);
                }
            },
            "select ID, OBJECT_ID, START_DATE, PERIOD, PRIORITY, NAME, GROUP_ID, ACTIVE from P_TASKS");
        // The count logged is the number returned by fastRead.
        Logger.getLogger(instance, "scheduler").info("Loaded " + loadedTasks + " tasks");
    }

    /**
     * Called periodically by the master thread. The map lock is held for the whole scan, so tasks
     * cannot be added or removed while it iterates. The PalioTaskRunner constructor sets the
     * task's runner field before start is called, still under this lock. As a result, every later
     * scan sees a non-null runner and canRun returns false until the run finishes.
     */
    public void scheduleTasks() {

        synchronized (palioTasks) {
            Iterator<PalioTask> iter = palioTasks.values().iterator();

            while (iter.hasNext()) {
                final PalioTask task = iter.next();
                if (task != null) {
                    if (task.canRun()) {
                        // Nowy wπtek i jego start nastπpi automatycznie na poczπtku
                        // swojego wykonywania ustawi dla danego zadania odpowiedniπ
                        // datÍ. Tak zeby nie by≥o, niestety, blokad interface'u
                        // nawet przy wykonywaniu d≥ugich rzeczy
                        new PalioTaskRunner(task).start();
                    }
                } else {
                    // Removing through the iterator is the only way to drop an entry during this
                    // loop without a ConcurrentModificationException.
                    iter.remove(); // nie powinno nigdy nastπpiÊ
                    Logger.getLogger(instance, "scheduler").fatal("Found null PalioTask");
                }
            }
        }
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    /**
     * Metoda dodaje nowe zadanie do modu≥u <code>Scheduler</code>
     *
     * @param objectID
     * @param year
     * @param month
     * @param day
     * @param hour
     * @param minute
     * @param second
     * @param period
     * @param name
     * @param description
     * @return
     * @throws PalioException
     */
    public Long addTask(Long objectID, Long year, Long month, Long day, Long hour,
                        Long minute, Long second, Long period, String name,
                        String description) throws PalioException {
        // The month here counts from 1; getDate subtracts one for GregorianCalendar, so month 3
        // becomes calendar index 2, which is March. The date is built in the JVM's default time
        // zone.
        Date date =
            getDate(year.intValue(), month.intValue(), day.intValue(), hour.intValue(),
                    minute.intValue(), second.intValue());
        // Goes through the five-argument overload, which creates the task inactive.
        return addTask(objectID, date, period, name, description);
    }

    /**
     * Metoda dodaje nowe zadanie do modu≥u <code>Scheduler</code> z grupπ do jakiej
     * ma byÊ przydzielone, bez ustawionego priorytetu
     *
     * @param objectID
     * @param startDate
     * @param period
     * @param name
     * @param description
     * @param groupID
     * @param isActive
     * @return
     * @throws PalioException
     */
    public Long addTask(Long objectID, Date startDate, Long period, String name,
                        String description, Long groupID,
                        Boolean isActive) throws PalioException {
        // Same as the full overload with the priority left null.
        return addTask(objectID, startDate, period, null, name, description, groupID,
                       isActive);
    }

    /**
     * Metoda dodaje nowe zadanie do modu≥u <code>Scheduler</code> od razu przydzielone
     * ma byÊ do wskazanej grupy
     *
     * @param objectID
     * @param startDate
     * @param period
     * @param priority
     * @param name
     * @param description
     * @param groupID
     * @param isActive
     * @return
     * @throws PalioException
     */
    public Long addTask(Long objectID, Date startDate, Long period, Long priority,
                        String name, String description, Long groupID,
                        Boolean isActive) throws PalioException {

        Date s = new Date();
        // Example: a start date one hour in the past is replaced by the current time. An active
        // task then satisfies canRun's date check on the next scan, and its runner moves the date
        // forward from there.
        if (startDate.getTime() < s.getTime()) { // startDate z przesz≥oúci
            startDate = s; // zacznijmy teraz, ewentualnie puúÊmy od razu
        }

        // One sequence value serves as both the row ID and the map key.
        final Long taskID = instance.getPalioConnector().getSequence("P_TASKS_S");

        // z braku dostÍpnych obiektÛw ktÛre potrzebujπ to dopiszemy do bazy pustkÍ
        instance.getPalioConnector().write("insert into P_TASKS (ID, NAME, DESCRIPTION, START_DATE, PERIOD, OBJECT_ID, ACTIVE, GROUP_ID, PRIORITY) values(?, ?, ?, ?, ?, ?, ?, ?, ?)",
                                           new Object[] { taskID, name, description,
                                                          startDate, period, objectID,
                                                          (isActive.booleanValue() ?
                                                           ACTIVE :
                                                           NOT_ACTIVE), groupID, null });

        // A do naszej listy zadan gdzie w odpowiedniej grupie ustawimy
        PalioTask pt = new PalioTask(taskID, objectID, startDate, period, priority, name, groupID, isActive.booleanValue());
        // The map is updated only after the insert returned, so a failed insert leaves nothing in
        // memory.
        synchronized (palioTasks) {
            palioTasks.put(taskID, pt);
        }
        return taskID;
    }

    /**
     * Metoda dodaje nowe zadanie do modu≥u <code>Scheduler</code> bez ustawionego
     * priorytetu. Do grupy domyúlnie jest przydzielone.
     *
     * @param objectID
     * @param startDate
     * @param period
     * @param name
     * @param description
     * @param isActive
     * @return
     * @throws PalioException
     */
    public Long addTask(Long objectID, Date startDate, Long period, String name,
                        String description,
                        Boolean isActive) throws PalioException {
        // Leaves both the group and the priority null.
        return addTask(objectID, startDate, period, null, name, description, null,
                       isActive);
    }


    /**
     * Metoda dodaje nowe zadanie do modu≥u <code>Scheduler</code> do domyúlnie,
     * bez ustawionego priorytetu i aktywnosci. Do grupy domyúlnie jest przydzielone.
     *
     * @param objectID
     * @param startDate
     * @param period
     * @param name
     * @param description
     * @return
     * @throws PalioException
     */
    public Long addTask(Long objectID, Date startDate, Long period, String name,
                        String description) throws PalioException {
        // Passes Boolean.FALSE, so a task added this way is inactive and does not run until
        // setTaskActive switches it on.
        return addTask(objectID, startDate, period, null, name, description, null,
                       Boolean.FALSE);
    }

    /**
     * Metoda zwraca listÍ zadaÒ
     *
     * @return
     * @throws PalioException
     */
    public LinkedList getTasks() throws PalioException {
        // Reads straight from the table, not from the in-memory map, so the result reflects what
        // is stored even before the listener catches up.
        return instance.getPalioConnector().read("select ID, NAME, DESCRIPTION, START_DATE, PERIOD, OBJECT_ID, ACTIVE, GROUP_ID, PRIORITY from P_TASKS");
    }

    /**
     * Metoda zwraca tablicÍ informacji o zadaniu
     *
     * @param taskID
     * @return
     * @throws PalioException
     */
    @Deprecated
    public Object[] getTask(Long taskID) throws PalioException {
        // Looks a task up by ID, with per-column type hints. The listener relies on the column
        // positions: 1 NAME, 3 START_DATE, 4 PERIOD, 5 OBJECT_ID, 6 ACTIVE, 7 GROUP_ID, 8
        // PRIORITY.
        return instance.getPalioConnector().readLine("select ID, NAME, DESCRIPTION, START_DATE, PERIOD, OBJECT_ID, ACTIVE, GROUP_ID, PRIORITY from P_TASKS where ID = ?",
                                                     new Object[] { taskID }, new Object[] { "Long", null, null, "Date", "Long", "Long", null, "Long", "Long" });
    }

    /**
     * Metoda zwraca tablicÍ informacji o zadaniu
     *
     * @param taskName
     * @return
     * @throws PalioException
     */
    public Object[] getTask(@PalioParam(meaning = PalioParamMeaning.OBJECT_CODE)
     String taskName) throws PalioException {
        // Same columns and type hints as the lookup by ID, matched on NAME instead.
        return instance.getPalioConnector().readLine("select ID, NAME, DESCRIPTION, START_DATE, PERIOD, OBJECT_ID, ACTIVE, GROUP_ID, PRIORITY from P_TASKS where NAME = ?",
                                                     new Object[] { taskName },
                                                     new Object[] { "Long", null, null, "Date", "Long", "Long", null, "Long", "Long" });
    }

    /**
     * Metoda zwraca ID zadania o nazwie przekazanej jako parametr
     *
     * @param taskName
     * @return zwraca ID zadania
     * @throws PalioException
     */
    public Long getTaskIdByName(@PalioParam(meaning = PalioParamMeaning.OBJECT_CODE)
    String taskName) throws PalioException {
        Object[] result =
            instance.getPalioConnector().readLine("select ID from P_TASKS where name = ?",
                                                  new Object[] { taskName },
                                                  new Object[] { "Long" });
        // No matching row gives null instead of an ID.
        if (result != null) {
            return (Long)result[0];
        }
        return null;
    }

    /**
     * Metoda zmieniajπca nazwÍ zadania
     *
     * @param taskID
     * @param name
     * @throws PalioException
     */
    public void setTaskName(Long taskID, String name) throws PalioException {
        // The map lookup serves only as an existence check here. The name itself is written only
        // to the table row; the in-memory name is not changed by this method.
        final PalioTask task;
        synchronized (palioTasks) {
            task = palioTasks.get(taskID);
        }
        if (task != null) {
            instance.getPalioConnector().write("update p_tasks set name = ? where id = ?",
                                               new Object[] { name, taskID });
        } else {
            throw new IllegalArgumentException("taskID - " +
                                               PResources.get("Module.Scheduler.Error.NoSuchTask"));
        }
    }

    /**
     * Metoda zmieniajπca opis zadania
     *
     * @param taskID
     * @param description
     * @throws PalioException
     */
    public void setTaskDescription(Long taskID, String description) throws PalioException {
        // No existence check in the map, and the description is not kept in memory, so only the
        // table row changes.
        instance.getPalioConnector().write("update p_tasks set description = ? where id = ?",
                                           new Object[] { description, taskID });
    }

    /**
     * Metoda ustawiajπca flagÍ aktywnoúci zadania
     *
     * @param taskID
     * @param status
     * @throws PalioException
     */
    public void setTaskActive(Long taskID, Boolean status) throws PalioException {
        PalioTask pt;
        synchronized (palioTasks) {
            pt = palioTasks.get(taskID);
        }
        if (pt != null) {
            // The write is skipped when the flag already has the requested value. The in-memory
            // flag is set first, so the next scan honours it even before the row is updated.
            if (status.booleanValue() != pt.isActive()) {
                pt.setActive(status);
                instance.getPalioConnector().write("update P_TASKS set ACTIVE = ? where ID = ?",
                                                   new Object[] { (status.booleanValue() ?
                                                                   ACTIVE :
                                                                   NOT_ACTIVE),
                                                                  taskID });
            }
        } else {
            throw new IllegalArgumentException("taskID - " +
                                               PResources.get("Module.Scheduler.Error.NoSuchTask"));
        }
    }

    /**
     * Metoda ustawiajπca na zadaniu obiekt do uruchomienia
     *
     * @param taskID
     * @param objectID
     * @throws PalioException
     */
    public void setTaskObject(Long taskID, Long objectID) throws PalioException {
        PalioTask pt;
        synchronized (palioTasks) {
            pt = palioTasks.get(taskID);
        }
        if (pt != null) {
            // The runner reads objectID only when it reaches its execute call, so a change made
            // before that point already takes effect for a run in progress.
            pt.setObjectId(objectID);
            instance.getPalioConnector().write("update P_TASKS set OBJECT_ID = ? where ID = ?",
                                               new Object[] { objectID, taskID });
        } else {
            throw new IllegalArgumentException("taskID - " +
                                               PResources.get("Module.Scheduler.Error.NoSuchTask"));
        }
    }

    /**
     * Metoda ustawianiajπca w≥asnoúÊ BO zdefiniowanπ jako <i>Priorytet Zadania</i>
     *
     * @param taskID
     * @param priority
     * @throws PalioException
     */
    public void setTaskPriority(Long taskID, Long priority) throws PalioException {
        PalioTask pt;
        synchronized (palioTasks) {
            pt = palioTasks.get(taskID);
        }
        if (pt != null) {
            // PalioTask.setPriority also changes the priority of a runner thread that is executing
            // at the time.
            pt.setPriority(priority);
            instance.getPalioConnector().write("update P_TASKS set PRIORITY = ? where ID = ?",
                                               new Object[] { priority, taskID });
        } else {
            throw new IllegalArgumentException("taskID - " +
                                               PResources.get("Module.Scheduler.Error.NoSuchTask"));
        }
    }

    /**
     * Metoda zwracajπca priorytet zadania; mo øe byÊ null jeúli brak jest
     *
     * @param taskID
     * @return
     * @throws PalioException
     */
    public Long getTaskPriority(Long taskID) throws PalioException {
        PalioTask pt;
        synchronized (palioTasks) {
            pt = palioTasks.get(taskID);
        }
        if (pt != null) {
            // Null means no priority is set; the runner then keeps the priority it was created
            // with.
            return pt.getPriority();
        } else {
            throw new IllegalArgumentException("taskID - " +
                                               PResources.get("Module.Scheduler.Error.NoSuchTask"));
        }
    }

    /**
     * Metoda usuwajπca zadanie
     *
     * @param taskID
     * @throws PalioException
     */
    public void removeTask(Long taskID) throws PalioException {
        PalioTask pt;
        synchronized (palioTasks) {
            // The entry leaves the map under the lock before the row is deleted. A runner that is
            // already executing is not stopped by this.
            pt = palioTasks.remove(taskID);
        }

        if (pt != null) {
            instance.getPalioConnector().write("delete from P_TASKS where ID = ?",
                                               new Object[] { taskID });
        } else {
            throw new IllegalArgumentException("taskID - " +
                                               PResources.get("Module.Scheduler.Error.NoSuchTask"));
        }
    }

    /**
     * Metoda zwracajπca obiekt do wykonania na zadaniu
     *
     * @param taskID
     * @return
     */
    public Long getTaskObject(Long taskID) {
        PalioTask pt;
        synchronized (palioTasks) {
            pt = palioTasks.get(taskID);
        }
        if (pt != null) {
            return pt.getObjectId();
        } else {
            throw new IllegalArgumentException("taskID - " +
                                               PResources.get("Module.Scheduler.Error.NoSuchTask"));
        }
    }

    /**
     * Metoda zwracajπca aktywnoúÊ zadania
     *
     * @param taskID
     * @return
     */
    public boolean isTaskActive(Long taskID) {
        PalioTask pt;
        synchronized (palioTasks) {
            pt = palioTasks.get(taskID);
        }
        if (pt != null) {
            return pt.isActive();
        } else {
            throw new IllegalArgumentException("taskID - " +
                                               PResources.get("Module.Scheduler.Error.NoSuchTask"));
        }
    }

    /**
     * Metoda ustawiajπca datÍ startu zadania
     *
     * @param taskID
     * @param startDate
     * @throws PalioException
     */
    public void setTaskStartDate(Long taskID, Date startDate) throws PalioException {
        PalioTask pt;
        synchronized (palioTasks) {
            pt = palioTasks.get(taskID);
        }
        if (pt != null) {
            // Takes effect on the next scan. Example: a date in the past makes an active, idle
            // task run at the next scan, and its runner then moves the date to the following
            // period boundary.
            pt.setStartDate(startDate);
            instance.getPalioConnector().write("update P_TASKS set START_DATE = ? where ID = ?",
                                               new Object[] { startDate, taskID });
        } else {
            throw new IllegalArgumentException("taskID - " +
                                               PResources.get("Module.Scheduler.Error.NoSuchTask"));
        }
    }

    /**
     * Metoda ustawiajπca period zadania w milisekundach
     *
     * @param taskID
     * @param period
     * @throws PalioException
     */
    public void setTaskPeriod(Long taskID, Long period) throws PalioException {
        PalioTask pt;
        synchronized (palioTasks) {
            pt = palioTasks.get(taskID);
        }
        if (pt != null) {
            // The period is in milliseconds and is read by the runner to work out the next start
            // date; a null or zero period makes that step throw.
            pt.setPeriod(period);
            instance.getPalioConnector().write("update P_TASKS set PERIOD = ? where ID = ?",
                                               new Object[] { period, taskID });
        } else {
            throw new IllegalArgumentException("taskID - " +
                                               PResources.get("Module.Scheduler.Error.NoSuchTask"));
        }
    }

    /**
     * The ID must be in the map, otherwise pt is null and this throws NullPointerException. The
     * interrupt reaches only a runner that is executing at the time; how it is handled depends on
     * the code being run.
     */
    public void interruptTask(Long taskID) {
        PalioTask pt;
        synchronized (palioTasks) {
            pt = palioTasks.get(taskID);
        }
        pt.interrupt();
    }


    /**
     * Same precondition on the ID. The result is the text of a Thread.State, "NEW" when no runner
     * is active.
     */
    public String getTaskRunningState(Long taskID) {
        PalioTask pt;
        synchronized (palioTasks) {
            pt = palioTasks.get(taskID);
        }
        return pt.getRunningState().toString();
    }

    // --- PRIVATE ---------------------------------------------------------------------

    private static Date getDate(int year, int month, int day, int hour, int minute,
                                int second) {
        // Converts the month counting from 1 into GregorianCalendar's month counting from 0, in
        // the default time zone.
        return new GregorianCalendar(year, month - 1, day, hour, minute,
                                     second).getTime();
    }

    /**
     * Returns the live task object, or null for an unknown ID. Changes made through it are not
     * written to the table.
     */
    public PalioTask _getTask(Long taskID) {
        final PalioTask task;
        synchronized (palioTasks) {
            task = palioTasks.get(taskID);
        }
        return task;
    }

    // ---------------------------------------------------------------------------------

    public class PalioTask {
        private Long taskID;
        private Long objectID;
        private String name;
        /**
         * Passed to the object's execute call. Every construction in this class goes through the
         * eight-argument constructor, which passes null.
         */
        private Object[] params;
        private boolean isActive;
        private Long groupID;
        private Date startDate;
        private Long priority;
        private Long period;

        /**
         * Thread executing this task, set in the PalioTaskRunner constructor and cleared when the
         * run ends or fails early. A non-null value makes canRun return false. It is read by
         * several threads without a lock, so readers copy it into a local first.
         */
        private Thread runner;
        /**
         * Last runner state reported in the "already executing" warning, so that warning is logged
         * once per state change and not on every scan. A new runner resets it to NEW.
         */
        private Thread.State lastState = Thread.State.NEW;

        public PalioTask(Long taskID, Long objectID, Object[] params, Date startDate,
                         Long period, Long priority, String name, Long groupID,
                         boolean isActive) {

            this.taskID = taskID;
            this.objectID = objectID;
            this.name = name;
            this.params = params;
            this.startDate = startDate;
            this.priority = priority;
            this.period = period;
            this.groupID = groupID;
            this.isActive = isActive;

        }

        public PalioTask(Long taskID, Long objectID, Date startDate, Long period,
                         Long priority, String name, Long groupID, boolean isActive) {
            this(taskID, objectID, null, startDate, period, priority, name, groupID,
                 isActive);
        }

        public Long getTaskId() {
            return taskID;
        }

        public Long getObjectId() {
            return objectID;
        }

        public void setObjectId(Long objectID) {
            this.objectID = objectID;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Object[] getParams() {
            return params;
        }

        public boolean isActive() {
            return isActive;
        }

        public void setActive(boolean active) {
            isActive = active;
        }

        public Long getPeriod() {
            return period;
        }

        public void setPeriod(Long period) {
            this.period = period;
        }

        public Long getPriority() {
            return priority;
        }

        /**
         * A null priority maps to Thread.NORM_PRIORITY. Values outside Thread's 1 to 10 range make
         * Thread.setPriority throw IllegalArgumentException, which this method does not catch.
         */
        public void setPriority(Long priority) {
            this.priority = priority;
            if (runner != null) {
                try {
                    runner.setPriority(priority != null ? priority.intValue() :
                                       Thread.NORM_PRIORITY);
                } catch (NullPointerException npe) {
                    // Catches only a NullPointerException raised when runner becomes null between
                    // the check and the call.
                    ;
                } // w przypadku gdy wπtek puúci siÍ w miÍdzyczasie
            }
        }

        public void setStartDate(Date startDate) {
            this.startDate = startDate;
        }

        public Date getStartDate() {
            return startDate;
        }

        public void setGroupId(Long groupID) {
            this.groupID = groupID;
        }

        public Long getGroupId() {
            return groupID;
        }

        /**
         * True only when the task is active, its start date has passed, the instance is RUNNING
         * and no runner exists. Example: active, start 10:00:00, now 10:00:05, instance running,
         * runner null gives true. The same task with its runner still executing gives false and
         * logs the warning once for each new runner state.
         */
        public boolean canRun() {
            if (isActive) {
                long curr = System.currentTimeMillis();
                final boolean instance_status =
                    instance.getState() == InstanceLifeCycleState.RUNNING;

                // The comparison is strict, so a start date equal to the current millisecond waits
                // for the next scan.
                if (curr > startDate.getTime() && instance_status) {
                    Thread tmp = runner;
                    if (tmp == null) {
                        return true;
                    } else {
                        Thread.State newState = tmp.getState();
                        if (lastState != newState) {
                            lastState = newState;
                            Logger.getLogger(instance,
                                             "scheduler").warn(new StringBuffer(100).
                                                               append(PResources.get("Module.Scheduler.Warning.TaskExecuting")).
                                                               append(taskID).
                                                               append(" | ").
                                                               append(lastState).
                                                               toString());
                        }
                    }
                }
            }
            return false;
        }

        public Thread getRunner() {
            return runner;
        }

        /**
         * No runner means there is nothing to interrupt, so the call does nothing.
         */
        public void interrupt() {
            Thread tmp = runner;
            if (tmp != null) {
                runner.interrupt();
            }
        }

        /**
         * NEW stands for "no runner", whether the task has never run or has finished its last run.
         */
        public Thread.State getRunningState() {
            Thread tmp = runner;
            if (tmp != null) {
                return tmp.getState();
            } else {
                return Thread.State.NEW;
            }
        }

        /**
         * Snapshot of the runner's stack at the moment of the call, or null when the task is idle.
         */
        public StackTraceElement[] getRunningStackTrace() {
            Thread tmp = runner;
            if (tmp != null) {
                return tmp.getStackTrace();
            } else {
                return null;
            }
        }


    } // end inner class PalioTask


    /**
     * One thread per run of a task. It advances and saves the start date, announces the change to
     * Omea for longer periods, then executes the object with the task's params.
     */
    private class PalioTaskRunner extends Thread {

        private final PalioTask pt;

        public PalioTaskRunner(PalioTask task) {
            // The thread name carries the instance name and the task ID.
            super("evvoTix - " + instance.getName() + " - Scheduler task ID=" +
                  task.taskID);
            setDaemon(true); // zeby sie dalo zamknac serwer i ten watek nie przeszkadzal
            pt = task;
            // Set here, before start, while scheduleTasks still holds the map lock, so no second
            // runner can be created for this task in the meantime.
            pt.runner = this;
            // Resets the warning state so canRun reports this run's states from the beginning.
            task.lastState = Thread.State.NEW;
        }

        public void run() {
            // A Current tagged "scheduler" is set for the steps before execution; it is replaced
            // before the object runs.
            Instance.setCurrent(new Current(instance, "scheduler"));

            Logger.getLogger(instance,
                             "scheduler").debug(PResources.get("Module.Scheduler.Message.StartingTask") +
                                                pt.taskID);

            final long next;
            try {
                // Next start is the first period boundary after now, counted from the old start
                // date, so missed runs are skipped rather than caught up. Example: start 10:00:00,
                // period 60000, now 10:02:30 gives delayCount 150000 / 60000 = 2 and next
                // 10:03:00. canRun ensured now is after start, so delayCount is at least 0.
                long start = pt.startDate.getTime();
                long delayCount = (System.currentTimeMillis() - start) / pt.period;
                next = start + (delayCount + 1) * pt.period;
            } catch (RuntimeException e) {
                pt.runner = null;
                throw e;
            }
            Date nextDate = new Date(next);


            Logger.getLogger(instance,
                             "scheduler").debug(MessageFormat.format("ID:{0,number,#}; period:{1}s; startDate:{2}; nextDate:{3}",
                                                                     pt.taskID,
                                                                     new Long(pt.period /
                                                                              1000L),
                                                                     DEFAULT_DATE_FORMAT.format(pt.startDate),
                                                                     DEFAULT_DATE_FORMAT.format(nextDate)));

            // The date is advanced before the object runs, so a failed execution still moves the
            // schedule forward.
            pt.startDate = nextDate;


            try {
                // If this write or the notice below fails, the error is only logged. The in-memory
                // date stays advanced and the object is still executed.
                instance.getPalioConnector().write("update P_TASKS set START_DATE=? where ID=?",
                                                   new Object[] { pt.startDate,
                                                                  pt.taskID });

                // Dla zadaÒ o okresie co najmniej minuty powiadamiamy Omea o zmianie;
                // w≥asnπ transakcjÍ listener pomija
                if (pt.period >= 60000L) {

                    ServerContext context = DesignerServices.getPalioDesignerServer(instance);
                    // Builds an external notice naming only this task's object as changed.
                    TransactionNoticeDeliverConfirmation confirmation =
                        context.createExternalTransactionNotice(null,
                                                                Collections.singleton(PalioMetaData.tasks().getObjectId(pt.taskID)),
                                                                null);
                    Object transactionId = confirmation.getNotice().getTransactionId();
                    // The ID is recorded before the delivery is confirmed, so when the commit
                    // reaches the listener it finds the ID in the set and does not reload this
                    // task.
                    transactions.add(transactionId);

                    confirmation.confirmNoticeDelivered();
                }
            } catch (final Throwable e) {
                Logger.getLogger(instance,
                                 "scheduler").error(PResources.get("Module.Scheduler.Error.UnableToUpdateStartDate") +
                                                    pt.taskID, e);
            }


            try {
                Logger.getLogger(instance,
                                 "scheduler").info(PResources.get("Module.Scheduler.Message.TaskStarted") +
                                                   pt.taskID);

                // Ustawmy operujπcemu na schedulerze konto jako aktualnie zalogowane
                Current current = new Current(instance);
                // Execution runs under a Current without the "scheduler" tag.
                Instance.setCurrent(current);
                MethodCaller.enableTryHandling();

                // Ustawmy priorytet dla wykonywania tego zadania
                if (pt.priority != null) {
                    // Applies the task's priority to this thread. An out-of-range value throws
                    // IllegalArgumentException, which is caught below, and the object is then not
                    // executed.
                    setPriority(pt.priority.intValue());
                }
                long started = System.currentTimeMillis();

                // Looks the object up by the current objectID and runs it with params; any return
                // value is ignored.
                instance.getObject(pt.objectID).execute(pt.params);
                // Logs the task ID together with the execution time in milliseconds, measured from
                // just before the execute call.
                Logger.getLogger(instance,
                                 "scheduler").info(PResources.get("Module.Scheduler.Message.TaskExecuted",
                                                                  pt.taskID,
                                                                  Long.valueOf(System.currentTimeMillis() -
                                                                               started)));
            } catch (Throwable e) {
                // Any failure is logged and not rethrown, so the thread ends normally.
                Logger.getLogger(instance,
                                 "scheduler").error(PResources.get("Module.Scheduler.Error.TaskExecutionError") +
                                                    pt.taskID, e);
            } finally {
                // Clearing the runner makes the task eligible again at the first scan after its
                // new start date.
                pt.runner = null;
            }
        }
    }

    // ---------------------------------------------------------------------------------

    private void _addTask(Long taskID, Long objectID, Date startDate, Long period,
                          Long priority, String name, Long groupID, boolean isActive) {

        // Used by the listener for newly created rows. A put replaces any entry with the same ID,
        // such as one addTask already placed in the map.
        final PalioTask pt =
            new PalioTask(taskID, objectID, startDate, period, priority, name, groupID,
                          isActive);
        synchronized (palioTasks) {
            palioTasks.put(taskID, pt);
        }
    }

    /**
     * Used for deleted rows. An ID that is not in the map, for example one removeTask already
     * dropped, throws IllegalArgumentException.
     */
    private void _removeTask(Long taskID) {
        synchronized (palioTasks) {
            if (palioTasks.remove(taskID) == null) {
                throw new IllegalArgumentException("taskID - " +
                                                   PResources.get("Module.Scheduler.Error.NoSuchTask"));
            }
        }
    }

    /**
     * Copies every column of a reloaded row onto the existing task. The row's start date replaces
     * the in-memory one, and setPriority also reaches a runner that is executing at the time.
     */
    private void _updateTask(Long taskID, Long objectID, Date startDate, Long period,
                             Long priority, String name, Long groupID,
                             boolean isActive) {
        final PalioTask pt;

        synchronized (palioTasks) {
            pt = palioTasks.get(taskID);
        }

        if (pt != null) {
            pt.setObjectId(objectID);
            pt.setStartDate(startDate);
            pt.setPeriod(period);
            pt.setPriority(priority);
            pt.setName(name);
            pt.setGroupId(groupID);
            pt.setActive(isActive);
        } else {
            throw new IllegalArgumentException("taskID - " +
                                               PResources.get("Module.Scheduler.Error.NoSuchTask"));
        }
    }

    /**
     * Applies committed Omea transactions on the "tasks" pool to the in-memory map; the open and
     * close callbacks do nothing.
     */
    private class SchedulerContextListener implements ContextListener {
        public void contextOpened() {
        }

        public void contextClosed() {
        }

        /**
         * Handles changed objects first, then created, then deleted. For the first two it reloads
         * the full row from P_TASKS rather than trusting the notice.
         */
        public void transactionCommited(TransactionNotice t) {

            // Set.remove returns true only for IDs recorded by a runner, so each of the
            // scheduler's own notices is skipped once and then forgotten.
            if (transactions.remove(t.getTransactionId())) {
                return;
            }

            Iterator changedIterator = t.getChangedObjects().iterator();
            while (changedIterator.hasNext()) {
                final Object parameter = changedIterator.next();
                final OmeaObjectId id = (OmeaObjectId)parameter;
                String poolId = id.getPool().getId();
                // Objects from other pools in the same transaction are ignored.
                if ("tasks".equals(poolId)) {
                    Object taskID = ((SimplePool.Id)id).getKey();
                    try {
                        // SprÛbujmy dobraÊ siÍ do naszej bazy
                        Object[] row = getTask((Long)taskID);

                        // Row indices follow the getTask select: 5 object, 3 start date, 4 period,
                        // 8 priority, 1 name, 7 group, 6 active; only "N" in ACTIVE counts as
                        // inactive.
                        _updateTask((Long)taskID, (Long)row[5], (Date)row[3], (Long)row[4],
                                    (Long)row[8], (String)row[1], (Long)row[7],
                                    !NOT_ACTIVE.equals(row[6]));
                    } catch (PalioException pe) {
                        // On a read failure the in-memory task keeps its old values.
                        Logger.getLogger(instance,
                                         "scheduler").fatal("SchedulerContextListener - update Task ID: " +
                                                            taskID, pe);
                    }
                }
            }

            Iterator createdIterator = t.getCreatedObjects().iterator();
            while (createdIterator.hasNext()) {
                final Object parameter = createdIterator.next();
                final OmeaObjectId id = (OmeaObjectId)parameter;
                String poolId = id.getPool().getId();
                if ("tasks".equals(poolId)) {
                    Object taskID = ((SimplePool.Id)id).getKey();

                    try {
                        // SprÛbujmy dobraÊ siÍ do naszej bazy
                        Object[] row = getTask((Long)taskID);

                        // Same column mapping as the update branch, adding a new entry.
                        _addTask((Long)taskID, (Long)row[5], (Date)row[3], (Long)row[4],
                                 (Long)row[8], (String)row[1], (Long)row[7],
                                 !NOT_ACTIVE.equals(row[6]));
                    } catch (PalioException pe) {
                        // On a read failure no entry is added for the created task.
                        Logger.getLogger(instance,
                                         "scheduler").fatal("SchedulerContextListener - add Task ID: " +
                                                            taskID, pe);
                    }
                }
            }

            Iterator deletedIterator = t.getDeletedObjects().iterator();
            while (deletedIterator.hasNext()) {
                final Object parameter = deletedIterator.next();
                final OmeaObjectId id = (OmeaObjectId)parameter;
                String poolId = id.getPool().getId();

                if ("tasks".equals(poolId)) {
                    Object taskID = ((SimplePool.Id)id).getKey();
                    // An ID missing from the map makes _removeTask throw, which ends this method
                    // before any later deleted IDs in the same notice are handled.
                    _removeTask((Long)taskID);
                }
            }
        }
    }

    /**
     * IDs of transactions started by runners. Runner threads add to it and the listener removes
     * from it, hence the synchronized wrapper.
     */
    private final Set<Object> transactions = Collections.synchronizedSet(new HashSet<Object>());

}

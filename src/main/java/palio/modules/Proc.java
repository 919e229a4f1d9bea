package palio.modules;

import html.run;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

import org.apache.log4j.Logger;

import palio.Constants;
import palio.Current;
import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.compiler.PalioCode;
import palio.compiler.PalioCompiler;
import palio.connectors.SQLConnectable;
import palio.modules.core.Module;
import palio.modules.palio.Mutex;
import palio.modules.palio.MutexMap;

/**
 * Module whose only per-object state is instanceLocks; everything else lives in the database or in
 * the request's global params, so one Proc can serve many requests.
 */
public class Proc extends Module {


	/**
	 * Assigned once in the static block and handed out by getVersion.
	 */
	private static String VERSION;

	static {

		// Runs when the class is loaded, so the module is known to ModuleManager under the name
		// "proc" before any instance is asked for.
		ModuleManager.registerModule("proc", Proc.class, 2);
		VERSION = "1.1.18";
	}
	/**
	 * Lock objects handed out per process instance, keyed "processId_instanceId", for example
	 * "12_345" for process 12 and instance 345. The three execution entry points synchronize on
	 * the lock for their key and hand it back through disposeLock in a finally block.
	 */
	private MutexMap instanceLocks = new MutexMap();

	public Proc (Instance parent, Properties parameters)
	{
		// Module receives the owning instance, which getDefaultConnector and the lookups of the
		// "user" and "admin" modules go through as the inherited instance field.
		super(parent, parameters);
	}

	public String getVersion ()
	{
		return VERSION;
	}

	/**
	 * Every query in this class goes through this method, which is called afresh for each
	 * statement rather than cached; overriding it moves all process tables to another connector.
	 */
	protected SQLConnectable getDefaultConnector ()
	{
		return instance.getDataConnector();
	}

	/**
	 * Used only by displayTransitions, which logs the message of any exception it catches before
	 * reporting it as an error code.
	 */
	protected Logger getDefaultDebugLogger ()
	{
		return palio.Logger.getLogger("proc.debugLogger");
	}

	/**
	 * Only the first element counts, so the array must hold at least one element or indexing
	 * throws. Examples: {"42"} gives 42, {""} or {null} gives null, {"abc"} gives null because the
	 * NumberFormatException is swallowed. A null array, such as readLine finding no row, also
	 * gives null.
	 */
	protected Long objToLong (Object[] obj)
	{
		if (obj == null) { return null; }

		if (obj[0] != null && !"".equals(obj[0]))
		{
			try
			{
				return new Long(obj[0].toString());
			}
			catch (NumberFormatException e)
			{
			}
		}
		return null;
	}

	/**
	 * Converts through toString, so any value whose text is an integer works: "7" or a numeric 7
	 * give 7, while "7.5", "x" and "" give null instead of throwing.
	 */
	protected Long objToLong (Object obj)
	{
		if (obj == null || "".equals(obj)) { return null; }
		try
		{
			return new Long(obj.toString());
		}
		catch (NumberFormatException e)
		{
		}
		return null;
	}

	/**
	 * Reads only element 0, so a result row with more columns ignores the rest; a null array or
	 * null element gives null.
	 */
	protected String objToString (Object[] obj)
	{
		if (obj == null) { return null; }
		if (obj[0] == null) { return null; }
		return obj[0].toString();
	}

	/**
	 * Returns null for null and the toString text otherwise, so an empty string stays empty and is
	 * not turned into null.
	 */
	protected String objToString (Object obj)
	{
		if (obj == null) { return null; }
		return obj.toString();
	}

	/**
	 * Only rowId is bound as a parameter; table and column names are pasted into the SQL text, so
	 * callers must pass fixed identifiers, as every caller in this class does. Gives null when no
	 * row has that id and also when the column is null, so callers cannot tell the two apart.
	 */
	protected String readStringField (String tableName, String columnName, Long rowId) throws PalioException
	{
		Object[] result = getDefaultConnector().readLine(
				new StringBuffer("select ").append(columnName).append(" from ").append(tableName).append(" where id=?").toString(),
				new Object[] { rowId });
		if (result == null) { return null; }
		if (result[0] == null) { return null; }
		return result[0].toString();
	}

	/**
	 * Writes one column of the row with the given id; a missing id updates nothing. A null val
	 * stores SQL null, which the flag setters use to clear a flag.
	 */
	protected void writeStringField (String tableName, String columnName, Long rowId, String val) throws PalioException
	{
		getDefaultConnector().write(new StringBuffer("update ").append(tableName).append(" set ").append(columnName).append("=? where id=?").toString(),
				new Object[] { val, rowId });
	}

	/**
	 * Unlike objToLong, this converts with Long.valueOf on the text, so a stored value whose text
	 * is not an integer throws NumberFormatException instead of giving null.
	 */
	protected Long readLongField (String tableName, String columnName, Long rowId) throws PalioException
	{
		Object[] result = getDefaultConnector().readLine(
				new StringBuffer("select ").append(columnName).append(" from ").append(tableName).append(" where id=?").toString(),
				new Object[] { rowId });
		if (result == null) { return null; }
		if (result[0] == null) { return null; }
		return Long.valueOf(result[0].toString());
	}

	/**
	 * Same pattern as writeStringField with a Long value; passing null clears a reference column
	 * such as state_object or init_object.
	 */
	protected void writeLongField (String tableName, String columnName, Long rowId, Long val) throws PalioException
	{
		getDefaultConnector().write(new StringBuffer("update ").append(tableName).append(" set ").append(columnName).append("=? where id=?").toString(),
				new Object[] { val, rowId });
	}

	/**
	 * The id is drawn from sequence j_processes_s before the insert so it can be returned. The
	 * status starts as "N", the same value unlockProcess writes, while lockProcess writes "L".
	 */
	public Long addProcess (String name, String textId) throws PalioException
	{
		SQLConnectable con = getDefaultConnector();
		Long Id = con.getSequence("j_processes_s");

		con.write("insert into j_processes (id,name,text_id,status) values (?,?,?,?)", new Object[] { Id, name, textId, "N" });
		return Id;
	}

	public Long addProcess (String name) throws PalioException
	{
		// With only a name given, the name doubles as the text_id.
		return addProcess(name, name);
	}

	public Long addProcess () throws PalioException
	{
		return addProcess("new_process", "new_process");
	}

	/**
	 * Deep-copies a process: the process row, its states with their rights, the transitions
	 * between those states, and the process objects owned by it. The order matters: states are
	 * copied first to build an old-to-new id map, transitions are copied next so their next states
	 * can be translated through that map, and objects come last because the object references are
	 * rewritten only in the new process's rows. Returns the new process id, or null for a null id.
	 */
	public Long copyProcess (Long id) throws PalioException
	{
		Long Id = null;
		SQLConnectable con = getDefaultConnector();
		if (id == null) { return null; }

		// The new id is taken before the insert-select so the copy can be found afterwards; the
		// source row is read inside the same statement.
		Id = con.getSequence("j_processes_s");

		// String concatenation in SQL prefixes the copy, so a process named "Order" with text_id
		// "order" becomes "Kopia Order" and "kopia_order"; status and both object references are
		// copied unchanged and are remapped later if they point at owned objects.
		con.write(
				"insert into j_processes (id,name,text_id,status,error_object,state_object) select ?,'Kopia '||name,'kopia_'||text_id,status,error_object,state_object from j_processes where id=?",
				new Object[] { Id, id });

		// maps source state ids to the ids of their copies
		HashMap statesMapping = new HashMap();
		// Each state is copied with transitions suppressed (Boolean.TRUE), because a transition
		// copied at this point could only point at a state of the old process.
		Iterator i = con.read(
				"select id from j_states where process_id=? order by id asc", new Object[] { id }).iterator();
		while (i.hasNext())
		{
			Object[] row = (Object[]) i.next();
			Long tmpId = copyState((Long) row[0], Id, Boolean.TRUE);
			statesMapping.put(row[0], tmpId);
		}
		// The join keeps only transitions that leave a state of the source process; ordering by
		// display_order then id makes the copies get display orders in the same sequence.
		i = con.read(
				"select t.id, t.next_state_id, s.id from j_transitions t, j_states s "
						+ "where t.state_id=s.id and s.process_id=? order by t.display_order asc, t.id asc",
				new Object[] { id }).iterator();
		while (i.hasNext())
		{
			Object[] row = (Object[]) i.next();
			Long nexState = null;
			// A transition without a next state keeps none. A next state outside the source
			// process is not in the map and also yields null, which the TRUE flag below stores as
			// is.
			if (row[1] != null) nexState = (Long) statesMapping.get(row[1]);
			// The source state of every selected transition belongs to the process, so the map
			// lookup for row[2] always finds its copy.
			copyTransition(
			(Long) row[0], (Long) statesMapping.get(row[2]), nexState, Boolean.TRUE);

		}

		// Only objects whose process_id is the source process are copied; objects referenced
		// without being owned keep their old ids in the copy.
		i = con.read(
				"select id from j_objects where process_id=? order by id asc",
				new Object[] { id }).iterator();
		while (i.hasNext())
		{
			Object[] row = (Object[]) i.next();
			// Boolean.TRUE keeps the object name without the prefix, and the new process id
			// becomes the copy's owner.
			Long tmpId = copyObject((Long) row[0], Boolean.TRUE, Id);
			Object[] param = { tmpId, (Long) row[0], Id };
			// One parameter array {new object id, old object id, new process id} serves all seven
			// updates; each update touches only rows of the new process, so the source process
			// keeps its references.
			con.write("update j_states set init_object=? where init_object=? and process_id=?", param);
			con.write("update j_states set wait_for_subpr_condition=? where wait_for_subpr_condition=? and process_id=?", param);
			con.write("update j_states set wait_for_subpr_object=? where wait_for_subpr_object=? and process_id=?", param);
			con.write("update j_states set stay_in_state_object=? where stay_in_state_object=? and process_id=?", param);
			con.write("update j_states set presentation_object=? where presentation_object=? and process_id=?", param);
			con.write("update j_transitions set on_transition_object=? where on_transition_object=? and state_id in (select id from j_states where process_id=?)",
					param);
			con.write("update j_transitions set condition_object=? where condition_object=? and state_id in (select id from j_states where process_id=?)",
					param);
		}
		return Id;
	}

	/**
	 * Deletes a process with all its states, transitions and their rights, but keeps its process
	 * objects by detaching them. A null id does nothing.
	 */
	public void removeProcess (Long id) throws PalioException
	{
		if (id == null) { return; }
		SQLConnectable con = getDefaultConnector();
		// States are removed one by one through removeState, each in its own transaction, before
		// the transaction below starts. A failure midway leaves the process with the states not
		// yet removed.
		Iterator i = con.read("select id from j_states where process_id=?", new Object[] { id }).iterator();
		while (i.hasNext())
		{
			Object[] row = (Object[]) i.next();
			removeState((Long) row[0]);
		}
		Object[] processObject = { id };
		con.transactionStart();
		try
		{
			// Objects are detached by nulling process_id rather than deleted, so they survive the
			// process and can be reattached with setObjectProcessId.
			con.write("update j_objects set process_id=null where process_id=?", processObject);
			con.write("delete from j_processes where id=?", processObject);
			con.commit();
		}
		finally
		{
			// transactionStop runs whether commit was reached or a write threw.
			con.transactionStop();
		}
	}

	public String getProcessName (Long id) throws PalioException
	{
		return readStringField("j_processes", "name", id);
	}

	public void setProcessName (Long id, String name) throws PalioException
	{
		writeStringField("j_processes", "name", id, name);
	}

	/**
	 * Compares lower-cased on both sides, so "Orders" and "orders" match; a null name throws from
	 * toLowerCase. When several processes match, the connector's readLine decides which id comes
	 * back.
	 */
	public Long getProcessIdByName (String name) throws PalioException
	{
		Object[] result = getDefaultConnector().readLine("select id from j_processes where lower(name)=?", new Object[] { name.toLowerCase() });
		if (result == null) { return null; }
		if (result[0] == null) { return null; }
		return Long.valueOf(result[0].toString());
	}

	public String getProcessTextId (Long id) throws PalioException
	{
		return readStringField("j_processes", "text_id", id);
	}

	public void setProcessTextId (Long id, String textId) throws PalioException
	{
		writeStringField("j_processes", "text_id", id, textId);
	}

	/**
	 * Case-insensitive like getProcessIdByName, and a null textId throws for the same reason.
	 */
	public Long getProcessIdByTextId (String textId) throws PalioException
	{
		Object[] result = getDefaultConnector().readLine("select id from j_processes where lower(text_id)=?", new Object[] { textId.toLowerCase() });
		if (result == null) { return null; }
		if (result[0] == null) { return null; }
		return Long.valueOf(result[0].toString());
	}

	/**
	 * The state object is the palio object that the execution methods call to read and store an
	 * instance's current state number.
	 */
	public Long getProcessStateObject (Long id) throws PalioException
	{
		return readLongField("j_processes", "state_object", id);
	}

	public void setProcessStateObject (Long id, Long stateObject) throws PalioException
	{
		writeLongField("j_processes", "state_object", id, stateObject);
	}

	/**
	 * The error object receives every failure code reported by the execution methods; a null value
	 * makes executeError print a plain message instead.
	 */
	public Long getProcessErrorObject (Long id) throws PalioException
	{
		return readLongField("j_processes", "error_object", id);
	}

	public void setProcessErrorObject (Long id, Long errorObject) throws PalioException
	{
		writeLongField("j_processes", "error_object", id, errorObject);
	}

	public String getProcessStatus (Long id) throws PalioException
	{
		return readStringField("j_processes", "status", id);
	}

	/**
	 * Sets status to "L"; none of the execution methods shown here reads status.
	 */
	public void lockProcess (Long id) throws PalioException
	{
		writeStringField("j_processes", "status", id, "L");
	}

	public void unlockProcess (Long id) throws PalioException
	{
		writeStringField("j_processes", "status", id, "N");
	}

	/**
	 * Returns bare state ids ordered by state_nr then id, and an empty array rather than null when
	 * the read yields nothing. The {"Long"} argument is passed through to the connector's read.
	 */
	public Object[] getProcessStates (Long id) throws PalioException
	{
		LinkedList data = getDefaultConnector().read("select id from j_states where process_id=? order by state_nr asc, id asc", new Object[] { id },
				new Object[] { "Long" });
		if (data == null) { return new Object[0]; }
		Object[] result = new Object[data.size()];
		Iterator i = data.iterator();
		int cnt = 0;
		while (i.hasNext())
		{
			Object[] row = (Object[]) i.next();
			result[cnt++] = row[0];
		}
		return result;
	}

	/**
	 * Adds a state to an existing process and returns its id, or null when the process row does
	 * not exist. A null name becomes "new state". A null stateNr becomes one more than the highest
	 * state_nr in the process: with states 1, 2 and 5 the new state gets 6.
	 */
	public Long addState (Long proceId, String name, Long stateNr) throws PalioException
	{
		SQLConnectable con = getDefaultConnector();
		if (con.readLine("select id from j_processes where id=?", new Object[] { proceId }) == null) { return null; }
		if (name == null) name = "new state";
		if (stateNr == null)
		{
			// max(state_nr)+1 is SQL null for a process with no states; objToLong then leaves
			// stateNr null.
			Object[] row = con.readLine("select max(state_nr)+1 from j_states where process_id=?", new Object[] { proceId });
			if (row != null) stateNr = objToLong(row[0]);
		}
		// A first state, or a max that does not convert, falls back to Constants.LONG_ONE.
		if (stateNr == null) stateNr = Constants.LONG_ONE;

		// Nothing checks that stateNr is unused, so two states can share a number;
		// getStateIdByNumber then returns whichever row readLine yields.
		Long Id = con.getSequence("j_states_s");

		con.write("insert into j_states (id, process_id, name, state_nr) values (?,?,?,?)", new Object[] { Id, proceId, name, stateNr });
		return Id;
	}

	public Long addState (Long proceId, String name) throws PalioException
	{
		// Passes a null number so addState picks the next free number as described there.
		return addState(proceId, name, null);
	}

	public Long addState (Long proceId, Long stateNr) throws PalioException
	{
		return addState(proceId, "new state", stateNr);
	}

	public Long addState (Long proceId) throws PalioException
	{
		return addState(proceId, "new state", null);
	}

	/**
	 * Copies one state row, its role and owner rights, and optionally its outgoing transitions,
	 * into processId, which defaults to the source state's own process. Returns the new state id,
	 * or null for a null stateId. copyProcess passes dontCopyTransitions TRUE and copies the
	 * transitions itself.
	 */
	public Long copyState (Long stateId, Long processId, Boolean dontCopyTransitions) throws PalioException
	{
		if (stateId == null) { return null; }
		// With no target process the copy stays in the source's process, so copyState(id)
		// duplicates a state in place.
		if (processId == null) processId = getStateProcessId(stateId);
		// A null flag means transitions are copied.
		if (dontCopyTransitions == null) dontCopyTransitions = Boolean.FALSE;
		SQLConnectable con = getDefaultConnector();

		Long Id = con.getSequence("j_states_s");

		// Every column but id and process_id is copied verbatim, including state_nr, so an
		// in-place copy shares its number with the original.
		con.write(
				"insert into j_states (id, process_id, state_nr, text_id, name, init_object, init_param, wait_for_subpr_condition, "
						+ "wait_for_subpr_object, wait_for_subpr_param, presentation_object, presentation_param, "
						+ "stay_in_state_object, stay_in_state_param, page_title, info_str, warning_str, not_protected, process_first_state, "
						+ "subprocess_first_state, process_last_state, archive_state, starting_subpr_states, position_x, position_y) "
						+ "select ?, ?, state_nr, text_id, name, init_object, init_param, wait_for_subpr_condition, wait_for_subpr_object, "
						+ "wait_for_subpr_param, presentation_object, presentation_param, stay_in_state_object, stay_in_state_param, "
						+ "page_title, info_str, warning_str, not_protected, process_first_state, subprocess_first_state, "
						+ "process_last_state, archive_state, starting_subpr_states, position_x, position_y from j_states where id=? ",
				new Object[] { Id, processId, stateId });
		copyStateRoleRights(stateId, Id);
		copyStateRoleOwnerRights(stateId, Id);

		if (!dontCopyTransitions)
		{
			// Each row gives transition id, next state id, the source state's process, and the
			// next state's number; the subqueries give null when there is no next state.
			Iterator i = con.read(
					"select t.id, t.next_state_id, (select process_id from j_states where id=t.state_id), "
							+ "(select state_nr from j_states where id=t.next_state_id) from j_transitions t"
							+ " where t.state_id=? order by t.display_order asc, t.id asc", new Object[] { stateId }).iterator();
			while (i.hasNext())
			{
				Long nextId = null;
				Object row[] = (Object[]) i.next();
				// Copying within the same process keeps the next state id as it is, and TRUE stops
				// copyTransition from looking it up again.
				if (processId.equals(row[2]))
				{
					nextId = (Long) row[1];
					copyTransition((Long) row[0], Id, nextId, Boolean.TRUE);
				}
				else
				{
					// in another process the next state is found by its state number
					if (row[3] != null)
					{
						// For example, a transition pointing at state number 4 of process 10,
						// copied into process 20, is redirected to the lowest-id state numbered 4
						// in process 20.
						Object nextRow[] = con.readLine("select s.id from j_states s where" + " process_id=? and state_nr=? order by id",
								new Object[] { processId, (Long) row[3] });
						// No state with that number in the target process gives null here.
						nextId = objToLong(nextRow);
					}
					// FALSE lets copyTransition repeat its own lookup when nextId is null, which
					// also ends with no next state in that case.
					copyTransition((Long) row[0], Id, nextId, Boolean.FALSE);
				}
			}
		}
		// The returned id belongs to the target process, which differs from the source's when
		// processId was given.
		return Id;
	}

	public Long copyState (Long stateId, Long processId) throws PalioException
	{
		return copyState(stateId, processId, Boolean.FALSE);
	}

	public Long copyState (Long stateId) throws PalioException
	{
		return copyState(stateId, null, Boolean.FALSE);
	}

	/**
	 * Deletes a state, its outgoing transitions with their rights, and its own rights; transitions
	 * from other states that lead here stay but lose their next state. A null id does nothing.
	 */
	public void removeState (Long id) throws PalioException
	{
		if (id == null) { return; }
		SQLConnectable con = getDefaultConnector();
		Object[] param = { id };
		// Each outgoing transition goes through removeTransition, which runs its own transaction
		// before the state's transaction begins.
		Iterator i = con.read("select id from j_transitions where state_id=?", param).iterator();
		while (i.hasNext())
		{
			Object[] row = (Object[]) i.next();
			removeTransition((Long) row[0]);
		}

		con.transactionStart();
		try
		{
			removeStateRoleRights(id);
			removeStateRoleOwnerRights(id);
			// Incoming transitions are unlinked instead of deleted; executeProcess reports code
			// 100 when such a transition is chosen.
			con.write("update j_transitions set next_state_id=null where next_state_id=?", param);
			con.write("delete from j_states where id=?", param);
			con.commit();
		}
		finally
		{
			con.transactionStop();
		}
	}

	/**
	 * process_id is read with the strict Long conversion of readLongField.
	 */
	public Long getStateProcessId (Long id) throws PalioException
	{
		return readLongField("j_states", "process_id", id);
	}

	public void setStateProcessId (Long id, Long proc_id) throws PalioException
	{
		writeLongField("j_states", "process_id", id, proc_id);
	}

	public Long getStateNumber (Long id) throws PalioException
	{
		return readLongField("j_states", "state_nr", id);
	}

	public void setStateNumber (Long id, Long proc_id) throws PalioException
	{
		writeLongField("j_states", "state_nr", id, proc_id);
	}

	/**
	 * Looks a state up by its number within one process; the execution methods turn the number
	 * reported by the state object into a state id through this method.
	 */
	public Long getStateIdByNumber (Long processId, Long stateNr) throws PalioException
	{
		Object[] result = getDefaultConnector().readLine("select id from j_states where process_id=? and state_nr=?", new Object[] { processId, stateNr });
		return objToLong(result);
	}

	public String getStateTextId (Long id) throws PalioException
	{
		return readStringField("j_states", "text_id", id);
	}

	public void setStateTextId (Long id, String proc_id) throws PalioException
	{
		writeStringField("j_states", "text_id", id, proc_id);
	}

	/**
	 * Case-insensitive on text_id like the process lookups; a null stateTextId throws from
	 * toLowerCase.
	 */
	public Long getStateIdByTextId (Long processId, String stateTextId) throws PalioException
	{
		Object[] result = getDefaultConnector().readLine("select id from j_states where process_id=? and lower(text_id)=?",
				new Object[] { processId, stateTextId.toLowerCase() });
		return objToLong(result);
	}

	public String getStateName (Long id) throws PalioException
	{
		return readStringField("j_states", "name", id);
	}

	public void setStateName (Long id, String proc_id) throws PalioException
	{
		writeStringField("j_states", "name", id, proc_id);
	}

	/**
	 * The init object runs when an instance enters this state through a successful transition or
	 * moveInstanceToState.
	 */
	public Long getStateInitObject (Long id) throws PalioException
	{
		return readLongField("j_states", "init_object", id);
	}

	public void setStateInitObject (Long id, Long proc_id) throws PalioException
	{
		writeLongField("j_states", "init_object", id, proc_id);
	}

	public String getStateInitParam (Long id) throws PalioException
	{
		return readStringField("j_states", "init_param", id);
	}

	public void setStateInitParam (Long id, String proc_id) throws PalioException
	{
		writeStringField("j_states", "init_param", id, proc_id);
	}

	/**
	 * Object run before presentation to decide whether the state's subprocesses have finished; see
	 * the subprocess block in executeProcess.
	 */
	public Long getStateWaitForSubprCondition (Long id) throws PalioException
	{
		return readLongField("j_states", "wait_for_subpr_condition", id);
	}

	public void setStateWaitForSubprCondition (Long id, Long proc_id) throws PalioException
	{
		writeLongField("j_states", "wait_for_subpr_condition", id, proc_id);
	}

	/**
	 * Object run instead of the presentation object when the wait condition reports unfinished
	 * subprocesses.
	 */
	public Long getStateWaitForSubprObject (Long id) throws PalioException
	{
		return readLongField("j_states", "wait_for_subpr_object", id);
	}

	public void setStateWaitForSubprObject (Long id, Long proc_id) throws PalioException
	{
		writeLongField("j_states", "wait_for_subpr_object", id, proc_id);
	}

	public String getStateWaitForSubprParam (Long id) throws PalioException
	{
		return readStringField("j_states", "wait_for_subpr_param", id);
	}

	public void setStateWaitForSubprParam (Long id, String proc_id) throws PalioException
	{
		writeStringField("j_states", "wait_for_subpr_param", id, proc_id);
	}

	/**
	 * Object that renders the state in executeProcess; displayTransitions and displayHiddenFields
	 * only output anything while it runs.
	 */
	public Long getStatePresentationObject (Long id) throws PalioException
	{
		return readLongField("j_states", "presentation_object", id);
	}

	public void setStatePresentationObject (Long id, Long proc_id) throws PalioException
	{
		writeLongField("j_states", "presentation_object", id, proc_id);
	}

	public String getStatePresentationParam (Long id) throws PalioException
	{
		return readStringField("j_states", "presentation_param", id);
	}

	public void setStatePresentationParam (Long id, String proc_id) throws PalioException
	{
		writeStringField("j_states", "presentation_param", id, proc_id);
	}

	/**
	 * Object that executeProcess runs instead of presentation when a transition asks to stay in
	 * the state.
	 */
	public Long getStateStayInStateObject (Long id) throws PalioException
	{
		return readLongField("j_states", "stay_in_state_object", id);
	}

	public void setStateStayInStateObject (Long id, Long proc_id) throws PalioException
	{
		writeLongField("j_states", "stay_in_state_object", id, proc_id);
	}

	public String getStateStayInStateParam (Long id) throws PalioException
	{
		return readStringField("j_states", "stay_in_state_param", id);
	}

	public void setStateStayInStateParam (Long id, String proc_id) throws PalioException
	{
		writeStringField("j_states", "stay_in_state_param", id, proc_id);
	}

	public String getStatePageTitle (Long id) throws PalioException
	{
		return readStringField("j_states", "page_title", id);
	}

	public void setStatePageTitle (Long id, String proc_id) throws PalioException
	{
		writeStringField("j_states", "page_title", id, proc_id);
	}

	public String getStateInfoString (Long id) throws PalioException
	{
		return readStringField("j_states", "info_str", id);
	}

	public void setStateInfoString (Long id, String proc_id) throws PalioException
	{
		writeStringField("j_states", "info_str", id, proc_id);
	}

	public String getStateWarningString (Long id) throws PalioException
	{
		return readStringField("j_states", "warning_str", id);
	}

	public void setStateWarningString (Long id, String proc_id) throws PalioException
	{
		writeStringField("j_states", "warning_str", id, proc_id);
	}

	/**
	 * Flags are stored as "T" or null; only the exact value "T" reads as TRUE, and any other text
	 * reads as FALSE.
	 */
	public Boolean isStateNotProtected (Long id) throws PalioException
	{
		String tmp = readStringField("j_states", "not_protected", id);
		if (tmp == null) return Boolean.FALSE;
		if ("T".equals(tmp)) return Boolean.TRUE;
		return Boolean.FALSE;
	}

	/**
	 * A null or FALSE argument stores null, so the column only ever holds "T" or null through this
	 * setter. When TRUE, executeProcess skips the rights check for showing the state.
	 */
	public void setStateNotProtected (Long id, Boolean proc_id) throws PalioException
	{
		if (proc_id != null && proc_id == true)
			writeStringField("j_states", "not_protected", id, "T");
		else
			writeStringField("j_states", "not_protected", id, null);
	}

	/**
	 * Same "T"-or-null encoding as not_protected.
	 */
	public Boolean isStateFirstInProcess (Long id) throws PalioException
	{
		String tmp = readStringField("j_states", "process_first_state", id);
		if (tmp == null) return Boolean.FALSE;
		if ("T".equals(tmp)) return Boolean.TRUE;
		return Boolean.FALSE;
	}

	/**
	 * Stores "T" or null like the other flag setters.
	 */
	public void setStateFirstInProcess (Long id, Boolean proc_id) throws PalioException
	{
		if (proc_id != null && proc_id == true)
			writeStringField("j_states", "process_first_state", id, "T");
		else
			writeStringField("j_states", "process_first_state", id, null);
	}

	/**
	 * Same "T"-or-null encoding as the other state flags.
	 */
	public Boolean isStateFirstInSubprocess (Long id) throws PalioException
	{
		String tmp = readStringField("j_states", "subprocess_first_state", id);
		if (tmp == null) return Boolean.FALSE;
		if ("T".equals(tmp)) return Boolean.TRUE;
		return Boolean.FALSE;
	}

	public void setStateFirstInSubprocess (Long id, Boolean proc_id) throws PalioException
	{
		if (proc_id != null && proc_id == true)
			writeStringField("j_states", "subprocess_first_state", id, "T");
		else
			writeStringField("j_states", "subprocess_first_state", id, null);
	}

	/**
	 * Same "T"-or-null encoding; nothing in this class reads it during execution.
	 */
	public Boolean isStateLastInProcess (Long id) throws PalioException
	{
		String tmp = readStringField("j_states", "process_last_state", id);
		if (tmp == null) return Boolean.FALSE;
		if ("T".equals(tmp)) return Boolean.TRUE;
		return Boolean.FALSE;
	}

	public void setStateLastInProcess (Long id, Boolean proc_id) throws PalioException
	{
		if (proc_id != null && proc_id == true)
			writeStringField("j_states", "process_last_state", id, "T");
		else
			writeStringField("j_states", "process_last_state", id, null);
	}

	/**
	 * Same "T"-or-null encoding as the other state flags.
	 */
	public Boolean isStateArchive (Long id) throws PalioException
	{
		String tmp = readStringField("j_states", "archive_state", id);
		if (tmp == null) return Boolean.FALSE;
		if ("T".equals(tmp)) return Boolean.TRUE;
		return Boolean.FALSE;
	}

	public void setStateArchive (Long id, Boolean proc_id) throws PalioException
	{
		if (proc_id != null && proc_id == true)
			writeStringField("j_states", "archive_state", id, "T");
		else
			writeStringField("j_states", "archive_state", id, null);
	}

	/**
	 * TRUE only when a link row exists for exactly this state and subprocess pair; either id being
	 * null gives FALSE without a query.
	 */
	protected Boolean isStateSubprocessId (Long stateId, Long subprocId) throws PalioException
	{
		if (stateId == null || subprocId == null) return Boolean.FALSE;
		SQLConnectable con = getDefaultConnector();

		Object[] result = con.readLine("select state_id from j_state_subprocesses where state_id=? and subprocess_id=?", new Object[] { stateId, subprocId });
		if (result == null) return Boolean.FALSE;
		return Boolean.TRUE;

	}

	/**
	 * The check before the insert keeps at most one row per pair through this method, so calling
	 * it twice for the same pair inserts once.
	 */
	protected void setStateSubprocessId (Long stateId, Long subprocId) throws PalioException
	{
		if (stateId != null && subprocId != null)
		{
			SQLConnectable con = getDefaultConnector();
			Object[] result = con.readLine("select state_id from j_state_subprocesses where state_id=? and subprocess_id=?",
					new Object[] { stateId, subprocId });
			if (result == null)
			{
				con.write("insert into j_state_subprocesses (state_id, subprocess_id) values(?,?)", new Object[] { stateId, subprocId });
			}
		}
	}

	/**
	 * Removes a single state and subprocess link; null ids do nothing.
	 */
	protected void clearStateSubprocessId (Long stateId, Long subprocessId) throws PalioException
	{
		if (stateId != null && subprocessId != null)
		{
			SQLConnectable con = getDefaultConnector();
			con.write("delete from j_state_subprocesses where state_id=? and subprocess_id=?", new Object[] { stateId, subprocessId });
		}
	}

	/**
	 * Removes every subprocess link of the state at once.
	 */
	protected void clearStateSubprocesses (Long stateId) throws PalioException
	{
		if (stateId == null) return;
		SQLConnectable con = getDefaultConnector();

		con.write("delete from j_state_subprocesses where state_id=?", new Object[] { stateId });

	}

	/**
	 * Raw ';'-separated form, such as "3;7;12"; the execution methods hand this string to hook
	 * objects unparsed.
	 */
	public String getStateStartingSubprocessesStr (Long id) throws PalioException
	{
		return readStringField("j_states", "starting_subpr_states", id);
	}

	/**
	 * Splits the stored string on ';', so "3;7;12" gives the strings "3", "7" and "12"; a null
	 * column gives an empty array.
	 */
	public Object[] getStateStartingSubprocesses (Long id) throws PalioException
	{
		String tmp = readStringField("j_states", "starting_subpr_states", id);
		if (tmp == null)
		{
			return new Object[0];
		}
		else
		{
			return tmp.split("[;]");
		}
	}

	/**
	 * Stores the string as given, without the number checks of setStateStartingSubprocesses.
	 */
	public void setStateStartingSubprocessesStr (Long id, String startingSubprocessesStateNumbers) throws PalioException
	{
		writeStringField("j_states", "starting_subpr_states", id, startingSubprocessesStateNumbers);
	}

	/**
	 * Normalizes the list before storing: {"3", " 7 ", "x", null, 12} is stored as "3;7;12". A
	 * null or empty array, or one with no numeric entries, stores the empty string.
	 */
	public void setStateStartingSubprocesses (Long id, Object[] startingSubprocessesStateNumbersInput) throws PalioException
	{
		Object[] startingSubprocessesStateNumbers = startingSubprocessesStateNumbersInput;
		if (startingSubprocessesStateNumbers == null) startingSubprocessesStateNumbers = new Object[0];
		StringBuffer startingSubprocessesStateNumbers_val = new StringBuffer("");
		// The separator starts empty and becomes ";" after the first accepted number, so the
		// result has no leading or trailing ';'.
		String SEPARATOR = "";
		// non-numeric entries are skipped
		for (int i = 0; i < startingSubprocessesStateNumbers.length; i++)
		{
			if (startingSubprocessesStateNumbers[i] != null)
			{
				String val = startingSubprocessesStateNumbers[i].toString();
				try
				{
					// Entries are trimmed before parsing, so " 7 " is accepted and stored as "7".
					Long nr = Long.valueOf(val.trim());
					startingSubprocessesStateNumbers_val.append(SEPARATOR).append(nr);
					SEPARATOR = ";";
				}
				catch (NumberFormatException e)
				{
				}
			}
		}
		writeStringField("j_states", "starting_subpr_states", id, startingSubprocessesStateNumbers_val.toString());
	}

	public Long getStatePositionX (Long id) throws PalioException
	{
		return readLongField("j_states", "position_x", id);
	}

	public void setStatePositionX (Long id, Long val) throws PalioException
	{
		writeLongField("j_states", "position_x", id, val);
	}

	public Long getStatePositionY (Long id) throws PalioException
	{
		return readLongField("j_states", "position_y", id);
	}

	public void setStatePositionY (Long id, Long val) throws PalioException
	{
		writeLongField("j_states", "position_y", id, val);
	}

	/**
	 * Two separate updates, so a failure in the second leaves only x changed.
	 */
	public void setStatePosition (Long id, Long x, Long y) throws PalioException
	{
		setStatePositionX(id, x);
		setStatePositionY(id, y);
	}

	/**
	 * Order by display_order then id matches the order executeProcess checks for a chosen
	 * transition and the order displayTransitions renders them.
	 */
	public Object[] getStateTransitions (Long stateId) throws PalioException
	{
		LinkedList data = getDefaultConnector().read("select id from j_transitions where" + " state_id=? order by display_order asc, id asc",
				new Object[] { stateId }, new Object[] { "Long" });
		if (data == null) { return new Object[0]; }
		Object[] result = new Object[data.size()];
		Iterator i = data.iterator();
		int cnt = 0;
		while (i.hasNext())
		{
			Object[] row = (Object[]) i.next();
			result[cnt++] = row[0];
		}
		return result;
	}

	/**
	 * Adds a transition leaving stateId, placed after the state's existing transitions;
	 * nextStateId may be null and set later. Returns null when stateId is null or the read returns
	 * null.
	 */
	public Long addTransition (Long stateId, Long nextStateId, String name) throws PalioException
	{
		if (stateId == null) return null;
		SQLConnectable con = getDefaultConnector();
		LinkedList data = con.read("select id from j_states where id=?", new Object[] { stateId });
		if (data == null) return null;
		// A null name becomes "new transition".
		if (name == null) name = "new transition";
		// With existing display orders 1 and 2 the new transition gets 3; with none, max is SQL
		// null and the order falls back to Constants.LONG_ONE.
		Object[] row = con.readLine("select max(display_order)+1 from j_transitions where state_id=?", new Object[] { stateId });
		Long disporder = null;
		if (row != null)
		{
			disporder = objToLong(row[0]);
		}
		if (disporder == null)
		{
			disporder = Constants.LONG_ONE;
		}

		// The id comes from sequence j_transitions_s so it can be returned and used for rights.
		Long Id = con.getSequence("j_transitions_s");

		con.write("insert into j_transitions (id, name, state_id, next_state_id, display_order) values (?,?,?,?,?)", new Object[] { Id, name, stateId,
				nextStateId, disporder });
		return Id;
	}

	public Long addTransition (Long stateId, Long nextStateId) throws PalioException
	{
		return addTransition(stateId, nextStateId, "new transition");
	}

	public Long addTransition (Long stateId) throws PalioException
	{
		return addTransition(stateId, null, "new transition");
	}

	/**
	 * Copies a transition onto stateId, which defaults to the transition's own state, and returns
	 * the new id, or null for a null transitionId. When alwaysSetNextStateId is TRUE the given
	 * nextStateId is stored even if null. Otherwise a null nextStateId is resolved from the
	 * source: kept when the target state is in the same process, looked up by state number when it
	 * is in another. The copy always goes to the end of the target state's display order and takes
	 * the source's rights.
	 */
	protected Long copyTransition (Long transitionId, Long stateId, Long nextStateId, Boolean alwaysSetNextStateId)
			throws PalioException
	{
		if (transitionId == null) { return null; }
		// With no target state the copy stays on the source's state, so copyTransition(id)
		// duplicates a transition in place.
		if (stateId == null) stateId = getTransitionStateId(transitionId);
		if (alwaysSetNextStateId == null) alwaysSetNextStateId = Boolean.FALSE;
		SQLConnectable con = getDefaultConnector();
		Object[] row;
		Long nsId = nextStateId;
		// next state not given: keep it within the same process, otherwise look it up by state number in the target process
		if (nsId == null && !alwaysSetNextStateId)
		{
			Long process_id = null, sp = null;
			// One row gives the source state's process, the source's next state id and that next
			// state's number.
			row = con.readLine(
					"select s.process_id, t.next_state_id, (select state_nr from j_states where id=t.next_state_id) from j_states s, j_transitions t"
							+ " where t.id=? and t.state_id=s.id", new Object[] { transitionId });
			if (row != null)
			{
				process_id = objToLong(row[0]);
				nsId = objToLong(row[1]);
				sp = objToLong(row[2]);
			}
			// spr is the process of the target state, found from stateId.
			Long spr = objToLong(con.readLine("select s.process_id from j_states s where s.id=?", new Object[] { stateId }));
			if (spr != null && sp != null)
			{
				// Same process: nsId stays the source's next state id from row[1]. Other process:
				// for example, source next state number 4 with a target in process 20 becomes the
				// lowest-id state numbered 4 there, or null if none exists.
				if (!spr.equals(process_id))
				{
					nsId = objToLong(con.readLine("select s.id from j_states s where s.process_id=? and s.state_nr=? order by s.id", new Object[] { spr, sp }));
				}
			}
			else
			{
				// A target state without a process, or a source transition without a next state,
				// leaves the copy without a next state.
				nsId = null;
			}
		}

		// The copy is placed after the target state's existing transitions; a state with none
		// starts at Constants.LONG_ONE.
		row = con.readLine("select max(display_order)+1 from j_transitions where state_id=?", new Object[] { stateId });
		Long disporder = objToLong(row);
		if (disporder == null) disporder = Constants.LONG_ONE;
		Long Id = con.getSequence("j_transitions_s");

		// The insert-select copies name, text_id, hook objects and flags from the source row,
		// while id, state, next state and display order come from the bound values.
		con.write(
				"insert into j_transitions (id, state_id, next_state_id, name, text_id, condition_object, on_transition_object, display_order, "
						+ "not_protected, stay_in_state, dont_display) " 
						+ "select ?, ?, ?, " 
						+ "name, text_id, condition_object, on_transition_object," 
						+ " ?, not_protected, stay_in_state, dont_display from j_transitions where id=?",
				new Object[] { Id, stateId, nsId, disporder, transitionId });
		// Rights are copied onto the new transition after its row exists.
		copyTransitionRoleRights(transitionId, Id);
		copyTransitionRoleOwnerRights(transitionId, Id);
		return Id;
	}

	public Long copyTransition (Long copy_o, Long id, Long ns) throws PalioException

	{
		// Forces the given next state, even null, by passing TRUE.
		return copyTransition(copy_o, id, ns, Boolean.TRUE);
	}

	public Long copyTransition (Long copy_o, Long id) throws PalioException
	{
		// Passes a null next state with FALSE so it is resolved as described in the four-argument
		// copyTransition.
		return copyTransition(copy_o, id, null, Boolean.FALSE);
	}

	public Long copyTransition (Long copy_o) throws PalioException
	{
		return copyTransition(copy_o, null, null, Boolean.FALSE);
	}

	/**
	 * Deletes a transition and its role and owner rights in one transaction; a null id does
	 * nothing.
	 */
	public void removeTransition (Long transition_id) throws PalioException
	{
		if (transition_id == null) return;
		SQLConnectable con = getDefaultConnector();
		Object[] transitionObject = { transition_id };
		con.transactionStart();
		try
		{
			removeTransitionRoleRights(transition_id);
			removeTransitionRoleOwnerRights(transition_id);
			con.write("delete from j_transitions where id=?", transitionObject);
			con.commit();
		}
		finally
		{
			con.transactionStop();
		}
	}

	public Long getTransitionStateId (Long id) throws PalioException
	{
		return readLongField("j_transitions", "state_id", id);
	}

	public void setTransitionStateId (Long id, Long state_id) throws PalioException
	{
		writeLongField("j_transitions", "state_id", id, state_id);
	}

	public Long getTransitionNextStateId (Long id) throws PalioException
	{
		return readLongField("j_transitions", "next_state_id", id);
	}

	public void setTransitionNextStateId (Long id, Long state_id) throws PalioException
	{
		writeLongField("j_transitions", "next_state_id", id, state_id);
	}

	public String getTransitionName (Long id) throws PalioException
	{
		return readStringField("j_transitions", "name", id);
	}

	public void setTransitionName (Long id, String name) throws PalioException
	{
		writeStringField("j_transitions", "name", id, name);
	}

	public Long getTransitionIdByName (Long stateId, String name) throws PalioException
	{
		Object[] result = getDefaultConnector().readLine("select id from j_transitions where state_id=? and name=?", new Object[] { stateId, name });
		return objToLong(result);
	}

	public Long getTransitionIdByTextId (Long stateId, String textId) throws PalioException
	{
		Object[] result = getDefaultConnector().readLine("select id from j_transitions where state_id=? and text_id=?", new Object[] { stateId, textId });
		return objToLong(result);
	}

	public String getTransitionTextId (Long id) throws PalioException
	{
		return readStringField("j_transitions", "text_id", id);
	}

	public void setTransitionTextId (Long id, String text_id) throws PalioException
	{
		writeStringField("j_transitions", "text_id", id, text_id);
	}

	public Long getTransitionConditionObject (Long id) throws PalioException
	{
		return readLongField("j_transitions", "condition_object", id);
	}

	public void setTransitionConditionObject (Long id, Long object_id) throws PalioException
	{
		writeLongField("j_transitions", "condition_object", id, object_id);
	}

	public Long getTransitionOnTransitionObject (Long id) throws PalioException
	{
		return readLongField("j_transitions", "on_transition_object", id);
	}

	public void setTransitionOnTransitionObject (Long id, Long object_id) throws PalioException
	{
		writeLongField("j_transitions", "on_transition_object", id, object_id);
	}

	/**
	 * objects_param is text handed unparsed to the on-transition and condition objects;
	 * parseObjectParams can turn a "name=value;name=value" string into globals.
	 */
	public String getTransitionObjectsParam (Long id) throws PalioException
	{
		return readStringField("j_transitions", "objects_param", id);
	}

	public void setTransitionObjectsParam (Long id, String arg) throws PalioException
	{
		writeStringField("j_transitions", "objects_param", id, arg);
	}

	public Long getTransitionDisplayOrder (Long id) throws PalioException
	{
		return readLongField("j_transitions", "display_order", id);
	}

	public void setTransitionDisplayOrder (Long id, Long disp_order) throws PalioException
	{
		writeLongField("j_transitions", "display_order", id, disp_order);
	}

	/**
	 * Swaps two display orders by reading both and writing each the other's value: orders 2 and 5
	 * become 5 and 2. Each write is a separate statement.
	 */
	public void exchangeTransitionDisplayOrder (Long id1, Long id2) throws PalioException
	{
		Long do1 = getTransitionDisplayOrder(id1);
		Long do2 = getTransitionDisplayOrder(id2);
		setTransitionDisplayOrder(id1, do2);
		setTransitionDisplayOrder(id2, do1);
	}

	/**
	 * Only "T" reads as TRUE; executeProcess and executeTransition skip the rights check for a
	 * TRUE transition.
	 */
	public Boolean isTransitionNotProtected (Long id) throws PalioException
	{
		String tmp = readStringField("j_transitions", "not_protected", id);
		if (tmp == null) return Boolean.FALSE;
		if ("T".equals(tmp)) return Boolean.TRUE;
		return Boolean.FALSE;
	}

	/**
	 * Stores "T" or null; despite the parameter name, TRUE marks the transition as not protected.
	 */
	public void setTransitionNotProtected (Long id, Boolean is_protected) throws PalioException
	{
		if (is_protected != null && is_protected == true)
			writeStringField("j_transitions", "not_protected", id, "T");
		else
			writeStringField("j_transitions", "not_protected", id, null);
	}

	/**
	 * Default for staying in the current state after the transition; the on-transition object can
	 * change it through ProcessExecutionAfterTransitionAction.
	 */
	public Boolean isTransitionStayInState (Long id) throws PalioException
	{
		String tmp = readStringField("j_transitions", "stay_in_state", id);
		if (tmp == null) return Boolean.FALSE;
		if ("T".equals(tmp)) return Boolean.TRUE;
		return Boolean.FALSE;
	}

	/**
	 * Stores "T" or null like the other flag setters.
	 */
	public void setTransitionStayInState (Long id, Boolean stay_in_state) throws PalioException
	{
		if (stay_in_state != null && stay_in_state == true)
			writeStringField("j_transitions", "stay_in_state", id, "T");
		else
			writeStringField("j_transitions", "stay_in_state", id, null);
	}

	/**
	 * TRUE hides the transition from displayTransitions, which selects only rows where
	 * dont_display is null, but executeProcess and executeTransition can still run it.
	 */
	public Boolean isTransitionDontDisplay (Long id) throws PalioException
	{
		String tmp = readStringField("j_transitions", "dont_display", id);
		if (tmp == null) return Boolean.FALSE;
		if ("T".equals(tmp)) return Boolean.TRUE;
		return Boolean.FALSE;
	}

	public void setTransitionDontDisplay (Long id, Boolean dont_display) throws PalioException
	{
		if (dont_display != null && dont_display == true)
			writeStringField("j_transitions", "dont_display", id, "T");
		else
			writeStringField("j_transitions", "dont_display", id, null);
	}

	/**
	 * Returns the one-letter right type stored for the role on the row, or null when either id is
	 * null or no right row exists. table and column_name are pasted into the SQL and must be fixed
	 * identifiers.
	 */
	protected String getRight (String table, String column_name, Long columnId, Long roleId) throws PalioException
	{
		if (columnId == null || roleId == null) return null;
		SQLConnectable con = getDefaultConnector();
		Object[] row = con.readLine(new StringBuffer("select type from ".intern()).append(table).append(" where ".intern()).append(column_name).append("=?  and role_id=?".intern()).toString(),
				new Object[] { columnId, roleId });
		if (row != null)
		{
			return objToString(row[0]);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Stores a right type for a role. A null or empty type deletes the right; a longer type keeps
	 * only its first letter; an existing row is updated and a missing one inserted, so each role
	 * has at most one right per row through this method.
	 */
	protected void setRight (String table, String column_name, Long columnId, Long roleId, String type) throws PalioException
	{
		if (columnId == null || roleId == null) return;
		// an empty right type removes the right
		if (type == null || "".equals(type))
		{
			getDefaultConnector().write(new StringBuffer("delete from ").append(table).append(" where "). append(column_name).append("=? and role_id=?").toString(),       new Object[] { columnId, roleId });
			return;
		}
		// For example "Yes" is stored as "Y", the same letter the two-argument setters store by
		// default.
		if (type.length() > 1)
		{
			type = type.substring(0, 1);
		}
		// The check before the update-or-insert keeps one right row per role and row id.
		Object[] row = getDefaultConnector().readLine(
				new StringBuffer("select type from ").append(table).append(" where ").append(column_name).append("=?   and role_id=?").toString(),
				new Object[] { columnId, roleId });
		if (row != null)
		{
			getDefaultConnector().write(new StringBuffer("update ").append(table).append(" set type=? where ").append(column_name).append("=? and role_id=?").toString(),
					new Object[] { type, columnId, roleId });
		}
		else
		{
			SQLConnectable con = getDefaultConnector();
			con.write(new StringBuffer("insert into ").append(table).append(" (").append(column_name).append(", role_id, type) values(?,?,?)").toString(),
					new Object[] { columnId, roleId, type });
		}
	}

	/**
	 * Four right tables share the same shape: state rights, state owner rights, transition rights
	 * and transition owner rights. The owner variants are checked when the instance is marked as
	 * the owner's.
	 */
	public String getStateRoleRight (Long state_id, Long role_id) throws PalioException
	{
		return getRight("j_states_p_roles", "state_id", state_id, role_id);
	}

	public void setStateRoleRight (Long state_id, Long role_id, String rt) throws PalioException
	{
		setRight("j_states_p_roles", "state_id", state_id, role_id, rt);
	}

	public void setStateRoleRight (Long state_id, Long role_id) throws PalioException
	{
		// The shorter overloads store the default type "Y".
		setRight("j_states_p_roles", "state_id", state_id, role_id, "Y");
	}

	public void clearStateRoleRight (Long state_id, Long role_id) throws PalioException
	{
		// Passing null routes through setRight's delete branch.
		setRight("j_states_p_roles", "state_id", state_id, role_id, null);
	}

	public String getStateRoleOwnerRight (Long state_id, Long role_id) throws PalioException
	{
		return getRight("j_states_p_roles_owner", "state_id", state_id, role_id);
	}

	public void setStateRoleOwnerRight (Long state_id, Long role_id, String rt) throws PalioException
	{
		setRight("j_states_p_roles_owner", "state_id", state_id, role_id, rt);
	}

	public void setStateRoleOwnerRight (Long state_id, Long role_id) throws PalioException
	{
		setRight("j_states_p_roles_owner", "state_id", state_id, role_id, "Y");
	}

	public void clearStateRoleOwnerRight (Long state_id, Long role_id) throws PalioException
	{
		setRight("j_states_p_roles_owner", "state_id", state_id, role_id, null);
	}

	public String getTransitionRoleRight (Long transition_id, Long role_id) throws PalioException
	{
		return getRight("j_transitions_p_roles", "transition_id", transition_id, role_id);
	}

	public void setTransitionRoleRight (Long transition_id, Long role_id, String rt) throws PalioException
	{
		setRight("j_transitions_p_roles", "transition_id", transition_id, role_id, rt);
	}

	public void setTransitionRoleRight (Long transition_id, Long role_id) throws PalioException
	{
		setRight("j_transitions_p_roles", "transition_id", transition_id, role_id, "Y");
	}

	public void clearTransitionRoleRight (Long transition_id, Long role_id) throws PalioException
	{
		setRight("j_transitions_p_roles", "transition_id", transition_id, role_id, null);
	}

	public String getTransitionRoleOwnerRight (Long transition_id, Long role_id) throws PalioException
	{
		return getRight("j_transitions_p_roles_owner", "transition_id", transition_id, role_id);
	}

	public void setTransitionRoleOwnerRight (Long transition_id, Long role_id, String rt) throws PalioException
	{
		setRight("j_transitions_p_roles_owner", "transition_id", transition_id, role_id, rt);
	}

	public void setTransitionRoleOwnerRight (Long transition_id, Long role_id) throws PalioException
	{
		setRight("j_transitions_p_roles_owner", "transition_id", transition_id, role_id, "Y");
	}

	public void clearTransitionRoleOwnerRight (Long transition_id, Long role_id) throws PalioException
	{
		setRight("j_transitions_p_roles_owner", "transition_id", transition_id, role_id, null);
	}

	/**
	 * TRUE when any of the user's roles, joined through p_users_roles_regions, has a right row of
	 * any type on the given row. A null id or user gives FALSE without a query.
	 */
	protected Boolean hasRight (String table, String column_name, Long columnId, Long userId) throws PalioException
	{

		if (columnId == null || userId == null) return Boolean.FALSE;
		SQLConnectable con = getDefaultConnector();
		Object[] row = con.readLine(
				new StringBuffer("select count(*) from ".intern()).append(table).append(" x, p_users_roles_regions r where x.".intern()).append(column_name).append("=?  and x.role_id=r.p_role_id and r.p_user_id=?".intern()).toString(),
				new Object[] { columnId, userId });
		// count(*) always returns one row; a count of 0 gives FALSE, and a count that does not
		// convert also gives FALSE.
		Long cnt = objToLong(row);
		if (cnt != null)
		{
			if (cnt.longValue() > 0) return Boolean.TRUE;
		}
		else
		{
			return Boolean.FALSE;
		}
		return Boolean.FALSE;
	}

	/**
	 * Like the untyped hasRight but only rights of the given type count. The type is cut to its
	 * first letter like in setRight, so "Yes" matches rights stored as "Y"; a null or empty type
	 * gives FALSE.
	 */
	protected Boolean hasRight (String table, String column_name, Long columnId, Long userId, String type) throws PalioException
	{

		if (columnId == null || userId == null || type == null || "".equals(type)) return Boolean.FALSE;
		if (type.length() > 1)
		{
			type = type.substring(0, 1);
		}
		SQLConnectable con = getDefaultConnector();
		Object[] row = con.readLine(
				new StringBuffer("select count(*) from ".intern()).append(table).append(" x, p_users_roles_regions r where x.".intern()).append(column_name).append("=?  and x.role_id=r.p_role_id  and r.p_user_id=? and x.type=?".intern()).toString(),
				new Object[] { columnId, userId, type });
		Long cnt = objToLong(row);
		if (cnt != null)
		{
			if (cnt.longValue() > 0)
			{
				return Boolean.TRUE;
			}
		}
		else
		{
			return Boolean.FALSE;
		}
		return Boolean.FALSE;
	}

	/**
	 * Parameters come as user then state, the reverse of hasRight's order, which this method swaps
	 * back.
	 */
	public Boolean hasRightForState (Long user_id, Long state_id) throws PalioException
	{
		return hasRight("j_states_p_roles", "state_id", state_id, user_id);
	}

	public Boolean hasRightForState (Long user_id, Long state_id, String rt) throws PalioException
	{
		return hasRight("j_states_p_roles", "state_id", state_id, user_id, rt);
	}

	public Boolean hasRightForStateOwner (Long user_id, Long state_id) throws PalioException
	{
		return hasRight("j_states_p_roles_owner", "state_id", state_id, user_id);
	}

	public Boolean hasRightForStateOwner (Long user_id, Long state_id, String rt) throws PalioException
	{
		return hasRight("j_states_p_roles_owner", "state_id", state_id, user_id, rt);
	}

	public Boolean hasRightForTransition (Long user_id, Long transition_id) throws PalioException
	{
		return hasRight("j_transitions_p_roles", "transition_id", transition_id, user_id);
	}

	public Boolean hasRightForTransition (Long user_id, Long transition_id, String rt) throws PalioException
	{
		return hasRight("j_transitions_p_roles", "transition_id", transition_id, user_id, rt);
	}

	public Boolean hasRightForTransitionOwner (Long user_id, Long transition_id) throws PalioException
	{
		return hasRight("j_transitions_p_roles_owner", "transition_id", transition_id, user_id);
	}

	public Boolean hasRightForTransitionOwner (Long user_id, Long transition_id, String rt) throws PalioException
	{
		return hasRight("j_transitions_p_roles_owner", "transition_id", transition_id, user_id, rt);
	}

	/**
	 * Deletes every right row for the id in the given table; a null id does nothing.
	 */
	protected void removeRights (String table, String column_name, Long id) throws PalioException
	{

		if (id == null) return;
		getDefaultConnector().write(new StringBuffer("delete from ").append(table).append(" where ").append(column_name).append("=?").toString(), new Object[] { id });
	}


	public void removeStateRoleRights (Long state_id) throws PalioException
	{
		removeRights("j_states_p_roles", "state_id", state_id);
	}

	public void removeStateRoleOwnerRights (Long state_id) throws PalioException
	{
		removeRights("j_states_p_roles_owner", "state_id", state_id);
	}

	public void removeTransitionRoleRights (Long transition_id) throws PalioException
	{
		removeRights("j_transitions_p_roles", "transition_id", transition_id);
	}

	public void removeTransitionRoleOwnerRights (Long transition_id) throws PalioException

	{
		removeRights("j_transitions_p_roles_owner", "transition_id", transition_id);
	}

	/**
	 * Makes the new row's rights a copy of the old row's: existing rights on new_id are cleared
	 * first, then each source row is written through setRight. A source row with a null or empty
	 * type goes through setRight's delete branch and so is not copied.
	 */
	protected void copyRights (String table, String column, Long old_id, Long new_id) throws PalioException
	{
		if (old_id == null || new_id == null) return;
		removeRights(table, column, new_id);
		Iterator i = getDefaultConnector().read(new StringBuffer("select role_id, type from ").append(table).append(" where ").append(column).append("=? ").toString(),
				new Object[] { old_id }).iterator();
		while (i.hasNext())
		{
			Object[] row = (Object[]) i.next();
			setRight(table, column, new_id, (Long) row[0], (String) row[1]);
		}
	}


	public void copyStateRoleRights (Long old_id, Long new_id) throws PalioException
	{
		copyRights("j_states_p_roles", "state_id", old_id, new_id);
	}

	public void copyStateRoleOwnerRights (Long old_id, Long new_id) throws PalioException
	{
		copyRights("j_states_p_roles_owner", "state_id", old_id, new_id);
	}

	public void copyTransitionRoleRights (Long old_id, Long new_id) throws PalioException
	{
		copyRights("j_transitions_p_roles", "transition_id", old_id, new_id);
	}

	public void copyTransitionRoleOwnerRights (Long old_id, Long new_id) throws PalioException
	{
		copyRights("j_transitions_p_roles_owner", "transition_id", old_id, new_id);
	}

	/**
	 * A null name becomes "new object"; the new object has no process and no palio objects yet.
	 */
	public Long addObject (String object_name) throws PalioException
	{
		if (object_name == null) object_name = "new object";
		SQLConnectable con = getDefaultConnector();

		Long Id = con.getSequence("j_objects_s");

		con.write("insert into j_objects (id,name) values (?,?)", new Object[] { Id, object_name });
		return Id;
	}

	public Long addObject () throws PalioException
	{
		return addObject("new object");
	}

	/**
	 * Copies a process object row and its list of palio objects. noname FALSE prefixes the name
	 * with 'Kopia ', TRUE keeps it. po_id replaces the owning process only when the source has
	 * one, so an unowned object stays unowned. Returns the new id, or null for a null pobject.
	 */
	protected Long copyObject (Long pobject, Boolean noname, Long po_id) throws PalioException
	{

		if (pobject == null) return null;
		if (noname == null)
		{
			noname = Boolean.FALSE;
		}
		SQLConnectable con = getDefaultConnector();
		// The source's owning process, or null when it has none or the row does not exist.
		Long ProcessId = objToLong(con.readLine("select o.process_id from j_objects o where o.id=?", new Object[] { pobject }));
		if (ProcessId != null && po_id != null) ProcessId = po_id;
		Long Id = con.getSequence("j_objects_s");
		if (noname == false)
		{
			con.write("insert into j_objects (id,name,process_id) select ?,'Kopia '||name,? from j_objects where id=?", new Object[] { Id, ProcessId, pobject });
		}
		else
		{
			con.write("insert into j_objects (id,name,process_id) select ?,name,? from j_objects where id=?", new Object[] { Id, ProcessId, pobject });
		}
		// The associations are re-added one by one through addObjectsAssociation, so each gets the
		// previous max plus one: gaps in the source's execute orders close up while their sequence
		// is kept.
		Iterator i = con.read("select jpo.p_object_id from j_objects_p_objects jpo where jpo.j_object_id=? order by jpo.execute_order asc, id asc",
				new Object[] { pobject }).iterator();
		while (i.hasNext())
		{
			Object[] row = (Object[]) i.next();
			addObjectsAssociation(Id, (Long) row[0]);
		}
		return Id;
	}

	public Long copyObject (Long object_id) throws PalioException
	{
		return copyObject(object_id, Boolean.FALSE, null);
	}

	/**
	 * Deletes a process object: every state and transition reference to it is nulled first, then
	 * its palio object associations and the row itself, all in one transaction. The palio objects
	 * themselves are not touched. A null id does nothing.
	 */
	public void removeObject (Long Id) throws PalioException
	{
		if (Id == null) return;
		SQLConnectable con = getDefaultConnector();
		Object[] row = { Id };
		con.transactionStart();
		try
		{
			con.write("update j_states set init_object=null where init_object=?", row);
			con.write("update j_states set wait_for_subpr_condition=null where wait_for_subpr_condition=?", row);
			con.write("update j_states set wait_for_subpr_object=null where wait_for_subpr_object=?", row);
			con.write("update j_states set stay_in_state_object=null where stay_in_state_object=?", row);
			con.write("update j_states set presentation_object=null where presentation_object=?", row);
			con.write("update j_transitions set on_transition_object=null where on_transition_object=?", row);
			con.write("update j_transitions set condition_object=null where condition_object=?", row);
			// Associations go before the row they point at.
			con.write("delete from j_objects_p_objects where j_object_id=?", row);
			con.write("delete from j_objects where ID=?", row);
			con.commit();
		}
		finally
		{
			con.transactionStop();
		}

	}

	public String getObjectName (Long id) throws PalioException
	{
		return readStringField("j_objects", "name", id);
	}

	public void setObjectName (Long id, String name) throws PalioException
	{
		writeStringField("j_objects", "name", id, name);
	}

	/**
	 * Exact, case-sensitive match on name, unlike the lower-cased process lookups.
	 */
	public Long getObjectIdByName (String name) throws PalioException
	{
		Object[] result = getDefaultConnector().readLine("select id from j_objects where name=?", new Object[] { name });
		return objToLong(result);
	}

	public Long getObjectProcessId (Long id) throws PalioException
	{
		return readLongField("j_objects", "process_id", id);
	}

	public void setObjectProcessId (Long id, Long process_id) throws PalioException
	{
		writeLongField("j_objects", "process_id", id, process_id);
	}

	/**
	 * Appends a palio object to a process object's list with execute order max+1, or
	 * Constants.LONG_ONE for an empty list. Returns the association id, or null when either id is
	 * null. The same palio object can be added more than once.
	 */
	public Long addObjectsAssociation (Long process_object_id, Long palio_object_id) throws PalioException
	{
		if (process_object_id == null || palio_object_id == null) return null;
		SQLConnectable con = getDefaultConnector();

		Long Id = con.getSequence("j_objects_p_objects_s");
		Long execOrder = null;
		Object[] data = con.readLine("select max(execute_order)+1 from j_objects_p_objects where j_object_id=?", new Object[] { process_object_id });
		if (data != null)
		{
			execOrder = objToLong(data[0]);
		}
		if (execOrder == null)
		{
			execOrder = Constants.LONG_ONE;
		}
		con.write("insert into j_objects_p_objects (id, j_object_id, p_object_id, execute_order) values (?,?,?,?)",
				new Object[] { Id, process_object_id, palio_object_id, execOrder });
		return Id;
	}

	/**
	 * Removes one association by its own id; the execute orders of the rest are not renumbered.
	 */
	public void removeObjectsAssociation (Long assoc_id) throws PalioException
	{
		if (assoc_id == null) { return; }
		getDefaultConnector().write("delete from j_objects_p_objects where id=?", new Object[] { assoc_id });
	}

	public Long getObjectsProcessObjectId (Long id) throws PalioException
	{
		return readLongField("j_objects_p_objects", "j_object_id", id);
	}

	public void setObjectsProcessObjectId (Long id, Long process_object_id) throws PalioException
	{
		writeLongField("j_objects_p_objects", "j_object_id", id, process_object_id);
	}

	public Long getObjectsPalioObjectId (Long id) throws PalioException
	{
		return readLongField("j_objects_p_objects", "p_object_id", id);
	}

	public void setObjectsPalioObjectId (Long id, Long palio_object_id) throws PalioException
	{
		writeLongField("j_objects_p_objects", "p_object_id", id, palio_object_id);
	}

	public Long getObjectsExecuteOrder (Long id) throws PalioException
	{
		return readLongField("j_objects_p_objects", "execute_order", id);
	}

	public void setObjectsExecuteOrder (Long id, Long execute_order) throws PalioException
	{
		writeLongField("j_objects_p_objects", "execute_order", id, execute_order);
	}

	/**
	 * Swaps two execute orders by reading both and writing each the other's value, like
	 * exchangeTransitionDisplayOrder.
	 */
	public void exchangeObjectsExecuteOrder (Long plAssocId1, Long plAssocId2) throws PalioException
	{
		Long do1 = getObjectsExecuteOrder(plAssocId1);
		Long do2 = getObjectsExecuteOrder(plAssocId2);
		setObjectsExecuteOrder(plAssocId1, do2);
		setObjectsExecuteOrder(plAssocId2, do1);
	}

	/**
	 * Returns association ids, not palio object ids, in execution order; use
	 * getObjectsPalioObjectId to resolve each one.
	 */
	public Object[] getObjectPalioObjects (Long object_id) throws PalioException
	{
		LinkedList data = getDefaultConnector().read("select id from j_objects_p_objects where j_object_id=? order by execute_order asc, id asc",
				new Object[] { object_id }, new Object[] { "Long" });
		if (data == null) { return new Object[0]; }
		Object[] result = new Object[data.size()];
		Iterator i = data.iterator();
		int cnt = 0;
		while (i.hasNext())
		{
			Object[] row = (Object[]) i.next();
			result[cnt++] = row[0];
		}
		return result;
	}

	/**
	 * Checked exception that stops an execution step when a palio object leaves an error behind;
	 * the execution methods catch it and report code 56 with the failing object's id.
	 */
	private static class CancelProcessExecutionException extends Exception
	{
		private static final long serialVersionUID = 3416627583054572418L;

		/**
		 * Id of the palio object that failed; null when built with the no-argument constructor.
		 */
		private Long palioObjectId = null;

		public CancelProcessExecutionException ()
		{
			super();
		}

		public CancelProcessExecutionException (Long objectId)
		{
			super();
			this.palioObjectId = objectId;
		}

		public Long getPalioObjectId ()
		{
			return palioObjectId;
		}

	}

	/**
	 * Runs one palio object and turns an error it leaves behind into
	 * CancelProcessExecutionException, which is how a failing script stops an execution step.
	 */
	protected void executePalioObject (Long plObjectId, Object[] params) throws PalioException, CancelProcessExecutionException
	{
		// Clearing first means only an error raised by this object counts, not one left by earlier
		// code in the request.
		Error.clear();
		// The object is looked up by id in the current request's instance and given params
		// unchanged.
		Instance.getCurrent().getInstance().getObject(plObjectId).execute(params);
		if (Error.getLastError() != null)
		{
			throw new CancelProcessExecutionException(plObjectId);
		}
	}

	/**
	 * Each entry is a {name, value} pair from saveSimpleVariables or
	 * saveProcessExecutingVariables. Values are written back even when null, so a name that was
	 * unset before the call is reset to null. A null array does nothing.
	 */
	protected void restoreSavedVariables (Current current, Object[] savedVariables)
	{
		if (savedVariables != null)
		{
			for (int i = 0; i < savedVariables.length; ++i)
			{
				Object[] obj = (Object[]) savedVariables[i];
				current.setGlobalParam(objToString(obj[0]), obj[1]);
			}
		}
	}

	/**
	 * Common exit for failures: rolls back the sql module's transaction if asked, optionally runs
	 * the process's error object or prints a message, restores up to two sets of saved globals,
	 * and returns errorCode so callers can write return executeError(...).
	 */
	protected Long executeError (Long errorCode, String errorMsg, Long objId, String processExtraParameter,
			Long processId, Long instanceId, Long stateNr, Long transitionId, Long nextStateId,
			boolean doRollback, boolean executeErrorObject, Object[] savedVariables1, Object[] savedVariables2)
			throws PalioException
	{
		Current current = Instance.getCurrent();
		// The sql module is fetched here to roll back; the execution methods pass doRollback as
		// their useDatabaseTransactions flag.
		Sql sql = (Sql) Instance.getCurrent().getInstance().getModuleManager().getModule("sql");
		if (doRollback)
		{
			sql.rollback();
		}
		// executeTransition and moveInstanceToState pass false before their catch blocks, so those
		// failures are only returned, not shown.
		if (executeErrorObject)
		{
			if (objId != null)
			{
				try
				{
					// The error object receives eight parameters in this order: instance, extra
					// parameter, code, message, process, state number, transition and next state.
					executePalioObject(objId, new Object[] {
							instanceId, processExtraParameter, errorCode, errorMsg, processId, stateNr, transitionId, nextStateId });
				}
				catch (CancelProcessExecutionException e)
				{
					// When the error object itself fails, a message with the code, text and
					// instance id is printed to the response with an added note about the failure.
					current.getWriter().println(
							new StringBuffer("<br><br><b>")
							.append(" Wykonanie procesu: błąd nr ")
							.append(errorCode)
							.append(" (")
							.append(errorMsg)
							.append(")")
							.append(" w instancji o id = ")
							.append(instanceId)
							.append(", wystąpił wyjątek w trakcie wykonywania obiektu błędu").toString());
				}
			}
			else current.getWriter().println(
					new StringBuffer("<br><br><b>")
					.append(" Wykonanie procesu: błąd nr ")
					.append(errorCode)
					.append(" (")
					.append(errorMsg)
					.append(")")
					.append(" w instancji o id = ")
					.append(instanceId).toString()
			);
		}

		// savedVariables1 is written back before savedVariables2, so a name present in both ends
		// with the value from the second set.
		restoreSavedVariables(current, savedVariables1);
		restoreSavedVariables(current, savedVariables2);

		return errorCode;
	}

	protected Long executeError (Long errorCode, String errorMsg, Long objId, String processExtraParameter,
			Long processId, Long instanceId, Long stateNr, Long transitionId, Long nextStateId, boolean doRollback)
			throws PalioException
	{
		// This short form always runs the error object and restores nothing, so the globals keep
		// whatever values the failed step left.
		return executeError(errorCode, errorMsg, objId, processExtraParameter, processId, instanceId, stateNr,
				transitionId, nextStateId, doRollback, true, null, null);
	}

	/**
	 * Runs a process object by executing its associated palio objects in execute order with the
	 * same params array. The first palio object that leaves an error stops the rest through
	 * CancelProcessExecutionException; a p_object_id whose text is not a number throws
	 * NumberFormatException.
	 */
	protected void executeObject (Long object_id, Object[] params) throws PalioException, NumberFormatException, CancelProcessExecutionException
	{
		SQLConnectable con = getDefaultConnector();
		LinkedList data = con.read(new StringBuffer("select ").append("p_object_id").append(
				" from j_objects_p_objects where j_object_id=? order by execute_order asc, id asc").toString(), new Object[] { object_id });
		if (data != null)
		{
			Iterator it = data.iterator();
			while (it.hasNext())
			{
				Object[] row = (Object[]) it.next();
				executePalioObject(Long.valueOf(row[0].toString()), params);
			}
		}
	}

	public Long executeProcess (Long processId_, Long instanceId_, String processExtraParameter_) throws PalioException
	{
		// Runs without database transactions.
		return executeProcess(processId_, instanceId_, processExtraParameter_, Boolean.valueOf(false));
	}

	/**
	 * Runs one request step for a process instance. After validating the process and instance
	 * under the instance lock, it reads the current state from the state object, applies a
	 * transition chosen through request globals if any, reads the state again, and then shows the
	 * state through its stay-in-state, wait or presentation object. Returns a failure code through
	 * executeError or Constants.LONG_ZERO when the step completed. With useDatabaseTransactions
	 * TRUE, the sql module wraps the step in a transaction that the finally block commits.
	 */
	public Long executeProcess (Long processId_, Long instanceId_,
			String processExtraParameter_, Boolean useDatabaseTransactions_)
			throws PalioException
	{
		Current current = Instance.getCurrent();
		Sql sql = (Sql) Instance.getCurrent().getInstance().getModuleManager().getModule("sql");

		boolean useDatabaseTransactions = false;

		if (useDatabaseTransactions_ != null)
		{
			useDatabaseTransactions = useDatabaseTransactions_;
		}

		String processExtraParameter = processExtraParameter_;
		Long processId = processId_;
		Long errorProcessObject = null;
		Long instanceId = instanceId_;
		Long stateNr = null;
		Long transitionId = null;
		Long next_state_id = null;
		boolean isOwnerDocument = false;
		String tmpStr = null;
		Long tmpLong = null;
		Long stateId = null;
		boolean transitionSuccessful = true;
		boolean stayInState = false;
		Object transitionInfo = null;

		Object[] savedVariables = null;
		Object[] savedProcessExecutingVariables;
		boolean currentlyInstanceIsExecuted = false;
		// True when this call targets the instance already being executed in this request, for
		// example from a hook object; the internal globals are then left as this call sets them
		// instead of being restored.
		if (processId != null && instanceId != null && processId.equals(this.getProcessExecutingProcessId())
				&& instanceId.equals(this.getProcessExecutingInstanceId()))
		{
			currentlyInstanceIsExecuted = true;
		}

		// Both global sets are saved before anything is changed, so restoring at the end undoes
		// what the step and its hook objects did to them.
		savedVariables = saveSimpleVariables(current);

		savedProcessExecutingVariables = saveProcessExecutingVariables(current);

		// The internal globals are reset to the arguments, clearing state, transition and
		// presentation object left by any outer step.
		setProcessExecutingProcessExtraParameter(processExtraParameter);
		setProcessExecutingProcessId(processId);
		setProcessExecutingInstanceId(instanceId);
		setProcessExecutingIsOwnersInstance(isOwnerDocument);
		setProcessExecutingStateId(stateId);
		setProcessExecutingStateNr(stateNr);
		setProcessExecutingTransitionId(transitionId);
		setProcessExecutingPresentationObjectId(null);

		// A ProcessExecutionProcessId global, such as one posted from displayHiddenFields' hidden
		// field, overrides the processId argument.
		tmpLong = objToLong(current.getGlobalParam("ProcessExecutionProcessId"));
		if (tmpLong != null)
		{
			processId = tmpLong;
		}
		// Code 1; this and codes 2 and 3 are reported before the lock is taken and with the error
		// object still null for codes 1 and 2.
		if (processId == null)
		{
			return executeError(Constants.LONG_ONE, "nie podano id procesu", errorProcessObject, processExtraParameter,
					processId, instanceId, stateNr, transitionId, next_state_id, false);
		}
		setProcessExecutingProcessId(processId);

		// A null name means no process row with that id, reported as code 2.
		tmpStr = getProcessName(processId);
		if (tmpStr == null)
		{
			return executeError(Constants.LONG_TWO, "błędne id procesu", errorProcessObject, processExtraParameter, processId,
					instanceId, stateNr, transitionId, next_state_id, false);
		}
		// Read once here; every later failure of this step goes to this error object.
		errorProcessObject = getProcessErrorObject(processId);
		// The instance id can be overridden by a posted ProcessExecutionInstanceId global in the
		// same way as the process id.
		tmpLong = objToLong(current.getGlobalParam("ProcessExecutionInstanceId"));
		if (tmpLong != null)
		{
			instanceId = tmpLong;
		}
		if (instanceId == null)
		{
			return executeError(Constants.LONG_THREE, "nie podano numeru instancji do wykonania", errorProcessObject, processExtraParameter,
					processId, instanceId, stateNr, transitionId, next_state_id, false);
		}
		setProcessExecutingInstanceId(instanceId);
		
		// one execution at a time per process instance
		Mutex classLock = this.instanceLocks.getLock(processId + "_" + instanceId);
		// The outer try hands the lock back through disposeLock on every exit, including the
		// returns inside the synchronized block.
		try {
		    synchronized(classLock) 
		    {
				// The sql module's transaction includes the default connector by name, and the
				// finally block below commits it whatever path the step takes.
				if (useDatabaseTransactions){
					sql.transactionStart();
					sql.transactionAdd(this.getDefaultConnector().getName());
				}
		        
				try {
					// Code 4. From here on, errors pass useDatabaseTransactions as doRollback, so
					// they roll back before the finally block commits.
					Long stateObjectId = getProcessStateObject(processId);
					if (stateObjectId == null){
						return executeError(Long.valueOf(4L), "nie ustawiono obiektu stanu dla wykonywanego procesu (id procesu="+ processId + ")",
								errorProcessObject, processExtraParameter, processId, instanceId, stateNr, transitionId, next_state_id, useDatabaseTransactions);
					}
					// The three globals are cleared so a value left over from earlier code cannot
					// pass for the state object's answer.
					current.setGlobalParam("ProcessExecutionStateNr", null);
					current.setGlobalParam("ProcessExecutionInstanceId", null);
					current.setGlobalParam("ProcessExecutionIsOwnersDocument", null);
					// The call with two trailing nulls asks the state object for the current
					// state; it must set ProcessExecutionStateNr, or code 5 follows.
					this.executePalioObject( stateObjectId, new Object[] { instanceId, processExtraParameter, null, null });
					stateNr = Proc.this.objToLong(current.getGlobalParam("ProcessExecutionStateNr"));
					if (stateNr == null){
						return executeError(Long.valueOf(5L), "obiekt stanu nie ustawił numeru stanu w zmiennej \"ProcessExecutionStateNr\"",errorProcessObject, processExtraParameter, processId, instanceId, stateNr, transitionId, next_state_id, useDatabaseTransactions);
					}
					setProcessExecutingStateNr(stateNr);
					// Any non-null instance id set by the state object replaces the current one;
					// the same read follows every hook call below.
					tmpLong = objToLong(current.getGlobalParam("ProcessExecutionInstanceId"));
					if (tmpLong != null) instanceId = tmpLong;
					setProcessExecutingInstanceId(instanceId);

					// Any non-empty value marks the instance as the owner's, which switches rights
					// checks to the owner tables.
					tmpStr = objToString(current.getGlobalParam("ProcessExecutionIsOwnersDocument"));
					isOwnerDocument = tmpStr != null && !"".equals(tmpStr);
					setProcessExecutingIsOwnersInstance(isOwnerDocument);

					// Code 6 when the process has no state with the reported number.
					stateId = getStateIdByNumber(processId, stateNr);
					if (stateId == null){
						return executeError(Long.valueOf(6L), "w procesie nie zdefiniowano numeru stanu, w jakim znajduje się instancja procesu (nr stanu " + stateNr + ")",errorProcessObject, processExtraParameter, processId, instanceId, stateNr, transitionId, next_state_id, useDatabaseTransactions);
					}
					setProcessExecutingStateId(stateId);

					// the chosen transition comes from request parameters
					Object[] trs_id = getStateTransitions(stateId);
					// The first transition of the state, in display order, that matches a request
					// global wins. For transitions [31, 32], a global _ActionTransition of "32"
					// selects 32, and a global named _ActionTransition31 with any value selects
					// 31.
					for (int i = 0; i < trs_id.length && transitionId==null; i++)
					{
						tmpStr = objToString(current.getGlobalParam("_ActionTransition"));
						// Matches the option values written by displayTransitions type 3.
						if (tmpStr != null && tmpStr.equals(trs_id[i].toString())){
							transitionId = Long.valueOf(trs_id[i].toString());
						}
						if( transitionId==null ){
							// Matches the submit button names written by displayTransitions type
							// 2.
							tmpStr = objToString(current.getGlobalParam("_ActionTransition" + trs_id[i].toString()));
							if (tmpStr != null){
								transitionId = Long.valueOf(trs_id[i].toString());
							}
						}
					}	
			
					setProcessExecutingTransitionId(transitionId);
					if (transitionId != null)
					{
						transitionSuccessful = true;
						// Code 100 when the transition has no next state, for example after that
						// state was removed.
						next_state_id = getTransitionNextStateId(transitionId);
						if (next_state_id == null){
							return executeError(Long.valueOf(100L),"nie określono stanu następnego dla przejścia (id przejścia="+ transitionId + ")", errorProcessObject, processExtraParameter, processId, instanceId, stateNr,transitionId, next_state_id, useDatabaseTransactions);
						}

						// Code 101 when the next state's number is null.
						Long next_state_nr = getStateNumber(next_state_id);
						if (next_state_nr == null){
							return executeError(Long.valueOf(101L), "nie można ustalić numeru stanu nastepnego dla przejścia (id przejścia="+ transitionId + ")",errorProcessObject, processExtraParameter, processId, instanceId, stateNr, transitionId, next_state_id, useDatabaseTransactions);
						}

						boolean tmpBool = true;
						// Unless the transition is marked not protected, the "user" module's
						// current user must hold a right for it, in the owner table when the
						// instance is the owner's; otherwise code 102.
						if (!isTransitionNotProtected(transitionId)){
							if (isOwnerDocument)
								tmpBool = this.hasRightForTransitionOwner( ((User) instance.getModule("user")).userID(),transitionId);
							else
								tmpBool = this.hasRightForTransition( ((User) instance.getModule("user")).userID(),transitionId);
						}
						if (!tmpBool) return executeError(Long.valueOf(102L),"brak uprawnień do wykonania przejścia (id przejścia=" + transitionId + ")",errorProcessObject, processExtraParameter, processId, instanceId, stateNr,transitionId, next_state_id, useDatabaseTransactions);

						// The transition's stay_in_state flag is the default that the
						// on-transition object can change.
						stayInState = isTransitionStayInState(transitionId);
						Long onTransitionObject = getTransitionOnTransitionObject(transitionId);
						if (onTransitionObject != null){
							String objects_param = getTransitionObjectsParam(transitionId);
							String startingSubprocessesStateNumbers = getStateStartingSubprocessesStr(stateId);
							// The on-transition object sees these globals preset and can change
							// them: clearing ProcessExecutionTransitionSuccessful cancels the
							// move, ProcessExecutionTransitionInfo is passed on to later objects,
							// and ProcessExecutionAfterTransitionAction chooses staying in the
							// state.
							current.setGlobalParam("ProcessExecutionTransitionSuccessful",transitionSuccessful ? "T" : null);
							current.setGlobalParam("ProcessExecutionTransitionInfo", null);
							current.setGlobalParam("ProcessExecutionAfterTransitionAction",stayInState ? "T" : null);
							current.setGlobalParam("ProcessExecutionInstanceId", null);
							current.setGlobalParam("ProcessExecutionIsOwnersDocument",	isOwnerDocument ? "T": null);

							// The first parameter names the hook kind; the state number, next
							// state number, objects_param and starting-subprocess string follow.
							this.executeObject(onTransitionObject, new Object[] {
									"on_transition_object", instanceId,processExtraParameter, stateNr, next_state_nr, objects_param, startingSubprocessesStateNumbers });

							// An empty or null value counts as a cancelled transition.
							tmpStr = objToString(current.getGlobalParam("ProcessExecutionTransitionSuccessful"));
							transitionSuccessful = tmpStr != null && !"".equals(tmpStr);
							transitionInfo = current.getGlobalParam("ProcessExecutionTransitionInfo");

							tmpStr = objToString(current.getGlobalParam("ProcessExecutionAfterTransitionAction"));
							stayInState = tmpStr != null && !"".equals(tmpStr);

							tmpLong = objToLong(current.getGlobalParam("ProcessExecutionInstanceId"));
							if (tmpLong != null) instanceId = tmpLong;
							setProcessExecutingInstanceId(instanceId);

							tmpStr = objToString(current.getGlobalParam("ProcessExecutionIsOwnersDocument"));
							isOwnerDocument = tmpStr != null && !"".equals(tmpStr);
							setProcessExecutingIsOwnersInstance(isOwnerDocument);
						}
						// On success the state object is called with the next and current state
						// numbers, then the next state's init object runs.
						if (transitionSuccessful){
							current.setGlobalParam("ProcessExecutionStateNr", null);
							current.setGlobalParam("ProcessExecutionInstanceId",	null);
							current.setGlobalParam("ProcessExecutionIsOwnersDocument",isOwnerDocument ? "T" : null);
							this.executePalioObject(stateObjectId, new Object[] {
									instanceId, processExtraParameter,next_state_nr, stateNr });

							tmpLong = objToLong(current.getGlobalParam("ProcessExecutionInstanceId"));
							if (tmpLong != null)instanceId = tmpLong;
							setProcessExecutingInstanceId(instanceId);

							tmpStr = objToString(current.getGlobalParam("ProcessExecutionIsOwnersDocument"));
							isOwnerDocument = tmpStr != null && !"".equals(tmpStr);
							setProcessExecutingIsOwnersInstance(isOwnerDocument);

							// The internal state globals move to the next state before its init
							// object runs, so the init object sees the new state.
							setProcessExecutingStateId(next_state_id);
							setProcessExecutingStateNr(next_state_nr);

							Long state_init_object = getStateInitObject(next_state_id);
							if (state_init_object != null){
								current.setGlobalParam("ProcessExecutionInstanceId", null);
								current.setGlobalParam("ProcessExecutionIsOwnersDocument", isOwnerDocument ? "T" : null);
								// The init object gets the transition info from the on-transition
								// object, the next state's init_param and the previous state
								// number.
								this.executeObject(state_init_object,new Object[] {	"state_init_object", instanceId,processExtraParameter, next_state_nr,transitionInfo, getStateInitParam(next_state_id), stateNr });
								tmpLong = objToLong(current.getGlobalParam("ProcessExecutionInstanceId"));
								if (tmpLong != null) instanceId = tmpLong;
								setProcessExecutingInstanceId(instanceId);

								tmpStr = objToString(current.getGlobalParam("ProcessExecutionIsOwnersDocument"));
								isOwnerDocument = tmpStr != null && !"".equals(tmpStr);
								setProcessExecutingIsOwnersInstance(isOwnerDocument);
							}
						}
						else {
							// A cancelled transition never stays in the state, so the step goes on
							// to show the state it started from.
							stayInState = false;
						}
						// Cleared so errors reported after this point carry no transition.
						transitionId =null;
						next_state_id=null;
					}
					
					setProcessExecutingTransitionId(null);
					// After a move, or when no transition was chosen, the state object is asked
					// for the state again, with codes 50 and 51 in place of 5 and 6. A cancelled
					// transition or one that stays skips this, keeping the state read at the
					// start.
					if (!stayInState && transitionSuccessful){
						current.setGlobalParam("ProcessExecutionStateNr", null);
						current.setGlobalParam("ProcessExecutionInstanceId", null);
						current.setGlobalParam(	"ProcessExecutionIsOwnersDocument",null);

						this.executePalioObject(stateObjectId, new Object[] {
								instanceId, processExtraParameter,null, null });
						stateNr = Proc.this.objToLong(current.getGlobalParam("ProcessExecutionStateNr"));
						if (stateNr == null){
							return executeError(Long.valueOf(50L), "obiekt stanu nie ustawił numeru stanu w zmiennej \"ProcessExecutionStateNr\"",errorProcessObject, processExtraParameter, processId, instanceId, stateNr, transitionId, next_state_id, useDatabaseTransactions);
						}
						setProcessExecutingStateNr(stateNr);

						tmpLong = objToLong(current.getGlobalParam("ProcessExecutionInstanceId"));
						if (tmpLong != null)instanceId = tmpLong;
						setProcessExecutingInstanceId(instanceId);

						tmpStr = objToString(current.getGlobalParam("ProcessExecutionIsOwnersDocument"));
						isOwnerDocument = tmpStr != null && !"".equals(tmpStr);
						setProcessExecutingIsOwnersInstance(isOwnerDocument);

						stateId = getStateIdByNumber(processId, stateNr);
						if (stateId == null){
							return executeError(Long.valueOf(51L), 	"w procesie nie zdefiniowano numeru stanu, w jakim znajduje się instancja procesu (nr stanu "+ stateNr + ")",
									errorProcessObject, processExtraParameter,	processId, instanceId, stateNr,	 transitionId, next_state_id, useDatabaseTransactions);
						}
						setProcessExecutingStateId(stateId);
					}

					// Existing PageTitle is preferred over _PageTitle, then the state's
					// page_title; both names end with the same value.
					tmpStr = objToString(current.getGlobalParam("PageTitle"));
					if (tmpStr == null){
						tmpStr = objToString(current.getGlobalParam("_PageTitle"));
					}
					if (tmpStr == null){
						tmpStr = getStatePageTitle(stateId);
					}
					current.setGlobalParam("PageTitle", tmpStr);
					current.setGlobalParam("_PageTitle", tmpStr);
					
					// For the info text _InfoStr is preferred over InfoStr, the reverse of the
					// page title order, then the state's info_str.
					tmpStr = objToString(current.getGlobalParam("_InfoStr"));
					if (tmpStr == null){
						tmpStr = objToString(current.getGlobalParam("InfoStr"));
					}
					if (tmpStr == null){
						tmpStr = getStateInfoString(stateId);
					}
					current.setGlobalParam("InfoStr", tmpStr);
					current.setGlobalParam("_InfoStr", tmpStr);
					
					// The error text falls back to the state's warning_str.
					tmpStr = objToString(current.getGlobalParam("_ErrorStr"));
					if (tmpStr == null){
						tmpStr = objToString(current.getGlobalParam("ErrorStr"));
					}
					if (tmpStr == null){
						tmpStr = getStateWarningString(stateId);
					}
					current.setGlobalParam("ErrorStr", tmpStr);
					current.setGlobalParam("_ErrorStr", tmpStr);
					
					// Staying runs the stay-in-state object of the state read at the start, since
					// the re-read above was skipped; no state rights check or presentation
					// happens, and a missing object gives code 54.
					if (stayInState){
						Long objid = getStateStayInStateObject(stateId);
						if (objid == null){
							return executeError(Long.valueOf(54L),	"nie określono obiektu pozostania w stanie (nr stanu "
									+ stateNr + ")", errorProcessObject, processExtraParameter,	processId, instanceId, stateNr,	transitionId, next_state_id, useDatabaseTransactions);
						}
						
						this.executeObject(objid, new Object[] { "stay_in_state_object", instanceId, processExtraParameter, stateNr,	transitionInfo, getStateStayInStateParam(stateId) });
					}
		
					else {
						boolean tmpBool = true;
						// Unless the state is not protected, the current user needs a right on it,
						// in the owner table for owner instances; otherwise code 53.
						if (!isStateNotProtected(stateId)){
							if (isOwnerDocument){
								tmpBool = this.hasRightForStateOwner(((User) instance.getModule("user")).userID(),stateId);
							}
							else{
								tmpBool = this.hasRightForState( ((User) instance.getModule("user")).userID(),stateId);
							}
						}
						if (!tmpBool) {
							return executeError(Long.valueOf(53L),"brak uprawnień do wyświetlenia stanu (id stanu=" + stateId	+ ")",errorProcessObject, processExtraParameter, processId, instanceId, stateNr, transitionId, next_state_id, useDatabaseTransactions);					
						}
		
						// Presentation runs unless a wait condition object exists and reports
						// unfinished subprocesses.
						boolean subprocessFinished = true;
						Long objid1 = getStateWaitForSubprCondition(stateId);
						if (objid1 != null){
							String tmpStr1 = getStateWaitForSubprParam(stateId);
							
							// The condition object must set ProcessExecutionSubprocessesFinished
							// to a non-null value; left null, the wait object runs instead of
							// presentation, and a missing wait object gives code 55.
							current.setGlobalParam("ProcessExecutionSubprocessesFinished", null);
							this.executeObject(objid1, new Object[] {"wait_for_subpr_condition", instanceId,processExtraParameter, stateNr,	transitionInfo, tmpStr1 });
							tmpStr = objToString(current.getGlobalParam("ProcessExecutionSubprocessesFinished"));
							if (tmpStr == null) {
								subprocessFinished = false;
								Long objid = getStateWaitForSubprObject(stateId);
								if (objid == null){
									return executeError(Long.valueOf(55L),"nie określono obiektu oczekiwania na zakończenie podprocesów dla stanu (id stanu="+ stateId + ")",errorProcessObject, processExtraParameter, processId, instanceId, stateNr,transitionId, next_state_id,useDatabaseTransactions);
								}
								this.executeObject(objid, new Object[] {"wait_for_subpr_object", instanceId,processExtraParameter, stateNr,transitionInfo, tmpStr1 });
							}
						}
						if (subprocessFinished) {
							// Code 52 when the state has no presentation object.
							Long objid = getStatePresentationObject(stateId);
							if (objid == null){
								return executeError(Long.valueOf(52L), "nie określono obiektu wyświetlającego dla stanu (id stanu="+ stateId + ")",errorProcessObject, processExtraParameter, processId, instanceId, stateNr,transitionId, next_state_id, useDatabaseTransactions);
							}
		
							String presentationParams = this.getStatePresentationParam(stateId);
							String startingSubprocessesStateNumbers = getStateStartingSubprocessesStr(stateId);
							// While this id is set, displayTransitions and displayHiddenFields
							// produce output; it is cleared again right after presentation.
							this.setProcessExecutingPresentationObjectId(objid);
							// The public globals are set so forms rendered by the presentation
							// object can post them back, which is how the next request finds the
							// same process and instance.
							current.setGlobalParam("ProcessExecutionProcessId", processId);
							current.setGlobalParam("ProcessExecutionInstanceId", instanceId);
							current.setGlobalParam("ProcessExecutionProcessExtraParameter", processExtraParameter);
		
							this.executeObject(objid, new Object[] { "presentation_object", instanceId,processExtraParameter, stateNr, transitionInfo, presentationParams, startingSubprocessesStateNumbers });
		
							this.setProcessExecutingPresentationObjectId(null);
						}
					}
							
					// The internal globals go back to the outer step's values only when this call
					// was not on the instance already executing.
					if( !currentlyInstanceIsExecuted ){
						this.restoreSavedVariables(current, savedProcessExecutingVariables);
					}
		
					// The public globals, including any set for presentation just above, go back
					// to their values from before the step.
					this.restoreSavedVariables(current, savedVariables);
				
				} catch( CancelProcessExecutionException ex) { 
					// A failing palio object becomes code 56 with its id; rollback happens here
					// and again inside executeError, and the finally block then commits.
					if (useDatabaseTransactions) sql.rollback();	
					return executeError(Long.valueOf(56L),
							"wystąpił wyjątek w trakcie wykonywania obiektu evvotix, id obiektu evvotix = "
							+ ex.getPalioObjectId(),errorProcessObject, processExtraParameter,processId, instanceId, stateNr,transitionId, next_state_id, useDatabaseTransactions);
				}catch(Throwable th){
					// Any other exception is stored on the request with setLastException and
					// reported as code 57.
					if (useDatabaseTransactions) sql.rollback();
					current.setLastException(th);
					return executeError(Long.valueOf(57L),
							"wystąpił nieoczekiwany wyjątek w trakcie wykonania procesu",errorProcessObject, processExtraParameter,
							processId, instanceId, stateNr,transitionId, next_state_id, useDatabaseTransactions);
				} finally {
					if (useDatabaseTransactions){
						// Runs on every exit from the inner try, including the error returns, so
						// the transaction is always ended.
						sql.commit();
						sql.transactionStop();
					}
				}
		    }
		} finally {
		    this.instanceLocks.disposeLock(classLock);
		}	

		return Constants.LONG_ZERO;
	}
	
	public Long executeTransition(Long processId_, Long instanceId_,
			String processExtraParameter_, String transitionTextId_) 
	throws PalioException
	{
		// Checks rights for the "user" module's current user.
		return executeTransition( processId_, instanceId_, 
				processExtraParameter_, transitionTextId_,
				((User)instance.getModule("user")).userID() );
	}
	
	
	public Long executeTransition(Long processId_, Long instanceId_,
			String processExtraParameter_, String transitionTextId_, 
			Long userId_) 
	throws PalioException
	{
		// Runs without database transactions.
		return executeTransition( processId_, instanceId_, 
				processExtraParameter_, transitionTextId_,
				userId_, Boolean.valueOf(false));
	}
	
	
	/**
	 * Runs one named transition on an instance without presenting anything. The transition is
	 * found by text_id on the instance's current state as reported by the state object. A null
	 * userId_ skips the rights check. Errors found before the catch blocks restore the saved
	 * globals and neither run the error object nor print a message, while exceptions go through
	 * the full executeError path as codes 56 and 57.
	 */
	public Long executeTransition(Long processId_, Long instanceId_,
			String processExtraParameter_, String transitionTextId_, 
			Long userId_, Boolean useDatabaseTransactions_) 
	throws PalioException{
		Current current = Instance.getCurrent();		
		Sql sql = (Sql) Instance.getCurrent().getInstance().getModuleManager().getModule("sql");
		boolean useDatabaseTransactions = false;
		if (useDatabaseTransactions_ != null) useDatabaseTransactions = useDatabaseTransactions_;
		String processExtraParameter = processExtraParameter_;
		Long processId = processId_;
		Long errorProcessObject = null;
		Long instanceId = instanceId_;
		Long stateNr = null;
		Long transitionId = null;
		Long nextStateId = null;
		String transitionTextId = transitionTextId_;
		boolean isOwnersInstance = false;
		Long stateId = null;
		String tmpStr = null;
		Object transitionInfo = null;

		Object[] savedVariables;

		// Same nesting check as executeProcess; here the process and instance come only from the
		// arguments, not from request globals.
		boolean currentlyInstanceIsExecuted = false;
		if (processId != null && instanceId != null
				&& processId.equals(this.getProcessExecutingProcessId())
				&& instanceId.equals(this.getProcessExecutingInstanceId()))
		{
			currentlyInstanceIsExecuted = true;
		}

		savedVariables = saveSimpleVariables(current);

		Object[] savedProcessExecutingVariables = saveProcessExecutingVariables(current);

		setProcessExecutingProcessExtraParameter(processExtraParameter);
		setProcessExecutingProcessId(processId);
		setProcessExecutingInstanceId(instanceId);
		setProcessExecutingIsOwnersInstance(isOwnersInstance);
		setProcessExecutingStateId(stateId);
		setProcessExecutingStateNr(stateNr);
		setProcessExecutingTransitionId(null);
		setProcessExecutingPresentationObjectId(null);

		// Passing executeErrorObject false plus both saved sets means the caller gets the code
		// back with the globals restored and nothing rendered.
		if (processId == null)
		{
			return executeError(Constants.LONG_ONE, "nie podano id procesu",
					errorProcessObject, processExtraParameter, processId,
					instanceId, stateNr, transitionId, nextStateId, false,
					false, savedVariables,
					currentlyInstanceIsExecuted ? null
							: savedProcessExecutingVariables);
		}
		setProcessExecutingProcessId(processId);

		tmpStr = this.getProcessName(processId);
		if (tmpStr == null)
		{
			return executeError(Constants.LONG_TWO, "błędne id procesu",
					errorProcessObject, processExtraParameter, processId,
					instanceId, stateNr, transitionId, nextStateId, false,
					false, savedVariables,
					currentlyInstanceIsExecuted ? null
							: savedProcessExecutingVariables);
		}
		errorProcessObject = this.getProcessErrorObject(processId);

		if (instanceId == null)
		{
			return executeError(Constants.LONG_THREE,
					"nie podano numeru instancji do wykonania",
					errorProcessObject, processExtraParameter, processId,
					instanceId, stateNr, transitionId, nextStateId, false,
					false, savedVariables,
					currentlyInstanceIsExecuted ? null
							: savedProcessExecutingVariables);
		}
		setProcessExecutingInstanceId(instanceId);
		
		// Same per-instance lock as executeProcess, so a step and a transition on one instance do
		// not run at once.
		Mutex classLock = this.instanceLocks.getLock(processId + "_" + instanceId);
		try {
		    synchronized(classLock){
		    	if (useDatabaseTransactions){
		    		sql.transactionStart();
		    		sql.transactionAdd(this.getDefaultConnector().getName());
		    	}
		    	
		    	try {
		    		
		    		
		    		Long stateObjectId = getProcessStateObject(processId);
		    		if (stateObjectId == null)
		    			return executeError(Long.valueOf(4L),
		    					"nie ustawiono obiektu stanu dla wykonywanego procesu (id procesu=" + processId	+ ")",
		    					errorProcessObject, processExtraParameter, processId, instanceId,
		    					stateNr, transitionId, nextStateId,
		    					useDatabaseTransactions, false, savedVariables,
		    					currentlyInstanceIsExecuted ? null: savedProcessExecutingVariables);

		    		current.setGlobalParam("ProcessExecutionStateNr", null);
		    		current.setGlobalParam("ProcessExecutionInstanceId", null);
		    		current.setGlobalParam("ProcessExecutionIsOwnersDocument", null);
		    		// The state object reports the current state exactly as in executeProcess.
		    		this.executePalioObject(stateObjectId, new Object[] { instanceId,processExtraParameter, null, null });
		    		stateNr = Proc.this.objToLong(current.getGlobalParam("ProcessExecutionStateNr"));
		    		if (stateNr == null)
		    			return executeError(Long.valueOf(5L),
		    					"obiekt stanu nie ustawił numeru stanu w zmiennej \"ProcessExecutionStateNr\"",
		    					errorProcessObject, processExtraParameter, processId, instanceId,
		    					stateNr, transitionId, nextStateId,
		    					useDatabaseTransactions, false, savedVariables,
		    					currentlyInstanceIsExecuted ? null: savedProcessExecutingVariables);

		    		setProcessExecutingStateNr(stateNr);
		    		Long tmpLong = objToLong(current.getGlobalParam("ProcessExecutionInstanceId"));
		    		if (tmpLong != null) 
		    			instanceId = tmpLong;
		    		setProcessExecutingInstanceId(instanceId);

		    		tmpStr = objToString(
		    				current.getGlobalParam("ProcessExecutionIsOwnersDocument"));
		    		isOwnersInstance = tmpStr != null	&& !"".equals(tmpStr);
		    		setProcessExecutingIsOwnersInstance(isOwnersInstance);

		    		stateId = getStateIdByNumber(processId, stateNr);
		    		if (stateId == null)
		    			return executeError(Long.valueOf(6L),
		    					"w procesie nie zdefiniowano numeru stanu, w jakim znajduje się instancja procesu (nr stanu "
		    					+ stateNr + ")", errorProcessObject,
		    					processExtraParameter, processId, instanceId, stateNr,
		    					transitionId, nextStateId, useDatabaseTransactions,
		    					false, savedVariables,
		    					currentlyInstanceIsExecuted ? null
		    							: savedProcessExecutingVariables);

		    		setProcessExecutingStateId(stateId);

		    		// Exact match on text_id within the current state; a transition of another
		    		// state with the same text_id is not found, giving code 103.
		    		transitionId = getTransitionIdByTextId(stateId, transitionTextId);
		    		if (transitionId == null)
		    			return executeError(Long.valueOf(103L),
		    					"błędne text_id przejścia (nr stanu "
		    					+ stateNr + ")", errorProcessObject,
		    					processExtraParameter, processId, instanceId, stateNr,
		    					transitionId, nextStateId, useDatabaseTransactions,
		    					false, savedVariables,
		    					currentlyInstanceIsExecuted ? null
		    							: savedProcessExecutingVariables);

		    		setProcessExecutingTransitionId(transitionId);

		    		boolean tmpBool;
		    		boolean transitionSuccessful = true;
		    		boolean stayInState;

		    		// Codes 100 and 101 mirror executeProcess.
		    		nextStateId = getTransitionNextStateId(transitionId);
		    		if (nextStateId == null)
		    			return executeError(Long.valueOf(100L),
		    					"nie określono stanu następnego dla przejścia (id przejścia="
		    					+ transitionId + ")", errorProcessObject,
		    					processExtraParameter, processId, instanceId, stateNr,
		    					transitionId, nextStateId, useDatabaseTransactions,
		    					false, savedVariables,
		    					currentlyInstanceIsExecuted ? null
		    							: savedProcessExecutingVariables);

		    		Long nextStateNr = getStateNumber(nextStateId);
		    		if (nextStateNr == null)
		    			return executeError(Long.valueOf(101L),
		    					"nie można ustalić numeru stanu nastepnego dla przejścia (id przejścia="
		    					+ transitionId + ")", errorProcessObject,
		    					processExtraParameter, processId, instanceId, stateNr,
		    					transitionId, nextStateId, useDatabaseTransactions,
		    					false, savedVariables,
		    					currentlyInstanceIsExecuted ? null
		    							: savedProcessExecutingVariables);

		    		// a null user skips the rights check
		    		tmpBool = true;
		    		if (userId_ != null && !isTransitionNotProtected(transitionId))		    		{
		    			if (isOwnersInstance)
		    				tmpBool = this.hasRightForTransitionOwner(userId_, transitionId);
		    			else
		    				tmpBool = this.hasRightForTransition(userId_, transitionId);
		    		}
		    		if (!tmpBool)
		    			return executeError(Long.valueOf(102L),
		    					"brak uprawnień do wykonania przejścia (id przejścia="	+ transitionId + ")",
		    					errorProcessObject, processExtraParameter, processId, instanceId,
		    					stateNr, transitionId, nextStateId, useDatabaseTransactions,
		    					false, savedVariables,
		    					currentlyInstanceIsExecuted ? null
		    							: savedProcessExecutingVariables);

		    		// Read for the on-transition object's globals only; this method never runs a
		    		// stay-in-state object.
		    		stayInState = isTransitionStayInState(transitionId);

		    		Long onTransitionObject = getTransitionOnTransitionObject(transitionId);
		    		// Same hook protocol as in executeProcess: the object can cancel the move, set
		    		// transition info and replace the instance id or owner flag.
		    		if (onTransitionObject != null){
		    			String objects_param = getTransitionObjectsParam(transitionId);
		    			String startingSubprocessesStateNumbers = getStateStartingSubprocessesStr(stateId);
		    			current.setGlobalParam("ProcessExecutionTransitionSuccessful",	transitionSuccessful ? "T" : null);
		    			current.setGlobalParam("ProcessExecutionTransitionInfo",	null);
		    			current.setGlobalParam("ProcessExecutionAfterTransitionAction",	stayInState ? "T" : null);

		    			current.setGlobalParam("ProcessExecutionInstanceId", null);

		    			current.setGlobalParam("ProcessExecutionIsOwnersDocument",	isOwnersInstance ? "T": null);

		    			this.executeObject(onTransitionObject, new Object[] {
		    					"on_transition_object", instanceId,
		    					processExtraParameter, stateNr,
		    					nextStateNr, objects_param, startingSubprocessesStateNumbers });

		    			tmpStr = objToString(
		    					current.getGlobalParam("ProcessExecutionTransitionSuccessful"));
		    			transitionSuccessful = tmpStr != null && !"".equals(tmpStr);
		    			transitionInfo = current.getGlobalParam("ProcessExecutionTransitionInfo");

		    			tmpStr = objToString(
		    					current.getGlobalParam("ProcessExecutionAfterTransitionAction"));
		    			stayInState = tmpStr != null && !"".equals(tmpStr);

		    			tmpLong = objToLong(
		    					current.getGlobalParam("ProcessExecutionInstanceId"));
		    			if (tmpLong != null) instanceId = tmpLong;
		    			setProcessExecutingInstanceId(instanceId);

		    			tmpStr = objToString(
		    					current.getGlobalParam("ProcessExecutionIsOwnersDocument"));
		    			isOwnersInstance = tmpStr != null && !"".equals(tmpStr);
		    			setProcessExecutingIsOwnersInstance(isOwnersInstance);
		    		}
		    		// On success the state object stores the move and the next state's init object
		    		// runs; a cancelled transition simply ends, still returning the success code.
		    		if (transitionSuccessful)
		    		{
		    			current.setGlobalParam("ProcessExecutionStateNr", null);
		    			current.setGlobalParam("ProcessExecutionInstanceId", null);
		    			current.setGlobalParam("ProcessExecutionIsOwnersDocument",	isOwnersInstance ? "T" : null);

		    			this.executePalioObject(stateObjectId, new Object[] {
		    					instanceId, processExtraParameter,
		    					nextStateNr, stateNr });

		    			tmpLong = objToLong(
		    					current.getGlobalParam("ProcessExecutionInstanceId"));
		    			if (tmpLong != null) instanceId = tmpLong;
		    			setProcessExecutingInstanceId(instanceId);

		    			tmpStr = objToString(
		    					current.getGlobalParam("ProcessExecutionIsOwnersDocument"));
		    			isOwnersInstance = tmpStr != null && !"".equals(tmpStr);
		    			setProcessExecutingIsOwnersInstance(isOwnersInstance);

		    			setProcessExecutingStateId(nextStateId);
		    			setProcessExecutingStateNr(nextStateNr);

		    			Long state_init_object = getStateInitObject(nextStateId);
		    			if (state_init_object != null)
		    			{
		    				current.setGlobalParam("ProcessExecutionInstanceId",	null);
		    				current.setGlobalParam("ProcessExecutionIsOwnersDocument",	isOwnersInstance ? "T" : null);

		    				this.executeObject(state_init_object, new Object[] {
		    						"state_init_object", instanceId,
		    						processExtraParameter, nextStateNr,
		    						transitionInfo, getStateInitParam(nextStateId),	stateNr });
		    				Long tmpLong1 = objToLong(
		    						current.getGlobalParam("ProcessExecutionInstanceId"));
		    				if (tmpLong1 != null) instanceId = tmpLong1;
		    				setProcessExecutingInstanceId(instanceId);

		    				tmpStr = objToString(
		    						current.getGlobalParam("ProcessExecutionIsOwnersDocument"));
		    				isOwnersInstance = tmpStr != null && !"".equals(tmpStr);
		    				setProcessExecutingIsOwnersInstance(isOwnersInstance);
		    			}
		    		}
		    		// As in executeProcess, internal globals are restored only when this was not a
		    		// nested call on the same instance.
		    		if (!currentlyInstanceIsExecuted){
		    			this.restoreSavedVariables(current,	savedProcessExecutingVariables);
		    		}

		    		this.restoreSavedVariables(current, savedVariables);

		    		
		    	}catch( CancelProcessExecutionException ex) {
		    		// Rolls back, then executeError rolls back again and runs the error object;
		    		// the finally block commits afterwards.
		    		if (useDatabaseTransactions) sql.rollback();
		    		return executeError(Long.valueOf(56L),
		    				"wystąpił wyjątek w trakcie wykonywania obiektu evvotix, id obiektu evvotix = "
		    				+ ex.getPalioObjectId(), errorProcessObject,
		    				processExtraParameter, processId, instanceId, stateNr, 
		    				transitionId, nextStateId, useDatabaseTransactions);

		    	}catch(Throwable th){
		    		// Stored on the request like in executeProcess and reported as code 57.
		    		if (useDatabaseTransactions) sql.rollback();
		    		current.setLastException(th);
		    		return executeError(Long.valueOf(57L),
		    				"wystąpił nieoczekiwany wyjątek w trakcie wykonania procesu",
		    				errorProcessObject, 	processExtraParameter, 
		    				processId, instanceId, stateNr, transitionId, 
		    				nextStateId, useDatabaseTransactions);
		    	} finally {
		    		if (useDatabaseTransactions){ 
		    			// Commits and stops the transaction on every exit of the inner try.
		    			sql.commit(); 
		    			sql.transactionStop(); 
		    		}
		    	}
		    }
		} finally {
		    this.instanceLocks.disposeLock(classLock);
		}	

		return Constants.LONG_ZERO;
	}
	
	
	public Long executeTransition(String transitionTextId_)
	throws PalioException
	{
		// For hook objects running during a step: process, instance and extra parameter come from
		// the internal globals, so the call counts as nested and the outer step's state is left as
		// updated.
		return executeTransition(
				this.getProcessExecutingProcessId(), 
				this.getProcessExecutingInstanceId(), 
				this.getProcessExecutingProcessExtraParameter(), transitionTextId_ );
	}
	
	public Long moveInstanceToState(Long processId_, Long instanceId_,
									String processExtraParameter_, Long nextStateNr_)
	throws PalioException
	{
		// Runs without database transactions.
		return moveInstanceToState(processId_, instanceId_, 
								   processExtraParameter_, nextStateNr_,
								   Boolean.valueOf(false));
	}		
	
	/**
	 * Moves an instance straight to the state numbered nextStateNr_ without choosing a transition:
	 * no rights check, no on-transition object and no presentation. The state object is asked for
	 * the current state, then called with the next and current numbers, and the next state's init
	 * object runs with null transition info. Error handling follows executeTransition.
	 */
	public Long moveInstanceToState(Long processId_, Long instanceId_, String processExtraParameter_, Long nextStateNr_, Boolean useDatabaseTransactions_) 
	throws PalioException{
		Current current = Instance.getCurrent();
		Sql sql = (Sql) Instance.getCurrent().getInstance().getModuleManager().getModule("sql");
		
		boolean useDatabaseTransactions = false;
		
		Object[] savedVariables;
		
		if (useDatabaseTransactions_ != null) 
			useDatabaseTransactions = useDatabaseTransactions_;
		
		String processExtraParameter = processExtraParameter_;
		Long processId = processId_;
		Long errorProcessObject = null;
		Long instanceId = instanceId_;
		Long stateNr = null;
		Long next_state_id = null;
		Long nextStateNr = nextStateNr_;
		Long stateId = null;
		boolean isOwnerDocument = false;
		boolean currentlyInstanceIsExecuted = false;
		
		// Same nesting check as executeTransition.
		if ((processId != null) && (instanceId != null) &&
			(processId.equals(getProcessExecutingProcessId())) &&
			(instanceId.equals(getProcessExecutingInstanceId()))) {
			
			currentlyInstanceIsExecuted = true;
		}
		
		savedVariables = saveSimpleVariables(current);
		
		Object[] savedProcessExecutingVariables = saveProcessExecutingVariables(current);

		setProcessExecutingProcessExtraParameter(processExtraParameter);
		setProcessExecutingProcessId(processId);
		setProcessExecutingInstanceId(instanceId);
		setProcessExecutingIsOwnersInstance(isOwnerDocument);
		setProcessExecutingStateId(stateId);
		setProcessExecutingStateNr(stateNr);
		setProcessExecutingTransitionId(null);
		setProcessExecutingPresentationObjectId(null);

		// Codes 1, 2 and 3 are reported before the lock is taken, with globals restored and no
		// error object run.
		if (processId == null) {
			return executeError(Constants.LONG_ONE, "nie podano id procesu", errorProcessObject, processExtraParameter,
					processId, instanceId, stateNr, null, next_state_id, false, false, savedVariables,
					currentlyInstanceIsExecuted ? null : savedProcessExecutingVariables);
		}
		setProcessExecutingProcessId(processId);

		String tmpStr = getProcessName(processId);
		if (tmpStr == null) {
			return executeError(Constants.LONG_TWO, "błędne id procesu", errorProcessObject, processExtraParameter,
								processId, instanceId, stateNr, null, next_state_id, false, false, savedVariables,
								currentlyInstanceIsExecuted ? null: savedProcessExecutingVariables);
		}

		errorProcessObject = getProcessErrorObject(processId);

		if (instanceId == null) {
			return executeError(Constants.LONG_THREE,"nie podano numeru instancji do wykonania",
								errorProcessObject, processExtraParameter,
								processId, instanceId, stateNr, null, next_state_id, false, false, savedVariables,
								currentlyInstanceIsExecuted ? null: savedProcessExecutingVariables);
		}
		setProcessExecutingInstanceId(instanceId);
			
		Mutex classLock = this.instanceLocks.getLock(processId + "_" + instanceId);
		try {
		    synchronized(classLock) 
		    {
		    	if (useDatabaseTransactions){
		    		sql.transactionStart();
		    		sql.transactionAdd(this.getDefaultConnector().getName());
				
		    	}
		    	
				try {
					// Code 4 when the process has no state object.
					Long state_object_id = getProcessStateObject(processId);
					if (state_object_id == null) {
						return executeError(Long.valueOf(4L), "nie ustawiono obiektu stanu dla wykonywanego procesu (id procesu="+ processId + ")",errorProcessObject, processExtraParameter, processId, instanceId, stateNr, null, next_state_id,useDatabaseTransactions, false, savedVariables,currentlyInstanceIsExecuted ? null   : savedProcessExecutingVariables);
					}
					
					current.setGlobalParam("ProcessExecutionStateNr", null);
					current.setGlobalParam("ProcessExecutionInstanceId", null);
					current.setGlobalParam("ProcessExecutionIsOwnersDocument", null);
					
					// The read call with two trailing nulls, as in the other entry points.
					this.executePalioObject( state_object_id, new Object[] { instanceId, processExtraParameter, null, null });
					stateNr = Proc.this.objToLong(current.getGlobalParam("ProcessExecutionStateNr"));
					if (stateNr == null) {
						return executeError(Long.valueOf(5L),"obiekt stanu nie ustawił numeru stanu w zmiennej \"ProcessExecutionStateNr\"",errorProcessObject, processExtraParameter, processId, instanceId, stateNr, null, next_state_id, useDatabaseTransactions, false, savedVariables,currentlyInstanceIsExecuted ? null: savedProcessExecutingVariables);
					}
					setProcessExecutingStateNr(stateNr);
					tmpStr = objToString(current.getGlobalParam("ProcessExecutionIsOwnersDocument"));
					isOwnerDocument = tmpStr != null && !"".equals(tmpStr);
					setProcessExecutingIsOwnersInstance(isOwnerDocument);
				
					Long tmpLong = objToLong(current.getGlobalParam("ProcessExecutionInstanceId"));
					if (tmpLong != null) 
						instanceId = tmpLong;
					setProcessExecutingInstanceId(instanceId);
					
					stateId = getStateIdByNumber(processId, stateNr);
					if (stateId == null) {
						return executeError(Long.valueOf(6L),"w procesie nie zdefiniowano numeru stanu, w jakim znajduje się instancja procesu (nr stanu "+ stateNr + ")",
											errorProcessObject, processExtraParameter,
											processId, instanceId, stateNr,	null, next_state_id, useDatabaseTransactions,
											false, savedVariables, currentlyInstanceIsExecuted ? null : savedProcessExecutingVariables);
					}

					setProcessExecutingStateId(stateId);
					// The target state must exist in the same process, or code 107 follows; any
					// number defined there is accepted.
					next_state_id = getStateIdByNumber(processId, nextStateNr);
					if (next_state_id == null) {
						return executeError(Long.valueOf(107L), "nieprawidłowy numer stanu następnego", errorProcessObject,processExtraParameter, processId, instanceId, stateNr, null, next_state_id, useDatabaseTransactions, false, savedVariables,currentlyInstanceIsExecuted ? null: savedProcessExecutingVariables);
					}
	
					current.setGlobalParam("ProcessExecutionStateNr", null);
					current.setGlobalParam("ProcessExecutionInstanceId", null);
					current.setGlobalParam("ProcessExecutionIsOwnersDocument", isOwnerDocument ? "T" : null);

					// Stores the move through the state object, passing the next and then the
					// current state number.
					this.executePalioObject(state_object_id, new Object[] {
							instanceId, processExtraParameter, nextStateNr, stateNr });
					tmpLong = objToLong(current.getGlobalParam("ProcessExecutionInstanceId"));
					if (tmpLong != null)
						instanceId = tmpLong;
					setProcessExecutingInstanceId(instanceId);
					
					tmpStr = objToString(current.getGlobalParam("ProcessExecutionIsOwnersDocument"));
					isOwnerDocument = tmpStr != null && !"".equals(tmpStr);
					setProcessExecutingIsOwnersInstance(isOwnerDocument);

					// Internal state globals move to the target before its init object runs.
					setProcessExecutingStateId(next_state_id);
					setProcessExecutingStateNr(nextStateNr);

					Long state_init_object = getStateInitObject(next_state_id);
					if (state_init_object != null) {
						current.setGlobalParam("ProcessExecutionInstanceId", null);
						current.setGlobalParam("ProcessExecutionIsOwnersDocument", isOwnerDocument ? "T": null);
	
						// Transition info is null here because no transition ran; the previous
						// state number comes last.
						this.executeObject(state_init_object, new Object[] {
								"state_init_object", instanceId,processExtraParameter, nextStateNr, null,
								getStateInitParam(next_state_id), stateNr });
	
						tmpLong = objToLong(current.getGlobalParam("ProcessExecutionInstanceId"));
						if (tmpLong != null) instanceId = tmpLong;
						setProcessExecutingInstanceId(instanceId);
						tmpStr = objToString(current.getGlobalParam("ProcessExecutionIsOwnersDocument"));
						isOwnerDocument = tmpStr != null && !"".equals(tmpStr);
						setProcessExecutingIsOwnersInstance(isOwnerDocument);
					}
					
			
					// Restores the internal globals only for a call that is not nested on the
					// executing instance.
					if (!currentlyInstanceIsExecuted){
						this.restoreSavedVariables(current,	savedProcessExecutingVariables);
					}
	
					this.restoreSavedVariables(current, savedVariables);
				} catch (CancelProcessExecutionException ex) {
					// Same double rollback and error object path as the other entry points.
					if (useDatabaseTransactions) sql.rollback();
					return executeError(Long.valueOf(56L), "wystąpił wyjątek w trakcie wykonywania obiektu evvotix, id obiektu evvotix = "+ ex.getPalioObjectId(), errorProcessObject,processExtraParameter, processId, instanceId, stateNr, null, next_state_id, useDatabaseTransactions);
	
				}catch(Throwable th){
					if (useDatabaseTransactions) sql.rollback();
			
					current.setLastException(th);
					return executeError(Long.valueOf(57L),"wystąpił nieoczekiwany wyjątek w trakcie wykonania procesu",errorProcessObject, 				processExtraParameter, 
										processId, instanceId, stateNr,null, next_state_id, useDatabaseTransactions);
				} finally {
					if (useDatabaseTransactions){ 
						sql.commit();
						sql.transactionStop(); 
					}
				}
		    }
		} finally {
		    // Hands the lock back on every exit.
		    this.instanceLocks.disposeLock(classLock);
		}	
			
		return Constants.LONG_ZERO;
	}
	
	public Long moveInstanceToState(Long state_nr_)
		throws PalioException
	{
		// Moves the instance being executed, taken from the internal globals, like the
		// one-argument executeTransition.
		return moveInstanceToState( 
				this.getProcessExecutingProcessId(), 
				this.getProcessExecutingInstanceId(), 
				this.getProcessExecutingProcessExtraParameter(), 
				state_nr_);
	}	

	// displayType: 1 - run palio code per transition, 2 - submit buttons, 3 - select options
	protected Long displayTransitions (long displayType, PalioCode palioCode, String buttonsCssStyle, String buttonsSeparatorTheSame, String selectedOption, String transitionTextId) throws PalioException{
		Logger logger = getDefaultDebugLogger();
		Current current = Instance.getCurrent();
		String buttonsSeparator = buttonsSeparatorTheSame;
		Long presentationObjectId = getProcessExecutingPresentationObjectId();
		Long processId;
		Long instanceId;
		Long errorObjectId;
		String processExtraParameter;
		Long stateNr;
		Long stateId;
		
		Iterator i;
		String tmpStr;
		boolean tmpBool;
		boolean isOwnersInstance;
		
		// 200 outside a presentation object; the internal id is set only around the presentation
		// call in executeProcess.
		if( presentationObjectId == null) {
			return 200L;
		}
		processId = getProcessExecutingProcessId();
		if (processId == null) {
			return 201L;
		}
		instanceId = getProcessExecutingInstanceId();
		if (instanceId == null){
			return 202L;
		}
		// Read so that exceptions below can be reported to the process's error object.
		errorObjectId = getProcessErrorObject(processId);
		processExtraParameter=getProcessExecutingProcessExtraParameter();
		stateNr = getProcessExecutingStateNr();
		stateId = getProcessExecutingStateId();
		isOwnersInstance = getProcessExecutingIsOwnersInstance();
		
		// 206 when no transition with this text_id leaves the current state; hidden transitions
		// still pass this check but are skipped by the query below.
		if( transitionTextId != null ){
			Long tmpLong = getTransitionIdByTextId(stateId, transitionTextId);
			if( tmpLong == null )
				return 206L;
		}
			
		
		
		// The CSS value is placed in the class attribute as given, without escaping.
		String buttonClass = "";
		if( buttonsCssStyle != null && !"".equals(buttonsCssStyle))
				buttonClass = "class=\"" + buttonsCssStyle + "\"";

		if( buttonsSeparator == null)
				buttonsSeparator = "";
		
		try {
			// The starting-subprocess string is read once and passed to every condition object.
			String startingSubprocessesStateNumbers = getStateStartingSubprocessesStr(stateId);
			if (transitionTextId == null){
				// Both queries skip transitions marked dont_display and return id, name,
				// not_protected, next state number and objects_param in display order.
				i = getDefaultConnector().read(
						"select t.id, t.name, t.not_protected, (select state_nr from j_states where id=t.next_state_id), t.objects_param "
								+ "from j_transitions t where t.state_id=? and t.dont_display is null order by t.display_order asc, t.id asc", new Object[] { stateId })
						.iterator();
			}else{
				i = getDefaultConnector().read(
						"select t.id, t.name, t.not_protected, (select state_nr from j_states where id=t.next_state_id), t.objects_param "
								+ "from j_transitions t where t.state_id=? and t.dont_display is null and t.text_id=? order by t.display_order asc, t.id asc", new Object[] { stateId, transitionTextId })
						.iterator();
			}
			while (i.hasNext()) {
				Object row[] = (Object[]) i.next();
				tmpBool = true;
				Long transitionId = objToLong(row[0]);
				// A null not_protected means protected, so the current user needs a right, from
				// the owner table for owner instances; transitions without one are skipped
				// silently.
				if (row[2] == null){
					if (isOwnersInstance) tmpBool = hasRightForTransitionOwner(
							((User)instance.getModule("user")).userID(),
							transitionId);
					else tmpBool = hasRightForTransition(
							((User)instance.getModule("user")).userID(),
							transitionId);
				}
				if (!tmpBool) continue;
				Long condition_object = getTransitionConditionObject(transitionId);
				// The global is preset to "Y" so a transition without a condition object is shown,
				// and a condition object hides the transition by clearing it.
				current.setGlobalParam("ProcessExecutionTransitionPossible", "Y");
				if (condition_object != null) {
					executeObject(condition_object, new Object[] {
							"condition_object", instanceId,processExtraParameter, stateNr,
							objToLong(row[3]), objToString(row[4]), startingSubprocessesStateNumbers });
				}
	
				tmpStr = objToString(current.getGlobalParam("ProcessExecutionTransitionPossible"));
				if (tmpStr != null && !"".equals(tmpStr)) {
					// Type 1 exposes the transition's id and name as globals and runs the caller's
					// palio code once per transition.
					if (displayType == 1)
					{
						current.setGlobalParam("ProcessExecutionTransitionId", transitionId);
						current.setGlobalParam("ProcessExecutionTransitionName", objToString(row[1]));
	
						PalioCompiler.execute(palioCode.code);
					}
					
					
					if (displayType == 2)
					{
						// For transition 31 named "Send" with style "btn" this prints <input
						// type="submit" name="_ActionTransition31" value="Send" class="btn">
						// followed by the separator, the name executeProcess looks for.
						Instance.getCurrent().getWriter().print(
								new StringBuffer(
									"<input type=\"submit\" name=\"_ActionTransition")
										.append(transitionId)
										.append("\" value=\"")
										.append(escapeHtml(objToString(row[1])))
										.append("\" ")
										.append(buttonClass)
										.append(">")
										.append(buttonsSeparator).toString());
					}
					

					if (displayType == 3){
							// Prints <option value="31" selected>Send</option> when selectedOption
							// is "31"; executeProcess matches the posted value through the
							// _ActionTransition global.
							Instance.getCurrent().getWriter().print(
							new StringBuffer(
							"<option value=\"")
							.append(transitionId)
							.append("\" ")
							.append(transitionId.toString().equals(selectedOption) ? "selected" : "")
							.append(">")
							.append(escapeHtml(objToString(row[1])))
							.append("</option>").toString());
					}
				}
			}
		} catch (CancelProcessExecutionException ex) {
			// No rollback and no restoring here; the error object is run with null transition and
			// next state.
			logger.info("CancelProcessExecutionException ex: "
					+ ex.getMessage());
			return executeError(Long.valueOf(56L),
							"wystąpił wyjątek w trakcie wykonywania obiektu evvotix, id obiektu evvotix = "
							+ ex.getPalioObjectId(), errorObjectId,
							processExtraParameter, processId, instanceId, stateNr,
							null, null, false);

		}catch(Throwable th){
			logger.info("Throwable th: " + th.getMessage());
			current.setLastException(th);
			return executeError(Long.valueOf(57L),
							"wystąpił nieoczekiwany wyjątek w trakcie wykonania procesu",
							errorObjectId, processExtraParameter, processId,
							instanceId, stateNr, null, null, false);
		}
		// Null marks success, unlike the execution methods.
		return null;
	}

	/**
	 * Escapes the five HTML-special characters, so a name like a<b & 'c' becomes a&lt;b &amp;
	 * &#39;c&#39;; other characters pass through and null stays null.
	 */
	private static String escapeHtml (String text){
		if (text == null) return null;
		// Initial capacity leaves room for a few escapes beyond the original length.
		StringBuffer out = new StringBuffer(text.length() + 16);
		for (int i = 0; i < text.length(); i++){
			char c = text.charAt(i);
			switch (c){
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	public Long displayTransitions (PalioCode palioCode) throws PalioException{
		// Type 1: runs palioCode once per visible transition.
		return displayTransitions(1, palioCode, null, null, null, null);
	}
	
	public Long displayTransitionsButtons(String buttonsCssStyle, String buttonsSeparator)throws PalioException{
		// Type 2: submit buttons with a class and a separator after each.
		return displayTransitions(2, null, buttonsCssStyle, buttonsSeparator, null, null);
	}

	public Long displayTransitionsButtons(String buttonsCssStyle) throws PalioException{
		return displayTransitions(2, null, buttonsCssStyle, null, null, null);
	}

	public Long displayTransitionsButtons() throws PalioException{
		return displayTransitions(2, null, null, null, null, null);
	}
	
	public Long displayTransitionsOptions(String selectedOption) throws PalioException{
		// Type 3: option elements, marking the one whose id text equals selectedOption.
		return displayTransitions(3, null, null, null, selectedOption, null);
	}
	
	public Long displayTransitionsOptions() throws PalioException{
		return displayTransitions(3, null, null, null, null, null);
	}

	
	
	public Long displayTransition (String transitionTextId, PalioCode palioCode) throws PalioException{
		// Each single-transition variant returns 206 for a null text id instead of rendering every
		// transition.
		if( transitionTextId != null)
			return displayTransitions(1, palioCode, null, null, null, transitionTextId);
		else return 206L;
	}
	public Long displayTransitionButton( String transitionTextId, String buttonsCssStyle)
	throws PalioException{
		if( transitionTextId != null)
			return displayTransitions(2, null, buttonsCssStyle, null, null, transitionTextId);
		else return 206L;
	}
	public Long displayTransitionButton( String transitionTextId)
	throws PalioException{
		if( transitionTextId != null)
			return displayTransitions(2, null, null, null, null, transitionTextId);
		else return 206L;
	}
	
	/**
	 * Writes hidden ProcessExecutionInstanceId and ProcessExecutionProcessId fields during
	 * presentation, so a posted form carries them into the globals that executeProcess reads to
	 * override its arguments. Outside a presentation object it writes nothing.
	 */
	public void displayHiddenFields(){
		Long presentationObjectId = getProcessExecutingPresentationObjectId();
		if (presentationObjectId == null) { return; }
		Instance.getCurrent().getWriter().print(
				new StringBuffer("<input type=\"hidden\" name=\"ProcessExecutionInstanceId\" value=\"")
					.append(getProcessExecutingInstanceId()).append("\">")
							.append("<input type=\"hidden\" name=\"ProcessExecutionProcessId\" value=\"")
							.append(getProcessExecutingProcessId()).append("\">").toString());
	}

	/**
	 * Captures the public ProcessExecution* globals plus the internal extra parameter and
	 * presentation object id as {name, value} pairs, for restoreSavedVariables to write back after
	 * a step. Because those two internal names are in this set, they are restored even when the
	 * other internal ones are not.
	 */
	protected Object[] saveSimpleVariables (Current current){
		Object[] ret = { new Object[] { "ProcessExecutionProcessId",current.getGlobalParam("ProcessExecutionProcessId") },
				new Object[] { "ProcessExecutionProcessExtraParameter",current.getGlobalParam("ProcessExecutionProcessExtraParameter") },
				new Object[] { "ProcessExecutionInstanceId",current.getGlobalParam("ProcessExecutionInstanceId") },
				new Object[] { "ProcessExecutionStateNr",current.getGlobalParam("ProcessExecutionStateNr") },
				new Object[] { "ProcessExecutionIsOwnersDocument",current.getGlobalParam("ProcessExecutionIsOwnersDocument") },
				new Object[] { "ProcessExecutionTransitionSuccessful",current.getGlobalParam("ProcessExecutionTransitionSuccessful") },
				new Object[] { "ProcessExecutionAfterTransitionAction",current.getGlobalParam("ProcessExecutionAfterTransitionActionNr") },
				new Object[] { "ProcessExecutionTransitionInfo",current.getGlobalParam("ProcessExecutionTransitionInfo") },
				new Object[] { "ProcessExecutionSubprocessesFinished",current.getGlobalParam("ProcessExecutionSubprocessesFinished") },
				new Object[] {	"ProcessExecutionPresentationObjectId_internal_fsdlf2n32lknf",current.getGlobalParam("ProcessExecutionPresentationObjectId_internal_fsdlf2n32lknf") },
				new Object[] { "ProcessExecutionProcessExtraParam" +	"eter_internal_fsdlf2n32lknf",	current.getGlobalParam("ProcessExecutionProcessExtraParam" +	"eter_internal_fsdlf2n32lknf") } };
		return ret;
	}

	/**
	 * Captures the internal globals that describe the executing step: process, instance, owner
	 * flag, state id, state number and transition. The execution methods restore them only for
	 * calls that are not nested on the same instance.
	 */
	protected Object[] saveProcessExecutingVariables (Current current)
	{
		Object[] ret = {
				new Object[] { "ProcessExecutionProcessId_internal_fsdlf2n32lknf",
						current.getGlobalParam("ProcessExecutionProcessId_internal_fsdlf2n32lknf") },
				new Object[] { "ProcessExecutionInstanceId_internal_fsdlf2n32lknf",
						current.getGlobalParam("ProcessExecutionInstanceId_internal_fsdlf2n32lknf") },
				new Object[] { "ProcessExecutionIsOwnersInstance_internal_fsdlf2n32lknf",
						current.getGlobalParam("ProcessExecutionIsOwnersInstance_internal_fsdlf2n32lknf") },
				new Object[] { "ProcessExecutionStateId_internal_fsdlf2n32lknf",
						current.getGlobalParam("ProcessExecutionStateId_internal_fsdlf2n32lknf") },
				new Object[] { "ProcessExecutionStateNr_internal_fsdlf2n32lknf",
						current.getGlobalParam("ProcessExecutionStateNr_internal_fsdlf2n32lknf") },
				new Object[] { "ProcessExecutionTransitionId_internal_fsdlf2n32lknf",
						current.getGlobalParam("ProcessExecutionTransitionId_internal_fsdlf2n32lknf") } };
		return ret;
	}

	/**
	 * The extra parameter of the executing step, set from the entry point's argument.
	 */
	protected String getProcessExecutingProcessExtraParameter(){
		return objToString(Instance.getCurrent().getGlobalParam("ProcessExecutionProcessExtraParameter_internal_fsdlf2n32lknf"));
	}

	protected void setProcessExecutingProcessExtraParameter(String extraParameter){
		Instance.getCurrent().setGlobalParam("ProcessExecutionProcessExtraParameter_internal_fsdlf2n32lknf", extraParameter);
	}

	/**
	 * Non-null only while executeProcess runs a presentation object.
	 */
	protected Long getProcessExecutingPresentationObjectId(){
		return objToLong(Instance.getCurrent().getGlobalParam("ProcessExecutionPresentationObjectId_internal_fsdlf2n32lknf"));
	}

	protected void setProcessExecutingPresentationObjectId(Long presentationObjectId){
		Instance.getCurrent().setGlobalParam("ProcessExecutionPresentationObjectId_internal_fsdlf2n32lknf", presentationObjectId);
	}

	/**
	 * TRUE when either the internal process id or the public ProcessExecutionProcessId global is
	 * set, so a request with a posted process id counts as executing before any step runs.
	 */
	public Boolean isProcessExecuting (){
		Current current = Instance.getCurrent();
		Long tmpLong = objToLong(current.getGlobalParam("ProcessExecutionProcessId_internal_fsdlf2n32lknf"));
		Long tmpLong1 = objToLong(current.getGlobalParam("ProcessExecutionProcessId"));
		if (tmpLong == null && tmpLong1 == null) return Boolean.FALSE;
		return Boolean.TRUE;
	}

	
	/**
	 * The internal id wins; otherwise the public global, such as one posted from
	 * displayHiddenFields, is used.
	 */
	public Long getProcessExecutingProcessId(){
		Long tmpLong = objToLong(Instance.getCurrent().getGlobalParam("ProcessExecutionProcessId_internal_fsdlf2n32lknf"));
		if (tmpLong != null) return tmpLong;
		return  objToLong(Instance.getCurrent().getGlobalParam("ProcessExecutionProcessId"));
	}

	protected void setProcessExecutingProcessId (Long processId){
		Instance.getCurrent().setGlobalParam("ProcessExecutionProcessId_internal_fsdlf2n32lknf", processId);
	}

	/**
	 * Same fallback from the internal to the public global as the process id.
	 */
	public Long getProcessExecutingInstanceId (){
		Long tmpLong = objToLong(Instance.getCurrent().getGlobalParam("ProcessExecutionInstanceId_internal_fsdlf2n32lknf"));
		if (tmpLong != null) return tmpLong;
		return 	objToLong(Instance.getCurrent().getGlobalParam("ProcessExecutionInstanceId"));
	}

	protected void setProcessExecutingInstanceId (Long instanceId){
		Instance.getCurrent().setGlobalParam("ProcessExecutionInstanceId_internal_fsdlf2n32lknf", instanceId);
	}

	/**
	 * Any non-null value counts as TRUE; the setter stores "Y" or null.
	 */
	public Boolean getProcessExecutingIsOwnersInstance (){
		String tmpStr = objToString(Instance.getCurrent().getGlobalParam("ProcessExecutionIsOwnersInstance_internal_fsdlf2n32lknf"));
		if (tmpStr != null) return Boolean.TRUE;
		return Boolean.FALSE;
	}

	protected void setProcessExecutingIsOwnersInstance (boolean is_owner){
		Instance.getCurrent().setGlobalParam("ProcessExecutionIsOwnersInstance_internal_fsdlf2n32lknf", is_owner ? "Y" : null);
	}

	/**
	 * Unlike process and instance ids, the state id has no public fallback and is null outside a
	 * step.
	 */
	public Long getProcessExecutingStateId() {
		return objToLong(Instance.getCurrent().getGlobalParam("ProcessExecutionStateId_internal_fsdlf2n32lknf"));
	}

	protected void setProcessExecutingStateId (Long stateId){
		Instance.getCurrent().setGlobalParam("ProcessExecutionStateId_internal_fsdlf2n32lknf", stateId);
	}

	public Long getProcessExecutingStateNr (){
		return objToLong(Instance.getCurrent().getGlobalParam("ProcessExecutionStateNr_internal_fsdlf2n32lknf"));
	}

	protected void setProcessExecutingStateNr (Long stateNumber){
		Instance.getCurrent().setGlobalParam("ProcessExecutionStateNr_internal_fsdlf2n32lknf", stateNumber);
	}

	public Long getProcessExecutingTransitionId (){
		return objToLong(Instance.getCurrent().getGlobalParam("ProcessExecutionTransitionId_internal_fsdlf2n32lknf"));
	}

	protected void setProcessExecutingTransitionId (Long transitionId){
		Instance.getCurrent().setGlobalParam("ProcessExecutionTransitionId_internal_fsdlf2n32lknf", transitionId);
	}

	/**
	 * Maps the codes returned by the execution and display methods to Polish text; null maps to
	 * the same text as code 0, and unmapped codes give a generic text. The switch works on
	 * intValue, so only codes within int range map as listed.
	 */
	public String getErrorName (Long errorCode){
		if (errorCode == null) return "wykonanie poprawne";
		switch (errorCode.intValue()){
		case 0: return "wykonanie poprawne";

		case 1: return "nie podano id procesu";

		case 2: return "błędne id procesu";

		case 3: return "nie podano id instancji do wykonania";

		case 4: return "nie ustawiono obiektu stanu dla wykonywanego procesu";


		case 5: return "obiekt stanu nie ustawił numeru stanu w zmiennej \"ProcessExecutionStateNr\"";

		case 6: return "w procesie nie zdefiniowano numeru stanu, w jakim znajduje się instancja procesu";

		case 50: return "obiekt stanu nie ustawił numeru stanu w zmiennej \"ProcessExecutionStateNr\"";

		case 51: return "w procesie nie zdefiniowano numeru stanu, w jakim znajduje się instancja procesu";

		case 52: return "nie określono obiektu wyświetlającego dla stanu";

		case 53: return "brak uprawnień do wyświetlenia stanu";

		case 54: return "nie określono obiektu pozostania w stanie";

		case 55: return "nie określono obiektu oczekiwania na zakończenie podprocesów dla stanu";

		case 56: return "wystąpił wyjątek w trakcie wykonywania obiektu evvotix";

		case 57: return "wystąpił nieoczekiwany wyjątek w trakcie wykonania procesu";

		case 100: return "nie określono stanu następnego dla przejścia";

		case 101: return "nie można ustalić numeru stanu nastepnego dla przejścia";

		case 102: return "brak uprawnień do wykonania przejścia";

		case 103: return "błędne text_id przejścia";

		// Codes 104 to 106, 108, 109 and 203 to 205 map to the same placeholder text and are not
		// returned by any method here.
		case 104: return "zarezerwowany";

		case 105: return "zarezerwowany";

		case 106: return "zarezerwowany";

		case 107: return "nieprawidłowy numer stanu następnego";

		case 108: return "zarezerwowany";

		case 109: return "zarezerwowany";

		case 200: return "wywołanie wyświetlania przejść poza obiektem presentation_object";

		case 201: return "nie można ustalić id procesu";

		case 202: return "nie można ustalić id instancji";

		case 203: return "zarezerwowany";

		case 204: return "zarezerwowany";

		case 205: return "zarezerwowany";

		case 206: return "błędne text_id przejścia";
		
		default: return "nieznany kod błędu";
		}
	}

	// "name=value;name=value" pairs are set as global params; empty values become null
	public void parseObjectParams (String paramString){
		// Example: "a=1; b = 2 ;a=3;c=" sets c to null, a to "3", b to "2", then a to "1", so the
		// first occurrence of a duplicate name wins.
		Current current = Instance.getCurrent();
		if (paramString != null){
			String params[] = paramString.split(";");
			// Walking from the end is what makes earlier pairs overwrite later ones with the same
			// name.
			for (int i = params.length-1; i >= 0; i--){
				// Splitting on every '=' keeps only the text before the second one, so "x=1=2"
				// sets x to "1"; a part without '=', like "flag", sets flag to null.
				String param[] = params[i].split("=");
				if (param.length >= 1){
					String paramValue;
					if (param.length >= 2) paramValue = param[1]; else paramValue = null;
						// Names are trimmed, and an empty name, as in ";;" or "=5", is skipped.
						if (param[0] != null) param[0] = param[0].trim();
						if (param[0] != null && !"".equals(param[0])){
							if (paramValue != null) paramValue = paramValue.trim();
								// An empty or blank value is stored as null, not as an empty
								// string.
								if ("".equals(paramValue)) paramValue = null;
									current.setGlobalParam(param[0], paramValue);
							}
				}
			}
		}
	}

	/**
	 * Loads the process-engine interface from resources next to html.run: control.txt lists tree
	 * types, objects and pages, and each is inserted or updated by id in p_tree_types, p_objects
	 * and p_pages with its code set to the id text. Object lines may name a resource whose text
	 * becomes the object's tag. Returns "no control.txt" when the control file is absent, the "no
	 * file" text followed by each missing or unreadable resource name, or "ok"; the admin caches
	 * for tree types, objects and pages are cleared afterwards.
	 */
	public String createOrReplaceHtmlInterface () throws PalioException{

		SQLConnectable con = getDefaultConnector();
		StringBuffer functonResultFileErrors = new StringBuffer("no file");
		boolean functonResultFileErrorsReached = false;
		try {
			// Resolved relative to the html.run class, so the resources must be on the classpath
			// under its package.
			InputStream istr = html.run.class.getResourceAsStream("resources/process_engine/control.txt");
			if (istr == null) return "no control.txt";
			// Control and object files are read as ISO-8859-2.
			BufferedReader controlReader = new BufferedReader(new InputStreamReader(istr, "iso-8859-2"));
			String ln;
			while( (ln = controlReader.readLine()) != null ){
				// Java's split drops trailing empty fields, so "tree_type;5;;" yields only two
				// fields and the line is ignored by the length checks.
				String params[] = ln.split("[;]");
				if (params.length > 0 && params[0] != null){
					// Format tree_type;id;parentId;name. For "tree_type;5;;Main" the parent is
					// empty, so type 5 is stored without a parent. A non-numeric id throws
					// NumberFormatException out of the method.
					if ("tree_type".equals(params[0]) && params.length >= 4){
						Long tmpId = objToLong(con.readLine("select id from p_tree_types where id=?", new Object[] { new Long(params[1]) }));
						if (tmpId == null){
							if (params[2] == null || "".equals(params[2])){
								con.write("insert into p_tree_types(id, parent_id, name,code) values (?, null ,?,?)", new Object[] {new Long(params[1]),params[3],params[1]});
							}
							else{
								con.write("insert into p_tree_types(id, parent_id, name,code) values (?,?,?,?)",
										new Object[] {new Long(params[1]),new Long(params[2]),params[3],params[1]});
							}
						}else{
							if (params[2] == null || "".equals(params[2])){
								con.write("update p_tree_types set name=?, code=? where id=?",new Object[] {params[3],params[1],new Long(params[1])});
							}
							else{
								con.write("update p_tree_types set parent_id=?, name=?,code=? where id=?",new Object[] {new Long(params[2]),params[3],params[1],new Long(params[1])});
							}
						}
						// Each record is committed on its own, so records before a failing line
						// stay stored.
						con.commit();
					}
					// Format object;id;treeTypeId;file;name. For "object;7;3;;Form" no file is
					// loaded and only the row is upserted.
					if ("object".equals(params[0]) && params.length >= 5){
						Long tmpId = objToLong(con.readLine("select id from p_objects where id=?",  new Object[] { new Long(params[1]) }));
						if (tmpId == null){
							con.write("insert into p_objects(id, p_tree_type_id, name,code) values (?,?,?,?)",new Object[] {new Long(params[1]),new Long(params[2]),params[4],params[1]});
						}else{
							con.write("update p_objects set p_tree_type_id=?, name=?,code=? where id=?",new Object[] {new Long(params[2]),params[4],params[1],new Long(params[1])});
						}
						con.commit();
						// A named file replaces the object's tag with the file's lines, each
						// followed by "\n".
						if (params[3] != null && !"".equals(params[3])){
							StringBuffer buf;
							try {
								buf = new StringBuffer(8192 * 4);
								// The resource is looked up under resources/process_engine/ with
								// the name from the control line.
								istr = html.run.class.getResourceAsStream("resources/process_engine/" + params[3]);
								if (istr != null){
									BufferedReader objReader = new BufferedReader(new InputStreamReader(istr, "iso-8859-2"));
									String tag;
									while( (tag = objReader.readLine()) != null ){
										buf.append(tag).append("\n");
									}
									objReader.close();
								}
								else{
									// A missing file stores a placeholder message as the tag and
									// adds its name to the result.
									buf = new StringBuffer("Obiekt nie został załadowany, brak pliku ").append(params[3]).append(".");
									functonResultFileErrors.append(" ").append(params[3]);
									functonResultFileErrorsReached = true;
								}
							}
							catch( IOException ex ){
								buf = new StringBuffer("Obiekt nie został załadowany, błąd odczytu pliku ").append(params[3]).append(".");
								functonResultFileErrors.append(" ").append(params[3]);
								functonResultFileErrorsReached = true;
							}
							// On Oracle the tag is written as a LOB through a select for update;
							// other databases get a plain update.
							con.transactionStart();
							if(con.getType() == SQLConnectable.ORACLE ) con.writeLob("select tag from p_objects"+" where id=?"+" for update", new Object[] { new Long(params[1]) }, buf.toString());
							else 
								con.write("update p_objects set tag=? where id=?",new Object[] { buf.toString(), new Long(params[1]) });
							con.commit();
							con.transactionStop();
						}
					}
					// Format page;id;treeTypeId;bodyObjectId;name; all three ids must be numeric.
					if ("page".equals(params[0]) && params.length >= 5){
						Long tmpId = objToLong(con.readLine(
								"select id from p_pages where id=?",
								new Object[] { new Long(params[1]) }));
						if (tmpId == null){
							con.write(
									"insert into p_pages(id, p_tree_type_id, p_object_id_body, name,code) values (?,?,?,?,?)",
									new Object[] {
											new Long(params[1]),
											new Long(params[2]),
											new Long(params[3]),
											params[4], params[1] });
						}else{
							con.write(
									"update p_pages set p_tree_type_id=?, p_object_id_body=?, name=?,code=? where id=?",
									new Object[] {
											new Long(params[2]),
											new Long(params[3]), params[4],
											params[1], new Long(params[1]) });
						}
						con.commit();
					}
				}
			}
			controlReader.close();
		}catch(IOException ex){
			throw new PalioException(ex);
		}

		((Admin) instance.getModule("admin")).cacheClear("TREE_TYPE", null);
		((Admin) instance.getModule("admin")).cacheClear("OBJECT", null);
		((Admin) instance.getModule("admin")).cacheClear("PAGE", null);
		// File errors do not stop the load; the rest of the control file is still processed and
		// the names collected are returned.
		if (functonResultFileErrorsReached) return functonResultFileErrors.toString();
		return "ok";
	}

}

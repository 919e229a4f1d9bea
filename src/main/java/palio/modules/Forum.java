package palio.modules;

import java.util.Date;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

import evvotix.modules.PalioParam;

import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.connectors.SQLConnectable;
import palio.modules.core.Module;
import palio.modules.forum.BBCode;
import palio.modules.forum.dao.AttachmentDAO;
import palio.modules.forum.dao.CategoryDAO;
import palio.modules.forum.dao.ForumDAO;
import palio.modules.forum.dao.MessageDAO;
import palio.modules.forum.dao.ThreadDAO;
import palio.pelements.PSession;

import pl.com.torn.evvotix.lang.modules.annotations.PalioParamMeaning;

/**
 * Module that handles forum subsystem (forum, categories, threads, messages,
 * attachments)<br>
 * <br>
 * 
 * Parameters used to initialize this module:
 * <br>
 * <br>
 * 
 * <ul>
 * 
 * <li><b>att_directory</b> - directory used as file path for new
 * attachments</li>
 * 
 * </ul>
 * 
 */
public class Forum extends Module
{
	private final static String CLASS_VERSION = "1.0.3";

	private BBCode bbCode = null;
    private String attachmentsDir = "";

	/** static initializator */
	static
	{
		ModuleManager.registerModule("forum",Forum.class,3);
	}

	/**
	 * Constructor
	 * 
	 * @param instance Palio Instancja
	 * @param parameters Initialization parameters
	 */
	@SuppressWarnings("unchecked")    
	public Forum(Instance instance, Properties parameters)
	{
		super(instance, parameters);
        attachmentsDir = getConfigParam("att_directory");
	}

	public String getVersion()
	{
        return CLASS_VERSION;
	}

	/**
	 * Check if given user can perform this operation on specific forum
	 * 
	 * @param registered indicates if user is registered
	 * @param moderator indicates if user is moderator
	 * @param level level of privileages required to wiev a resource
	 */
	private Boolean _canDo(boolean registered, boolean moderator, String level)
	{
		if (level == null) 
			return true;
		if (level.equals("A")) 
			return true;
		if (level.equals("U"))
			return registered;
		if (level.equals("M"))
			return moderator;
		return false;
	}

	//
	// KATEGORIE
	//

	/**
	 * Private method used to create new forums category
	 * 
	 * @param conn Database connector
	 * @param name Category name
	 * @param priority Category priority (it's used to sort categories in 
	 * ascending order)
	 * @return Id of modified record
	 */
	private Long _createCategory(SQLConnectable conn, String name, 
		Long priority) throws PalioException
	{
		CategoryDAO c = new CategoryDAO();
		try
		{
			c.setName(name);
			c.setPriority(priority);
			c.save(conn);
		} catch (Exception e) 
		{
			throw new PalioException(e);
		}
		return c.getId();
	}

	/**
	 * Creates new forums category
	 * 
	 * @param name Category name
	 * @param priority Category priority (it's used to sort categories in 
	 * ascending order)
	 * @return Id of modified record
	 */
	public Long createCategory(String name, Long priority) throws PalioException
	{
        return _createCategory(instance.getDataConnector(), name, priority);
	}

	/**
	 * Creates new forums category
	 * 
	 * @param connector Name of connector for database to connect
	 * @param name Category name
	 * @param priority Category priority (it's used to sort categories in 
	 * ascending order)
	 * @return Id of modified record
	 */
	public Long createCategory(
			@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)
			String connector, String name, Long priority) throws PalioException
	{
		SQLConnectable conn = (SQLConnectable)
			instance.getConnector(connector);
        return _createCategory(conn, name, priority);
	}

	/**
	 * Private method used to edit forums category
	 * 
	 * @param conn Database connector
	 * @param id Category ID
	 * @param name Category name
	 * @param priority Category priority (it's used to sort categories in 
	 * ascending order)
	 */
	private void _editCategory(SQLConnectable conn, Long id, String name, 
		Long priority) throws PalioException
	{
		CategoryDAO c = new CategoryDAO();
		try
		{
			c.setId(id);
			c.setName(name);
			c.setPriority(priority);
			c.save(conn);
		} catch (Exception e) 
		{
			throw new PalioException(e);
		}
	}

	/**
	 * Edit forums category
	 * 
	 * @param id Category ID
	 * @param name Category name
	 * @param priority Category priority (it's used to sort categories in 
	 * ascending order)
	 */
	public void editCategory(Long id, String name, Long priority) throws PalioException
	{
        _editCategory(instance.getDataConnector(), id, name, priority);
	}

	/**
	 * Edit forums category
	 * 
	 * @param connector Name of connector for database to connect
	 * @param id Category ID
	 * @param name Category name
	 * @param priority Category priority (it's used to sort categories in 
	 * ascending order)
	 */
	public void editCategory(
			@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)
			String connector, Long id, String name, 
			Long priority) throws PalioException
	{
		_editCategory((SQLConnectable)
			instance.getConnector(connector), id, name, priority);
	}

	/**
	 * Get properties for category with given ID
	 * 
	 * @param id Category ID 
	 * @return Object array, where:
	 * <ul>
	 * <li><b>0</b> - name</li>
	 * <li><b>1</b> - priority</li>
	 * </ul>
	 */
	private Object[] _getCategory(
			@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)
			SQLConnectable conn, Long id) throws PalioException
	{
		CategoryDAO c = new CategoryDAO();
		Object[] ret = new Object[2];
		try
		{
			c.retrieve(conn, id);
			ret[0] = c.getName();
			ret[1] = c.getPriority();
		} catch (Exception e) 
		{
			throw new PalioException(e);
		}
		return ret;
	}

	/**
	 * Get properties for category with given ID
	 * 
	 * @param id Category ID 
	 * @return Object array, where:
	 * <ul>
	 * <li><b>0</b> - name</li>
	 * <li><b>1</b> - priority</li>
	 * </ul>
	 */
	public Object[] getCategory(Long id) throws PalioException
	{
        return _getCategory(instance.getDataConnector(), id);
	}

	/**
	 * Get properties for category with given ID
	 * 
	 * @param connector Name of connector for database to connect
	 * @param id Category ID 
	 * @return Object array, where:
	 * <ul>
	 * <li><b>0</b> - name</li>
	 * <li><b>1</b> - priority</li>
	 * </ul>
	 */
	public Object[] getCategory(
			@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)
			String connector, Long id) throws PalioException
	{
        return _getCategory((SQLConnectable)
			instance.getConnector(connector), id);
	}

	/**
	 * Private method used to get all forums categories registered in 
	 * database connector
	 * 
	 * @param conn Database connector
	 * @return LinkedList with <code>CategoryDAO</code> Data Access Objects
	 */
	private LinkedList _getCategories(SQLConnectable conn)
		throws PalioException
	{
		return CategoryDAO.getAll(conn);
	}

	/**
	 * Get all forum categories
	 * 
	 * @return LinkedList with <code>CategoryDAO</code> Data Access Objects
	 */
	public LinkedList getCategories() throws PalioException
	{
		return _getCategories(instance.getDataConnector());
	}

	/**
	 * Get all forums categories
	 * 
	 * @param connector Name of connector for database to connect
	 * @return LinkedList with <code>CategoryDAO</code> Data Access Objects
	 */
	public LinkedList getCategories(
			@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)
		String connector) throws PalioException
	{
		return _getCategories((SQLConnectable) instance.getConnector(connector));
	}


	//
	// FORUMS
	//

	/**
	 * Create new forum
	 * 
	 * @param conn Database connector
	 * @param name Forum name
	 * @param categoryId Id of category forum belongs to or {@link Long} (value) 
	 * for <code>null</code> (top level forum doesn't belong to any category)
	 * @param description Forum description
     * @param privs Object array with list of priviliges (X, U or M for every
     * forum operation)
	 * 
	 * @return Id of modified record
	 */
	private Long _createForum(SQLConnectable conn, String name,
			Long categoryId, String description, 
            Object[] privs) 
        throws PalioException
	{
		ForumDAO f = new ForumDAO();
		f.setName(name);
		f.setCategoryId(categoryId);
		f.setDescription(description);
        f.setStatus("N");
        for (int i=0;i<privs.length;i++)
        {
            f.setPrivilege(ForumDAO.privNames[i],(String)privs[i]);
        }
		try
		{
			f.save(conn);
		} catch (Exception e)
		{
			throw new PalioException(e);
		}
		return f.getId();
	}

	/**
	 * Create new forum
	 * 
	 * @param name Forum name
	 * @param categoryId Id of category forum belongs to or {@link Long} (value) 
	 * for <code>null</code> (top level forum doesn't belong to any category)
	 * @param description Forum description
	 * @param privs Object array with list of priviliges (X, U or M for every
     * forum operation)
     * 
	 * @return Id of modified record
	 */
	public Long createForum(String name, Long categoryId,
			String description, Object[] privs)
        throws PalioException
	{
		return _createForum(instance.getDataConnector(), name, categoryId, 
			description, privs);
	}

	/**
	 * Create new forum
	 * 
	 * @param connector Name of connector for database to connect
	 * @param name Forum name
	 * @param categoryId Id of category forum belongs to or {@link Long} (value) 
	 * for <code>null</code> (top level forum doesn't belong to any category)
	 * @param description Forum description
	 * @param privs Object array with list of priviliges (X, U or M for every
     * forum operation)
     * 
	 * @return Id of modified record
	 */
	public Long createForum(
			@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)
		String connector, String name, Long categoryId,
			String description, Object[] privs) 
        throws PalioException
	{
		return _createForum( (SQLConnectable)
			instance.getConnector(connector), name, categoryId, description,
				privs);
	}

	/**
	 * Edit forum
	 * 
	 * @param conn Database connector
	 * @param id Forum ID
	 * @param name Forum name
	 * @param categoryId Id of category forum belongs to or {@link Long} (value) 
	 * for <code>null</code> (top level forum doesn't belong to any category)
	 * @param description Forum description
	 * @param privs Object array with list of priviliges (X, U or M for every
     * forum operation)
	 */
	private void _editForum(SQLConnectable conn, Long id, String name,
			Long categoryId, String description, 
            Object[] privs)
        throws PalioException
	{
		ForumDAO f = new ForumDAO();
		f.setId(id);
		f.setName(name);
		f.setCategoryId(categoryId);
		f.setDescription(description);
        f.setStatus("N");
        for (int i=0;i<privs.length;i++)
        {
            f.setPrivilege(ForumDAO.privNames[i],(String)privs[i]);
        }

		try
		{
			f.save(conn);
		} catch (Exception e) 
		{
			throw new PalioException(e);
		}
	}

	/**
	 * Edit forum
	 * 
	 * @param id Forum ID
	 * @param name Forum name
	 * @param categoryId Id of category forum belongs to or {@link Long} (value) 
	 * for <code>null</code> (top level forum doesn't belong to any category)
	 * @param description Forum description
	 * @param privs Object array with list of priviliges (X, U or M for every
     * forum operation)
	 */
	public void editForum(Long id, String name, Long categoryId,
			String description, Object[] privs)
        throws PalioException
	{
		_editForum(instance.getDataConnector(), id, name, 
			categoryId, description, privs);
	}

	/**
	 * Edit forum
	 * 
	 * @param connector Name of connector for database to connect
	 * @param id Forum ID
	 * @param name Forum name
	 * @param categoryId Id of category forum belongs to or {@link Long} (value) 
	 * for <code>null</code> (top level forum doesn't belong to any category)
	 * @param description Forum description
	 * @param privs Object array with list of priviliges (X, U or M for every
     * forum operation)
	 */
	public void editForum(
			@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)
		String connector, Long id, String name, Long categoryId, 
			String description, Object[] privs)
        throws PalioException
	{
		_editForum((SQLConnectable)
			instance.getConnector(connector), 
			id, name, categoryId, description, privs);
	}

	/**
	 * Delete forum with given ID. The record is only marked with
	 * status 'D'.
	 * 
	 * @param conn Database connector
	 * @param id Forum ID
	 */
	private void _deleteForum(SQLConnectable conn, Long id)
		throws PalioException
	{
		try
		{
			ForumDAO f = new ForumDAO();
			f.retrieve(conn, id);
			f.setStatus("D");
			f.save(conn);
		} catch (Exception e) 
		{
			throw new PalioException(e);
		}
	}

	/**
	 * Delete forum with given ID. The record is only marked with
	 * status 'D'.
	 * 
	 * @param id Forum ID
	 */
	public void deleteForum(Long id) throws PalioException
	{
		_deleteForum(instance.getDataConnector(), id);
	}

	/**
	 * Delete forum with given ID. The record is only marked with
	 * status 'D'.
	 * 
	 * @param connector Name of connector for database to connect
	 * @param id Forum ID
	 */
	public void deleteForum(
			@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)
				String connector, Long id)
		throws PalioException
	{
		_deleteForum((SQLConnectable)
			instance.getConnector(connector), id);
	}

	/**
	 * Get forum parametrs
	 * 
	 * @param c Database connector
	 * @param id Forum ID
	 * 
	 * @return Object array, where
	 * <ul>
	 * <li><b>0</b> - forum name</li>
	 * <li><b>1</b> - forum description</li>
	 * <li><b>2</b> - category id (or <code>{@link Long} (value)</code> for
	 * <code>null</code> if it is top level forum)</li>
	 * <li><b>3</b> - category name</li>
	 * <li><b>4</b> - forum status</li>
	 * </ul>
	 */
	private Object[] _getForum(SQLConnectable c, Long id)
		throws PalioException
	{
		Object[] ret = new Object[5];
		try
		{
			ForumDAO f = new ForumDAO();
			f.retrieve(c, id);
			ret[0] = f.getName();
			ret[1] = f.getDescription();
			ret[2] = f.getCategoryId();
			ret[3] = f.getCategoryName();
			ret[4] = f.getStatus();
		} catch (Exception e) 
		{
			throw new PalioException(e);
		}
		return ret;
	}

	/**
	 * Get forum parametrs
	 * 
	 * @param id Forum ID
	 * 
	 * @return Object array, where
	 * <ul>
	 * <li><b>0</b> - forum name</li>
	 * <li><b>1</b> - forum description</li>
	 * <li><b>2</b> - category id (or <code>{@link Long} (value)</code> for
	 * <code>null</code> if it is top level forum)</li>
	 * <li><b>3</b> - category name</li>
	 * <li><b>4</b> - forum status</li>
	 * </ul>
	 */
	public Object[] getForum(Long id) throws PalioException
	{
		return _getForum(instance.getDataConnector(), id);
	}

	/**
	 * Get forum parametrs
	 * 
	 * @param connector Name of connector for database to connect
	 * @param id Forum ID
	 * 
	 * @return Object array, where
	 * <ul>
	 * <li><b>0</b> - forum name</li>
	 * <li><b>1</b> - forum description</li>
	 * <li><b>2</b> - category id (or <code>{@link Long} (value)</code> for
	 * <code>null</code> if it is top level forum)</li>
	 * <li><b>3</b> - category name</li>
	 * <li><b>4</b> - forum status</li>
	 * </ul>
	 */
	public Object[] getForum(
			@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)
		String connector, Long id) throws PalioException
	{
		return _getForum((SQLConnectable)
			instance.getConnector(connector), id);
	}

	/**
	 * Get all active forums registered in database
	 * 
	 * @param connector Database connector
	 * @return LinkedList with <code>ForumDAO</code> Data Access Objects 
	 */
	private LinkedList _getForums(SQLConnectable connector)
		throws PalioException
	{
        PSession session = Instance.getCurrent().getSession();
        if (session==null)
            return ForumDAO.getActiveForums(connector, null);
        else
            return ForumDAO.getActiveForums(connector, session.getUserID());
	}

	/**
	 * Get all active forums registered in database
	 * 
	 * @return LinkedList with <code>ForumDAO</code> Data Access Objects 
	 */
	public LinkedList getForums() throws PalioException
	{
		return _getForums(instance.getDataConnector());
	}

	/**
	 * Get all active forums registered in database
	 * 
	 * @param connector Name of connector for database to connect
	 * @return LinkedList with <code>ForumDAO</code> Data Access Objects 
	 */
	public LinkedList getForums(
			@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)
		String connector) throws PalioException
	{
		return _getForums((SQLConnectable)
			instance.getConnector(connector));
	}

    /**
     * Get forum privilages for operations
     */
    private Object[] _getForumPrivs(SQLConnectable c, Long id)
        throws PalioException
    {
        try
        {
            Object[] ret = new Object[5];
            ForumDAO f = new ForumDAO();
            f.retrieve(c,id);
            Map privs = f.getPrivileges();
            for (int i=0;i<ForumDAO.privNames.length;i++)
            {
                ret[i] = privs.get(ForumDAO.privNames[i]);
            }
            return ret;
        } catch (Exception e) 
        {
            throw new PalioException(e);
        }
    }
    
	/**
	 * Get forum privilages for envelope
     */
	public Object[] getForumPrivs(Long id) throws PalioException
    {
        return _getForumPrivs(instance.getDataConnector(),id);
    }
    
	/**
	 * Add user as forums moderator
     */
	private void _addModerator(SQLConnectable connector, Long forumId,
                               Long userId)
        throws PalioException
    {
        try
        {
            ForumDAO.addModerator(connector,forumId,userId);
        } catch (Exception e) 
        {
            throw new PalioException(e);
        }
    }

	/**
	 * Add user as forums moderator
     */
	public void addModerator(Long forumId, Long userId)
        throws PalioException
    {
        _addModerator(instance.getDataConnector(), forumId, userId);
    } 
    
	/**
	 * Add user as forums moderator
     */
	public void addModerator(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)
                                 String connector, Long forumId, Long userId)
        throws PalioException
    {
        _addModerator((SQLConnectable)
                      instance.getConnector(connector),
                      forumId, userId);
    } 

	/**
	 * Remove user as forums moderator
     */
	private void _removeModerator(SQLConnectable connector, Long forumId,
                                 Long userId)
        throws PalioException
    {
        ForumDAO.removeModerator(connector, forumId, userId);
    }        
    
	/**
	 * Remove user as forums moderator
     */
	public void removeModerator(Long forumId, Long userId)
        throws PalioException
    {
        _removeModerator(instance.getDataConnector(), forumId, userId);
    } 
    
	/**
	 * Remove user as forums moderator
     */
	public void removeModerator(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)
                                 String connector, Long forumId, Long userId)
        throws PalioException
    {
        _removeModerator((SQLConnectable)
                      instance.getConnector(connector),
                      forumId, userId);
    }    

	/**
	 * Get moderators
     */
	private LinkedList _getModerators(SQLConnectable connector, Long forumId)
        throws PalioException
    {
        return ForumDAO.getModerators(connector, forumId);
    } 
    
	/**
	 * Get moderators
     */
	public LinkedList getModerators(Long forumId)
        throws PalioException
    {
        return _getModerators(instance.getDataConnector(), forumId);
    }        
    
	/**
	 * Get moderators
     */
	public LinkedList getModerators(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)
                                    String connector, Long forumId)
        throws PalioException
    {
        return _getModerators((SQLConnectable)
                              instance.getConnector(connector),
                              forumId);
    }        
    
    public Object[] getForumPrivs(
                @PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)
            String connector, Long id)
        throws PalioException
    {
        return _getForumPrivs((SQLConnectable)
            instance.getConnector(connector),id);
    }
    
    private Object[] _getUserForumPrivs(SQLConnectable connector, Long id)
        throws PalioException
    {
        PSession session = Instance.getCurrent().getSession();        
        boolean isRegistered = false;
        if (session!=null)
            isRegistered = true;
        boolean isModerator = false;  
        // TODO: tutaj powinno byc sprawdzanie czy jest moderatorem tego forum       
        Object[] privLevels = _getForumPrivs(connector, id);
        Object[] ret = new Object[privLevels.length];
        for (int i=0;i<privLevels.length;i++)
        {
            ret[i] = _canDo(isRegistered, isModerator, (String)privLevels[i]);
        }
        return ret;
    }
    
    public Object[] getUserForumPrivs(Long id)
        throws PalioException
    {
        return _getUserForumPrivs(instance.getDataConnector(),id);
    }
    
    public Object[] getUserForumPrivs(
                @PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)
            String connector, Long id)
        throws PalioException
    {
        return _getUserForumPrivs((SQLConnectable)
            instance.getConnector(connector), id);
    }    
    
    
	//
	// WATKI
	//

    /**
     * Create thread
	 * 
	 * @param connector Database connector
	 * @param name Thread name
	 * @param forumId Forum ID
	 * @param guest Guest name
	 * @param type Thread type
     * 
     * @return Thread ID
     */
    private Long _createThread(SQLConnectable connector, String name,
                              Long forumId, String guest,
                              Long type)
        throws PalioException
    {
        try
        {
            ThreadDAO t = new ThreadDAO();
            t.setName(name);
            t.setForumId(forumId);
            t.setGuest(guest);
            t.setType(type);
            t.save(connector);
            return t.getId();
        } catch (Exception e) 
        {
            throw new PalioException(e);
        }
    }
    
    /**
     * Create thread
	 * 
	 * @param name Thread name
	 * @param forumId Forum ID
	 * @param guest Guest name
	 * @param type Thread type
     * 
     * @return Thread ID
     */    
    public Long createThread(String name, Long forumId, 
                             String guest, Long type)
        throws PalioException
    {
        return _createThread(instance.getDataConnector(),
            name, forumId, guest, type);
    }     
    
    /**
     * Create thread
	 * 
	 * @param name Thread name
	 * @param forumId Forum ID
	 * @param guest Guest name
	 * @param type Thread type
     * 
     * @return Thread ID
     */
    public Long createThread(
        @PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)
            String connector, String name, Long forumId, 
            String guest, Long type)
        throws PalioException
    {
        return _createThread((SQLConnectable)
            instance.getConnector(connector),
            name, forumId, guest, type);
    }     

    /**
     * Create thread
	 * 
	 * @param connector Database connector
	 * @param name Thread name
	 * @param forumId Forum ID
	 * @param userId User ID
	 * @param type Thread type
     * 
     * @return Thread ID
     */
    public Long _createThread(SQLConnectable connector, String name,
                              Long forumId, Long userId,
                              Long type)
        throws PalioException
    {
        try
        {
            ThreadDAO t = new ThreadDAO();
            t.setName(name);
            t.setForumId(forumId);
            t.setUserId(userId);
            t.setType(type);
            t.save(connector);
            return t.getId();
        } catch (Exception e) 
        {
            throw new PalioException(e);
        }
    }
    
    /**
     * Create thread
	 * 
	 * @param name Thread name
	 * @param forumId Forum ID
	 * @param userId User ID
	 * @param type Thread type
     * 
     * @return Thread ID
     */    
    public Long createThread(String name, Long forumId, 
                             Long userId, Long type)
        throws PalioException
    {
        return _createThread(instance.getDataConnector(),
            name, forumId, userId, type);
    }     
    
    /**
     * Create thread
	 * 
	 * @param name Thread name
	 * @param forumId Forum ID
	 * @param userId User ID
	 * @param type Thread type
     * 
     * @return Thread ID
     */
    public Long createThread(
        @PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)
            String connector, String name, Long forumId, 
            Long userId, Long type)
        throws PalioException
    {
        return _createThread((SQLConnectable)
            instance.getConnector(connector),
            name, forumId, userId, type);
    }         
    
    /**
     * Edit thread
	 * 
	 * @param connector Database connector
     * @param id Thread ID
	 * @param name Thread name
	 * @param type Thread type
     */
    private void _editThread(SQLConnectable connector, Long id,
                              String name, Long type)
        throws PalioException
    {
        try
        {
            ThreadDAO t = new ThreadDAO();
            t.retrieve(connector, id);
            t.setName(name);
            t.setType(type);
            t.save(connector);
        } catch (Exception e) 
        {
            throw new PalioException(e);
        }
    }
    
    /**
     * Edit thread properties
	 * 
     * @param id Thread ID
	 * @param name Thread name
	 * @param type Thread type
     */
    public void editThread(Long id,
                           String name, Long type)
        throws PalioException
    {
        _editThread(instance.getDataConnector(), id,
            name, type);
    }
    
    /**
     * Edit thread properties
	 * 
     * @param id Thread ID
	 * @param name Thread name
	 * @param type Thread type
     */
    public void editThread(
        @PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)
            String connector, Long id,
            String name, Long type)
        throws PalioException
    {
        _editThread((SQLConnectable)
            instance.getConnector(connector),
            id, name, type);
    }
    
    /**
     * Delete thread
     * <br/>The record is only marked with status 'D'.
	 * 
	 * @param connector Database connector
     * @param id Thread ID
     */
    private void _deleteThread(SQLConnectable connector, Long id)
        throws PalioException
    {
        try
        {
            ThreadDAO t = new ThreadDAO();
            t.retrieve(connector, id);
            t.setStatus("D");
            t.save(connector);
        } catch (Exception e) 
        {
            throw new PalioException(e);
        }        
    }
    
    /**
     * Delete thread
     * <br/>The record is only marked with status 'D'.
	 * 
     * @param id Thread ID
     */
    public void deleteThread(Long id)
        throws PalioException
    {
        _deleteThread(instance.getDataConnector(), id); 
    }
    
    /**
     * Delete thread
     * <br/>The record is only marked with status 'D'.
	 * 
     * @param connector Database connector
     * @param id Thread ID
     */
    public void deleteThread(
                @PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)
            String connector, Long id)
        throws PalioException
    {
        _deleteThread((SQLConnectable)
            instance.getConnector(connector), id);
    }
   
    /**
     * Get thread data
	 * 
	 * @param connector Database connector
     * @param id Thread ID
     * 
     * @return Object array, where:
     * <ul>
     * <li><b>0</b> - thread name</li>
     * <li><b>1</b> - thread type</li>
     * <li><b>2</b> - thread forum id</li>
     * <li><b>3</b> - thread author id<br/>
     * (<code>{@link Long} (value)</code> or 
     * <code>null</code> for posted by guest)</li>
     * <li><b>4</b> - thread author name<br/>
     * (<code>{@link String} (value)</code> or 
     * <code>null</code> for posted by registered user)</li>
     * <li><b>5</b> - message count (number of messages in this thread)</li>
     * </ul>
     */ 
    private Object[] _getThread(SQLConnectable connector, Long id)
        throws PalioException
    {
        try
        {
            ThreadDAO t = new ThreadDAO();
            Object[] ret = new Object[6];
            t.retrieve(connector, id);
            ret[0] = t.getName();
            ret[1] = t.getType();
            ret[2] = t.getForumId();
            ret[3] = t.getUserId();
            ret[4] = t.getGuest();
            ret[5] = t.getMessageCount(connector);
            return ret;
        } catch (Exception e) 
        {
            throw new PalioException(e);
        }
    }
    
    /**
     * Get thread data
     * 
     * @param id Thread ID
     * 
     * @return Object array, where:
     * <ul>
     * <li><b>0</b> - thread name</li>
     * <li><b>1</b> - thread type</li>
     * <li><b>2</b> - thread forum id</li>
     * <li><b>3</b> - thread author id<br/>
     * (<code>{@link Long} (value)</code> or 
     * <code>null</code> for posted by guest)</li>
     * <li><b>4</b> - thread author name<br/>
     * (<code>{@link String} (value)</code> or 
     * <code>null</code> for posted by registered user)</li>
     * <li><b>5</b> - message count (number of messages in this thread)</li>
     * </ul>
     */ 
    public Object[] getThread(Long id)
        throws PalioException
    {
        return _getThread(instance.getDataConnector(), id);
    }
    
    /**
     * Get thread data
     * 
     * @param connector Database connector
     * @param id Thread ID
     * 
     * @return Object array, where:
     * <ul>
     * <li><b>0</b> - thread name</li>
     * <li><b>1</b> - thread type</li>
     * <li><b>2</b> - thread forum id</li>
     * <li><b>3</b> - thread author id<br/>
     * (<code>{@link Long} (value)</code> or 
     * <code>null</code> for posted by guest)</li>
     * <li><b>4</b> - thread author name<br/>
     * (<code>{@link String} (value)</code> or 
     * <code>null</code> for posted by registered user)</li>
     * <li><b>5</b> - message count (number of messages in this thread)</li>
     * </ul>
     */ 
    public Object[] getThread(
                @PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)
            String connector, Long id) throws PalioException
    {
        return _getThread((SQLConnectable)
            instance.getConnector(connector), id);
    }
    
    /**
     * Get threads
	 * 
	 * @param connector Database connector
     * @param forumId Forum ID
     * @param start First record returned or 
     * <code>{@link Long} (value)</code> 0 value for first thread in forum
     * @param count Number of records returned or 
     * <code>{@link Long} (value)</code> null value for all
     * 
     * @return LinkedList contenting ThreadDAO objects
     */
    private LinkedList _getThreads(SQLConnectable connector,
                                     Long forumId, Long start, Long count)
        throws PalioException
    {
        PSession session = Instance.getCurrent().getSession();
        if (session==null)
            return ThreadDAO.getActiveThreads(connector, forumId, 
                    start, count, null);
        else
            return ThreadDAO.getActiveThreads(connector, forumId,
                    start, count, session.getUserID());
    } 
    
    /**
     * Get threads
     * 
     * @param forumId Forum ID
     * @param start First record returned or 
     * <code>{@link Long} (value)</code> 0 value for first thread in forum
     * @param count Number of records returned or 
     * <code>{@link Long} (value)</code> null value for all
     * 
     * @return LinkedList contenting ThreadDAO objects
     */
    public LinkedList getThreads(Long forumId, Long start, 
                                 Long count)
        throws PalioException
    {
        return _getThreads(instance.getDataConnector(), forumId, start, count);
    }

    /**
     * Get threads
     * 
     * @param connector Database connector
     * @param forumId Forum ID
     * @param start First record returned or 
     * <code>{@link Long} (value)</code> 0 value for first thread in forum
     * @param count Number of records returned or 
     * <code>{@link Long} (value)</code> null value for all
     * 
     * @return LinkedList contenting ThreadDAO objects
     */
    public LinkedList getThreads(
            @PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)
        String connector, Long forumId, Long start, 
        Long count) throws PalioException
    {
        return _getThreads((SQLConnectable)
            instance.getConnector(connector), forumId, start, count);
    } 
    
    /**
     * Touch thread
     * 
     * @param connector Database connector
     * @param threadId Thread ID
     */
    private void _touchThread(SQLConnectable connector, Long threadId)
        throws PalioException
    {
        ThreadDAO.touch(connector,threadId);
    }
    
    /**
     * Touch thread
     * 
     * @param threadId Thread ID
     */
    public void touchThread(Long threadId)
        throws PalioException
    {
        _touchThread(instance.getDataConnector(),threadId);
    }  
    
    /**
     * Touch thread
     * 
     * @param connector Database connector
     * @param threadId Thread ID
     */
    public void touchThread(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)
                String connector, Long threadId)
        throws PalioException
    {
        _touchThread((SQLConnectable) instance.getConnector(connector),
            threadId);
    }
    
    
	//
	// WIADOMOSCI
	//

    /**
     * Create new message posted be guest
     * 
     * @param connector Database connector
     * @param threadId Thread id
     * @param guest Guest name
     * @param guestEmail Guest e-mail
     * @param title Message title
     * @param content Message content 
     * @param IP Sender IP
     * 
     * @return Message ID
     */
    private Long _createMessage(SQLConnectable connector, Long threadId,
                                String guest, String guestEmail,
                                String title, String content, 
                                String IP)
        throws PalioException
    {
        try
        {
            MessageDAO m = new MessageDAO();
            m.setThreadId(threadId);
            m.setGuest(guest);
            m.setGuestEmail(guestEmail);
            m.setTitle(title);
            m.setContent(content);
            m.setIP(IP);
            m.setDate(new Date());
            m.setStatus("N");
            m.save(connector);
            return m.getId();
        } catch (Exception e) 
        {
            throw new PalioException(e);
        }        
    }
    
    /**
     * Create new message posted be guest
     * 
     * @param threadId Thread id
     * @param guest Guest name
     * @param guestEmail Guest e-mail
     * @param title Message title
     * @param content Message content 
     * @param IP Sender IP
     * 
     * @return Message ID
     */
    public Long createMessage(Long threadId, String guest, 
                              String guestEmail, String title, 
                              String content, String IP)
        throws PalioException
    {
        return _createMessage(instance.getDataConnector(), threadId,
            guest, guestEmail, title, content, IP);
    }
    
    /**
     * Create new message posted be guest
     * 
     * @param connector Database connector
     * @param threadId Thread id
     * @param guest Guest name
     * @param guestEmail Guest e-mail
     * @param title Message title
     * @param content Message content 
     * @param IP Sender IP
     * 
     * @return Message ID
     */
    public Long createMessage(
                @PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)
            String connector, Long threadId, String guest, 
            String guestEmail, String title, 
                              String content, String IP)
        throws PalioException
    {
        return _createMessage((SQLConnectable)
            instance.getConnector(connector), threadId,
            guest, guestEmail, title, content, IP);
    }
    
    /**
     * Create new message posted be user
     * 
     * @param connector Database connector
     * @param threadId Thread id
     * @param userId User ID
     * @param attachSignature should the signature be attached to message 
     * (<code>{@link Boolean} (value)</code> <b>yes</b> or <b>no</b>)
     * @param title Message title
     * @param content Message content 
     * @param IP Sender IP
     * 
     * @return Message ID
     */
    private Long _createMessage(SQLConnectable connector, Long threadId,
                                Long userId, Boolean attachSignature,
                                String title, String content, String IP)
        throws PalioException
    {
        try
        {
            MessageDAO m = new MessageDAO();
            m.setThreadId(threadId);
            m.setUserId(userId);
            m.setSignature(attachSignature);
            m.setTitle(title);
            m.setContent(content);
            m.setIP(IP);
            m.setDate(new Date());
            m.setStatus("N");
            m.save(connector);
            return m.getId();
        } catch (Exception e) 
        {
            throw new PalioException(e);
        }
    }
    
    /**
     * Create new message posted be user
     * 
     * @param threadId Thread id
     * @param userId User ID
     * @param attachSignature should the signature be attached to message 
     * (<code>{@link Boolean} (value)</code> <b>yes</b> or <b>no</b>)
     * @param title Message title
     * @param content Message content 
     * @param IP Sender IP
     * 
     * @return Message ID
     */
    public Long createMessage(Long threadId,
                              Long userId, Boolean attachSignature,
                              String title, String content, String IP)
        throws PalioException
    {
        return _createMessage(instance.getDataConnector(), threadId,
            userId, attachSignature, title, content, IP);       
    }  
    
    /**
     * Create new message posted be user
     * 
     * @param connector Database connector
     * @param threadId Thread id
     * @param userId User ID
     * @param attachSignature should the signature be attached to message 
     * (<code>{@link Boolean} (value)</code> <b>yes</b> or <b>no</b>)
     * @param title Message title
     * @param content Message content 
     * @param IP Sender IP
     * 
     * @return Message ID
     */
    public Long createMessage(
                @PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)
            String connector, Long threadId,
            Long userId, Boolean attachSignature,
            String title, String content, String IP)
        throws PalioException    
    {
        return _createMessage((SQLConnectable)
            instance.getConnector(connector), threadId,
            userId, attachSignature, title, content, IP);       
    }      
    
    /**
     * Update message data
     * 
     * @param connector Database connector
     * @param id Message ID
     * @param title Message title
     * @param content Message content 
     */
    private void _editMessage(SQLConnectable connector, Long id, 
                             String title, String content)
        throws PalioException
    {
        try
        {
            MessageDAO m = new MessageDAO();
            m.retrieve(connector,id);
            m.setTitle(title);
            m.setContent(content);
            m.save(connector);
        } catch (Exception e) 
        {
            throw new PalioException(e);
        }
    }
    
    /**
     * Update message data
     * 
     * @param id Message ID
     * @param title Message title
     * @param content Message content 
     */
    public void editMessage(Long id, String title, String content)
        throws PalioException
    {
        _editMessage(instance.getDataConnector(), id, title, content);
    }
    
    /**
     * Update message data
     * 
     * @param connector Database connector
     * @param id Message ID
     * @param title Message title
     * @param content Message content 
     */
    public void editMessage(
                @PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)
            String connector, Long id, 
                             String title, String content)
        throws PalioException
    {
        _editMessage((SQLConnectable)
            instance.getConnector(connector), id, title, content);
    }
    
    /**
     * Delete message
     * 
     * <b>Warning:</b> record will not be deleted from database. This method
     * will change it's status to 'D'eleted
     * 
     * @param connector Database connector
     * @param id Message ID
     */
    private void _deleteMessage(SQLConnectable connector, Long id)
        throws Exception
    {
        try
        {
            MessageDAO m = new MessageDAO();
            m.retrieve(connector,id);
            m.setStatus("D");
            m.save(connector);
        } catch (Exception e) 
        {
            throw new PalioException(e);
        }
    }
    
    /**
     * Delete message
     * 
     * <b>Warning:</b> record will not be deleted from database. This method
     * will change it's status to 'D'eleted
     * 
     * @param id Message ID
     */
    public void deleteMessage(Long id)
        throws Exception
    {
        _deleteMessage(instance.getDataConnector(), id);
    }
    
    /**
     * Delete message
     * 
     * <b>Warning:</b> record will not be deleted from database. This method
     * will change it's status to 'D'eleted
     * 
     * @param connector Database connector
     * @param id Message ID
     */
    public void deleteMessage(
                @PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)
            String connector, Long id)
        throws Exception
    {
        _deleteMessage((SQLConnectable)
            instance.getConnector(connector), id);
    }
    
    /**
     * Get message data
     * 
     * @param connector Database connector
     * @param id Message ID
     * 
     * @return Object array, where:
     * <ul>
     * <li><b>0</b> - thread id</li>
     * <li><b>1</b> - date of sending</li>
     * <li><b>2</b> - sender id (user id - {@link Long} (value) or 
     * <code>null</code> for guest)</li>
     * <li><b>3</b> - name of guest or <code>null</code> for registered user</li>
     * <li><b>4</b> - guest's e-mail or <code>null</code> for registered user</li>
     * <li><b>5</b> - IP of sender</li>
     * <li><b>6</b> - message title</li>
     * <li><b>7</b> - message content</li>
     * <li><b>8</b> - should signature be attached to message 
     * (<code>{@link Boolean} (value)</code> <b>yes</b> or <code>n</code>)</li>
     * </ul>
     */
    private Object[] _getMessage(SQLConnectable connector, Long id)
        throws PalioException
    {
        try
        {
            Object[] ret = new Object[9];
            MessageDAO m = new MessageDAO();
            m.retrieve(connector,id);
            ret[0] = m.getThreadId();
            ret[1] = m.getDate();
            ret[2] = m.getUserId();
            ret[3] = m.getGuest();
            ret[4] = m.getGuestEmail();
            ret[5] = m.getIP();
            ret[6] = m.getTitle();
            ret[7] = m.getContent();
            ret[8] = m.getSignature();
            return ret;
        } catch (Exception e) 
        {
            throw new PalioException(e);
        }
    }
    
    /**
     * Get message data
     * 
     * @param id Message ID
     * 
     * @return Object array, where:
     * <ul>
     * <li><b>0</b> - thread id</li>
     * <li><b>1</b> - date of sending</li>
     * <li><b>2</b> - sender id (user id - {@link Long} (value) or 
     * <code>null</code> for guest)</li>
     * <li><b>3</b> - name of guest or <code>null</code> for registered user</li>
     * <li><b>4</b> - guest's e-mail or <code>null</code> for registered user</li>
     * <li><b>5</b> - IP of sender</li>
     * <li><b>6</b> - message title</li>
     * <li><b>7</b> - message content</li>
     * <li><b>8</b> - should signature be attached to message 
     * (<code>{@link Boolean} (value)</code> <b>yes</b> or <code>n</code>)</li>
     * </ul>
     */
    public Object[] getMessage(Long id)
        throws PalioException
    {
        return _getMessage(instance.getDataConnector(),id);
    }
    
    /**
     * Get message data
     * 
     * @param connector Database connector
     * @param id Message ID
     * 
     * @return Object array, where:
     * <ul>
     * <li><b>0</b> - thread id</li>
     * <li><b>1</b> - date of sending</li>
     * <li><b>2</b> - sender id (user id - {@link Long} (value) or 
     * <code>null</code> for guest)</li>
     * <li><b>3</b> - name of guest or <code>null</code> for registered user</li>
     * <li><b>4</b> - guest's e-mail or <code>null</code> for registered user</li>
     * <li><b>5</b> - IP of sender</li>
     * <li><b>6</b> - message title</li>
     * <li><b>7</b> - message content</li>
     * <li><b>8</b> - should signature be attached to message 
     * (<code>{@link Boolean} (value)</code> <b>yes</b> or <code>n</code>)</li>
     * </ul>
     */    
    public Object[] getMessage(
                @PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)
            String connector, Long id) throws PalioException
    {
        return _getMessage( (SQLConnectable)
            instance.getConnector(connector),id);
    }
    
    /**
     * Get messages
     * 
     * @param connector Database connector
     * @param threadId Thread ID
     * @param start First record returned or 
     * <code>{@link Long} (value)</code> 0 value for first thread in forum
     * @param count Number of records returned or 
     * <code>{@link Long} (value)</code> <code>null</code> for all
     * @param revSort Sorting order. For <code>{@link Boolean} (value)</code>
     * <code>false</code> messages will be sorted ascending by date, and for
     * <code>{@link Boolean} (value) true</code> they will be sorted descending
     * by date
     * @param showContent Indicates if content should be returned. If 
     * <code>{@link Boolean} (value)</code> is <code>false</code>, then
     * element number 7 (array's index) in every LinkedList object will be 
     * set to <code>null</code>
     * 
     * @return LinkedList of MessageDAO objects
     */
    private LinkedList _getMessages(SQLConnectable connector, Long threadId,
                             Long start, Long count, Boolean revSort,
                             Boolean showContent)
        throws PalioException
    {
        return MessageDAO.getActiveMessages(connector, threadId, start, count,
                                            revSort, showContent);
    }
    
    /**
     * Get messages
     * 
     * @param threadId Thread ID
     * @param start First record returned or 
     * <code>{@link Long} (value)</code> 0 value for first thread in forum
     * @param count Number of records returned or 
     * <code>{@link Long} (value)</code> <code>null</code> for all
     * @param revSort Sorting order. For <code>{@link Boolean} (value)</code>
     * <code>false</code> messages will be sorted ascending by date, and for
     * <code>{@link Boolean} (value) true</code> they will be sorted descending
     * by date
     * @param showContent Indicates if content should be returned. If 
     * <code>{@link Boolean} (value)</code> is <code>false</code>, then
     * element number 7 (array's index) in every LinkedList object will be 
     * set to <code>null</code>
     * 
     * @return LinkedList of MessageDAO objects
     */    
    public LinkedList getMessages(Long threadId,
                             Long start, Long count, Boolean revSort,
                             Boolean showContent)
        throws PalioException
    {
        return _getMessages(instance.getDataConnector(),
            threadId, start, count, revSort, showContent);
    }
    
     /**
     * Get messages
     * 
     * @param connector Database connector
     * @param threadId Thread ID
     * @param start First record returned or 
     * <code>{@link Long} (value)</code> 0 value for first thread in forum
     * @param count Number of records returned or 
     * <code>{@link Long} (value)</code> <code>null</code> for all
     * @param revSort Sorting order. For <code>{@link Boolean} (value)</code>
     * <code>false</code> messages will be sorted ascending by date, and for
     * <code>{@link Boolean} (value) true</code> they will be sorted descending
     * by date
     * @param showContent Indicates if content should be returned. If 
     * <code>{@link Boolean} (value)</code> is <code>false</code>, then
     * element number 7 (array's index) in every LinkedList object will be 
     * set to <code>null</code>
     * 
     * @return LinkedList of MessageDAO objects
     */     
    public LinkedList getMessages(
                @PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)
            String connector, Long threadId,
                             Long start, Long count, Boolean revSort,
                             Boolean showContent)
        throws PalioException
    {
        return _getMessages((SQLConnectable)
            instance.getConnector(connector), threadId,
            start, count, revSort, showContent);
    }

    /**
     * Parse message for BBCode and HTML markers
     * 
     * @param message Text to parse
     * @return Parsed text
     */
    public String parseBBCode(String message) throws PalioException
    {
        if (bbCode==null) bbCode = new BBCode(instance);
        return bbCode.process(message);
    }
    
    /**
     * Get acceptable tags list
     * 
	 * @param escapeHTML indicates if HTML characters in tag definitions will be escaped 
     * @return LinkedList of BBTagDAO objects
     */
    public LinkedList getBBTags(Boolean escapeHTML)  throws PalioException
    {
        if (bbCode==null) bbCode = new BBCode(instance);
        return bbCode.getBBTags(escapeHTML);
    }    
    
    /**
     * Get BBTag properties
     * 
     * @param id BBTag ID
     * @param escapeHTML indicates if HTML characters in tag definitions 
     * should be escaped 
     * @return Object array, where:
     * <ul>
     * <li><b>0</b> - tag name</li>
     * <li><b>1</b> - boolean value indicating if tag is using option (for
     * special parse)</li>
     * <li><b>2</b> - HTML output (special sign: <b>#O#</b> option name,
     * <b>#C#</b> tag content)</li>
     * <li><b>3</b> - list of IDs of tags that this tag shouldn't be
     * nested into</li>
     * </ul>
     */
    public Object[] getBBTag(Long id, Boolean escapeHTML) throws PalioException
    {
        if (bbCode==null) bbCode = new BBCode(instance);
        return bbCode.getBBTag(id, escapeHTML);
    }
    
    /**
     * Add new BBTag
     * 
     * @param tag Tag name
     * @param useOption flag indicating if tag has some special option (in
     * example <i>[font=arial][/font]</i>
     * @param HTML HTML equivalent for BBCode (with 2 special characters
     * <i>#O#</i> (insertion of option) and <i>#C#</i> (insertion of tag
     * content) - like: &lt;font face="#O#"&gt;#C#&lt;/font&gt;
     * @param special list of IDs of tags that this tag shouldn't be
     * nested into
     * 
     * @return BBTag ID
     */
    public Long addBBTag(String tag, Boolean useOption, String HTML, String special)
        throws PalioException
    {
        if (bbCode==null) bbCode = new BBCode(instance);
        return bbCode.addBBTag(instance.getDataConnector(),
            tag, useOption, HTML, special);
    }
    
    /**
     * Update existing BBTag
     * 
     * @param bbTagId - ID of tag to update
     * @param tag Tag name
     * @param useOption flag indicating if tag has some special option (in
     * example <i>[font=arial][/font]</i>
     * @param HTML HTML equivalent for BBCode (with 2 special characters
     * <i>#O#</i> (insertion of option) and <i>#C#</i> (insertion of tag
     * content) - like: &lt;font face="#O#"&gt;#C#&lt;/font&gt;
     * @param special list of IDs of tags that this tag shouldn't be
     * nested into
     */
    public void editBBTag(Long bbTagId,
                          String tag, Boolean useOption, String HTML, String special)
        throws PalioException
    {
        if (bbCode==null) bbCode = new BBCode(instance);
        bbCode.editBBTag(instance.getDataConnector(), bbTagId,
            tag, useOption, HTML, special);
    }

    /**
     * Delete BBTag (not implemented, does nothing)
     * 
     * @param bbTagId - ID of tag to delete
     */
    public void deleteBBTag(Long bbTagId)
    {
    }    
    
	//
	// ZALACZNIKI
	//

    /**
     * Get all attachments connected to message
     * 
     * @param connector Database connector
     * @param messageId Message ID
     * <br/><br/>LinkedList of AttachmentDAO objects
     */
    private LinkedList _getAttachments(SQLConnectable connector, Long messageId)
        throws PalioException
    {
        return AttachmentDAO.getActiveAttachments(connector,messageId);
    }

    /**
     * Get all attachments connected to message
     * 
     * @param messageId Message ID
     * <br/><br/>LinkedList of AttachmentDAO objects
     */
    public LinkedList getAttachments(Long messageId)
        throws PalioException
    {
        return _getAttachments(instance.getDataConnector(),messageId);
    }
    
    /**
     * Get all attachments connected to message
     * 
     * @param connector Database connector
     * @param messageId Message ID
     * <br/><br/>LinkedList of AttachmentDAO objects
     */
    public LinkedList getAttachments(
            @PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)
        String connector, Long messageId)
        throws PalioException
    {
        return _getAttachments((SQLConnectable)
            instance.getConnector(connector), messageId);
    }     
    
    /**
     * Add attachment
     * 
     * @param connector Database connector
     * @param messageId Message ID 
     * @param fileSize Attachment size in bytes
     * @param fileName Attachment file name
     * @param type Attachment type
     * @param mimeType Attachment mime type
     * @param content Attachment content
     * 
     * @return ID of created record
     */
    private Long _addAttachment(SQLConnectable connector, Long messageId,
                                Long fileSize, String fileName, 
                                String type, String mimeType, 
                                byte[] content)
        throws Exception
    {    
        try
        {
            AttachmentDAO a = new AttachmentDAO();
            a.setMessageId(messageId);
            a.setFileSize(fileSize);
            a.setFileName(fileName);
            a.setFilePath(attachmentsDir);
            a.setType(type);
            a.setMimeType(mimeType);
            a.setContent(content);
            a.save(connector);
            return a.getId();
        } catch (Exception e) 
        {
            throw new PalioException(e);
        }    
    }
    
    /**
     * Add attachment
     * 
     * @param messageId Message ID 
     * @param fileSize Attachment size in bytes
     * @param fileName Attachment file name
     * @param type Attachment type
     * @param mimeType Attachment mime type
     * @param content Attachment content
     * 
     * @return ID of created record
     */
    public Long addAttachment(  Long messageId, Long fileSize, 
                                String fileName, String type,
                                String mimeType, byte[] content)
        throws Exception
    {
        return _addAttachment(instance.getDataConnector(),
                              messageId, fileSize, fileName,
                              type, mimeType, content);
    }
    
    /**
     * Add attachment
     * 
     * @param connector Database connector
     * @param messageId Message ID 
     * @param fileSize Attachment size in bytes
     * @param fileName Attachment file name
     * @param type Attachment type
     * @param mimeType Attachment mime type
     * @param content Attachment content
     * 
     * @return ID of created record
     */
    public Long addAttachment(  
            @PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)
        String connector,Long messageId, 
        Long fileSize, String fileName, 
                                String type, String mimeType,
                                byte[] content)
        throws Exception
    {
        return _addAttachment((SQLConnectable)
            instance.getConnector(connector),
            messageId, fileSize, fileName, type, mimeType, content);
    }
    
    /**
     * Delete attachment
     * 
     * @param connector Database connector
     * @param id Attachment ID
     */
    private void _deleteAttachment(SQLConnectable connector, Long id)
        throws PalioException
    {
        try
        {
            AttachmentDAO a = new AttachmentDAO();
            a.retrieve(connector,id);
            a.delete(connector);
        } catch (Exception e) 
        {
            throw new PalioException(e);
        }    
    }
    
    /**
     * Delete attachment
     * 
     * @param id Attachment ID
     */    
    public void deleteAttachment(Long id)
        throws PalioException
    {
        _deleteAttachment(instance.getDataConnector(),id);
    }

    /**
     * Delete attachment
     * 
     * @param connector Database connector
     * @param id Attachment ID
     */
    public void deleteAttachment(
            @PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)
        String connector, Long id)
        throws PalioException
    {
        _deleteAttachment((SQLConnectable)
            instance.getConnector(connector), id);
    }    
    
    /**
     * Get all attachment properties
     * 
     * @param connector Database connector
     * @param id Attachment ID
     * @param showContent Indicates if content should be returned. If 
     * <code>{@link Boolean} (value)</code> is <code>false</code>, then
     * element number 4 (array's index) will be set to
     * <code>null</code>
     * 
     * @return Object array, where:
     * <ul>
     * <li><b>0</b> - message id</li>
     * <li><b>1</b> - file name</li>
     * <li><b>2</b> - file size</li>
     * <li><b>3</b> - mime type</li>
     * <li><b>4</b> - content (or <code>null</code> if showContent is set
     * to false)</li>
     * </ul>
     */
    private Object[] _getAttachmentData( SQLConnectable connector, Long id,
                                 Boolean showContent)
        throws PalioException
    {
        try
        {
            Object[] ret = new Object[5];
            AttachmentDAO a = new AttachmentDAO();
            a.retrieve(connector,id);
            ret[0] = a.getMessageId();
            ret[1] = a.getFileName();
            ret[2] = a.getFileSize();
            ret[3] = a.getMimeType();
            if (showContent)
                ret[4] = a.getAttachmentContent(connector);
            else
                ret[4] = null;
            return ret;
        } catch (Exception e) 
        {
            throw new PalioException(e);
        }  
    }

    /**
     * Get all attachment properties
     * 
     * @param id Attachment ID
     * @param showContent Indicates if content should be returned. If 
     * <code>{@link Boolean} (value)</code> is <code>false</code>, then
     * element number 4 (array's index) will be set to
     * <code>null</code>
     * 
     * @return Object array, where:
     * <ul>
     * <li><b>0</b> - message id</li>
     * <li><b>1</b> - file name</li>
     * <li><b>2</b> - file size</li>
     * <li><b>3</b> - mime type</li>
     * <li><b>4</b> - content (or <code>null</code> if showContent is set
     * to false)</li>
     * </ul>
     */    
    public Object[] getAttachmentData(Long id, Boolean showContent)
        throws PalioException
    {
        return _getAttachmentData(instance.getDataConnector(), id, showContent);
    }
    
    /**
     * Get all attachment properties
     * 
     * @param connector Database connector
     * @param id Attachment ID
     * @param showContent Indicates if content should be returned. If 
     * <code>{@link Boolean} (value)</code> is <code>false</code>, then
     * element number 4 (array's index) will be set to
     * <code>null</code>
     * 
     * @return Object array, where:
     * <ul>
     * <li><b>0</b> - message id</li>
     * <li><b>1</b> - file name</li>
     * <li><b>2</b> - file size</li>
     * <li><b>3</b> - mime type</li>
     * <li><b>4</b> - content (or <code>null</code> if showContent is set
     * to false)</li>
     * </ul>
     */
    public Object[] getAttachmentData(
            @PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)
        String connector, Long id, Boolean showContent)
        throws PalioException
    {
        return _getAttachmentData((SQLConnectable)
            instance.getConnector(connector), id, showContent);
    }     
}

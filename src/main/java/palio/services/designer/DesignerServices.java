/*
 * Registers the per-instance services of the designer and versioner tooling on a GenericServer,
 * and keeps the database contexts they share. Each install_ method binds a service name to a
 * ServicePerInstanceMultiplexer that builds one agent per Instance. Most of these are wrapped in a
 * gate that checks the caller's user class or designer roles before forwarding a call. Designer
 * and versioner SQL access goes through SecureContext wrappers, which decide per pool and per
 * current user whether reads and writes are allowed. getPalioDesignerServer and
 * getVersionerContext cache one context per Instance in static maps. The designer context is
 * created lazily and is shared by the SQL service, connect and disconnect handling, and password
 * changes.
 */
package palio.services.designer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import palio.Instance;
import palio.connectors.SQLConnector;
import palio.designer.portal.PortalServiceImpl;
import palio.services.AbstractServiceProvider;
import palio.services.PalioConnectorContext;
import palio.services.PalioInstanceAgent;
import palio.services.SQLConnectorContext;
import palio.services.ServicePerInstanceMultiplexer;
import palio.services.lang.PalioLangServiceAgent;
import palio.services.modules.PalioClassRegistryServiceAgent;
import palio.services.modules.PalioModulesServiceAgent;
import palio.services.portal.agents.PortalAdminAgent;
import palio.services.portal.agents.PortalFilesAgent;
import palio.services.portal.agents.VersionerAgent;
import palio.services.portal.agents.VersionerDatabase;
import palio.services.schema.SchemaServiceAgent;
import palio.services.users.AdminUser;
import palio.services.users.DesignerUser;
import palio.services.users.PalioUser;
import palio.services.versionControl.VersionControlServiceAgent;

import torn.omea.framework.cache.ConnectableContext;
import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.net.OmeaServiceAgent;
import torn.omea.framework.server.ServerContext;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.framework.utils.SecureContext;
import torn.omea.net.Call;
import torn.omea.net.DedicatedServiceAgent;
import torn.omea.net.GenericServer;
import torn.omea.net.Server;
import torn.omea.net.ServerUtils;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;
import torn.omea.utils.Threads;

public class DesignerServices {
	
	/**
	 * Delegates to ServerUtils.checkUserClass with AdminUser as the required user class;
	 * checkPalio below does the same with PalioUser.
	 */
	private static ServiceAgent checkAdmin(ServiceAgent master) {
		return ServerUtils.checkUserClass(AdminUser.class, master);
	}
	
	private static ServiceAgent checkPalio(ServiceAgent master) {
		return ServerUtils.checkUserClass(PalioUser.class, master);
	}
	
	/**
	 * Forwards a call only when the authorized user is a DesignerUser holding at least one of the
	 * given roles. Any other caller, including an AdminUser, gets an OmeaException reply through
	 * call.say instead of an exception thrown out of handleCall.
	 */
	private static ServiceAgent checkDesignerRole(ServiceAgent agent, final String ...roles){
		return new DedicatedServiceAgent(agent){
			public void handleCall(Object request, Call call) throws OmeaException {
				User user = call.getAuthorizedUser();
				if (user instanceof DesignerUser && ((DesignerUser)user).hasAnyRole(roles))
					super.handleCall(request, call);
				else
					call.say(new OmeaException("You have not privileges !"));
			}
		};
	}

	/**
	 * These pools hold designer accounts, roles and user types. Admins may read and write only
	 * these pools, plus read types. Designers are refused them, except that the designer role may
	 * read designer-users.
	 */
	public static boolean isAdminPool(String pool) {
		return 
			pool.equals("designer-users") ||
			pool.equals("designer-roles") ||
			pool.equals("designer-users-types");
	}
	
	// ================
	// INSTALLERS
	// ================


	/** Installer of palio.admin-users service. */
	public static void install_adminUsers(GenericServer server) {
		server.setServiceProvider("palio.admin-users", 
				checkAdmin(new ServicePerInstanceMultiplexer(server) {
					protected ServiceAgent createServiceForInstance(Instance instance, Server server) {
						return new PalioAdminUsersServiceAgent(instance);
					}
				})
		);
	}
	
	/** Installer of palio.admin-export service. */
	public static void install_adminExport(GenericServer server) {
		// The export agent receives the instance's shared designer context, a fixed backup
		// directory and the instance name.
		server.setServiceProvider("palio.admin-export", 
				checkAdmin(new ServicePerInstanceMultiplexer(server) {
					@Override
					protected ServiceAgent createServiceForInstance(Instance instance, Server server) {
						return new PortalAdminAgent(getPalioDesignerServer(instance), instance, 
								server, "palio.admin-export", new File("/opt/evvotix/backup"), instance.getName());
					}
				})
		);
	}
	
	/** Installer of palio.designer-sql service. */
	public static void install_designerSQL(final GenericServer masterServer, final AbstractServiceProvider provider) {
		// This service has no role gate of its own. Access is filtered per pool by
		// secureDesignerSQLAccess, so admins and designers both connect but see different pools.
		masterServer.setServiceProvider("palio.designer-sql", new ServicePerInstanceMultiplexer(masterServer) {
			protected ServiceAgent createServiceForInstance(Instance instance, Server server) {
				PalioConnectorContext context = getPalioDesignerServer(instance);
				// Each agent creation adds a listener to the shared designer context. A committed
				// transaction that creates, changes or deletes any designer-users or
				// designer-roles object clears the provider's authorization cache for this
				// instance, so edited accounts and roles take effect.
				context.addContextListener(new ContextListener() {
					public void contextOpened() {
					}
					public void contextClosed() {
					}
					
					public void transactionCommited(TransactionNotice notice) {
						if (shouldClearAuthorizationCache(notice.getChangedObjects())
								|| shouldClearAuthorizationCache(notice.getCreatedObjects())
								|| shouldClearAuthorizationCache(notice.getDeletedObjects())) {
							provider.clearAuthorizationCache(instance);
						}
					}
					
					// Casts the raw Set to OmeaObjectId elements and returns at the first object
					// from designer-users or designer-roles. For example, a notice changing one
					// role object yields true.
					private boolean shouldClearAuthorizationCache(Set changedObjects) {
						for (OmeaObjectId object : (Set<OmeaObjectId>)changedObjects) {
							String poolId = object.getPool().getId();
							if (poolId.equals("designer-users")
									|| poolId.equals("designer-roles"))
								return true;
						}
						return false;
					}
					
				});
				OmeaServiceAgent designerAgent = new OmeaServiceAgent(secureDesignerSQLAccess(context.getDesignerConnectable()), server, "palio.designer-sql");
				// Runs in the background so that the SQL agent is returned without waiting while
				// the version-control multiplexer creates this instance's service. The casts
				// assume palio.version-control is a DedicatedServiceAgent over a
				// ServicePerInstanceMultiplexer, as install_versionControl builds it.
				Threads.startAsynchronous(false, new Runnable() {
					public void run() {
						// initializes the version control service for this instance
						ServiceAgent agent = masterServer.getServiceProvider("palio.version-control");
						DedicatedServiceAgent dedicatedAgent = (DedicatedServiceAgent)agent;
						ServicePerInstanceMultiplexer multiplexer = (ServicePerInstanceMultiplexer)dedicatedAgent.getMaster();
						multiplexer.getServiceForGroup(instance);
					}
				});
				return designerAgent;
			}
		});
	}
	
	/**
	 * Read rules for the current user. Designers read patches and designer-users only with the
	 * designer role, never the other admin pools, and every remaining pool with designer,
	 * designer-readonly or task-manager. Any user that is neither an admin nor a designer reads
	 * nothing.
	 */
	private static SecureContext secureDesignerSQLAccess(OmeaContext context) {
		return new SecureContext(context) {
			public boolean canRead(OmeaPool pool) {
				User user = ServerUtils.getUser();
				String id = pool.getId();
				
				if (user instanceof AdminUser) {
					return isAdminPool(id) || pool.getId().equals("types");

				} else if (user instanceof DesignerUser) {
					DesignerUser designer = (DesignerUser)user;
					if (id.equals("patches") || 
							id.equals("designer-users")) {
						return designer.hasRole("designer");
											   
					} else if (isAdminPool(id)) {
						return false;
					} else {
						return designer.hasAnyRole("designer", "designer-readonly", "task-manager");
					}
				}
				return false;
			}
			
			// Write rules: nobody writes designer-history, and admins write only admin pools.
			// Designers never write patches or admin pools. They write tasks and tasks-groups with
			// designer or task-manager, and everything else only with designer. For example, a
			// designer holding only task-manager may edit tasks but nothing else.
			public boolean canWrite(OmeaPool pool) {
				
				User user = ServerUtils.getUser();
				String id = pool.getId();
				if (id.equals("designer-history")) {
					return false;
				}
				
				if (user instanceof AdminUser) {
					return isAdminPool(id);
				} else if (user instanceof DesignerUser) {
					DesignerUser designer = (DesignerUser)user;
					if (id.equals("patches")) {
						return false;
					} else if (isAdminPool(id)) {
						return false;
					} else if (id.equals("tasks") || 
							id.equals("tasks-groups")) {
						return designer.hasAnyRole("designer", "task-manager");
					} else {
						return designer.hasRole("designer");
					}
									   
					
				} 
				return false;
			}
		};
	}

	/** Installer of palio.instance service. */
	public static void install_instance(GenericServer server) {
		// Any PalioUser may use this service, because the gate checks the user class rather than
		// designer roles.
		server.setServiceProvider("palio.instance", 
				checkPalio(new ServicePerInstanceMultiplexer(server) {
					protected ServiceAgent createServiceForInstance(Instance instance, Server server) {
						return new PalioInstanceAgent(instance);
					}
				})
		);
	}


	/** Installer of palio.modules service. */
	public static void install_designerModules(GenericServer server) {
		server.setServiceProvider("palio.modules", 
				checkDesignerRole(new ServicePerInstanceMultiplexer(server) {
					protected ServiceAgent createServiceForInstance(Instance instance, Server server) {
						return new PalioModulesServiceAgent(instance);
					}
				}, "designer", "designer-readonly")
		);
	}

	/** Installer of palio.classes service. */
	public static void install_designerClasses(GenericServer server) {
		server.setServiceProvider("palio.classes", 
				checkDesignerRole(new ServicePerInstanceMultiplexer(server) {
					protected ServiceAgent createServiceForInstance(Instance instance, Server server) {
						return new PalioClassRegistryServiceAgent(instance);
					}
				}, "designer", "designer-readonly")
		);
	}

	/** Installer of palio.compiler service. */
	public static void install_designerCompiler(GenericServer server) {
		server.setServiceProvider("palio.compiler", 
				checkDesignerRole(new ServicePerInstanceMultiplexer(server) {
					protected ServiceAgent createServiceForInstance(Instance instance, Server server) {
						return new PalioCompilerServiceAgent(instance);
					}
				}, "designer", "designer-readonly")
		);
	}

	/** Installer of palio.executor service. */
	public static void install_designerExecutor(GenericServer server) {
		server.setServiceProvider("palio.executor", 
				checkDesignerRole(new ServicePerInstanceMultiplexer(server) {
					protected ServiceAgent createServiceForInstance(Instance instance, Server server) {
						return new PalioExecutorServiceAgent(instance, server, "palio.executor");
					}
				}, "designer", "designer-readonly")
		);
	}

	/** Installer of palio.connectors service. */
	public static void install_designerConnectors(GenericServer server) {
		// Connectors, like lang, patches and versioning, admit only the designer role. Modules,
		// classes, compiler, executor, module invoke and schema also admit designer-readonly.
		server.setServiceProvider("palio.connectors", 
				checkDesignerRole(new ServicePerInstanceMultiplexer(server) {
					protected ServiceAgent createServiceForInstance(Instance instance, Server server) {
						return new PalioConnectorsServiceAgent(instance);
					}
				}, "designer")
		);
	}

	/** 
	 * Installer of palio.module.invoke service. 
	 */
	public static void install_designerModuleInvoker(GenericServer server) {
		server.setServiceProvider("palio.module.invoke", 
				checkDesignerRole(new ServicePerInstanceMultiplexer(server) {
					protected ServiceAgent createServiceForInstance(Instance instance, Server server) {
						return new PalioModuleInvokerServiceAgent(instance);
					}
				}, "designer", "designer-readonly")
		);
	}

	/** Installer of palio.lang service. */
	public static void install_designerLang(GenericServer server) {
		server.setServiceProvider("palio.lang", 
				checkDesignerRole(new ServicePerInstanceMultiplexer(server) {
					protected ServiceAgent createServiceForInstance(Instance instance, Server server) {
						return new PalioLangServiceAgent(instance);
					}
				}, "designer")
		);
	}
	
	/** 
	 * Installer of palio.version-control service. */
	public static void install_versionControl(GenericServer server) {
		// Requires the designer role. The background lookup in install_designerSQL depends on this
		// provider being a DedicatedServiceAgent whose master is the multiplexer.
		server.setServiceProvider("palio.version-control",
				checkDesignerRole(new ServicePerInstanceMultiplexer(server) {
					protected ServiceAgent createServiceForInstance(Instance instance, Server server) {
						return new VersionControlServiceAgent(instance, server, "palio.version-control");
					}
				},
						"designer")
		);
	}
	
	/** 
	 * Installer of palio.scheduler service. */
	public static void install_designerScheduler(GenericServer server) {
		// The scheduler also admits task-manager, matching the task pools that role may write
		// through the designer SQL context.
		server.setServiceProvider("palio.scheduler",
				checkDesignerRole(new ServicePerInstanceMultiplexer(server) {
					protected ServiceAgent createServiceForInstance(Instance instance, Server server) {
						return new SchedulerAgent(instance);
					}
				},
						"designer", "designer-readonly", "task-manager")
		);
	}
	
	public static void install_designerPatches(GenericServer server) {
		server.setServiceProvider("palio.patches",
				checkDesignerRole(new ServicePerInstanceMultiplexer(server) {
					protected ServiceAgent createServiceForInstance(Instance instance, Server server) {
						return new PatchesServiceAgent(instance);
					}
				}, "designer")
		);
	}
	
	public static void install_portalFiles(GenericServer server) {
		// Portal files admit designers holding either the designer or the versioner role.
		server.setServiceProvider("palio.portal-files",
				checkDesignerRole(new ServicePerInstanceMultiplexer(server) {
					protected ServiceAgent createServiceForInstance(Instance instance, Server server) {
						return new PortalFilesAgent(instance, server, "palio.portal-files");
					}
				}, "designer", "versioner")
		);

	}
	
	public static void install_schema(GenericServer server) {
		server.setServiceProvider("palio.schema",
				checkDesignerRole(new ServicePerInstanceMultiplexer(server) {
					protected ServiceAgent createServiceForInstance(Instance instance, Server server) {
						return new SchemaServiceAgent(instance);
					}
				}, "designer", "designer-readonly")
		);

	}
	
	public static void install_versioning(GenericServer server) {
		server.setServiceProvider("palio.versioning",
				checkDesignerRole(new ServicePerInstanceMultiplexer(server) {
					protected ServiceAgent createServiceForInstance(Instance instance, Server server) {
						return new PalioVersioningServiceAgent(instance);
					}
				}, "designer")
		);

	}
	
	/**
	 * Designers with versioner or versioner-readonly may read every versioner pool. Only the
	 * versions pool is writable, and only with versioner. Users who are not designers get neither
	 * access.
	 */
	private static SecureContext secureVersionerAccess(OmeaContext context) {
		return new SecureContext(context) {
			public boolean canRead(OmeaPool pool) {
				User user = ServerUtils.getUser();
				if (!(user instanceof DesignerUser))
					return false;
				DesignerUser designer = (DesignerUser)user;
				return designer.hasRole("versioner") || designer.hasRole("versioner-readonly");
			}
			
			public boolean canWrite(OmeaPool pool) {
				User user = ServerUtils.getUser();
				if (!(user instanceof DesignerUser))
					return false;
				DesignerUser designer = (DesignerUser)user;
				if (!designer.hasRole("versioner"))
					return false;
				if (pool.getId().equals("versions"))
					return true;
				return false;
			}
		};
	}
	
	public static void install_versionerSQL(GenericServer server) {
		// There is no service-level gate here; every pool access is decided by
		// secureVersionerAccess on the instance's cached versioner context.
		server.setServiceProvider("palio.versioner-sql",
						new ServicePerInstanceMultiplexer(server) {
							protected ServiceAgent createServiceForInstance(Instance instance, Server server) {
								return new OmeaServiceAgent(secureVersionerAccess(getVersionerContext(instance)), server, "palio.versioner-sql");
							}
						}
		);
	}
	
	public static void install_versionerSourceSQL(GenericServer server) {
		server.setServiceProvider("palio.versioner-source-sql",
				checkDesignerRole(new ServicePerInstanceMultiplexer(server) {
					protected ServiceAgent createServiceForInstance(Instance instance, Server server) {
						// The instance's versioner source is served directly, so the versioner
						// role gate is the only check on this service.
						return new OmeaServiceAgent(instance.getVersionerSource(), server, "palio.versioner-source-sql");
					}
				}, "versioner")
		);
	}
	
	public static void install_versionerFiles(GenericServer server) {
		server.setServiceProvider("palio.versioner-files",
				checkDesignerRole(new ServicePerInstanceMultiplexer(server) {
					protected ServiceAgent createServiceForInstance(Instance instance, Server server) {
						return new VersionerAgent(instance, server, "palio.versioner-files");
					}
				}, "versioner")
		);

	}
	
	/**
	 * A double-checked lazy holder. The volatile field lets getService skip the lock once the
	 * service exists. The synchronized recheck runs createService at most once per holder, even
	 * when several threads ask first at the same time.
	 */
	private static abstract class LazyService<S> {
		
		protected final Instance instance;
		private volatile S service;
		
		protected LazyService(Instance instance) {
			this.instance = instance;
		}
		
		protected abstract S createService();
		
		public S getService() {
			if (service == null) {
				synchronized (this) {
					if (service == null) {
						service = createService();
					}
				}
			}
			return service;
		}
	}

	/**
	 * Both maps are keyed by Instance and guarded by synchronizing on the map itself; this class
	 * never removes entries.
	 */
	private static final Map<Instance, LazyService<PalioConnectorContext>> designerServers = new HashMap<Instance, LazyService<PalioConnectorContext>>();
	private static final HashMap<Instance, ServerContext> versionerServers = new HashMap<Instance, ServerContext>();
	
	/**
	 * Connects the designer context's connectable to that same context when connect is true, and
	 * otherwise disconnects it. The context is created first if it does not exist yet.
	 */
	public static void manageDesignerConnectable(Instance instance, boolean connect) {
		PalioConnectorContext server = getPalioDesignerServer(instance);
		ConnectableContext connectable = server.getDesignerConnectable();
		if (connect) {
			connectable.connect(server);
		} else {
			connectable.disconnect();
		}
	}
	
	public static PalioConnectorContext getPalioDesignerServer(Instance instance) {
		LazyService<PalioConnectorContext> context;
		// Only the holder lookup and insertion happen under the map lock. createService runs later
		// in getService under the holder's own lock, so building one instance's context does not
		// block lookups for other instances.
		synchronized(designerServers) {
			context = designerServers.get(instance);
			if (context == null) {
				context = new LazyService<PalioConnectorContext>(instance) {
						protected PalioConnectorContext createService(){
							// The context wraps a PalioDatabase over the instance's Palio
							// connector, which must be an SQLConnector. The instance cache updater
							// and the instance's portal service are registered as listeners before
							// any caller receives the context.
							PalioConnectorContext context = new PalioConnectorContext(new PalioDatabase((SQLConnector)instance.getPalioConnector()));
							context.addContextListener(new InstanceCacheUpdater(instance));
							context.addContextListener(PortalServiceImpl.services.getService(instance));
							
							return context;
						};
				};
				designerServers.put(instance, context);
			}
		}
		return context.getService();
	}
	
	/**
	 * Unlike the designer context, the versioner context is built inside the map lock on first
	 * request, so first callers for different instances wait for each other.
	 */
	public static ServerContext getVersionerContext(Instance instance){
		synchronized(versionerServers){
			ServerContext context = versionerServers.get(instance);
			
			if(context == null){
				context = new SQLConnectorContext(new VersionerDatabase((SQLConnector)instance.getPalioConnector()));
				versionerServers.put(instance, context);
			}
			return context;
		}
	}
	
}

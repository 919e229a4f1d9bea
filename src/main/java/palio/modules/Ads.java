package palio.modules;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Random;

import org.apache.log4j.Logger;

import palio.Constants;
import palio.Current;
import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.Utils;
import palio.connectors.SQLPalioConnector;
import palio.connectors.schema.factories.AdsScriptFactory;
import palio.modules.core.Module;

/**
 * Advertisements module.
 *
 */
public final class Ads extends Module implements Constants {

    /**
     * This value is passed as the module version to createOrUpdateDatabaseForModule.
     */
    private static final String VERSION="1.1.1";
    
    @Override
    public String getVersion() {
        return VERSION;
    }
    
    static {
        // This runs once, when the class is loaded, and registers the module under the name "ads".
        ModuleManager.registerModule("ads",Ads.class,3);
    }

    // module configuration params
    private final String connectorName;
    private final SQLPalioConnector connector;

    public Ads(Instance ins,Properties params) throws PalioException {
        super(ins,params);
        String connectorParam=getConfigParam("connector");
        // Without a "connector" config parameter the connector named "data" is used.
        connectorName=connectorParam!=null? connectorParam :"data";
        // The cast throws ClassCastException if the named connector is not an SQLPalioConnector.
        connector=(SQLPalioConnector)ins.getConnector(connectorName);
        // The schema is created or updated before the expiry thread starts, so the first pass
        // finds AD_ADS.
        connector.createOrUpdateDatabaseForModule(false,"ads",getVersion(),new AdsScriptFactory());
        // The expiry task starts in the constructor, so each module instance runs its own thread.
        initTask();
    }

    // expire ads
    private void initTask() {
        // This is one endless thread per module instance. Once a minute it blocks every active ad
        // whose EXPIRED time has passed.
        Thread t=new Thread("evvoTix - " + instance.getName() + " - Ads Module - Blocker Task") {
            @Override
            public void run() {
                for(;;) {
                    try {
                        sleep(60000L); // 1 minute
                        Date currTime=new Date();
                        // The same currTime is used for the EXPIRED comparison and as the BLOCKED
                        // stamp, so every ad blocked in one pass gets the same time.
                        for(Object line:connector.read("select ID from AD_ADS where " + "EXPIRED<? and STATUS='A'",new Object[] {currTime})) {
                            connector.write("update AD_ADS set STATUS='B',BLOCKED=? where ID=?",new Object[] {currTime,((Object[])line)[0]});
                        }
                    } catch(Throwable e) {
                        // Every Throwable is caught so the loop keeps running. The logger may be
                        // null, in which case the error is dropped.
                        Logger log=palio.Logger.getLogger(instance,"Ads");
                        if(log!=null)log.error("error in task",e);
                        // run forever no matter what...
                    }
                }
            }
        };
        // As a daemon thread it does not keep the JVM alive at shutdown.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Create new advertisements rotator.
     *
     * @param name rotator name
     * @param type rotator type
     * @param description description
     * @return id of new rotator
     */
    public Long createRotator(String name,String type,String description) throws PalioException {
        if(name==null || name.equals("")) return null; // fail silently
        // Type S orders ads by last view and type D draws them at random by weight, as adURL does.
        // Any other value is rejected.
        if(!("S".equals(type) || "D".equals(type))) throw new PalioException("unknown type");
        // The name check has no STATUS filter, so the name of a deleted rotator stays taken.
        if(connector.readLine("select ID from AD_ROTATORS where NAME=?",new Object[] {name})!=null) {
            throw new PalioException("rotator exists");
        }
        Long ID=connector.getSequence("AD_ROTATORS_S");
        connector.write("insert into AD_ROTATORS(ID,STATUS,CREATED,TYPE,NAME," + "DESCRIPTION)" + "values(?,'A',?,?,?,?)",new Object[] {ID,new Date(),type,name,
                description});
        return ID;
    }

    /**
     * Get advertisement rotator details
     *
     * @param rotatorID rotator identifier
     * @return rotator details
     */
    public Object[] getRotator(Long rotatorID) throws PalioException {
        return connector.readLine("select ID,STATUS,TYPE,NAME,CREATED,BLOCKED,DESCRIPTION " + "from AD_ROTATORS where STATUS<>'D' and ID=?",
                new Object[] {rotatorID});
    }

    /**
     * Get rotator details
     *
     * @param rotatorName rotator name
     * @return rotator details
     */
    public Object[] getRotator(String rotatorName) throws PalioException {
        return connector.readLine("select ID,STATUS,TYPE,NAME,CREATED,BLOCKED," + "DESCRIPTION from AD_ROTATORS where STATUS<>'D' and NAME=?",
                new Object[] {rotatorName});
    }

    /**
     * Get list of advertisement rotators
     *
     * @return list of rotators
     */
    public LinkedList getRotators() throws PalioException {
        return connector.read("select ID,STATUS,TYPE,NAME,CREATED,BLOCKED," + "DESCRIPTION from AD_ROTATORS where STATUS<>'D'");
    }

    /**
     * Block rotator.
     *
     * @param rotatorID rotator identifier
     * @throws PalioException
     */
    public void blockRotator(Long rotatorID) throws PalioException {
        if(rotatorID==null) return; // fail silently
        // Blocking only moves A to B. Rotators that are already blocked or deleted are left
        // unchanged and keep their BLOCKED time.
        connector.write("update AD_ROTATORS set STATUS='B',BLOCKED=? where " + "STATUS='A' and ID=?",new Object[] {new Date(),rotatorID});
    }

    /**
     * Reactivate blocked rotator.
     *
     * @param rotatorID rotator identifier
     * @throws PalioException
     */
    public void activateRotator(Long rotatorID) throws PalioException {
        if(rotatorID==null) return; // fail silently
        // rotatorID is a Long, so the concatenated text is only digits with an optional minus
        // sign. Only B moves back to A.
        connector.write("update AD_ROTATORS set STATUS='A' where STATUS='B' " + "and ID=" + rotatorID); // no need
                                                                                                        // for
                                                                                                        // prepared
                                                                                                        // statement
    }

    /**
     * Upate rotator data.
     *
     * @param rotatorID rotator identifier
     * @param name rotator name
     * @param type rotator type
     * @param description description
     */
    public void updateRotator(Long rotatorID,String name,String type,String description) throws PalioException {
        if(rotatorID==null || name==null || name.equals("")) return; // fail silently
        if(!("S".equals(type) || "D".equals(type))) throw new PalioException("unknown type");
        // The rotator's own ID is excluded, so keeping its current name passes the check.
        if(connector.readLine("select ID from AD_ROTATORS where NAME=? and " + "ID<>?",new Object[] {name,rotatorID})!=null) {
            throw new PalioException("rotator exists");
        }
        connector.write("update AD_ROTATORS set TYPE=?,NAME=?,DESCRIPTION=? " + "where ID=? and STATUS<>'D'",new Object[] {type,name,description,rotatorID});
    }

    /**
     * Delete rotator!<br>
     * -- rotator is logically deleted (e.g. flaged)<br>
     * -- undelete restores rotator back
     *
     * @param rotatorID rotator code
     */
    public void deleteRotator(Long rotatorID) throws PalioException {
        if(rotatorID==null) return; // fail silently
        // The ads are marked D before the rotator, inside one transaction. A PalioException rolls
        // back both updates.
        connector.transactionStart();
        try {
            connector.write("update AD_ADS set STATUS='D',DELETED=? " + "where ROTATOR_ID=? and STATUS<>'D'",new Object[] {new Date(),rotatorID});
            connector.write("update AD_ROTATORS set STATUS='D',DELETED=? where " + "ID=? and STATUS<>'D'",new Object[] {new Date(),rotatorID});
            connector.commit();
        } catch(PalioException e) {
            connector.rollback();
            throw e;
        } finally {
            // transactionStop runs on every path, after commit or after rollback.
            connector.transactionStop();
        }
    }

    /**
     * Undelete (restore) rotator.
     *
     * @param rotatorID rotator identifier
     * @throws PalioException
     */
    public void undeleteRotator(Long rotatorID) throws PalioException {
        if(rotatorID==null) return; // fail silently
        // Only the rotator is restored. Ads marked D by deleteRotator remain deleted.
        connector.write("update AD_ROTATORS set STATUS='A' where ID=? and " + "STATUS='D'",new Object[] {rotatorID});
    }

    /**
     * Get drawing and open URLs for rotator.
     *
     * @param rotatorID rotator identifier
     * @return an array containing view and open URLs
     * @throws PalioException
     */
    public Object[] rotatorURL(Long rotatorID) throws PalioException {
        // create a new context for log data
        Long logID=connector.getSequence("AD_LOG_S");
        // This log row has only an ID and no AD_ID. Both returned URLs share this log ID.
        connector.write("insert into AD_LOG(ID)values(?)",new Object[] {logID});
        // return URLs for this log record
        return new Object[] {_rotatorURL(rotatorID,null,logID,"draw"),_rotatorURL(rotatorID,null,logID,"open")};
    }

    /**
     * Get drawing and open URLs for rotator.
     *
     * @param rotatorName
     * @return an array containing view and open URLs
     * @throws PalioException
     */
    public Object[] rotatorURL(String rotatorName) throws PalioException {
        if(rotatorName==null) return null; // fail silently
        // This lookup does not filter on STATUS, so blocked or deleted rotators also yield URLs.
        Object[] rotator=connector.readLine("select ID from AD_ROTATORS where NAME=?",new Object[] {rotatorName});
        return (rotator!=null)? rotatorURL((Long)rotator[0]) : null;
    }

    /**
     * This builds a tracking URL for HTML clients only and returns null for any other client type.
     * Parameters are joined with "&amp;" so the URL can be placed directly in HTML markup.
     */
    private String _rotatorURL(Long rotatorID,Long adID,Long logID,String action) {
        Current c=Instance.getCurrent();
        Instance ins=c.getInstance();
        StringBuilder buf=new StringBuilder(640);
        // get url
        if("html".equals(c.getClientType())) {
            Page._hostURL(buf,c,ins.mediaSecure(),ins.mediaHost(),null);
            buf.append("html.ads?");
            // offset marks where the parameter list begins after "?". It is handed to
            // Utils.HTTPaddCheckSum together with the buffer and the instance SID.
            int offset=buf.length();
            buf.append("_Instance=").append(ins.getName());
            buf.append("&amp;_Connector=").append(connectorName);
            // A rotator URL carries _RotatorID and no _AdID, while an ad URL carries _AdID and no
            // _RotatorID.
            if(rotatorID!=null) buf.append("&amp;_RotatorID=").append(rotatorID);
            if(adID!=null) buf.append("&amp;_AdID=").append(adID);
            buf.append("&amp;_LogID=").append(logID);
            buf.append("&amp;_Action=").append(action);
            return Utils.HTTPaddCheckSum(ins.getSID(),buf,offset);
        } else {
            // log urls are available only in HTML clients
            return null;
        }
    }

    /**
     * Get advertisement that should be viewed now. A log record is created
     * and the last view time of the ad is updated.
     *
     * @param rotatorID rotator identifier
     * @param adFields additional AD_ADS columns to return
     * @return view url, open url and the requested fields of selected ad
     */
    public Object[] adURL(Long rotatorID,Object[] adFields) throws PalioException {
        // No query runs for a null rotator.
        if(rotatorID==null) return null; // fail silently
        // build query to select ads
        StringBuffer query=new StringBuffer(256);
        // WEIGHT sits in column 0 and ID in column 1 because both slots are later overwritten by
        // the view and open URLs. Any requested adFields therefore start at index 2 of the result.
        query.append("select WEIGHT,ID"); // the weight's place takes the view address
        if(adFields!=null) {
            for(Object adField:adFields)
                query.append(",").append(columnName(adField));
        }
        query.append(" from AD_ADS where ROTATOR_ID=? and STATUS='A'");
        // check rotator type
        Object[] rotator=connector.readLine("select TYPE from AD_ROTATORS where ID=" + rotatorID); // no need for prepared statement
        // select ad that should be displayed
        if(rotator==null) {
            throw new PalioException("no such rotator");
        }
        Object[] ad=null;
        // Type S returns the active ad with the oldest LAST_VIEWED. Each view updates LAST_VIEWED,
        // so the ads are shown in turn.
        if("S".equals(rotator[0])) {
            // chronological
            ad=connector.readLine(query.append(" order by LAST_VIEWED").toString(),new Object[] {rotatorID});
        } else if("D".equals(rotator[0])) {
            // aleatory
            LinkedList ads=connector.read(query.toString(),new Object[] {rotatorID});
            // An empty rotator returns here, before the draw, because nextInt(0) would throw.
            if(ads.size()==0) return null;
            // draw an ad
            int weight=0;
            for(Iterator i=ads.iterator();i.hasNext();) {
                ad=(Object[])i.next();
                weight+=((Long)ad[0]).intValue();
            }
            // Random.nextInt requires a positive bound, so the summed WEIGHT of the active ads
            // must be above zero. With weights 3, 1 and 2 the total is 6, and k is drawn from 0 to
            // 5.
            int k=new Random().nextInt(weight);
            boolean found=false;
            // Each ad takes a slice of k as wide as its weight. With weights 3, 1, 2 and k=3, the
            // first ad leaves 0, which is not below zero, and the second leaves -1, so the second
            // ad is chosen. Its odds are 1 in 6.
            for(Iterator i=ads.iterator();i.hasNext();) {
                ad=(Object[])i.next();
                k-=((Long)ad[0]).intValue();
                if(k<0) {
                    found=true;
                    break;
                }
            }
            // When the weights are positive the loop always stops on an ad. Otherwise ad is
            // cleared here and the method returns null below.
            if(!found) ad=null; // no ad selected
        } else {
            throw new PalioException("unknown rotator type");
        }
        if(ad==null) return null; // fail silently
        Long logID=null;
        // update ad stats
        connector.transactionStart();
        try {
            // create log record
            logID=connector.getSequence("AD_LOG_S");
            connector.write("insert into AD_LOG(ID,AD_ID)values(?,?)",new Object[] {logID,ad[1]});
            // update Ads statistics
            connector.write("update AD_ADS set LAST_VIEWED=? where ID=?",new Object[] {new Date(),ad[1]});
            // end of transaction
            connector.commit();
        } catch(PalioException e) {
            connector.rollback();
            throw e;
        } finally {
            connector.transactionStop();
        } // does not update view_count
        // Column 1 still holds the ad ID at this point. The view URL must be stored in column 0
        // before column 1 is overwritten, or the ID is lost.
        ad[0]=_rotatorURL(null,(Long)ad[1],logID,"view");
        // This reads the ad ID from column 1 before the same slot receives the open URL.
        ad[1]=_rotatorURL(null,(Long)ad[1],logID,"open");
        return ad;
    }

    // accepts only plain column identifiers
    private static String columnName(Object adField) throws PalioException {
        String name=String.valueOf(adField);
        if(!name.matches("[A-Za-z_][A-Za-z0-9_]*")) throw new PalioException("invalid column name");
        return name;
    }

    /**
     * Create new advertisement client.
     *
     * @param name client name
     * @param address client address
     * @param city client city
     * @param country client country
     * @param phone client phone
     * @param email client email
     * @param identifier client identifier
     * @param description description
     * @return id of new client
     */
    public Long createClient(String name,String address,String city,String country,String phone,String email,String identifier,String description) throws PalioException {
        if(name==null || name.equals("")) return null; // fail silently
        if(connector.readLine("select ID from AD_CLIENTS where NAME=?",new Object[] {name})!=null) {
            throw new PalioException("client exists");
        }
        Long ID=connector.getSequence("AD_CLIENTS_S");
        connector.write("insert into AD_CLIENTS(ID,STATUS,CREATED,NAME,ADDRESS," + "CITY,COUNTRY,PHONE,EMAIL,IDENTIFIER,DESCRIPTION)" + "values(?,'A',?,?,?,?,?,?,?,?,?)",
                new Object[] {ID,new Date(),name,address,city,country,phone,email,identifier,description});
        return ID;
    }

    /**
     * Get advertisement client details
     *
     * @param clientID client identifier
     * @return client details
     */
    public Object[] getClient(Long clientID) throws PalioException {
        return connector.readLine("select ID,STATUS,NAME,CREATED,BLOCKED,ADDRESS,CITY," + "COUNTRY,PHONE,EMAIL,IDENTIFIER,DESCRIPTION " + "from AD_CLIENTS where STATUS<>'D' and ID=?",
                new Object[] {clientID});
    }

    /**
     * Get client details
     *
     * @param clientName client name
     * @return client details
     */
    public Object[] getClient(String clientName) throws PalioException {
        return connector.readLine("select ID,STATUS,NAME,CREATED,BLOCKED,ADDRESS," + "CITY,COUNTRY,PHONE,EMAIL,IDENTIFIER,DESCRIPTION " + "from AD_CLIENTS where STATUS<>'D' and NAME=?",
                new Object[] {clientName});
    }

    /**
     * Get list of advertisement clients
     *
     * @return list of clients
     */
    public LinkedList getClients() throws PalioException {
        return connector.read("select ID,STATUS,NAME,CREATED,BLOCKED,ADDRESS," + "CITY,COUNTRY,PHONE,EMAIL,IDENTIFIER,DESCRIPTION " + "from AD_CLIENTS where STATUS<>'D'");
    }

    /**
     * Block client.
     *
     * @param clientID clientID identifier
     * @throws PalioException
     */
    public void blockClient(Long clientID) throws PalioException {
        if(clientID==null) return; // fail silently
        connector.write("update AD_CLIENTS set STATUS='B',BLOCKED=? where " + "STATUS='A' and ID=?",new Object[] {new Date(),clientID});
    }

    /**
     * Reactivate blocked client.
     *
     * @param clientID clientID identifier
     * @throws PalioException
     */
    public void activateClient(Long clientID) throws PalioException {
        if(clientID==null) return; // fail silently
        // clientID is a Long, so the concatenated text is only digits with an optional minus sign.
        connector.write("update AD_CLIENTS set STATUS='A' where STATUS='B' " + "and ID=" + clientID); // no need
                                                                                                        // for
                                                                                                        // prepared
                                                                                                        // statements
    }

    /**
     * Upate client data.
     *
     * @param clientID clientID identifier
     * @param name clientID name
     * @param address client address
     * @param city client city
     * @param country client country
     * @param phone client phone
     * @param email client email
     * @param identifier client identifier
     * @param description description
     */
    public void updateClient(Long clientID,String name,String address,String city,String country,String phone,String email,String identifier,String description)
            throws PalioException {
        if(clientID==null || name==null || name.equals("")) return; // fail
                                                                    // silently
        if(connector.readLine("select ID from AD_CLIENTS where NAME=? and " + "ID<>?",new Object[] {name,clientID})!=null) {
            throw new PalioException("client exists");
        }
        connector.write("update AD_CLIENTS set NAME=?,ADDRESS=?,CITY=?,COUNTRY=?," + "PHONE=?,EMAIL=?,IDENTIFIER=?,DESCRIPTION=? " + "where ID=? and STATUS<>'D'",
                new Object[] {name,address,city,country,phone,email,identifier,description,clientID});
    }

    /**
     * Delete Client!<br>
     * -- ID is logically removed (e.g. flaged)<br>
     * -- undelete will restore the client<br>
     * -- all ads of this client will be deleted as well
     *
     * @param clientID
     */
    public void deleteClient(Long clientID) throws PalioException {
        if(clientID==null) return; // fail silently
        connector.transactionStart();
        // The ads are marked D before the client, inside one transaction. A PalioException rolls
        // back both updates.
        try {
            connector.write("update AD_ADS set STATUS='D',DELETED=? " + "where CLIENT_ID=? and STATUS<>'D'",new Object[] {new Date(),clientID});
            connector.write("update AD_CLIENTS set STATUS='D',DELETED=? where " + "ID=? and STATUS<>'D'",new Object[] {new Date(),clientID});
            connector.commit();
        } catch(PalioException e) {
            connector.rollback();
            throw e;
        } finally {
            connector.transactionStop();
        }
    }

    /**
     * Undelete (restore) client.
     *
     * @param clientID client identifier
     * @throws PalioException
     */
    public void undeleteClient(Long clientID) throws PalioException {
        if(clientID==null) return; // fail silently
        // Only the client is restored. Ads marked D by deleteClient remain deleted.
        connector.write("update AD_CLIENTS set STATUS='A' where ID=? and " + "STATUS='D'",new Object[] {clientID});
    }

    /**
     * Store advertisement in database. The banner content is read from a URL
     * or from a file path.
     *
     * @param rotatorID rotator identifier
     * @param clientID client identifier
     * @param banner URL or path to a banner that will be displayed (used to
     *            extract binary content)
     * @param weight weighting factor
     * @param maxViewCount maximum number of times when this ad will be shown
     * @param expired date when this advertesment will be inactivated
     * @param targetLink the web address that is used to open when this ad is
     *            clicked
     * @param caption short description that can be shown
     * @param description long description
     * @return advertisement identifier
     * @throws PalioException
     */
    public Long createAd(Long rotatorID,Long clientID,String banner,Long weight,Date expired,Long maxViewCount,String targetLink,String caption,String description)
            throws PalioException,IOException {
        if(rotatorID==null || clientID==null) return null; // fail silently
        // A missing weight becomes LONG_ONE.
        if(weight==null) weight=LONG_ONE;
        // check arguments of this call
        if(connector.readLine("select ID from AD_ROTATORS where ID=?",new Object[] {rotatorID})==null) {
            throw new PalioException("no rotator");
        }
        if(connector.readLine("select ID from AD_CLIENTS where ID=?",new Object[] {clientID})==null) {
            throw new PalioException("no client");
        }
        // extract an array of bytes from InputStream
        Object[] bannerContent=getBannerContent(banner);
        // write some resources to the database now
        connector.transactionStart();
        try {
            // now write data to database
            Long mediaID=writeAdMedia(bannerContent);
            // write ad descriptor
            Long adID=connector.getSequence("AD_ADS_S");
            // The counters start at 0. LAST_VIEWED is set to the creation time, so a new ad in an
            // S rotator comes after ads viewed earlier.
            connector.write("insert into AD_ADS(ID,STATUS,MEDIA_ID,ROTATOR_ID," + "CLIENT_ID,CREATED,LAST_VIEWED,WEIGHT,VIEW_COUNT,ALL_VIEW_COUNT," + "MAX_VIEW_COUNT,EXPIRED,TARGET_LINK," + "CAPTION,DESCRIPTION,OPEN_COUNT,LAST_OPENED)" + "values(?,'A',?,?,?,?,?,?,0,0,?,?,?,?,?, 0, ?)",new Object[] {adID,mediaID,
                            rotatorID,clientID,new Date(),new Date(),weight,
                            maxViewCount,expired,targetLink,caption,description,new Date()});
            // end of transaction
            connector.commit();
            return adID;
        } catch(PalioException e) {
            connector.rollback();
            throw e;
        } finally {
            connector.transactionStop();
        }
    }

    /**
     * Store advertisement in database using already loaded banner data.
     *
     * @param rotatorID rotator identifier
     * @param clientID client identifier
     * @param fileBanner banner data: 0=content, 1=file name, 2=size,
     *            3=content type
     * @param weight weighting factor
     * @param maxViewCount maximum number of times when this ad will be shown
     * @param expired date when this advertesment will be inactivated
     * @param targetLink the web address that is used to open when this ad is
     *            clicked
     * @param caption short description that can be shown
     * @param description long description
     * @return advertisement identifier
     * @throws PalioException
     */
    public Long createAd(Long rotatorID,Long clientID,Object[] fileBanner,Long weight,Date expired,Long maxViewCount,String targetLink,String caption,String description)
            throws PalioException {
        // The banner array must already follow the writeAdMedia layout. No I/O happens in this
        // overload.
        if(rotatorID==null || clientID==null || fileBanner==null) return null; // fail
                                                                                // silently
        if(weight==null) weight=LONG_ONE;
        // check arguments of this call
        if(connector.readLine("select ID from AD_ROTATORS where ID=?",new Object[] {rotatorID})==null) {
            throw new PalioException("no rotator");
        }
        if(connector.readLine("select ID from AD_CLIENTS where ID=?",new Object[] {clientID})==null) {
            throw new PalioException("no client");
        }
        // write some resources to the database now
        connector.transactionStart();
        try {
            // now write data to database
            Long mediaID=writeAdMedia(fileBanner); // 0=CONTENT
                                                    // (blob/bytearray),
                                                    // 1=FILENAME, 2=SIZE,
                                                    // 3=CONTENT_TYPE
            // write ad descriptor
            Long adID=connector.getSequence("AD_ADS_S");
            connector.write("insert into AD_ADS(ID,STATUS,MEDIA_ID,ROTATOR_ID," + "CLIENT_ID,CREATED,LAST_VIEWED,WEIGHT,VIEW_COUNT,ALL_VIEW_COUNT," + "MAX_VIEW_COUNT,EXPIRED,TARGET_LINK," + "CAPTION,DESCRIPTION,OPEN_COUNT,LAST_OPENED)" + "values(?,'A',?,?,?,?,?,?,0,0,?,?,?,?,?, 0, ?)",new Object[] {adID,mediaID,
                            rotatorID,clientID,new Date(),new Date(),weight,
                            maxViewCount,expired,targetLink,caption,description,new Date()});
            // end of transaction
            connector.commit();
            return adID;
        } catch(PalioException e) {
            connector.rollback();
            throw e;
        } finally {
            connector.transactionStop();
        }
    }

    /**
     * Write ad media to database. The content of banner is written to
     * AD_MEDIA.CONTENT, its size to AD_MEDIA.DOC_SIZE and its content type to
     * AD_MEDIA.MIME_TYPE.
     *
     * @param bannerData banner data: 0=content, 1=file name, 2=size,
     *            3=content type
     * @return identifier of written media
     * @throws PalioException
     */
    private Long writeAdMedia(Object[] bannerData) throws PalioException {
        // This must be called inside the caller's transaction, because on Oracle the row and its
        // LOB are written in two steps.
        Long mediaId=connector.getSequence("AD_MEDIA_S");
        // On Oracle the row is inserted without CONTENT. The LOB is then written through a select
        // ... for update on the same ID.
        if(connector.getType()==SQLPalioConnector.ORACLE) {
            // content is written separately as a LOB
            connector.write("insert into AD_MEDIA(ID,STATUS,CREATED," + "LAST_UPDATED,DOC_SIZE,MIME_TYPE)" + "values(?,'A',?,?,?,?)",new Object[] {mediaId,new Date(),new Date(),
                            bannerData[2],bannerData[3]});
            connector.writeLob("select CONTENT from AD_MEDIA " + "where ID=? for update",new Object[] {mediaId},bannerData[0]);
        } else {
            // Other databases bind the content directly as a parameter of the insert.
            connector.write("insert into AD_MEDIA(ID,STATUS,CREATED,LAST_UPDATED," + "DOC_SIZE,CONTENT,MIME_TYPE)" + "values(?,'A',?,?,?,?,?)",new Object[] {mediaId,new Date(),new Date(),
                            bannerData[2],bannerData[0],bannerData[3]});
        }
        return mediaId;
    }

    // extracts banner data in column 0, banner name in column 1, banner size in column 2 and banner content-type in column 3
    private Object[] getBannerContent(String banner) throws PalioException,IOException
    {
        // The banner text is first parsed as a URL. A MalformedURLException means it is a file
        // path, which must name an existing regular file.
        URL url=null;
        try { // if banner is an URL
            url=new URL(banner);
        } catch(MalformedURLException ume) { // if banner is a file name
            File f=new File(banner);
            if(!f.exists() || !f.isFile())  throw new PalioException("banner not found");
            url=f.toURI().toURL();
        }
        URLConnection c=url.openConnection();
        int len=c.getContentLength();
        byte[] bytes;
        BufferedInputStream bin=new BufferedInputStream(c.getInputStream());
        try {
            // When the content length is known, exactly that many bytes are read. read may return
            // fewer bytes per call, so the loop repeats until the array is full.
            if(len>=0) {
                bytes=new byte[len];
                for(int i=0;i<bytes.length;) i+=bin.read(bytes,i,bytes.length-i);
            } else {
                // When the length is unknown (-1), the stream is copied in 4096-byte chunks until
                // end of stream.
                ByteArrayOutputStream out=new ByteArrayOutputStream();
                byte[] buf=new byte[4096];
                for(int n;(n=bin.read(buf))!=-1;) out.write(buf,0,n);
                bytes=out.toByteArray();
            }
        } finally { bin.close(); }
        int idx;
        if((idx=banner.lastIndexOf('/'))>-1) banner=banner.substring(idx + 1);
        // The size is the number of bytes actually read, not the announced content length.
        return new Object[] {bytes,banner,bytes.length,c.getContentType()};
    }

    /**
     * Get advertisement properties.
     *
     * @param adID advertisement identifier
     * @return ID;STATUS;ROTATOR.NAME;CLIENT.NAME;
     *         AD.CREATED;AD.LAST_VIEWED;WEIGHT;VIEW_COUNT
     *         ;ALL_VIEW_COUNT;MAX_VIEW_COUNT;LAST_OPENED;OPEN_COUNT;
     *         BLOCKED;EXPIRED;TARGET_LINK;CAPTION;DESCRIPTION
     * @throws PalioException
     */
    public Object[] getAd(Long adID) throws PalioException {
        // The inner join drops ads whose rotator or client row is missing. Deleted rotators and
        // clients still join.
        return connector.readLine("select A.ID,A.STATUS,R.NAME,C.NAME,A.CREATED,"
                        + "A.LAST_VIEWED,A.WEIGHT,A.VIEW_COUNT,A.ALL_VIEW_COUNT,"
                        + "A.MAX_VIEW_COUNT,A.LAST_OPENED,A.OPEN_COUNT,"
                        + "A.BLOCKED,A.EXPIRED,A.TARGET_LINK,A.CAPTION," + "A.DESCRIPTION from AD_ADS A,AD_ROTATORS R," + "AD_CLIENTS C where A.STATUS<>'D' and " + "A.ROTATOR_ID=R.ID and "
                                + "A.CLIENT_ID=C.ID and " + "A.ID=?",new Object[] {adID});
    }

    /**
     * Produce a list of advertisements.
     *
     * @return ID;STATUS;ROTATOR.NAME;CLIENT.NAME;
     *         AD.CREATED;AD.LAST_VIEWED;WEIGHT;VIEW_COUNT
     *         ;ALL_VIEW_COUNT;MAX_VIEW_COUNT;LAST_OPENED;OPEN_COUNT;
     *         BLOCKED;EXPIRED;TARGET_LINK;CAPTION;DESCRIPTION
     * @throws PalioException
     */
    public LinkedList getAds() throws PalioException {
        return connector.read("select A.ID,A.STATUS,R.NAME,C.NAME,A.CREATED,"
                + "A.LAST_VIEWED,A.WEIGHT,A.VIEW_COUNT,A.ALL_VIEW_COUNT,"
                + "A.MAX_VIEW_COUNT,A.LAST_OPENED,A.OPEN_COUNT,"
                + "A.BLOCKED,A.EXPIRED,A.TARGET_LINK,A.CAPTION," + "A.DESCRIPTION from AD_ADS A,AD_ROTATORS R," + "AD_CLIENTS C where A.STATUS<>'D' and " + "A.ROTATOR_ID=R.ID and "
                + "A.CLIENT_ID=C.ID");
    }
    
    /**
     * Produce filtered list of advertisements. Filtered on rotator and on client
     * 
     * @param rotatorID
     * @param clientID
     * @return ID;STATUS;ROTATOR.NAME;CLIENT.NAME;
     *         AD.CREATED;AD.LAST_VIEWED;WEIGHT;VIEW_COUNT
     *         ;ALL_VIEW_COUNT;MAX_VIEW_COUNT;LAST_OPENED;OPEN_COUNT;
     *         BLOCKED;EXPIRED;TARGET_LINK;CAPTION;DESCRIPTION
     * @throws PalioException
     */
    public LinkedList getAds(Long rotatorID, Long clientID) throws PalioException {
        StringBuffer buff = new StringBuffer("select A.ID,A.STATUS,R.NAME,C.NAME,A.CREATED,"
                + "A.LAST_VIEWED,A.WEIGHT,A.VIEW_COUNT,A.ALL_VIEW_COUNT,"
                + "A.MAX_VIEW_COUNT,A.LAST_OPENED,A.OPEN_COUNT,"
                + "A.BLOCKED,A.EXPIRED,A.TARGET_LINK,A.CAPTION," + "A.DESCRIPTION from AD_ADS A,AD_ROTATORS R," + "AD_CLIENTS C where A.STATUS<>'D' and " + "A.ROTATOR_ID=R.ID and "
                + "A.CLIENT_ID=C.ID");
        // A null rotatorID or clientID drops that filter. Both values are Longs, so they are
        // appended as digits.
        if (rotatorID != null)
            buff.append(" and R.ID=").append(rotatorID);
        if (clientID != null)
            buff.append(" and C.ID=").append(clientID);
        return connector.read(buff.toString());
    }

    /**
     * Block advertisement.
     *
     * @param adID advertisement identifier
     * @throws PalioException
     */
    public void blockAd(Long adID) throws PalioException {
        if(adID==null) return; // fail silently
        connector.write("update AD_ADS set STATUS='B',BLOCKED=? where " + "STATUS='A' and ID=?",new Object[] {new Date(),adID});
    }

    /**
     * Reactivate blocked advertisement.
     *
     * @param adID advertisement identifier
     * @throws PalioException
     */
    public void activateAd(Long adID) throws PalioException {
        if(adID==null) return; // fail silently
        connector.write("update AD_ADS set STATUS='A' where STATUS='B' " + "and ID=?",new Object[] {adID});
    }

    /**
     * Upate advertisement details.
     *
     * @param adID advertisement identifier
     * @param rotatorID rotator identifier
     * @param clientID client identifier
     * @param weight weighting factor
     * @param expired date when this advertesment will be blocked
     * @param maxViewCount maximum number of times when this ad will be shown
     * @param targetLink the web address that is used to open when this ad is
     *            clicked
     * @param caption short description that can be shown instead of banner
     * @param description long description
     * @throws PalioException
     */
    public void updateAd(Long adID,Long rotatorID,Long clientID,Long weight,Date expired,Long maxViewCount,String targetLink,String caption,
            String description) throws PalioException {
        if(clientID==null || rotatorID==null) return; // fail silently
        // A missing weight becomes LONG_ONE. Deleted ads are not updated.
        if(weight==null) weight=LONG_ONE;
        connector.write("update AD_ADS set ROTATOR_ID=?,CLIENT_ID=?,WEIGHT=?," + "EXPIRED=?,MAX_VIEW_COUNT=?,TARGET_LINK=?,CAPTION=?,DESCRIPTION=? " + "where ID=? and STATUS<>'D'",
                new Object[] {rotatorID,clientID,weight,expired,
                        maxViewCount,targetLink,caption,description,adID});
    }

    /**
     * Delete advertisement!<br>
     * Advertisement is logically removed (e.g. flaged) and might be restored.
     *
     * @param adID advertisement identifier
     */
    public void deleteAd(Long adID) throws PalioException {
        if(adID==null) return; // fail silently
        // update data base
        connector.write("update AD_ADS set STATUS='D',DELETED=? " + "where ID=? and STATUS<>'D'",new Object[] {new Date(),adID});
    }

    /**
     * Undelete (restore) advertisement.
     *
     * @param adID advertisement identifier
     * @throws PalioException
     */
    public void undeleteAd(Long adID) throws PalioException {
        if(adID==null) return; // fail silently
        connector.write("update AD_ADS set STATUS='A' " + "where ID=? and STATUS='D'",new Object[] {adID});
    }

    /**
     * Show statistics for an advertisement that is identified by adID. The
     * result is a row. ALL_VIEW_COUNT;LAST_VIEWED;OPEN_COUNT 
     * LAST_OPENED.
     *
     * @param adID advertisement identifier
     * @return all_view_count;last_viewed;open_count;last_opened
     */
    public Object[] adStats(Long adID) throws PalioException {
        if(adID==null) return null; // fail silently
        // These are the running totals stored on AD_ADS, not counts taken from AD_LOG.
        return connector.readLine("select ALL_VIEW_COUNT,LAST_VIEWED,OPEN_COUNT," + "LAST_OPENED from AD_ADS where ID=?",new Object[] {adID});
    }

    /**
     * Show statistics for an advertisement that is identified by adID for any
     * period of time, computed from the log. The result is a row.
     *
     * @param adID advertisement identifier
     * @param dateFrom start date
     * @param dateTo end date
     * @return view_count;last_viewed;open_count;last_opened
     */
    public Object[] adStats(Long adID,Date dateFrom,Date dateTo) throws PalioException {
        if(adID==null) return null; // fail silently
        StringBuffer query=new StringBuffer(128);
        ArrayList<Object> queryParams=new ArrayList<Object>(3);
        // count(column) counts only non-null values, so the first pair counts views and the second
        // counts opens.
        query.append("select count(VIEWED),max(VIEWED),count(OPENED),max(OPENED)").append(" from AD_LOG where AD_ID=?");
        queryParams.add(adID);
        // build query for custom dates
        if(dateTo!=null) {
            // Both date bounds test VIEWED only. An open is counted when its view falls inside the
            // range.
            query.append(" and VIEWED<=?");
            queryParams.add(dateTo);
        }
        if(dateFrom!=null) {
            query.append(" and VIEWED>=?");
            queryParams.add(dateFrom);
        }
        return connector.readLine(query.toString(),queryParams.toArray());
    }

    /**
     * Statistics of all ads of a certain client identified by clientID.
     *
     * @param clientID client identifier
     * @return all_view_count;last_viewed;open_count;last_opened;ad_id
     */
    public LinkedList clientStats(Long clientID) throws PalioException {
        if(clientID==null) return null; // fail silently
        // Ads of every status are listed, including deleted ones.
        return connector.read("select ALL_VIEW_COUNT,LAST_VIEWED,OPEN_COUNT," + "LAST_OPENED,ID from AD_ADS " + "where ID in (select ID from AD_ADS where CLIENT_ID=?)",
                new Object[] {clientID});
    }

    /**
     * Statistics of all ads of a certain client identified by clientID, for
     * any period of time, computed from the log.
     *
     * @param clientID client identifier
     * @param dateFrom start date
     * @param dateTo end date
     * @return view_count;last_viewed;open_count;last_opened;ad_id
     */
    public LinkedList clientStats(Long clientID,Date dateFrom,Date dateTo) throws PalioException {
        if(clientID==null) return null; // fail silently
        StringBuffer query=new StringBuffer(128);
        ArrayList<Object> queryParams=new ArrayList<Object>(3);
        query.append("select count(VIEWED),max(VIEWED),count(OPENED),max(OPENED),AD_ID") // 0
                                                                                        // is
                                                                                        // count,
                                                                                        // 1
                                                                                        // is
                                                                                        // max,
                                                                                        // 2
                                                                                        // is
                                                                                        // count,
                                                                                        // 3
                                                                                        // is
                                                                                        // max
                .append(" from AD_LOG where AD_ID in (select ID from AD_ADS where CLIENT_ID=?)");
        queryParams.add(clientID);
        // build query for custom dates
        if(dateTo!=null) {
            query.append(" and VIEWED<=?");
            queryParams.add(dateTo);
        }
        if(dateFrom!=null) {
            query.append(" and VIEWED>=?");
            queryParams.add(dateFrom);
        }
        // Ads with no log rows in the range get no row at all.
        query.append(" group by AD_ID"); // one row per ad
        return connector.read(query.toString(),queryParams.toArray());
    }

    /**
     * Statistics of all ads that belong to a certain rotator identified by
     * rotatorID.
     *
     * @param rotatorID rotator identifier
     * @return all_view_count;last_viewed;open_count;last_opened;ad_id
     */
    public LinkedList rotatorStats(Long rotatorID) throws PalioException {
        if(rotatorID==null) return null; // fail silently
        // Ads of every status are listed, including deleted ones.
        return connector.read("select ALL_VIEW_COUNT,LAST_VIEWED,OPEN_COUNT," + "LAST_OPENED,ID from AD_ADS " + "where ID in (select ID from AD_ADS where ROTATOR_ID=?)",
                new Object[] {rotatorID});
    }

    /**
     * Statistics of all ads that belong to a certain rotator identified by
     * rotatorID, for any period of time, computed from the log.
     *
     * @param rotatorID rotator identifier
     * @param dateFrom start date
     * @param dateTo end date
     * @return view_count;last_viewed;open_count;last_opened;ad_id
     */
    public LinkedList rotatorStats(Long rotatorID,Date dateFrom,Date dateTo) throws PalioException {
        if(rotatorID==null) return null; // fail silently
        StringBuffer query=new StringBuffer(128);
        ArrayList<Object> queryParams=new ArrayList<Object>(3);
        query.append("select count(VIEWED),max(VIEWED),count(OPENED),max(OPENED),AD_ID") // 0
                                                                                        // is
                                                                                        // count,
                                                                                        // 1
                                                                                        // is
                                                                                        // max,
                                                                                        // 2
                                                                                        // is
                                                                                        // count,
                                                                                        // 3
                                                                                        // is
                                                                                        // max
                .append(" from AD_LOG where AD_ID in (select ID from AD_ADS where ROTATOR_ID=?)");
        queryParams.add(rotatorID);
        // build query for custom dates
        if(dateTo!=null) {
            query.append(" and VIEWED<=?");
            queryParams.add(dateTo);
        }
        if(dateFrom!=null) {
            query.append(" and VIEWED>=?");
            queryParams.add(dateFrom);
        }
        // This gives one row per ad. Ads with no log rows in the range get no row.
        query.append(" group by AD_ID");
        return connector.read(query.toString(),queryParams.toArray());
    }

    /**
     * Lists all uses of adID in form of a table: draw_time;open_time;client_ip 
     * [1...n] The list is sorted by draw time in ascending order. Limited by
     * dateFrom and dateTo such that dateFrom<=draw_date<=dateTo
     *
     * @param adID advertisement identifier
     * @return draw_time;open_time;client_ip
     */
    public LinkedList adHistory(Long adID,Date dateFrom,Date dateTo) throws PalioException {
        if(adID==null) return null; // fail silently
        StringBuffer query=new StringBuffer(128);
        ArrayList<Object> queryParams=new ArrayList<Object>(3);
        query.append("select VIEWED,OPENED,IP_NUMBER" // 0 is viewed,1 is opened,2 is ip number
                )
                .append(" from AD_LOG where AD_ID=?");
        queryParams.add(adID);
        // build query for custom dates
        if(dateTo!=null) {
            query.append(" and VIEWED<=?");
            queryParams.add(dateTo);
        }
        if(dateFrom!=null) {
            query.append(" and VIEWED>=?");
            queryParams.add(dateFrom);
        }
        // Rows come back in ascending view time. Both date bounds test VIEWED.
        query.append(" order by VIEWED");
        return connector.read(query.toString(),queryParams.toArray());
    }
}

package palio.pelements;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import palio.Instance;
import palio.Messages;
import palio.PalioException;
import palio.Utils;
import palio.connectors.SQLConnectable;
import palio.modules.Util;

/**
 * Multimedia object (file) with its content.
 *
 * It is either a row of P_MEDIA (kept in the instance cache) or a row of any table
 * read by SQL through a connector, the columns being given by the caller
 * (html.media, html.wmedia, html.ads).
 */
public final class PMedia implements Serializable, PElement {

    // ------------------------------------------------------- static fields --

    private static final long serialVersionUID = -2791334583290518364L;

    /**
     * MIME type of the generated thumbnails, see {@link Util#createThumbnail(byte[], Long, Long, Long, Long)}.
     */
    private static final String THUMBNAIL_MIME_TYPE = "image/jpeg";

    // -------------------------------------------------------------- fields --

    /**
     * Instance media belongs to, not serialized (see setInstance).
     */
    private transient Instance instance;
    private Long ID;
    private Long typeID;
    private Long mimeTypeID;
    /**
     * MIME type read directly from a table; when null the type is taken from mimeTypeID.
     */
    private String mimeType;
    private String name;
    private String fileName;
    private String description;
    private Date lastUpdated;
    private long size;
    private byte[] content;
    private boolean asAttachment;
    private boolean noChecksum;

    // -------------------------------------------------------- constructor --

    /**
     * Creates media of P_MEDIA from existing data.
     *
     * @param instance of this media
     * @param ID of this media in db
     * @param typeID tree type (P_TREE_TYPE_ID) of this media
     * @param mimeTypeID MIME type (P_MIME_TYPE_ID) of this media
     * @param name of this media
     * @param fileName of this media
     * @param lastUpdated date of this media
     * @param size of the content (DOC_SIZE)
     * @param content of this media
     * @param description of this media
     */
    public PMedia(Instance instance, Long ID, Long typeID, Long mimeTypeID, String name, String fileName,
                  Date lastUpdated, Long size, byte[] content, String description) {
        this(instance, ID, typeID, mimeTypeID, name, fileName, lastUpdated, size, content, description, false);
    }

    /**
     * Creates media of P_MEDIA from existing data, with its NO_CHECKSUM flag.
     *
     * @param noChecksum true if the media may be served without verifying the URL checksum
     */
    public PMedia(Instance instance, Long ID, Long typeID, Long mimeTypeID, String name, String fileName,
                  Date lastUpdated, Long size, byte[] content, String description, boolean noChecksum) {
        this.instance = instance;
        this.ID = ID;
        this.typeID = typeID;
        this.mimeTypeID = mimeTypeID;
        this.name = name;
        this.fileName = fileName;
        this.lastUpdated = lastUpdated;
        this.content = content;
        this.size = size != null ? size : (content != null ? content.length : 0);
        this.description = description;
        this.noChecksum = noChecksum;
    }

    /**
     * Reads media from a row of any table.
     * Column arguments are SQL expressions; null means that the table has no such column.
     *
     * @param instance of this media
     * @param connector name of the SQL connector; null means the data connector of the instance
     * @param table table (with an optional alias) the media is read from
     * @param colID column with the row ID
     * @param colFileName column with the file name
     * @param colAsAttachment column telling if the media is sent as attachment
     * @param colMimeType column with the MIME type (its value, e.g. image/gif)
     * @param colLastUpdated column with the modification date
     * @param colSize column with the content size
     * @param colContent column with the content
     * @param ID of the row
     */
    public PMedia(Instance instance, String connector, String table, String colID, String colFileName,
                  String colAsAttachment, String colMimeType, String colLastUpdated, String colSize,
                  String colContent, Long ID) throws PalioException {
        this.instance = instance;
        this.ID = ID;
        read(connector, table, colID, colFileName, colAsAttachment, colMimeType, colLastUpdated, colSize,
                colContent, ID);
    }

    /**
     * Reads media from a row of any table whose ID is not a number.
     *
     * @see #PMedia(Instance, String, String, String, String, String, String, String, String, String, Long)
     */
    public PMedia(Instance instance, String connector, String table, String colID, String colFileName,
                  String colAsAttachment, String colMimeType, String colLastUpdated, String colSize,
                  String colContent, String ID) throws PalioException {
        this.instance = instance;
        read(connector, table, colID, colFileName, colAsAttachment, colMimeType, colLastUpdated, colSize,
                colContent, ID);
    }

    /**
     * Reads an image from a row of any table and replaces the content by its JPEG thumbnail.
     *
     * @param width maximal width of the thumbnail
     * @param height maximal height of the thumbnail
     * @param quality JPEG quality, 0 - 100
     * @param interpolationType 1 bilinear, 2 bicubic, otherwise nearest neighbour
     * @see #PMedia(Instance, String, String, String, String, String, String, String, String, String, Long)
     */
    public PMedia(Instance instance, String connector, String table, String colID, String colFileName,
                  String colAsAttachment, String colMimeType, String colLastUpdated, String colSize,
                  String colContent, Long ID, Long width, Long height, Long quality, Long interpolationType)
            throws PalioException {
        this(instance, connector, table, colID, colFileName, colAsAttachment, colMimeType, colLastUpdated, colSize,
                colContent, ID);
        if (content != null) {
            this.content = Util.createThumbnail(content, width, height, quality, interpolationType);
            this.size = content.length;
            this.mimeType = THUMBNAIL_MIME_TYPE;
        }
    }

    private void read(String connector, String table, String colID, String colFileName, String colAsAttachment,
                      String colMimeType, String colLastUpdated, String colSize, String colContent, Object rowID)
            throws PalioException {
        final SQLConnectable conn = connector != null ?
                (SQLConnectable) instance.getConnector(connector) : instance.getDataConnector();

        final List<String> columns = new ArrayList<String>(6);
        final int fileNameIdx = addColumn(columns, colFileName);
        final int asAttachmentIdx = addColumn(columns, colAsAttachment);
        final int mimeTypeIdx = addColumn(columns, colMimeType);
        final int lastUpdatedIdx = addColumn(columns, colLastUpdated);
        final int sizeIdx = addColumn(columns, colSize);
        final int contentIdx = addColumn(columns, colContent);
        if (columns.isEmpty())
            columns.add(colID);

        final StringBuilder sql = new StringBuilder(128).append("select ");
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0)
                sql.append(", ");
            sql.append(columns.get(i));
        }
        sql.append(" from ").append(table).append(" where ").append(colID).append(" = ?");

        final Object[] row = conn.readLine(sql.toString(), new Object[]{rowID});
        if (row == null)
            throw new PalioException(404, Messages.getLabel("Error.NoMedia") + rowID);

        final Object file = value(row, fileNameIdx);
        final Object mime = value(row, mimeTypeIdx);
        final Object docSize = value(row, sizeIdx);
        this.fileName = file != null ? file.toString() : null;
        this.asAttachment = toBoolean(value(row, asAttachmentIdx));
        this.mimeType = mime != null ? mime.toString() : null;
        this.lastUpdated = (Date) value(row, lastUpdatedIdx);
        this.content = (byte[]) value(row, contentIdx);
        this.size = docSize != null ? ((Number) docSize).longValue() : (content != null ? content.length : 0);
    }

    private static int addColumn(List<String> columns, String column) {
        if (column == null)
            return -1;
        columns.add(column);
        return columns.size() - 1;
    }

    private static Object value(Object[] row, int index) {
        return index >= 0 ? row[index] : null;
    }

    private static boolean toBoolean(Object value) {
        if (value instanceof Boolean)
            return (Boolean) value;
        if (value instanceof Number)
            return ((Number) value).intValue() != 0;
        return value != null && Utils.getBoolean(value.toString());
    }

    // -------------------------------------------------------------- getters --

    public final Long getID() {
        return ID;
    }

    public final Long getTypeID() {
        return typeID;
    }

    public final Long getMimeTypeID() {
        return mimeTypeID;
    }

    /**
     * Returns MIME type value (e.g. image/gif), or null if it is not known.
     */
    public final String getMimeType() throws PalioException {
        if (mimeType != null)
            return mimeType;
        return mimeTypeID != null ? instance.getMimeType(mimeTypeID).getValue() : null;
    }

    public final String getName() {
        return name;
    }

    public final String getFileName() {
        return fileName;
    }

    public final String getDescription() {
        return description;
    }

    public final Date getLastUpdated() {
        return lastUpdated;
    }

    public final long getSize() {
        return size;
    }

    public final byte[] getContent() {
        return content;
    }

    /**
     * Tells if the media is sent as attachment (true) or inline (false) by default.
     */
    public final boolean asAttachment() {
        return asAttachment;
    }

    /**
     * Tells if the media may be served without verifying the URL checksum.
     */
    public final boolean getNoChecksum() {
        return noChecksum;
    }

    // ------------------------------------------------------------- methods --

    /**
     * Sets the instance again after the media was deserialized (cache, remote connector).
     */
    public void setInstance(Instance instance) {
        this.instance = instance;
    }
}

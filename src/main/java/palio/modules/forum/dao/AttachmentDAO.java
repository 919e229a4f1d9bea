/*
 * Moves one attachment between its fields and the database through an SQLConnectable, keeping the
 * content apart from the other columns. save inserts under a new sequence ID or, once an ID is
 * set, updates the metadata only. retrieve loads the metadata without the content, and
 * getAttachmentContent fetches the content later from the record or the file. delete removes the
 * row and, when a path is set, the file that file() names.
 */
package palio.modules.forum.dao;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedList;

import palio.PalioException;
import palio.connectors.SQLConnectable;

/**
 * Attachment of a forum message (table f_attachments). With a file path (the module's att_directory) the content
 * is kept in the file "path/id_name", otherwise in the record.
 */
public class AttachmentDAO implements SimpleDAO {

    private Long id = null;
    private Long messageId = null;
    private Long fileSize = null;
    private String fileName = null;
    private String filePath = null;
    private String type = null;
    private String mimeType = null;
    private byte[] content = null;

    private static final String saveSQL = "INSERT INTO f_attachments(id, f_messages_id, file_size, file_name, file_path, type, mime_type, content) values (?,?,?,?,?,?,?,?)";
    private static final String updateSQL = "UPDATE f_attachments SET f_messages_id=?, file_size=?, file_name=?, file_path=?, type=?, mime_type=? WHERE id=?";
    private static final String retrieveSQL = "SELECT f_messages_id, file_size, file_name, file_path, type, mime_type FROM f_attachments WHERE id=?";
    private static final String retrieveManySQL = "SELECT id, file_name, file_size, mime_type, type FROM f_attachments WHERE f_messages_id=? ORDER BY id";

    @Override
    public void save(SQLConnectable connector) throws PalioException, DAOException {
        // A null ID marks an unsaved attachment; the ID is taken first because both the row and
        // the file name need it.
        if (id == null) {
            id = connector.getSequence("f_attachments_s");
            // Only a non-empty path puts the content in a file: the row then gets the path and a
            // null content, otherwise a null path and the bytes.
            boolean inFile = filePath != null && filePath.length() > 0;
            connector.write(saveSQL, new Object[] {id, messageId, fileSize, fileName, inFile ? filePath : null, type, mimeType, inFile ? null : content});
            if (inFile) {
                try {
                    // The file is written after the row is inserted; an IOException is wrapped in
                    // PalioException.
                    Files.write(file().toPath(), content);
                } catch (IOException e) {
                    throw new PalioException(e);
                }
            }
        } else {
            // An update never rewrites the content or moves it between record and file; the ID
            // goes last to fill the WHERE placeholder.
            connector.write(updateSQL, new Object[] {messageId, fileSize, fileName, filePath, type, mimeType, id});
        }
    }

    @Override
    public void retrieve(SQLConnectable connector, Object id) throws PalioException, DAOException {
        // Values come back in the SELECT's column order, and the casts need the connector to
        // return Long for the numeric columns; the content is not read here.
        Object[] data = connector.readLine(retrieveSQL, new Object[] {id});
        if (data == null) {
            throw new PalioException("No forum attachment " + id);
        }
        this.id = (Long) id;
        messageId = (Long) data[0];
        fileSize = (Long) data[1];
        fileName = (String) data[2];
        filePath = (String) data[3];
        type = (String) data[4];
        mimeType = (String) data[5];
    }

    public void delete(SQLConnectable connector) throws PalioException {
        connector.write("DELETE FROM f_attachments WHERE id=?", new Object[] {id});
        if (filePath != null) {
            file().delete();
        }
    }

    public byte[] getAttachmentContent(SQLConnectable connector) throws PalioException {
        if (filePath == null) {
            // Content kept in the record is read only here, by its own query on the ID.
            return (byte[]) connector.readLine("SELECT content FROM f_attachments WHERE id=?", new Object[] {id})[0];
        }
        try {
            return Files.readAllBytes(file().toPath());
        } catch (IOException e) {
            throw new PalioException(e);
        }
    }

    /** Rows {id, file name, file size, mime type, type} of a message's attachments. */
    public static LinkedList getActiveAttachments(SQLConnectable connector, Long messageId) throws PalioException {
        return connector.read(retrieveManySQL, new Object[] {messageId});
    }

    private File file() {
        // Only the last part of fileName is used: ID 42, name "docs/a.pdf" and path "/att" give
        // "/att/42_a.pdf".
        return new File(filePath, id + "_" + new File(fileName).getName());
    }

    public Long getId() {
        return id;
    }

    public Long getMessageId() {
        return messageId;
    }

    public void setMessageId(Long messageId) {
        this.messageId = messageId;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }
}

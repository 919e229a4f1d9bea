/*
 * Stores a sequence's current value in a file as one 8-byte big-endian long. persistCurrentValue
 * overwrites it, and getInitialValue reads it back, treating a missing or empty file as 0.
 */
package evvotix.commons.sequence;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import palio.PalioException;

public class FileSequence extends Sequence {
	
	private final File sequenceFile;
	
	public FileSequence(String sequenceFilePath) {
		sequenceFile = new File(sequenceFilePath);
	}
	
	protected Long getInitialValue() {
		// A missing file is created empty so that later writes go to it; if creation fails, null
		// is returned instead of a value.
		if(!sequenceFile.exists()) {
			try {
				sequenceFile.createNewFile();
				return 0L;
			} catch(IOException ex) {
				return null;
			}
		} else {
			try {
				// An empty file, such as one just created here, counts as 0. A file of 1 to 7
				// bytes makes readLong throw EOFException, which is an IOException, so the result
				// is null.
				return sequenceFile.length() == 0 ? Long.valueOf(0L) : readCurrentValue();
			} catch(IOException ex) {
				return null;
			}
		}
	}

	@Override
	protected void persistCurrentValue(Long value) throws PalioException {
		DataOutputStream dos = null;
		try {
			dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(sequenceFile)));
			dos.writeLong(value);
			dos.flush();
		} catch (IOException ex) {
			throw new PalioException(ex);
		} finally {
			if(dos != null) try { dos.close(); } catch(IOException ex) { }
		}
	}
	
	private Long readCurrentValue() throws IOException {
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(new BufferedInputStream(new FileInputStream(sequenceFile)));
			return dis.readLong();
		} finally {
			if(dis != null) dis.close();
		}
	}

}

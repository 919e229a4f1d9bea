// Stand-in for the maker's pl.com.torn.evvotix library (not available): written from this project's callers only; see README.
package pl.com.torn.evvotix.util.soap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Puts objects into {@link MTOMWrapper}s and takes them out: Java serialization, gzipped.
 */
public final class MTOMUtils {
	private MTOMUtils() {
	}

	/**
	 * @param data			the object (of declaredType or a subclass)
	 * @param declaredType	what the receiver takes it for
	 * @param version		the sender's specification version; may be null
	 */
	public static MTOMWrapper wrap(Object data, Class<?> declaredType, String version) throws IOException {
		if (data != null && !declaredType.isInstance(data))
			throw new IllegalArgumentException(data.getClass().getName() + " is not a " + declaredType.getName());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytes))) {
			out.writeObject(data);
		}
		MTOMWrapper wrapper = new MTOMWrapper();
		wrapper.data = bytes.toByteArray();
		wrapper.type = declaredType.getName();
		wrapper.version = version;
		return wrapper;
	}

	/**
	 * @return the object in the wrapper
	 * @throws IOException if the wrapper holds no data, or no object of the given type
	 */
	public static <T> T extract(MTOMWrapper wrapper, Class<T> type) throws IOException, ClassNotFoundException {
		if (wrapper == null || wrapper.data == null)
			throw new IOException("No data in the wrapper");
		Object data;
		try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(wrapper.data)))) {
			data = in.readObject();
		}
		if (data != null && !type.isInstance(data))
			throw new IOException("Expected " + type.getName() + ", got " + data.getClass().getName());
		return type.cast(data);
	}
}

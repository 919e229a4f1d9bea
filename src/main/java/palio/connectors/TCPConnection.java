/*
 * Wraps one socket for TCPConnector's pool and exposes buffered input and output streams built in
 * init. The dedicated and reset hooks do nothing, so no per-use state is restored between uses.
 * Closing shuts output, input and socket, either inline or on a daemon thread.
 */
package palio.connectors;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import palio.PalioException;

/**
 * Represents a socket connection. Used by {@link TCPConnector} class.
 */
public class TCPConnection extends PooledConnection {

    protected Socket connection = null;

    protected InputStream in = null;

    protected OutputStream out = null;

    TCPConnection(TCPConnector connector) throws IOException {
        super(connector);
    }

    TCPConnection init(Socket connection) throws IOException {
        super.init();
        this.connection = connection;
        in = new BufferedInputStream(connection.getInputStream());
        // Written bytes reach the socket only when the buffer fills, on flush, or on close.
        out = new BufferedOutputStream(connection.getOutputStream());
        return this;
    }
   

    InputStream getInputStream() {
        return in;
    }

    OutputStream getOutputStream() {
        return out;
    }

    Socket getSocket() {
        return connection;
    }

    @Override
    protected void setDedicated() throws PalioException {
    }

    @Override
    protected void unsetDedicated() {
    }

    @Override
    protected void resetExtend() {
    }

    private void close(Socket c, InputStream i, OutputStream o) {
        try {
            // Output is closed first because closing a BufferedOutputStream flushes it, which must
            // happen before the socket closes; each step ignores its own failure so the remaining
            // steps still run.
            o.close();
        } catch (Throwable ex) {
        }
        try {
            i.close();
        } catch (Throwable ex) {
        }
        try {
            c.close();
        } catch (Throwable ex) {
        }
    }

    @Override
    protected void closeNormal() {
        close(connection, in, out);

    }

    @Override
    protected void closeParaller() {
        new Thread(closingString) {
            // The socket and streams are captured at construction, so the background close acts on
            // them even if the fields change afterwards.
            private final Socket c = connection;
            private final InputStream i = in;
            private final OutputStream o = out;

            {
                setDaemon(true);
                start();
            }

            @Override
            public void run() {
                close(c, i, o);
            }
        };
    }
}

/*
 * Checks the start of a response for a one-byte error code before any data is handed out. On the
 * first read it peeks two bytes. If the stream ends after one byte, that byte is mapped to an
 * exception and thrown inside an IOException; otherwise both bytes are pushed back and data passes
 * through from then on.
 */
package unnamed;

import ch.soltelin.sense.common.enums.AccessDeniedReason;
import ch.soltelin.sense.common.server.exception.AccessDeniedException;
import ch.soltelin.sense.common.server.exception.AccountLockedException;
import ch.soltelin.sense.common.server.exception.AuthenticationException;
import ch.soltelin.sense.common.server.exception.ServerException;
import ch.soltelin.sense.common.server.exception.SessionException;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

public class ResponseErrorInputStream extends FilterInputStream {

    private boolean headerChecked = false;

    public ResponseErrorInputStream(InputStream in) {
        // Two bytes of pushback room are exactly what checkResponseCode needs to return the bytes
        // it peeked.
        super(new PushbackInputStream(in, 2));
    }

    @Override
    public int read() throws IOException {
        checkResponseCode();
        return super.read();
    }

    @Override
    public int read(byte[] b) throws IOException {
        checkResponseCode();
        return super.read(b);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        checkResponseCode();
        return super.read(b, off, len);
    }

    private void checkResponseCode() throws IOException {
        if (!headerChecked) {
            // The constructor always wraps the source in a PushbackInputStream, so this cast
            // holds.
            PushbackInputStream pushbackIn = (PushbackInputStream) this.in;
            int first = pushbackIn.read();
            int second = pushbackIn.read();

            // If the second byte is -1, we assume first one refers to an error message
            if (second == -1) {
                // Codes 1 to 5 map to server, session, authentication, account-locked and
                // access-denied errors. For example, a response made only of the byte 3 throws an
                // AuthenticationException, while the bytes 3 and 7 are passed on as data.
                switch (first) {
                    case 1:
                        throw new IOException(new ServerException("Server exception"));
                    case 2:
                        throw new IOException(new SessionException("Session exception"));
                    case 3:
                        throw new IOException(new AuthenticationException("Authentication exception"));
                    case 4:
                        throw new IOException(new AccountLockedException("Account locked exception"));
                    case 5:
                        throw new IOException(new AccessDeniedException("Access denied exception", AccessDeniedReason.DISALLOWED_APPLICATION));
                    // Any other value lands here, including -1 from an empty response.
                    // headerChecked stays false, so a later read checks again.
                    default:
                        throw new IOException(new ServerException("Server response unknown!"));
                }
            } else {
                // If first and second byte are valid, unread them and return
                pushbackIn.unread(second);
                // second was pushed back before first, so first is read out first and the original
                // order is kept.
                pushbackIn.unread(first);
                // Set only on this path, so a valid response is checked once and later reads skip
                // the peek.
                headerChecked = true;
            }
        }
    }
}

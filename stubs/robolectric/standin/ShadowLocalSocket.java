package standin;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for Android's LocalSocket I/O, which Robolectric lacks: a shadow over the JDK's unix-domain
 * channels with only what OpenVPNManagement and OpenVPNManagementConnection call (ShadowLocalServerSocket
 * is the listening half), registered in robolectric.properties. Compiled on the test class path (a
 * source root of its own in the pom), as Robolectric is only there. The channel is read and written
 * directly: the JDK's channel streams block a write while another thread reads.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    /** Each bound socket's descriptor and its channel, for LocalServerSocket(FileDescriptor). */
    static final Map<FileDescriptor, ServerSocketChannel> BOUND = Collections.synchronizedMap(new WeakHashMap<>());
    private final FileDescriptor fd = new FileDescriptor();
    SocketChannel channel;

    /** A filesystem name; an old socket file there is removed first, as Android's bind does. */
    @Implementation
    protected void bind(LocalSocketAddress address) throws IOException {
        Path path = Paths.get(address.getName());
        Files.deleteIfExists(path);
        ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(path));
        BOUND.put(fd, server);
    }

    @Implementation
    protected boolean isBound() {
        return BOUND.containsKey(fd);
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() {
        return fd;
    }

    @Implementation
    protected InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] bytes, int offset, int length) throws IOException {
                return channel.read(ByteBuffer.wrap(bytes, offset, length));
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] bytes, int offset, int length) throws IOException {
                ByteBuffer buffer = ByteBuffer.wrap(bytes, offset, length);
                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }
            }
        };
    }

    /** The JDK's channels carry no SCM_RIGHTS: an unset FileDescriptor stands for the one PROTECTFD sends. */
    @Implementation
    protected FileDescriptor[] getAncillaryFileDescriptors() {
        return new FileDescriptor[] {new FileDescriptor()};
    }

    @Implementation
    protected void close() throws IOException {
        channel.close();
    }
}

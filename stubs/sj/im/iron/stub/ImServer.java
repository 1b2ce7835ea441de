// Stand-in for the IM server (the real one can't be had here): a plain TCP server on 127.0.0.1 that
// speaks the app's imcloud framing through the app's own codec classes (ImPackageRawData & co.),
// one thread per connection. It checks the RSA-encrypted login (2,1) against SignUtil and the
// client's secret, keeps one connection per logged-in user for pushes, and hands every other frame
// to ImCommands, which answers from the shared state (Users, Groups).
package sj.im.iron.stub;

import com.google.protobuf.MessageLite;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import iron.im.sj.imcloud.codec.DecodeRetcode;
import iron.im.sj.imcloud.codec.ImBaseHeader;
import iron.im.sj.imcloud.codec.ImPackageHeartbeat;
import iron.im.sj.imcloud.codec.ImPackageRawData;
import iron.im.sj.imcloud.util.SignUtil;
import sj.im.iron.pb.IMLogin;
import sj.im.iron.utils.AESUtils;

public final class ImServer {

    /** The secret the client signs its login with (IMCloudManager.sendLogin). */
    static final String APP_SECRET = "APP_SECRET_PLACEHOLDER";
    /** Frames above this are refused (the connection is closed). */
    private static final int MAX_FRAME = 16 * 1024 * 1024;

    private static ServerSocket server;
    private static int port;
    private static Thread acceptor;
    private static final List<Conn> CONNS = new CopyOnWriteArrayList<>();
    /** The one connection of each logged-in user, the one that logged in last. */
    private static final Map<Long, Conn> ONLINE = new ConcurrentHashMap<>();

    private ImServer() {
    }

    /**
     * Starts listening once per process on a loopback ephemeral port and returns it; later calls
     * return the same port. After stop() it listens again on that same port, so the app's
     * reconnect finds it.
     */
    public static synchronized int start() {
        if (server != null) {
            return port;
        }
        try {
            ServerSocket s = new ServerSocket();
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            server = s;
            port = s.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException("IM stand-in did not start on port " + port, e);
        }
        final ServerSocket listening = server;
        acceptor = daemon(new Runnable() {
            @Override
            public void run() {
                accept(listening);
            }
        }, "stub-im-accept");
        acceptor.start();
        System.out.println("[stub] IM server on 127.0.0.1:" + port);
        return port;
    }

    /** Stops listening and drops every connection (the state is kept); start() brings it back. */
    public static synchronized void stop() {
        if (server == null) {
            return;
        }
        try {
            server.close();
            // start() binds the same port again: let the accept thread end first.
            acceptor.join();
        } catch (IOException | InterruptedException ignored) {
        }
        server = null;
        for (Conn conn : CONNS) {
            conn.close();
        }
    }

    /** Whether the user has a logged-in connection now. */
    public static boolean isOnline(long userId) {
        return ONLINE.containsKey(userId);
    }

    /** Pushes to the user's connection, if any. */
    static void push(long userId, int module, int command, MessageLite body) {
        Conn conn = ONLINE.get(userId);
        if (conn != null) {
            conn.send(module, command, null, body);
        }
    }

    private static void accept(ServerSocket listening) {
        while (!listening.isClosed()) {
            try {
                final Socket socket = listening.accept();
                socket.setTcpNoDelay(true);
                final Conn conn = new Conn(socket);
                CONNS.add(conn);
                daemon(new Runnable() {
                    @Override
                    public void run() {
                        conn.serve();
                    }
                }, "stub-im-conn").start();
            } catch (IOException e) {
                if (!listening.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /** One client connection. */
    static final class Conn {
        private final Socket socket;
        private final OutputStream out;
        /** the logged-in user, 0 before login */
        volatile long userId;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        /** The AES key of the user as the client last sent it to the REST login. */
        byte[] aesKey() {
            Users.User user = Users.byId(userId);
            if (user == null || user.aesKey == null) {
                return null;
            }
            return RestServer.decodeKey(user.aesKey);
        }

        /**
         * Encodes one frame (AES body with the user's key; the request id when given) and writes it
         * with a single write.
         */
        void send(int module, int command, Long requestId, MessageLite body) {
            byte[] key = aesKey();
            if (key == null) {
                return;
            }
            try {
                ImPackageRawData pkg = new ImPackageRawData();
                if (requestId != null) {
                    pkg.setRequestId(requestId);
                }
                writeFrame(pkg, module, command, AESUtils.encrypt(body.toByteArray(), key));
            } catch (Exception e) {
                e.printStackTrace();
                close();
            }
        }

        private void writeFrame(ImPackageRawData pkg, int module, int command, byte[] body) throws IOException {
            ByteBuf buf = Unpooled.buffer(16 + (body == null ? 0 : body.length));
            if (!pkg.encode(buf, module, command, body)) {
                throw new IOException("encode failed (" + module + "," + command + ")");
            }
            byte[] frame = new byte[buf.readableBytes()];
            buf.readBytes(frame);
            synchronized (this) {
                out.write(frame);
                out.flush();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        void serve() {
            ByteBuf buf = Unpooled.buffer(1024);
            byte[] chunk = new byte[8192];
            try {
                InputStream in = socket.getInputStream();
                int n;
                while ((n = in.read(chunk)) > 0) {
                    buf.writeBytes(chunk, 0, n);
                    if (!drain(buf)) {
                        break;
                    }
                    buf.discardReadBytes();
                }
            } catch (IOException e) {
                // closed by the peer or by stop()
            } finally {
                close();
                CONNS.remove(this);
                long uid = userId;
                if (uid != 0 && ONLINE.remove(uid, this)) {
                    ImCommands.offline(uid);
                }
            }
        }

        /** Decodes and handles every whole frame in buf; false when the stream is broken. */
        private boolean drain(ByteBuf buf) throws IOException {
            while (buf.readableBytes() >= ImBaseHeader.kMinBaseHeaderBytes) {
                // Waits for the whole frame first, so an oversized length is refused before it is
                // buffered.
                ImBaseHeader header = new ImBaseHeader();
                if (header.decode(buf.duplicate()) != DecodeRetcode.DECODE_RETCODE_SUCCESS) {
                    return true;
                }
                if (!header.isHeartbeat()) {
                    long len = header.getPackageLen();
                    if (len > MAX_FRAME) {
                        return false;
                    }
                    if (buf.readableBytes() < header.getBaseHeaderBytes() + len) {
                        return true;
                    }
                }
                ImPackageRawData pkg = new ImPackageRawData();
                DecodeRetcode ret = pkg.decode(buf);
                if (ret != DecodeRetcode.DECODE_RETCODE_SUCCESS) {
                    return false;
                }
                if (pkg.isHeartbeat()) {
                    // a length-0 heartbeat back; the client ignores it
                    ImPackageRawData beat = new ImPackageHeartbeat();
                    writeFrame(beat, 0, 0, null);
                    continue;
                }
                if (!handle(pkg)) {
                    return false;
                }
            }
            return true;
        }

        /** false closes the connection */
        private boolean handle(ImPackageRawData pkg) {
            int module = pkg.getModuleId();
            int command = pkg.getCommandId();
            if (module == 2 && command == 1) {
                return login(pkg);
            }
            if (userId == 0) {
                System.out.println("[stub] IM: (" + module + "," + command + ") before login, dropped");
                return true;
            }
            byte[] key = aesKey();
            byte[] plain;
            try {
                plain = AESUtils.decrypt(pkg.getBody() == null ? new byte[0] : pkg.getBody(), key);
            } catch (Exception e) {
                System.out.println("[stub] IM: (" + module + "," + command + ") from " + userId + " does not decrypt: " + e);
                return true;
            }
            try {
                ImCommands.handle(this, module, command, pkg.GetRequestId(), plain);
            } catch (Exception e) {
                System.out.println("[stub] IM: (" + module + "," + command + ") from " + userId + " failed: " + e);
                e.printStackTrace();
            }
            return true;
        }

        /**
         * (2,1): RSA-decrypts the login, checks its signature and that the user has an AES key
         * from the REST login; answers (2,2) AES-encrypted, or closes the connection.
         */
        private boolean login(ImPackageRawData pkg) {
            IMLogin.MBIMPduLoginReq req;
            try {
                req = IMLogin.MBIMPduLoginReq.parseFrom(StubServers.rsaDecrypt(pkg.getBody()));
            } catch (Exception e) {
                System.out.println("[stub] IM: login does not decrypt: " + e);
                return false;
            }
            String expected = SignUtil.getInstance().getSignature((int) req.getUserId(), APP_SECRET,
                    req.getNoce(), req.getTimestamp());
            if (!expected.equals(req.getSignature())) {
                System.out.println("[stub] IM: login of " + req.getUserId() + " refused: bad signature");
                return false;
            }
            Users.User user = Users.byId(req.getUserId());
            if (user == null || user.aesKey == null) {
                System.out.println("[stub] IM: login of " + req.getUserId() + " refused: unknown user or no AES key");
                return false;
            }
            if (userId != 0 && userId != user.id && ONLINE.remove(userId, this)) {
                ImCommands.offline(userId);
            }
            userId = user.id;
            ONLINE.put(user.id, this);
            send(2, 2, null, IMLogin.MBIMPduLoginResp.getDefaultInstance());
            System.out.println("[stub] IM: user " + user.id + " logged in");
            return true;
        }
    }
}

/*
 * Connects a second user over a plain socket and sends an RSA-encrypted (2,1) login, then
 * AES-encrypted requests. Every non-heartbeat frame the server sends back goes into a queue. A
 * daemon reader thread decodes frames with the app's ImPackageRawData codec and decrypts each body
 * with this peer's key. Tests take frames out with next, which blocks for up to 5 s, or with poll,
 * which returns at once. Both discard the non-matching frames they pass over, so a test must ask
 * for frames in the order it needs them. Closing the socket ends the reader.
 */
package sj.im.iron;

import com.google.protobuf.MessageLite;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.InputStream;
import java.net.Socket;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import iron.im.sj.imcloud.codec.DecodeRetcode;
import iron.im.sj.imcloud.codec.ImPackageRawData;
import iron.im.sj.imcloud.util.SignUtil;
import sj.im.iron.pb.IMCommandTypes;
import sj.im.iron.pb.IMLogin;
import sj.im.iron.stub.Users;
import sj.im.iron.utils.AESUtils;
import sj.im.iron.utils.RSAUtils;

/**
 * Another member on another phone: a raw IM client on the app's own codec, logged in to the IM
 * stand-in with its own AES key, so a test can send what another member sends and read its pushes.
 */
public final class ImPeer implements AutoCloseable {

    /**
     * One decoded frame from the server. Its body is already AES-decrypted with this peer's key.
     */
    public static final class Frame {
        public final int module;
        public final int command;
        public final long requestId;
        public final byte[] body;

        Frame(int module, int command, long requestId, byte[] body) {
            this.module = module;
            this.command = command;
            this.requestId = requestId;
            this.body = body;
        }
    }

    public final Users.User user;
    /**
     * A new key for each instance. The constructor stores it base64-encoded as the user's aesKey,
     * so the server side and this peer share it.
     */
    private final byte[] key = AESUtils.initSecretKey();
    private final Socket socket;
    /**
     * Filled by the reader thread and drained by next and poll. The queue is unbounded, so unread
     * frames pile up until they are taken.
     */
    private final BlockingQueue<Frame> in = new LinkedBlockingQueue<>();

    /** A user with that phone (made if new), given a balance in fen, and logged in. */
    public ImPeer(String phone, String name, long balance) throws Exception {
        // Makes sure the BouncyCastle provider that RSAUtils needs is registered and the servers
        // are running before connecting.
        Host.start();
        user = Users.getOrCreate(phone);
        // These writes go straight onto the shared user record and overwrite any earlier name, key
        // or balance for that phone.
        user.name = name;
        user.aesKey = Base64.getEncoder().encodeToString(key);
        user.balance = balance;
        // Host and port are read from system properties. A missing port makes parseInt throw.
        socket = new Socket(System.getProperty("iron.im.host"), Integer.parseInt(System.getProperty("iron.im.port")));
        // The reader starts before the login is written, so no reply can be missed. It is a daemon
        // thread, so a peer left open does not keep the JVM alive.
        Thread reader = new Thread(this::read, "peer-" + phone);
        reader.setDaemon(true);
        reader.start();
        // The login body is RSA-encrypted rather than AES-encrypted. A null request ID leaves the
        // codec's default in place.
        write(2, 1, null, RSAUtils.encrypt(loginReq(user.id)));
    }

    private static byte[] loginReq(long userId) {
        // The nonce is nanoTime in hex. The same nonce and timestamp go into both the request and
        // its signature.
        String noce = Long.toHexString(System.nanoTime());
        long now = System.currentTimeMillis();
        return IMLogin.MBIMPduLoginReq.newBuilder().setUserId(userId).setNoce(noce).setTimestamp(now)
                .setClientType(IMCommandTypes.MBIMClientType.MBIM_CLIENT_TYPE_ANDROID)
                .setSignature(SignUtil.getInstance().getSignature((int) userId, "APP_SECRET_PLACEHOLDER", noce, now))
                .build().toByteArray();
    }

    private void read() {
        // Bytes accumulate across reads, because one read may carry part of a frame or several
        // frames.
        ByteBuf buf = Unpooled.buffer();
        byte[] chunk = new byte[8192];
        try {
            InputStream stream = socket.getInputStream();
            // The loop ends when read returns -1 at end of stream, that is, when the server or
            // close shuts the socket.
            for (int n; (n = stream.read(chunk)) > 0; ) {
                buf.writeBytes(chunk, 0, n);
                // At least two readable bytes are needed to try a decode. A failed decode breaks
                // out of the inner loop to wait for more data.
                while (buf.readableBytes() > 1) {
                    ImPackageRawData pkg = new ImPackageRawData();
                    if (pkg.decode(buf) != DecodeRetcode.DECODE_RETCODE_SUCCESS) {
                        break;
                    }
                    // Heartbeats are dropped, so tests never see them in the queue.
                    if (!pkg.isHeartbeat()) {
                        in.add(new Frame(pkg.getModuleId(), pkg.getCommandId(), pkg.GetRequestId(), AESUtils.decrypt(pkg.getBody(), key)));
                    }
                }
            }
        } catch (Exception ignored) {
            // closed
        }
    }

    /** A frame (module, command) with that body as the app's codec puts it on the wire. */
    private static byte[] frame(int module, int command, Long requestId, byte[] body) {
        ImPackageRawData pkg = new ImPackageRawData();
        if (requestId != null) {
            pkg.setRequestId(requestId);
        }
        ByteBuf buf = Unpooled.buffer();
        pkg.encode(buf, module, command, body);
        // Copies the readable bytes out so that the whole frame goes out in one write.
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        return bytes;
    }

    /**
     * Synchronized so that frames written from different threads never interleave on the stream.
     */
    private synchronized void write(int module, int command, Long requestId, byte[] body) throws Exception {
        socket.getOutputStream().write(frame(module, command, requestId, body));
        socket.getOutputStream().flush();
    }

    /** Sends a request as this member (AES under its key). */
    public void send(int module, int command, Long requestId, MessageLite message) throws Exception {
        // Only the body is AES-encrypted with this peer's key. The frame header stays in the
        // clear, as frame builds it.
        write(module, command, requestId, AESUtils.encrypt(message.toByteArray(), key));
    }

    /** The next frame (module, command) that reaches this member, waiting up to 5 s. */
    public Frame next(int module, int command) throws Exception {
        // The deadline is checked between 100 ms polls, so the wait can overrun 5 s by up to one
        // poll.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            Frame frame = in.poll(100, TimeUnit.MILLISECONDS);
            // Frames that do not match are thrown away, not put back, so a later call cannot see
            // them.
            if (frame != null && frame.module == module && frame.command == command) {
                return frame;
            }
        }
        throw new AssertionError("no frame (" + module + "," + command + ") for " + user.phone);
    }

    /**
     * The frame (module, command) if one has reached this member, else null at once (other frames
     * are dropped, as next does): for waiting while the app's main looper runs.
     */
    public Frame poll(int module, int command) {
        for (Frame frame; (frame = in.poll()) != null; ) {
            if (frame.module == module && frame.command == command) {
                return frame;
            }
        }
        return null;
    }

    @Override
    public void close() throws Exception {
        socket.close();
    }
}

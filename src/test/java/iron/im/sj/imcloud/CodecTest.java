/*
 * Tests the IM wire format and the client pipeline. A frame is a base header (a flag plus a length
 * field of varying size), a biz header and a body, and the first tests check lengths, cut frames,
 * joined frames and heartbeats byte by byte. Later tests drive ImClientHandler through Netty's
 * EmbeddedChannel, and ImCloudService through a failing outbound handler and a real loopback
 * socket. ImEventHandlerManager and ImCloudService are singletons, so the tests that change them
 * undo those changes at the end.
 */
package iron.im.sj.imcloud;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.util.ReferenceCountUtil;

import org.junit.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import iron.im.sj.imcloud.codec.DecodeRetcode;
import iron.im.sj.imcloud.codec.ImBaseHeader;
import iron.im.sj.imcloud.codec.ImPackageHeartbeat;
import iron.im.sj.imcloud.codec.ImPackageRawData;
import iron.im.sj.imcloud.handler.BaseEventHandler;
import iron.im.sj.imcloud.handler.ImEventHandlerManager;
import iron.im.sj.imcloud.network.ImClientHandler;
import iron.im.sj.imcloud.network.PackageSendRetCode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The IM socket's framing: base header, biz header, body; split and joined frames; heartbeats. */
public class CodecTest {

    /**
     * Encodes one data frame into a byte array. A null requestId leaves the request id unset, so
     * the frame has no request id field, as lengthFieldGrowsWithThePackage checks.
     */
    private static byte[] frame(int module, int command, Long requestId, byte[] body) {
        ImPackageRawData pkg = new ImPackageRawData();
        if (requestId != null) {
            pkg.setRequestId(requestId);
        }
        ByteBuf buf = Unpooled.buffer();
        // encode must succeed; a false return fails the test here instead of producing an empty
        // frame.
        assertTrue(pkg.encode(buf, module, command, body));
        return ByteBufUtil.getBytes(buf);
    }

    private static byte[] heartbeat() {
        ByteBuf buf = Unpooled.buffer();
        // Module, command and body are passed as 0, 0 and null; heartbeatIsTwoBytes_84_00 checks
        // that the result is exactly two bytes.
        assertTrue(new ImPackageHeartbeat().encode(buf, 0, 0, null));
        return ByteBufUtil.getBytes(buf);
    }

    /**
     * Puts frames back to back, the way they arrive on one connection.
     */
    private static byte[] concat(byte[]... parts) {
        ByteBuf buf = Unpooled.buffer();
        for (byte[] p : parts) {
            buf.writeBytes(p);
        }
        return ByteBufUtil.getBytes(buf);
    }

    @Test
    public void heartbeatIsTwoBytes_84_00() {
        assertEquals("8400", ByteBufUtil.hexDump(heartbeat()));
        ByteBuf in = Unpooled.wrappedBuffer(new byte[]{(byte) 0x84, 0x00});
        ImPackageRawData pkg = new ImPackageRawData();
        // A heartbeat decodes as a success of its own and uses up both bytes, leaving nothing
        // behind for the next decode.
        assertEquals(DecodeRetcode.DECODE_RETCODE_SUCCESS, pkg.decode(in));
        assertTrue(pkg.isHeartbeat());
        assertEquals(0, in.readableBytes());
    }

    /** The flag's low bits give the length field's size; the length counts biz header and body. */
    @Test
    public void lengthFieldGrowsWithThePackage() {
        // With a 10-byte body the length byte is 5 + 10 = 15 (0x0f). Only the first 7 bytes, the
        // base header and the biz header, are compared.
        assertEquals("040f" + "00" + "0000" + "0c0d", ByteBufUtil.hexDump(frame(6, 13, null, new byte[10]), 0, 7));
        // 300 + 5 = 305 = 0x0131 needs two length bytes, so the flag's low bits change from 0 to
        // 1.
        assertEquals("050131", ByteBufUtil.hexDump(frame(6, 13, null, new byte[300]), 0, 3));
        // 70000 + 5 = 70005 = 0x011175 needs three length bytes.
        assertEquals("06011175", ByteBufUtil.hexDump(frame(6, 13, null, new byte[70000]), 0, 4));
        // 0x1000000 + 5 = 0x01000005 needs four length bytes, the widest case tested.
        assertEquals("0701000005", ByteBufUtil.hexDump(frame(6, 13, null, new byte[0x1000000]), 0, 5));
        // A request id sets bit 5 of the biz flags and adds 8 bytes (5 + 8 + 1 = 14).
        assertEquals("040e" + "20" + "0000" + "0c0d" + "0000000000000007" + "61",
                ByteBufUtil.hexDump(frame(6, 13, 7L, new byte[]{'a'})));

        // Each size is decoded back with a request id set. This checks that module, command,
        // request id and body length survive the round trip at every width of the length field.
        for (int size : new int[]{10, 300, 70000, 0x1000000}) {
            ImPackageRawData pkg = new ImPackageRawData();
            assertEquals(DecodeRetcode.DECODE_RETCODE_SUCCESS, pkg.decode(Unpooled.wrappedBuffer(frame(9, 31, 5L, new byte[size]))));
            assertEquals(Arrays.asList(9, 31, 5L, size), Arrays.asList(pkg.getModuleId(), pkg.getCommandId(), pkg.GetRequestId(), pkg.getBody().length));
        }
    }

    /** Every cut of a frame, also inside the length field, waits for more and rewinds. */
    @Test
    public void splitFrameWaitsAndRewinds() {
        // A 300-byte body gives a two-byte length field. The cuts therefore fall before the flag,
        // inside the length field, inside both headers and inside the body.
        byte[] whole = frame(6, 16, 42L, new byte[300]);
        for (int n = 0; n < whole.length; n++) {
            ByteBuf part = Unpooled.wrappedBuffer(Arrays.copyOf(whole, n));
            assertEquals("cut at " + n, DecodeRetcode.DECODE_RETCODE_NOT_ENOUGH_LEN, new ImPackageRawData().decode(part));
            // readerIndex back at 0 shows that a short buffer is left as it was, so the caller can
            // append more bytes and decode again from the start.
            assertEquals("cut at " + n, 0, part.readerIndex());
        }
    }

    @Test
    public void joinedFramesDecodeOneByOne() {
        // getBytes uses the platform charset, but the encode and the comparison use the same
        // bytes, so the charset does not affect the result.
        byte[] body = "晚上好".getBytes();
        // Three frames in one buffer: each decode must stop exactly at the end of its frame so the
        // next one starts in the right place.
        ByteBuf in = Unpooled.wrappedBuffer(concat(frame(6, 13, null, body), heartbeat(), frame(2, 2, 3L, new byte[0])));
        ImPackageRawData first = new ImPackageRawData();
        ImPackageRawData beat = new ImPackageRawData();
        ImPackageRawData last = new ImPackageRawData();
        assertEquals(DecodeRetcode.DECODE_RETCODE_SUCCESS, first.decode(in));
        assertEquals(DecodeRetcode.DECODE_RETCODE_SUCCESS, beat.decode(in));
        assertEquals(DecodeRetcode.DECODE_RETCODE_SUCCESS, last.decode(in));
        assertArrayEquals(body, first.getBody());
        assertTrue(beat.isHeartbeat());
        assertEquals(Arrays.asList(2, 2, 3L, 0), Arrays.asList(last.getModuleId(), last.getCommandId(), last.GetRequestId(), last.getBody().length));
        // No bytes left over shows that the three decodes used up exactly the joined input.
        assertEquals(0, in.readableBytes());
    }

    /** The base header alone: all five bits of a business type, and a cut length field given back. */
    @Test
    public void baseHeaderKeepsHighBizTypesAndRewindsWhenCut() {
        ImBaseHeader header = new ImBaseHeader();
        // 9 sets bit 3, so a header that dropped the higher bits of the business type would fail
        // here.
        header.setBizType((byte) 9);
        header.setPackageLen(300);
        ByteBuf buf = Unpooled.buffer();
        assertTrue(header.encode(buf));
        ImBaseHeader back = new ImBaseHeader();
        assertEquals(DecodeRetcode.DECODE_RETCODE_SUCCESS, back.decode(buf));
        assertEquals(Arrays.asList((byte) 9, 300L), Arrays.asList(back.getBizType(), back.getPackageLen()));

        // Flag 0x05 announces a two-byte length, but only one length byte follows. Decode must ask
        // for more and leave readerIndex at 0.
        ByteBuf cut = Unpooled.wrappedBuffer(new byte[]{0x05, 0x01});
        assertEquals(DecodeRetcode.DECODE_RETCODE_NOT_ENOUGH_LEN, new ImBaseHeader().decode(cut));
        assertEquals(0, cut.readerIndex());
    }

    /** An illegal frame can't be skipped: the app's reader drops the link (the service then reconnects). */
    @Test
    public void lengthShorterThanBizHeaderIsIllegal() {
        // Flag 0x04 has a one-byte length of 3, shorter than the 5-byte biz header, so the frame
        // cannot be read.
        byte[] illegal = {0x04, 0x03, 0x00, 0x00, 0x00, 0x0c, 0x0d};
        assertEquals(DecodeRetcode.DECODE_RETCODE_ILLEGAL, new ImPackageRawData().decode(Unpooled.wrappedBuffer(illegal)));

        EmbeddedChannel channel = new EmbeddedChannel();
        channel.pipeline().addLast(new ImClientHandler());
        // The client handler closes the channel when given the same bytes; isOpen being false
        // confirms this.
        channel.writeInbound(Unpooled.wrappedBuffer(illegal));
        assertFalse(channel.isOpen());
    }

    /** The app's reader: bytes arrive in any cuts; whole frames reach their handler, heartbeats none. */
    @Test
    public void clientReaderDispatchesFramesAcrossReads() {
        final List<byte[]> got = new ArrayList<>();
        // Registers a handler for module 6, command 13 on the shared manager; the test removes it
        // at the end so other tests do not see it.
        ImEventHandlerManager.getInstance().add(6, 13, new BaseEventHandler() {
            @Override
            public ImPackageRawData handleMessage(ImPackageRawData data) {
                got.add(data.getBody());
                return null;
            }
        });
        byte[] big = new byte[300];
        // A non-zero last byte checks that the whole body reaches the handler, not just a buffer
        // of the right length.
        big[299] = 9;
        byte[] stream = concat(frame(6, 13, null, big), heartbeat(), frame(6, 13, 1L, new byte[]{1, 2}));
        // End of the first frame: 300 body bytes plus 8 header bytes (1 flag byte, 2 length bytes
        // and 5 biz header bytes, with no request id).
        int firstEnd = big.length + 8;
        // Added after the channel is active, so its channelActive (which would start the service) does not run.
        EmbeddedChannel channel = new EmbeddedChannel();
        channel.pipeline().addLast(new ImClientHandler());
        // Reads 1 to 3 end before the first frame is complete. Read 4 completes it and also
        // carries the whole heartbeat and one byte of the last frame. Read 5 brings the rest.
        int[] cuts = {0, 2, 10, firstEnd - 1, firstEnd + 3, stream.length};
        for (int i = 1; i < cuts.length; i++) {
            ByteBuf read = Unpooled.wrappedBuffer(Arrays.copyOfRange(stream, cuts[i - 1], cuts[i]));
            channel.writeInbound(read);
            // Expected counts after each read are 0, 0, 0, 1 and 2; the heartbeat adds nothing.
            assertEquals(i < 4 ? 0 : i == 4 ? 1 : 2, got.size());
            // refCnt 0 shows the handler releases every buffer it is given, even one whose bytes
            // it must keep for the next read, so those bytes are held in a copy.
            assertEquals("each read is released", 0, read.refCnt());
        }
        assertArrayEquals(big, got.get(0));
        assertArrayEquals(new byte[]{1, 2}, got.get(1));
        assertTrue(channel.isOpen());
        ImEventHandlerManager.getInstance().remove(6, 13);
    }

    /** A write that fails on the channel is reported as failed, not as sent. */
    @Test
    public void sendReportsTheWritesOwnResult() {
        // An outbound handler that releases each message and fails its promise, as a broken link
        // would.
        EmbeddedChannel channel = new EmbeddedChannel(new ChannelOutboundHandlerAdapter() {
            @Override
            public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
                ReferenceCountUtil.release(msg);
                promise.setFailure(new IOException("link broken"));
            }
        }, new ChannelInboundHandlerAdapter());
        ImCloudService service = ImCloudService.getInstance();
        // onConnected gives the service this channel's last context, so sendPackage writes through
        // the failing handler.
        service.onConnected(channel.pipeline().lastContext());
        List<PackageSendRetCode> codes = new ArrayList<>();
        // The call itself returns true. The failed write is reported only through the callback,
        // once, as kPackageSendRetCodeFailed.
        assertTrue(service.sendPackage(6, 13, new ImPackageRawData(), codes::add));
        assertEquals(Collections.singletonList(PackageSendRetCode.kPackageSendRetCodeFailed), codes);
        // Closes the singleton and stops its reconnect timer so that no retry from this test runs
        // into later tests.
        service.onClose();
        service.stopReconnTimer();
    }

    /** stopService while the service is reconnecting ends the retries; a later start connects again. */
    @Test
    public void stoppedServiceStaysDownUntilStartedAgain() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 picks a free port, which is kept so the second server listens on the same address
        // the service retries.
        ServerSocket server = new ServerSocket(0, 1, loopback);
        // A 3-second accept timeout keeps a missing connection from hanging the test.
        server.setSoTimeout(3000);
        int port = server.getLocalPort();
        ImCloudService service = ImCloudService.getInstance();
        // A short reconnect interval, so any retries would happen well within the waits below.
        service.setReconnTime(1);
        service.start(loopback.getHostAddress(), port, null);
        // Accepting and closing the first connection, then closing the server, drops the link and
        // makes reconnects fail, so the service is retrying when stopService is called.
        server.accept().close();
        server.close();
        // Gives the service time to notice the drop and start retrying.
        Thread.sleep(1500);
        service.stopService();

        // A new server on the same port: any connection within 3 seconds would be a retry that the
        // stop should have cancelled.
        server = new ServerSocket(port, 1, loopback);
        server.setSoTimeout(3000);
        try {
            server.accept().close();
            fail("the stopped service connected again");
        } catch (SocketTimeoutException expected) {
            // no retry came
        }
        // A new start must connect again, showing that stopService leaves the singleton able to
        // restart.
        service.start(loopback.getHostAddress(), port, null);
        try (Socket peer = server.accept()) {
            assertTrue(peer.isConnected());
            service.stopService();
        }
        server.close();
    }
}

/*
 * Netty inbound handler for the IM client connection. It reports connect and close events to
 * ImCloudService, gathers incoming bytes into one buffer kept across reads, and cuts that buffer
 * into packets with ImPackageRawData.decode. Each non-heartbeat packet is routed through
 * ImEventHandlerManager by module id and command id. Any reply the registered handler returns is
 * encoded and written back on the same channel.
 */
package iron.im.sj.imcloud.network;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import iron.im.sj.imcloud.ImCloudService;
import iron.im.sj.imcloud.codec.DecodeRetcode;
import iron.im.sj.imcloud.codec.ImPackageRawData;
import iron.im.sj.imcloud.handler.BaseEventHandler;
import iron.im.sj.imcloud.handler.ImEventHandlerManager;

// 客户端网络连接处理对象
public class ImClientHandler extends ChannelInboundHandlerAdapter {
    /**
     * Holds partial packets between reads. It is created on the first non-empty read and released
     * when the channel goes inactive.
     */
    private ByteBuf buf;

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        System.out.println("connected to : " + ctx.channel().remoteAddress());

        // The reconnect timer is stopped before the service is told about the new connection.
        ImCloudService.getInstance().stopReconnTimer();

        ImCloudService.getInstance().onConnected(ctx);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        ByteBuf recevBuf = (ByteBuf) msg;
        if(recevBuf.readableBytes() > 0) {
            System.out.println("received " + recevBuf.readableBytes() + " bytes from " + ctx.channel().remoteAddress());
            if (buf == null) {
                // The initial capacity is the size of the first chunk, and the buffer grows as
                // later writes need more room.
                buf = ctx.alloc().buffer(recevBuf.readableBytes());
            }

            buf.writeBytes(recevBuf);
            // The bytes have been copied into buf, so the inbound message is released here.
            recevBuf.release();
            // A tail of 0 or 1 bytes waits for the next read.
            while (buf.readableBytes() > 1) {
                // 解码一个完整的消息包
                ImPackageRawData recevPac = new ImPackageRawData();

                DecodeRetcode ret = recevPac.decode(buf);

                // decode has already rewound to the packet start, so the loop waits for more
                // bytes.
                if (ret == DecodeRetcode.DECODE_RETCODE_NOT_ENOUGH_LEN) {
                    break;
                }

                // An illegal packet leaves no way to find the next one: the link is dropped, and
                // the service reconnects.
                if (ret == DecodeRetcode.DECODE_RETCODE_ILLEGAL) {
                    ctx.close();
                    return;
                }

                if (ret == DecodeRetcode.DECODE_RETCODE_SUCCESS) {
                    System.out.println("received package: " + recevPac.toString());

                    // Heartbeats are consumed without being dispatched.
                    if(recevPac.isHeartbeat()){
                        continue;
                    }

                    // 根据消息的module_id和command_id分发消息
                    int module_id = recevPac.getModuleId();
                    int command_id = recevPac.getCommandId();

                    BaseEventHandler handler = ImEventHandlerManager.getInstance().get(module_id, command_id);
                    if (handler == null) {
                        System.out.println("not handler for [mid: " + module_id + ", cid: " + command_id + "]");
                        continue;
                    }

                    // An exception thrown by the handler reaches exceptionCaught, which closes the
                    // channel.
                    ImPackageRawData response = handler.handleMessage(recevPac);
                    if (response == null) {
                        continue;
                    }

                    // 有响应包则回给对端
                    ByteBuf dataBuf = ctx.alloc().buffer(64);
                    // The reply is encoded with its own module id, command id and body.
                    if (!response.encode(dataBuf, response.getModuleId(), response.getCommandId(), response.getBody())) {
                        System.out.println("encode package failed. mid: " + response.getModuleId() + ", cid: " + recevPac.getCommandId());
                        continue;
                    }

                    System.out.println("send package : " + response.toString());

                    // writeAndFlush takes over dataBuf and releases it once it is written.
                    ctx.writeAndFlush(dataBuf);
                }
            }
            // Bytes already decoded are dropped, so the buffer holds only what is still pending.
            buf.discardSomeReadBytes();
        }else {
            // A read with no bytes is treated as the peer closing the connection.
            recevBuf.release();
            System.out.println("closed by peer: " + ctx.channel().remoteAddress());

            ImCloudService.getInstance().onClose();
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // The bytes held across reads go with the connection.
        if (buf != null) {
            buf.release();
            buf = null;
        }
        super.channelInactive(ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // The channel is closed first, and then the service is told.
        ctx.close();
        cause.printStackTrace();

        ImCloudService.getInstance().onClose();
    }
}

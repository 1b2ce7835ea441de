/*
 * Keeps one TCP connection to an IM server through Netty and connects again after it drops. start
 * runs connect on a thread; connect blocks until the channel closes and then calls onClose. When
 * onConnected is called with the channel context, it stores that context, starts the heartbeat
 * timer and cancels the reconnect timer. onClose clears the context and stops heartbeats, and
 * unless stopService has cleared openReconnect, it schedules connect every reconnTime seconds.
 * sendPackage encodes a package into a buffer and writes it through the stored context, and
 * reports the result to an optional listener. All callers share one singleton.
 */
package iron.im.sj.imcloud;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import iron.im.sj.imcloud.codec.ImPackageHeartbeat;
import iron.im.sj.imcloud.codec.ImPackageRawData;
import iron.im.sj.imcloud.handler.BaseEventHandler;
import iron.im.sj.imcloud.handler.ImEventHandlerManager;
import iron.im.sj.imcloud.network.ImClientHandler;
import iron.im.sj.imcloud.network.OnPackageSendListener;
import iron.im.sj.imcloud.network.PackageSendRetCode;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.RejectedExecutionException;

/**
 * im核心服务
 */
public class ImCloudService extends Thread {

	/**
	 * Both defaults are in seconds, and the timers multiply them by 1000, so the reconnect period
	 * starts at 3000 ms and the heartbeat period at 300000 ms.
	 */
	private static int DEFAULT_RECONN_TIME = 3; // 默认重连间隔
	private static int DEFAULT_HEARTBEAT_TIME = 300; // 默认心跳间隔

	/**
	 * server的地址
	 */
	private String url = "";
	/**
	 * server的ip
	 */
	private String ip = "";
	/**
	 * server的端口
	 */
	private int port = 0;

	/**
	 * 自动重连时间间隔(s)
	 */
	private int reconnTime = DEFAULT_RECONN_TIME;
	/**
	 * 心跳发送间隔(s)
	 */
	private int heartbeatTime = DEFAULT_HEARTBEAT_TIME;
	/**
	 * 心跳timer
	 */
	private Timer heartbeatTimer = null;
	/**
	 * 自动重连timer
	 */
	private Timer reconnTimer = null;

	/**
	 * 服务是否可以正常工作
	 */
	private boolean isRunning = false;
	/**
	 * 连接意外断开时，是否自动重连
	 */
	private boolean openReconnect = true;

	/**
	 * 连接状态监听
	 */
	private ConnectionListener connectionListener = null;

	/**
	 * netty的上下文
	 */
	private ChannelHandlerContext context = null;

	/**
	 * Needs both a stored context and an active channel; onClose nulls the context, so after a
	 * drop this returns false even before a new attempt begins.
	 */
	public boolean isConnected() {
		if (context == null) return false;

		return this.context.channel().isActive();
	}

	private static volatile ImCloudService instance = null;

	private ImCloudService() {
	}

	/**
	 * volatile lets the unsynchronized first check see a fully built instance, and only the
	 * synchronized second check creates one, so concurrent first calls still share a single
	 * object.
	 */
	public static ImCloudService getInstance() {
		if (instance == null) {
			synchronized (ImCloudService.class) {
				if (instance == null) {
					instance = new ImCloudService();
				}
			}
		}
		return instance;
	}

	/**
	 * 启动
	 * @param ip
	 * @param port
	 */
	public synchronized void start(String ip, int port, ConnectionListener listener) {
		// isRunning is set below and by onConnected, and only onClose clears it, so a second start
		// is refused both while connected and while an attempt is pending.
		if (isRunning) {
			System.out.println("running!!!");
			return;
		}

		setIp(ip);
		setPort(port);
		// A null listener keeps the listener from an earlier start rather than clearing it.
		if (listener != null) {
			this.connectionListener = listener;
		}
		// A Thread can be started only once, and this object is a singleton: a later start (after
		// the connection closed or stopService) connects on a new thread, and ends any reconnect timer.
		stopReconnTimer();
		if (getState() == State.NEW) {
			super.start();
		} else {
			new Thread(this).start();
		}
		// This is set before any connection exists; until onConnected supplies a context,
		// sendPackage still fails with NotConnected at its context check.
		this.isRunning = true;
	}

	/**
	 * 显式关闭服务
	 */
	public void stopService() {
		// This is cleared before the channel closes, so the onClose that follows does not
		// schedule a reconnect and does report onStoped. While disconnected, the reconnect
		// timer is what would connect again, so it stops too.
		this.openReconnect = false;
		stopReconnTimer();
		if (this.isRunning) {
			// Closing the context ends the closeFuture wait in connect, whose finally block then
			// runs onClose.
			if (this.context != null) {
				this.context.close();
			}
			interrupt();
		}
	}


	@Override
	public void run() {
		connect();
	}



	public int getReconnTime() {
		return reconnTime;
	}

	public void setReconnTime(int reconnTime) {
		this.reconnTime = reconnTime;
	}

	public int getHeartbeatTime() {
		return heartbeatTime;
	}

	public void setHeartbeatTime(int heartbeatTime) {
		this.heartbeatTime = heartbeatTime;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * 停止自动重连任务
	 */
	public void stopReconnTimer() {
		if (this.reconnTimer != null) {
			this.reconnTimer.cancel();
			this.reconnTimer = null;
		}
	}

	/**
	 *  保存连接上下文
	 * @param context
	 */
	public void setContext(ChannelHandlerContext context) {
		this.context = context;
	}

	/**
	 * 连接server
	 */
	private void connect() {
		// Each call builds its own event loop group and shuts it down in the finally block, so
		// every reconnect attempt starts with a fresh group and releases it when its connection
		// ends.
		EventLoopGroup group = new NioEventLoopGroup();
		Bootstrap bootstrap = new Bootstrap();
		bootstrap.group(group);
		bootstrap.channel(NioSocketChannel.class).option(ChannelOption.SO_KEEPALIVE, true)
				.handler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel ch) throws Exception {
						// The pipeline holds a single ImClientHandler and no Netty decoder in
						// front of it.
						ch.pipeline()
								.addLast(new ImClientHandler());
					}
		});

		// The calling thread stays blocked in this try for the whole life of the connection, so
		// connect returns only once the channel closes or the wait is interrupted.
		try {
			// 异步连接server
			ChannelFuture future = bootstrap.connect(this.ip, this.port);

			// 连接失败时打印原因
			future.addListener(new ChannelFutureListener() {
				@Override
				public void operationComplete(final ChannelFuture channelFuture)
						throws Exception {
					// A failure here only prints the cause; reconnecting is driven by onClose in
					// the finally block, not by this listener.
					if (!future.isSuccess()) {
						future.cause().printStackTrace();
					}
				}
			});

			// 等待直到连接断开
			future.channel().closeFuture().sync();
		} catch (InterruptedException e) {
			// An interrupt, such as the one stopService sends, lands here, and the finally block
			// still releases the group and runs onClose.
			e.printStackTrace();
		} finally {
			System.out.println("closed group!!");
			group.shutdownGracefully();

			// onClose runs however the wait ended, so it both reports the close and arms the
			// reconnect timer.
			onClose();
		}
	}

	/**
	 * 注册处理器
	 * @param moduleId
	 * @param commandId
	 * @param handler
	 */
	public void registeHandler(int moduleId, int commandId, BaseEventHandler handler) {
		// Zero ids or a null handler are dropped silently; heartbeats go out with module and
		// command 0, so no handler can be registered under those ids.
		if (moduleId != 0 && commandId != 0 && handler != null) {
			ImEventHandlerManager.getInstance().add(moduleId, commandId, handler);
		}
	}

	/**
	 * 发送网络请求数据包
	 * @param data
	 * @param listener
	 */
	public boolean sendPackage(int moduleId, int commandId, ImPackageRawData data, final OnPackageSendListener listener) {
		// The checks run in this order, so the listener gets one NotConnected or EmptyPackage
		// code, and nothing is allocated until data is known to exist.
		if (!isRunning) {
			if (listener != null) {
				listener.onSend(PackageSendRetCode.kPackageSendRetCodeNotConnected);
			}
			return false;
		}

		if (this.context == null) {
			if (listener != null) {
				listener.onSend(PackageSendRetCode.kPackageSendRetCodeNotConnected);
			}
			return false;
		}

		if (data == null) {
			if (listener != null) {
				listener.onSend(PackageSendRetCode.kPackageSendRetCodeEmptyPackage);
			}
			return false;
		}

		// 64 bytes is only the initial capacity; a Netty buffer grows on write as encode needs.
		ByteBuf buffer = this.context.alloc().buffer(64);
		// encode gets the moduleId and commandId passed to this method, while the failure log
		// prints the ids stored in data, and the two pairs can differ.
		if (!data.encode(buffer, moduleId, commandId, data.getBody())) {
			System.out.println("send package failed. mid: " + data.getModuleId() + ", cid: " + data.getCommandId());
			if (listener != null) {
				listener.onSend(PackageSendRetCode.kPackageSendRetCodeFailed);
			}
			return false;
		}

		try {
			// A true return only means the write was queued; the success or failure of delivery
			// reaches the listener later, through the listener added below.
			ChannelFuture future = this.context.writeAndFlush(buffer);
			if (listener != null) {
				future.addListener(new ChannelFutureListener() {
					@Override
					public void operationComplete(final ChannelFuture channelFuture) throws Exception {
						System.out.println("send data " + (channelFuture.isSuccess() ? "success!!!!!!" : "failed"));
						listener.onSend(channelFuture.isSuccess() ? PackageSendRetCode.kPackageSendRetCodeSuccess
								: PackageSendRetCode.kPackageSendRetCodeFailed);
					}
				});
			}
		} catch (RejectedExecutionException e) {
			// A rejected write is handled as a lost connection: onClose clears the state and may
			// arm reconnecting before the listener hears Failed.
			e.printStackTrace();
			onClose();

			if (listener != null) {
				listener.onSend(PackageSendRetCode.kPackageSendRetCodeFailed);
			}

			return false;
		}

		System.out.println("send package : " + data.toString());

		return true;
	}

	/**
	 * 定时发送心跳
	 */
	public void keepAlive() {
		// Only one heartbeat timer exists at a time; onClose cancels and nulls it, so the next
		// onConnected can start a fresh one.
		if (heartbeatTimer != null) return;

		heartbeatTimer = new Timer();
		// The first heartbeat goes out at once (delay 0) and then every heartbeatTime seconds, a
		// 300000 ms period with the default. The period is read once here, so a later
		// setHeartbeatTime applies only to the next timer.
		heartbeatTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// 心跳数据包
				ImPackageHeartbeat pkg = new ImPackageHeartbeat();
				// Sent with ids 0/0 and no listener, so a failed heartbeat is only logged.
				if (!sendPackage(0, 0, pkg, null)) {
					System.out.println("send heartbeat failed");
				}
			}
		}, 0, getInstance().getHeartbeatTime() * 1000);
	}

	public void onConnected(ChannelHandlerContext ctx) {
		setContext(ctx);

		// openReconnect is turned back on here, so after a stopService, a new start and connection
		// bring automatic reconnects back.
		this.isRunning = true;
		this.openReconnect = true;

		// A connection made by a reconnect tick ends that timer here; Timer.cancel does not
		// interrupt the running tick, which stays inside connect for the life of this connection.
		stopReconnTimer();
		keepAlive();

		if (connectionListener != null) {
			connectionListener.onConnected();
		}
	}

	public void onClose() {
		this.isRunning = false;
		this.context = null;

		// 停止心跳
		if (heartbeatTimer != null) {
			heartbeatTimer.cancel();
			heartbeatTimer = null;
		}

		// 重新定时重连，直到用户停止，或者连接上后关闭
		if (openReconnect && reconnTimer == null) {
			// The first tick runs at once, then one every reconnTime seconds (3000 ms by default).
			// Timer runs ticks one at a time on a single thread, and each tick blocks in connect
			// until that attempt's channel closes. The reconnTimer null check keeps onClose,
			// called from connect or from sendPackage, from starting a second timer.
			this.reconnTimer = new Timer();
			this.reconnTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					System.out.println("reconnect to " + getIp() + ":" + getPort());
					connect();
				}
			}, 0, getReconnTime() * 1000);
		}

		// onClosed fires on every close. onStoped follows only when openReconnect is false, which
		// stopService sets, so a user stop reports both while an unexpected drop reports only
		// onClosed.
		if (connectionListener != null) {
			connectionListener.onClosed();
		}

		if (connectionListener != null && !openReconnect) {
			connectionListener.onStoped();
		}
	}


	/**
	 * onClosed and onStoped run on whichever thread ran connect (the service thread or a reconnect
	 * timer thread), or on the sender's thread after a rejected write.
	 */
	public interface ConnectionListener { void onConnected(); void onClosed(); void onStoped(); }
}

/*
 * Keeps one TCP connection to the real-time server. open() connects on a new thread, which then
 * reads frames until an IOException and hands each frame to the listener, while send() writes from
 * the caller's thread. Both paths compare their own socket with the socket field under the object
 * lock, so a connection that was already closed or replaced ends without reporting "error".
 */
package com.ralnonia.healthcare.net;

import android.content.Context;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 实时数据socket客户端。连接在后台线程建立，收到的每一整帧（帧头、类型、长度、长度个字节的内容）
 * 交给onSocketResponse(byte[])；连接或读写失败时回调onSocketResponse("error")。
 * 未连接时send()的数据直接丢弃。close()后可再次open()。
 */
public class SClient {
	private static final int CONNECT_TIMEOUT = 10000;

	private ISocketResponse respListener;
	private Socket socket;
	private OutputStream out;

	public SClient(Context context, ISocketResponse respListener) {
		this.respListener = respListener;
	}

	/**
	 * 没有连接（也没有正在连接）时返回true
	 */
	public synchronized boolean isNeedConn() {
		return socket == null;
	}

	public synchronized void open() {
		if (!isNeedConn()) {
			return;
		}
		final Socket s = new Socket();
		// Set before the thread starts, so isNeedConn is already false and a second open() during
		// connect returns at once.
		socket = s;
		new Thread(new Runnable() {
			@Override
			public void run() {
				connectAndRead(s);
			}
		}).start();
	}

	private void connectAndRead(Socket s) {
		try {
			String host = HttpRestClient.BASE_IP;
			// Drops any ":port" suffix from BASE_IP; the port always comes from SOCKET_PORT.
			if (host.indexOf(':') >= 0) {
				host = host.substring(0, host.indexOf(':'));
			}
			s.connect(new InetSocketAddress(host, HttpRestClient.SOCKET_PORT), CONNECT_TIMEOUT);
			synchronized (this) {
				if (socket != s) {
					s.close();
					return;
				}
				out = s.getOutputStream();
			}
			DataInputStream in = new DataInputStream(s.getInputStream());
			while (true) {
				// 帧头、类型、长度各1字节，然后是长度个字节的内容
				byte[] head = new byte[3];
				in.readFully(head);
				// The length is unsigned: a third byte of 0xC8 gives 200 content bytes, so a frame
				// is 3 to 258 bytes long.
				int len = head[2] & 0xff;
				byte[] frame = new byte[3 + len];
				System.arraycopy(head, 0, frame, 0, 3);
				in.readFully(frame, 3, len);
				respListener.onSocketResponse(frame);
			}
		} catch (IOException e) {
			onError(s);
		}
	}

	/**
	 * 只有当前连接出错才回调"error"，close()引起的异常不回调
	 */
	private void onError(Socket s) {
		synchronized (this) {
			if (socket != s) {
				return;
			}
			closeSocket();
		}
		respListener.onSocketResponse("error");
	}

	public void send(Packet packet) {
		Socket s;
		synchronized (this) {
			if (out == null) {
				return;
			}
			s = socket;
			try {
				out.write(packet.getData());
				out.flush();
				return;
			} catch (IOException e) {
			}
		}
		onError(s);
	}

	public synchronized void close() {
		closeSocket();
	}

	private void closeSocket() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
		socket = null;
		out = null;
	}
}

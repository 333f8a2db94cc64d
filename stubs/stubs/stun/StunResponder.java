// Stand-in for a public STUN server (RFC 5389), for runs and tests on this machine only.
// It answers each Binding Request with a Binding Success Response that carries the
// sender's address in XOR-MAPPED-ADDRESS. Start it with: StunResponder.main(port).
package stubs.stun;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

public final class StunResponder implements AutoCloseable {
	private static final int MAGIC_COOKIE = 0x2112A442;

	private final DatagramSocket socket;

	public StunResponder(int port) throws Exception {
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		Thread thread = new Thread(this::serve, "StunResponder");
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	private void serve() {
		byte[] buffer = new byte[512];
		while (!socket.isClosed()) {
			try {
				DatagramPacket request = new DatagramPacket(buffer, buffer.length);
				socket.receive(request);
				ByteBuffer in = ByteBuffer.wrap(buffer, 0, request.getLength());
				if (request.getLength() < 20 || in.getShort() != 0x0001) continue;
				// The length field is skipped rather than checked, and no request attribute is
				// read.
				in.getShort();
				if (in.getInt() != MAGIC_COOKIE) continue;
				byte[] transactionId = new byte[12];
				in.get(transactionId);

				byte[] ip = request.getAddress().getAddress();
				// A sender with an IPv6 address gets no reply, while public STUN servers answer it
				// with an IPv6 XOR-MAPPED-ADDRESS.
				if (ip.length != 4) continue;
				ByteBuffer out = ByteBuffer.allocate(32);
				out.putShort((short) 0x0101).putShort((short) 12).putInt(MAGIC_COOKIE).put(transactionId);
				out.putShort((short) 0x0020).putShort((short) 8).put((byte) 0).put((byte) 0x01);
				out.putShort((short) (request.getPort() ^ (MAGIC_COOKIE >>> 16)));
				out.putInt(ByteBuffer.wrap(ip).getInt() ^ MAGIC_COOKIE);
				socket.send(new DatagramPacket(out.array(), out.position(), request.getSocketAddress()));
			} catch (Exception e) {
				if (socket.isClosed()) return;
			}
		}
	}

	@Override
	public void close() {
		socket.close();
	}

	public static void main(String[] args) throws Exception {
		StunResponder responder = new StunResponder(args.length > 0 ? Integer.parseInt(args[0]) : 3478);
		System.out.println("STUN stand-in answering on 127.0.0.1:" + responder.getPort());
		Thread.currentThread().join();
	}
}

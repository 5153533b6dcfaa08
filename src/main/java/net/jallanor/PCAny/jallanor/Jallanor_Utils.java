/*
 * Blocking java.net socket probes. portScan returns the first port in a range that a local
 * ServerSocket can bind, trying each port only while ip:443 cannot be reached. portScan80 and
 * portScan443 test ports 80 and 443 on the given ip. Every connect passes a timeout of 0, which
 * java.net treats as no time limit.
 */
package net.jallanor.PCAny.jallanor;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class Jallanor_Utils {
	/**
	 * Tries ports from portbase up to, but not including, endPort. For
	 * example, (5000, 5010) tries 5000 to 5009. Returns 0 when no port is returned.
	 */
	public int portScan(String ip, int portbase, int endPort) {
		int currentPort;

		// Example: with 443 unreachable and local port 5000 already in use, the ServerSocket for
		// 5000 throws and "5000//close" is printed; the loop then returns 5001 if that port binds.
		for (currentPort = portbase; currentPort < endPort; currentPort++) {
			boolean port443Reached = false;

			try {
				try {
					InetSocketAddress innerAddress = null;
					innerAddress = new InetSocketAddress(ip, 443);

					Socket cs = new Socket();
					cs.connect(innerAddress, 0);
					port443Reached = true;
					cs.close();

				} catch (Exception e) {
				}

				if (!port443Reached) {
					ServerSocket ss = new ServerSocket(currentPort);

					if (ss.isBound()) {
						ss.close();
						return currentPort;
					}
					if (ss != null) {
						ss.close();
					}
				}
			} catch (Exception e) {
				System.out.println(currentPort + "//close");
			}
		}
		return 0;
	}

	/**
	 * Returns true when ip:80 accepts a connection or, failing that, when this device can open a
	 * ServerSocket on port 80; it returns false only if both fail.
	 */
	public boolean portScan80(String ip) {
		boolean retFlag = true;

		try {
			InetSocketAddress innerAddress = null;
			innerAddress = new InetSocketAddress(ip, 80);
			Socket cs = new Socket();
			cs.connect(innerAddress, 0);
			cs.close();
		} catch (Exception e) {

			try {
				ServerSocket svrSock = new ServerSocket(80);

				if (svrSock.isBound() && svrSock != null) {
					svrSock.close();
				}

			} catch (Exception f) {
				retFlag = false;
			}
		}
		return retFlag;
	}

	public boolean portScan443(String ip) {
		boolean retFlag = false;
		try {
			InetSocketAddress innerAddress = null;
			innerAddress = new InetSocketAddress(ip, 443);

			Socket cs = new Socket();
			cs.connect(innerAddress, 0);

			retFlag = true;
			cs.close();
		} catch (Exception e) {
			retFlag = false;
		}

		return retFlag;
	}
}

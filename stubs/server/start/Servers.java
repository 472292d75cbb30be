// Starts the two replacement servers (backend and XMPP) once per JVM, for the tests and the start command.
// The app reaches them by host name; -Djdk.net.hosts.file=stubs/hosts points those names at this machine.
package start;

import backend.BackendServer;
import xmppserver.XmppServer;

public class Servers {

	private static BackendServer sBackend;
	private static XmppServer sXmpp;

	public static synchronized BackendServer backend() {
		try {
			if (sBackend == null) {
				BackendServer backend = new BackendServer(80);
				backend.start();
				XmppServer xmpp = new XmppServer(5222, backend::checkXmppLogin, backend::partnerOf);
				xmpp.start();
				sBackend = backend;
				sXmpp = xmpp;
			}
			return sBackend;
		} catch (Exception e) {
			throw new IllegalStateException("replacement servers did not start", e);
		}
	}
}

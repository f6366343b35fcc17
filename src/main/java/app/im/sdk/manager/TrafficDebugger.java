/*
 * Smack debugger that logs raw XMPP traffic by wrapping the connection's reader and writer in
 * observable streams. The listeners on those streams pass each piece of text to logTraffic.
 * Logging begins once newConnectionReader and newConnectionWriter wrap the connection's streams.
 * logTraffic replaces SASL credential elements with a placeholder, splits the text into chunks,
 * Base64-encodes each one and logs it tagged RCV or SENT with the connection's hash. The static
 * traceEnabled flag turns logging on or off for all instances at once.
 */
package app.im.sdk.manager;

import ak.codec.Base64Codec;
import app.utils.Logger;


import java.io.Reader;
import java.io.Writer;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.debugger.AbstractDebugger;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.ObservableReader;
import org.jivesoftware.smack.util.ObservableWriter;
import org.jivesoftware.smack.util.ReaderListener;
import org.jivesoftware.smack.util.WriterListener;
import org.jxmpp.jid.EntityFullJid;

/**
 * 流量调试器
 */
public class TrafficDebugger extends AbstractDebugger {
	/**
	 * Static, so one value governs every instance; the listeners check it on each read and write.
	 */
	public static boolean traceEnabled = false;
	private XMPPConnection connection = null;
	private Writer writer;
	private Reader reader;
	private ReaderListener readerListener;
	private WriterListener writerListener;
	private StanzaListener readerStanzaListener = null;
	private StanzaListener writerStanzaListener = null;

	String logTag = "SMACK";
	
	public TrafficDebugger(XMPPConnection connection, Writer writer, Reader reader) {
		super(connection, writer, reader);
		this.connection = connection;
		this.writer = writer;
		this.reader = reader;

		// Building any debugger turns tracing on for all of them.
		traceEnabled = true;
		wrapStreams();
	}
	
	protected void log(String logMessage){
		
	}
	protected void log(String logMessage, Throwable throwable){
		
	}

	/**
	 * When a user has logged successfully, print out some debug info to the
	 * log.
	 * 
	 * @see org.jivesoftware.smack.debugger.AbstractDebugger#userHasLogged(EntityFullJid)
	 */
	public void userHasLogged(EntityFullJid user) {
		String jidPart = user.getLocalpart().toString();
		// Only an empty local part counts as anonymous.
		boolean isAnonymous = "".equals(jidPart);

		// Prefixes the connection's hash so that entries from different connections can be told
		// apart.
		Logger.i("SMACK",
				"User logged (" + connection.hashCode() + "): " + (isAnonymous ? "" : jidPart) + "@" + connection.getServiceName() + ":"
						+ connection.getPort() + "/" + user.getResourcepart());
	}

	private void wrapStreams() {
		// Wrap the reader/writer in observable streams; the listeners are
		// attached when the connection asks for new streams
		reader = new ObservableReader(reader);
		writer = new ObservableWriter(writer);
		readerListener = new ReaderListener() {
			public void read(String str) {
				if (traceEnabled)
					logTraffic(str, true);
			}
		};
		writerListener = new WriterListener() {
			public void write(String str) {
				if (traceEnabled)
					logTraffic(str, false);
			}
		};

		// The stanza-level listeners do nothing, so logging happens only at the character-stream
		// level.
		readerStanzaListener = new StanzaListener() {
			public void processStanza(Stanza packet) throws SmackException.NotConnectedException, InterruptedException {
			}
		};
		writerStanzaListener = new StanzaListener() {
			public void processStanza(Stanza packet) throws SmackException.NotConnectedException, InterruptedException {
			}
		};
	}

	/**
	 * Detaches the listener from the previous wrapper so that traffic is not logged twice. The
	 * cast holds because reader is only ever assigned ObservableReader instances.
	 */
	public Reader newConnectionReader(Reader newReader) {
		((ObservableReader) reader).removeReaderListener(readerListener);
		ObservableReader debugReader = new ObservableReader(newReader);
		debugReader.addReaderListener(readerListener);
		this.reader = debugReader;
		return reader;
	}

	/**
	 * Mirrors newConnectionReader for the outgoing stream.
	 */
	public Writer newConnectionWriter(Writer newWriter) {
		((ObservableWriter) writer).removeWriterListener(writerListener);
		ObservableWriter debugWriter = new ObservableWriter(newWriter);
		debugWriter.addWriterListener(writerListener);
		this.writer = debugWriter;
		return writer;
	}

	public Reader getReader() {
		return reader;
	}

	public Writer getWriter() {
		return writer;
	}

	public StanzaListener getReaderListener() {
		return readerStanzaListener;
	}

	public StanzaListener getWriterListener() {
		return writerStanzaListener;
	}

	private void logTraffic(String msg, boolean received) {
		String logMsg;
		String msgDiv;
		// A null msg throws inside this try, and the method returns without logging.
		try {
			// The SASL auth and response elements carry login credentials, so a placeholder is logged instead.
			if (msg.contains("<response xmlns='urn:ietf:params:xml:ns:xmpp-sasl'>")
					|| msg.contains("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl'")) {
				logMsg = "this is our login-info";
			} else {
				logMsg = msg;
			}
			msgDiv = received ? "RCV" : "SENT";
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		// Sent text that is not XML but mentions iq prints a stack trace showing the calling path;
		// logging continues afterwards.
		if (!msg.startsWith("<") && msg.contains("iq") && !received) {
			new Exception("check invoke-stack").printStackTrace();
		}

		// Log in chunks of 4000 characters, each Base64-encoded
		int offset = 0;
		// For example, 9000 characters give three entries covering 0-4000, 4000-8000 and
		// 8000-9000, and an empty message gives none. Splitting comes before encoding, so each
		// logged entry is longer than its 4000-character chunk.
		while (offset < logMsg.length()) {
			String sub_msg;
			if (logMsg.length() <= offset + 4000) {
				sub_msg = logMsg.substring(offset);
			} else {
				sub_msg = logMsg.substring(offset, offset + 4000);
			}
			offset += 4000;
			// getBytes uses the platform default charset.
			sub_msg = Base64Codec.encodeBytes(sub_msg.getBytes());
			Logger.i("AK-SMACK", msgDiv + " (" + connection.hashCode() + "): " + sub_msg);

		}
	}
}

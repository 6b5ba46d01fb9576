/*
 * Logs in to the quote server over a plain socket and turns its pipe-and-semicolon text lines into
 * ParsedMessage objects for the MBTradingService listener. connect sends a login line with the
 * hashed password, reads one reply, and on success starts a KeepAliveTask that pings every five
 * seconds. handleMessage drops keep-alive lines and forwards the rest; onDisconnect asks the
 * listener to refresh its tickers.
 */
package app.fix;

import com.melsanex.common.MWException;
import com.melsanex.common.Scheduler;
import com.melsanex.common.Util;
import com.melsanex.platform.common.ConnectionErrorCode;
import com.melsanex.platform.service.ConnectionHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;

public class SocketConnection extends ConnectionHandler {
	// The quote server's port is a setting that defaults to the broker's own
	static final int QUOTE_PORT = Integer.getInteger("mbtrading.quote.port", 5020);

	private String username;
	private String host;
	private String password;

	private MBTradingService listener;

	SocketConnection(MBTradingService dispatcher, String username, String password, String host){
		super(dispatcher);
		this.service = dispatcher;
		listener = dispatcher;
		this.username = username;
		this.password = password;
		this.host = host;
	}

	@Override
	public synchronized void connect() throws MWException{
		try {
			String pass = Util.hashSHA256(password);
			socket = new Socket(InetAddress.getByName(host), QUOTE_PORT);
			// The 20-second read timeout bounds how long the login readLine below can block.
			socket.setSoTimeout(20000);
			reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())));
			String msg = "L|100=" + username + ";133=" + pass;
			send(msg);
			String line = reader.readLine();

			// A closed stream gives null, and a reply without a type before '|' parses to null;
			// both are treated as a failed connection in the catch.
			ParsedMessage m = line == null ? null : parseMessage(line);
			if (m == null)
				throw new IOException("Invalid login reply");
			// A D reply ends the login: the connection is closed and field 103 becomes the error's
			// message.
			if (Util.compare(m.msgType, "D")){
				close();
				throw new MWException(ConnectionErrorCode.E_CONNECTION_FAILED, m.getField("103"));
			}
			Scheduler.schedule(new KeepAliveTask(this), 5000);
		}catch(IOException e){
			// Only the socket is closed, so a reconnect goes on with its next attempt
			try {
				if (socket != null) socket.close();
			} catch (IOException ignored) {
			}
			throw new MWException(ConnectionErrorCode.E_CONNECTION_FAILED, e.getMessage());
		}
	}

	@Override
	protected void handleMessage(String line){
		if (!line.startsWith("9|")){
			ParsedMessage msg = parseMessage(line);
			listener.onDataMessage(msg);
		}
	}

	@Override
	protected void onDisconnect(){
		listener.refreshTickers();
	}

	ParsedMessage parseMessage(String line){
		int i = line.indexOf('|');
		// A missing '|' or one at index 0 leaves no type, so null is returned.
		if (i <= 0)
			return null;
		String type = line.substring(0, i);
		line = line.substring(i +1);

		List<String> tokens = Util.tokenize(line, ';');
		HashMap<String, String> fields = new HashMap(10);
		for (String token: tokens){
			i = token.indexOf('=');
			if (i < 0)
				continue;
			String k = token.substring(0, i);
			// For example "Q|1=ABC;2=" gives type Q with 1=ABC and 2 mapped to an empty string;
			// tokens without '=' are skipped and a repeated key keeps its last value.
			String v =i == token.length()-1 ? "" : token.substring(i+1);
			fields.put(k, v);
		}
		return new ParsedMessage(type, fields);
	}
}

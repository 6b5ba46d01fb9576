package app.fix;

import com.melsanex.common.MWException;
import com.melsanex.common.Util;
import com.melsanex.platform.common.ConnectionErrorCode;
import com.melsanex.platform.common.ThemeManager;
import com.melsanex.platform.service.ConnectionHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FixConnection extends ConnectionHandler {

	// The order server is a setting that defaults to the broker's own host and port
	static final String HOST = System.getProperty("mbtrading.fix.host", "od.invest.ally.com");
	static final int PORT = Integer.getInteger("mbtrading.fix.port", 443);

	static final String TARGET_COMP_ID = "ORDS1";
	static final String ACCOUNT = "<ACCOUNT_ID>";
	SimpleDateFormat timestampFormat;

	private String senderCompId;
	private String password;

	private MBTradingService listener;

	FixConnection(MBTradingService dispatcher, String senderCompId, String password){
		super(dispatcher);
		this.service = dispatcher;
		this.senderCompId = senderCompId;
		this.password = password;
		listener = dispatcher;
		timestampFormat = new SimpleDateFormat("yyyyMMdd-HH:mm:ss.SSS");
		timestampFormat.setTimeZone(Util.UTC);
	}

	@Override
	public synchronized void connect() throws MWException{
		try {
			Util.log.info("FIXConnection::connect() connecting to: " + HOST + ":" + PORT);
			socket = ThemeManager.createSocket(HOST, PORT);
			seqNum = 1;
			socket.setSoTimeout(45000);
			reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())));
			pendingMessages.clear();
			Map fields = new LinkedHashMap();
			fields.put("35", "A");
			fields.put("10026", "Y");
			fields.put("10906", ACCOUNT);
			fields.put("554", Util.hashSHA256(password));
			sendMessage(fields);
			String line = reader.readLine();
			boolean loaded = false;
			while(line != null){
				logMessage("RECEIVE: " + line);
				Map message = parseFields(line);
				String type = (String)message.get("35");
				if (!Util.isEmpty(type) && !Util.compare(type, "A")){
					pendingMessages.add(message);
				}
				if (Util.compare(type, "t") && Util.compareIgnoreCase((String)message.get("1"), "CLIENTLOADED")){
					// Client loaded.  Done
					loaded = true;
					break;
				}
				line = reader.readLine();
			}

			if (!loaded){
				close();
				throw new MWException(ConnectionErrorCode.E_CONNECTION_INVALID_CREDENTIALS);
			}
		}catch(IOException e){
			e.printStackTrace();
			throw new MWException(ConnectionErrorCode.E_CONNECTION_FAILED, e.getMessage());
		}
	}

	static void logMessage(String msg){
		msg = Util.replace(msg, "\u0001", "^");
		Util.log.info(msg);
	}

	static String encodeFields(Map fields){
		String msg = "";
		Iterator it = fields.keySet().iterator();
		while(it.hasNext()){
			if (!Util.isEmpty(msg))
				msg += "^";
			String key = (String)it.next();
			msg += key + "=" + Util.toString(fields.get(key));
		}
		return msg;
	}

	@Override
	protected void logout(){
		Map fields = new LinkedHashMap();
		fields.put("35", "5");
		sendMessage(fields);
	}

	@Override
	protected void dispatchPending(){
		if (!Util.isEmpty(pendingMessages)){
			Iterator it = pendingMessages.iterator();
			while(it.hasNext())
				listener.handleMessage((Map)it.next());
			pendingMessages.clear();
		}
	}

	String formatTime(long time){
		synchronized(timestampFormat){
			return timestampFormat.format(new Date(time));
		}
	}

	long parseTime(String timestamp){
		if (Util.isEmpty(timestamp))
			return 0;
		try{
			synchronized(timestampFormat){
				return timestampFormat.parse(timestamp).getTime();
			}
		} catch(Exception e){
			Util.log.warning("MBConnectionHandler::parseTime() invalid time: " + timestamp);
		}
		return 0;
	}

	synchronized void sendMessage(Map fields){
		String msg = "^35=" + (String)fields.get("35") +
				"^56=" + TARGET_COMP_ID +
				"^49=" + senderCompId +
				"^34=" + (seqNum++) +
				"^52=" + formatTime(service.getCurrentTime());

		for (Object k: fields.keySet()){
			String key = (String)k;
			if (Util.compare(key, "35"))
				continue;
			msg += "^" + key + "=" + Util.toString(fields.get(k));
		}

		msg = "8=FIX.4.4^9=" + msg.length() + msg + "^";
		// Replace ^ with the SOH field separator
		msg = Util.replace(msg, "^", "\u0001");

		int check = 0;
		char[] chars = msg.toCharArray();
		for (char c: chars){
			check += c == '^' ? '\u0001' : c;
		}
		msg += "10=" + String.format("%03d", check % 256);
		// Keep the password hash out of the log
		String logged = msg;
		if (fields.containsKey("554"))
			logged = Util.replace(logged, "554=" + Util.toString(fields.get("554")), "554=****");
		logMessage("SEND: " + logged);
		send(msg);
	}

	@Override
	protected void handleMessage(String line){
		try{
			Map fields = parseFields(line);
			if (!Util.compare(fields.get("35"), "0"))			
				logMessage("RECEIVE: " + line);
			listener.handleMessage(fields);
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	static Map parseFields(String line){
		Map fields = new LinkedHashMap();
		if (Util.isEmpty(line))
			return fields;
		List<String> tokens = Util.tokenize(line, '\u0001');
		if (tokens == null)
			return fields;
		for (String token: tokens){
			if (Util.isEmpty(token))
				continue;
			int idx = token.indexOf('=');
			if (idx < 0)
				continue;
			String key = token.substring(0, idx);
			String value = null;
			if (idx < token.length()-1)
				value = token.substring(idx + 1);
			fields.put(key, value);
		}
		return fields;
	}

	private List pendingMessages = new ArrayList();
	private int seqNum = 1;
}

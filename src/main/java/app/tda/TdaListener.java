package app.tda;

import com.melsanex.common.MWException;
import com.melsanex.common.Scheduler;
import com.melsanex.common.Util;
import com.melsanex.common.util.UrlUtil;
import com.melsanex.common.util.XmlUtil;
import com.melsanex.platform.common.ConnectionErrorCode;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.GlobalSettings;
import com.melsanex.platform.common.ThemeManager;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.NewsDirectory;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.service.BookEntry;
import com.melsanex.platform.service.DepthBook;
import com.melsanex.platform.service.PriceLevel;
import com.melsanex.platform.service.TickType;
import com.melsanex.platform.ui.console.Console;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import market.TickFactory;

import org.w3c.dom.Element;

public class TdaListener {
	static final int maxStringLength = 30000;

	public TdaListener(TDAService host) {
		this.host = host;
		lastActivityTime = System.currentTimeMillis();
	}

	public long getLastActivityTime() {
		return lastActivityTime;
	}

	void addNewsTicker(LiveTicker ticker) {
		if (ticker.getInstrument().isOption()) return;
		synchronized (newsTickers) {
			if (newsTickers.contains(ticker)) return;
			newsTickers.add(ticker);
		}
	}

	void removeNewsTicker(LiveTicker ticker) {
		synchronized (newsTickers) {
			if (!newsTickers.contains(ticker)) return;
			newsTickers.remove(ticker);
		}
	}

	void addTicker(LiveTicker ticker) {
		if (ticker == null) return;
		String s = TDAService.toTdaSymbol(ticker.getSymbol(host.getSourceType()));
		synchronized (tickersBySymbol) {
			if (tickersBySymbol.containsKey(s)) return;

			tickersBySymbol.put(s, ticker);
			tickersBySymbol.put(ticker.getSymbol(host.getSourceType()), ticker);
		}
	}

	void removeTicker(LiveTicker ticker) {
		if (ticker == null) return;
		String s = TDAService.toTdaSymbol(ticker.getSymbol(host.getSourceType()));
		synchronized (tickersBySymbol) {
			if (!tickersBySymbol.containsKey(s)) return;

			tickersBySymbol.remove(s);
			tickersBySymbol.remove(ticker.getSymbol(host.getSourceType()));
		}
	}

	void addDepthTicker(LiveTicker ticker) {
		synchronized (depthSyncLock) {
			if (nyseBookTickers.contains(ticker) || opraTickers.contains(ticker) || totalViewTickers.contains(ticker)) return;

			String s = Util.toString(ticker.getInstrument().getExchange(host.getSourceType()));
			if (ticker.getInstrument().getType() == Enums.InstrumentType.OPTION) opraTickers.add(ticker);
			else if (s.equals("NYSE") || s.equals("AMEX")) nyseBookTickers.add(ticker);
			else if (s.equals("NASDAQ")) totalViewTickers.add(ticker);
			else {
				Util.log.info("requestDepthData() Unsupported Exchange: " + s);
				return;
			}
		}
	}

	void removeDepthTicker(LiveTicker ticker) {
		synchronized (depthSyncLock) {
			if (!nyseBookTickers.contains(ticker) && !totalViewTickers.contains(ticker) && !opraTickers.contains(ticker)) return;

			nyseBookTickers.remove(ticker);
			totalViewTickers.remove(ticker);
			opraTickers.remove(ticker);
		}

	}

	public void start() {
		stop();
		if (hasSubscriptions() && host.isConnected()) listenerThread = Util.runOnThread("TDA Listener", () -> {runListener(); });
	}

	public void restart() {
		restartRequested = true;
		if (listenerThread == null || !listenerThread.isAlive()) start();
	}

	public void stop() {
		stopped = true;
		if (connection != null) connection.disconnect();
	}

	private void runListener() {
		if (!host.isConnected()) return;

		stopped = true;
		synchronized (connectionSyncLock) {
			stopped = false;
			try {
				while (host.isConnected() && !stopped) {
					try {
						InputStream in = null;
						long sleepTime = 5000;
						restartRequested = false;
						for (int x = 0; x < 5; x++) {
							in = buildSubscriptionStream();
							if (in != null) break;
							Util.log.warning("TDAListener::startReader() input is null, trying again...");
							Thread.sleep(sleepTime);
							sleepTime += 1000;
						}
						if (in == null) {
							Util.log.warning("TDAListener::startReader() input is null quitting...");
							break;
						}

						if (stopped) break;

						DataInputStream reader = new DataInputStream(in);
						int bytesRead = 0;
						do {
							byte value = reader.readByte();
							if (stopped || restartRequested) break;

							if (++bytesRead > 50) errorCount = 0;
							switch (value) {
								case 'H':
									value = reader.readByte();
									if (!stopped && !restartRequested && value == 'T') {
										reader.readLong();
									}
									break;

								case 'N':
									String snapID = readFixedString(reader, reader.readUnsignedShort());
									if (stopped || restartRequested) break;

									if (snapID.equals("100")) readServerResponse2(reader);

									else if (snapID.equals("28")) readHistoricalNews2(reader);

									else {
										Util.log.warning("TDAListener() Unhandled SnapshotID: " + snapID);
										skipPayload(reader, reader.readInt());
										readTerminator(reader);
									}
									break;

								case 'S':
									reader.readUnsignedShort(); // length, unused
									if (stopped || restartRequested) break;

									short stream = reader.readShort();
									if (stream == 1) readQuote2(reader);

									else if (stream == 18) readOptionQuote2(reader);

									else if (stream == 81 || stream == 84) readNyseBook(reader);

									else if (stream == 87) readNasdaqBook(reader);

									else if (stream == 90) readAccountActivity2(reader);

									else if (stream == 27) readNewsStory(reader);
									else Util.log.warning("TDAListener() Unhandled stream service: " + stream);
									break;

								default:

									break;
							}

							lastActivityTime = System.currentTimeMillis();
						} while (!stopped && !restartRequested);

						if (restartRequested) try {reader.close();} catch (Exception e) {}
					} catch (Exception e) {
						if (host.isConnected() && !stopped && !host.disconnecting) {
							String msg = e instanceof EOFException ? "End of Stream" : e.getMessage();
							Util.log.warning("TDAListener::startReader() " + msg);
							if (e instanceof NullPointerException) e.printStackTrace();
							host.getStreamer().monopolizePending = true;
							if (errorCount < 30) errorCount++;
							try {
								Util.log.warning("TDAListener() error count: " + errorCount + " sleeping " + (errorCount * 5) + " seconds...");
								Thread.sleep(errorCount * 5000);
							} catch (Exception ex) {}
						}
					} finally {
						if (connection != null) connection.disconnect();
					}

					if (stopped) break;

					if (!host.isConnected()) break;
				}

			} finally {
				connectionSyncLock.notifyAll();
			}
		}
	}

	public void processStream(InputStream in) throws MWException, IOException {

		DataInputStream reader = new DataInputStream(in);
		while (true) {

			byte value;

			try {
				value = reader.readByte();
			} catch (EOFException eof) {
				break;
			}
			if (value == -1) break;

			switch (value) {
				case 'H':
					value = reader.readByte();
					if (value == 'T') reader.readLong();
					break;

				case 'N':
					String snapID = readFixedString(reader, reader.readUnsignedShort());

					if (snapID.equals("100")) readServerResponse2(reader);

					else if (snapID.equals("28")) readHistoricalNews2(reader);

					else {
						Util.log.warning("TDAListener() Unhandled SnapshotID: " + snapID);
						skipPayload(reader, reader.readInt());
						readTerminator(reader);
					}
					break;

				case 'S':
					reader.readUnsignedShort(); // length, unused

					short stream = reader.readShort();
					if (stream == 1) readQuote2(reader);

					else if (stream == 18) readOptionQuote2(reader);

					else if (stream == 81 || stream == 84) readNyseBook(reader);

					else if (stream == 87) readNasdaqBook(reader);

					else if (stream == 90) readAccountActivity2(reader);

					else if (stream == 27) readNewsStory(reader);
					else Util.log.warning("TDAListener() Unhandled stream service: " + stream);
					break;

				default:
					break;
			}
		}
	}

	private InputStream openRequestStream(String query) throws IOException {
		if (connection != null) try {connection.disconnect();} catch (Exception e) {}

		Util.log.info("POST: " + query);
		connection = (HttpURLConnection)new URL(TDAService.streamerScheme + "://" + host.getStreamer().streamerUrl).openConnection();
		connection.setReadTimeout(120000);
		connection.setRequestMethod("POST");
		connection.setDoInput(true);
		connection.setDoOutput(true);
		OutputStream out = connection.getOutputStream();
		out.write(UrlUtil.encode(query).getBytes());
		out.write('\n');
		out.write('\n');
		out.flush();
		return connection.getInputStream();
	}

	private InputStream buildSubscriptionStream() throws IOException {
		StreamerInfo info = host.getStreamer();
		String subscriptions = info.buildLoginCommand();
		if (info.monopolizePending) {
			info.monopolizePending = false;
			subscriptions += "|S=QUOTE&C=MONOPOLIZE";
		}

		if (!Util.isEmpty(info.messageKey)) {
			subscriptions += "|S=ACCT_ACTIVITY&C=SUBS&P=" + info.messageKey + "&T=0+1+2+3";
		}

		List<LiveTicker> stockTickers = new ArrayList<>(), optionTickers = new ArrayList<>();
		synchronized (tickersBySymbol) {
			for (LiveTicker ticker : new ArrayList<>(tickersBySymbol.values())) {
				if (ticker.getInstrument().isOption()) optionTickers.add(ticker);
				else stockTickers.add(ticker);
			}
		}

		if (!Util.isEmpty(stockTickers)) {
			subscriptions += "|S=QUOTE&C=SUBS&P=";
			boolean first = true;
			for (LiveTicker ticker : stockTickers) {
				String s = ticker.getSymbol(host.getSourceType());
				if (Util.isEmpty(s)) continue;
				if (first) first = false;
				else subscriptions += "+";
				subscriptions += TDAService.toTdaSymbol(s);
			}
			subscriptions += "&T=0+1+2+3+4+5+6+7+8+9+10+12+13+15+16+24+28+30+31+39";
		}

		if (!Util.isEmpty(optionTickers)) {
			subscriptions += "|S=OPTION&C=SUBS&P=";
			boolean first = true;
			for (LiveTicker ticker : optionTickers) {
				String s = ticker.getSymbol(host.getSourceType());
				if (Util.isEmpty(s)) continue;
				if (first) first = false;
				else subscriptions += "+";
				subscriptions += s;
			}
			subscriptions += "&T=0+1+2+3+4+5+6+7+8+9+10+13+17+19+20+21+22+24+25+26+29+31+32+33+34+35+36";
		}

		synchronized (depthSyncLock) {
			if (!Util.isEmpty(nyseBookTickers)) {
				subscriptions += "|S=NYSE_BOOK&C=SUBS&P=";
				boolean first = true;
				for (LiveTicker ticker : nyseBookTickers) {
					String s = ticker.getSymbol(host.getSourceType());
					if (Util.isEmpty(s)) continue;
					if (first) first = false;
					else subscriptions += "+";
					subscriptions += TDAService.toTdaSymbol(s);
				}
				subscriptions += "&T=0+1+2";
			}

			if (!Util.isEmpty(opraTickers)) {
				subscriptions += "|S=OPRA&C=SUBS&P=";
				boolean first = true;
				for (LiveTicker ticker : opraTickers) {
					String s = ticker.getSymbol(host.getSourceType());
					if (Util.isEmpty(s)) continue;
					if (first) first = false;
					else subscriptions += "+";
					subscriptions += s;
				}
				subscriptions += "&T=0+1+2";
			}

			if (!Util.isEmpty(totalViewTickers)) {
				subscriptions += "|S=TOTAL_VIEW&C=SUBS&P=";
				boolean first = true;
				for (LiveTicker ticker : totalViewTickers) {
					String s = ticker.getSymbol(host.getSourceType());
					if (Util.isEmpty(s)) continue;
					if (first) first = false;
					else subscriptions += "+";
					subscriptions += s + ">L2";
				}
				subscriptions += "&T=0+1+2+3";
			}
		}

		synchronized (newsTickers) {
			if (!Util.isEmpty(newsTickers) && GlobalSettings.isShowVolume()) {
				subscriptions += "|S=NEWS&C=SUBS&P=";
				boolean first = true;
				for (LiveTicker ticker : newsTickers) {
					if (first) first = false;
					else subscriptions += "+";
					subscriptions += TDAService.toTdaSymbol(ticker.getInstrument().getNewsSymbol());
				}
				subscriptions += "+*HOT*&T=0+1+2+3";
			}
		}

		return openRequestStream(subscriptions);
	}

	private long lastLogTime = 0;

	private void readServerResponse2(DataInputStream in) throws MWException, IOException {
		int length = in.readInt();
		short ss = in.readShort();
		byte sd = in.readByte();
		short streamServiceType = in.readShort();
		sd = in.readByte();
		short responseCode = in.readShort();
		sd = in.readByte();
		String message = readFixedString(in, in.readUnsignedShort());

		if (streamServiceType == 27) {
			if (System.currentTimeMillis() - lastLogTime > 300000L) {
				Util.log.info("readServerResponse() SID: " + streamServiceType + " RC: " + responseCode + "(" + describeResponseCode(responseCode) + ") " + message);
				lastLogTime = System.currentTimeMillis();
			}
		}

		readTerminator(in);
		if (responseCode == 12) {
			Console.getInstance().showError("Connection Error", "Another application is using this username and password. ");
			host.logout();
			host.disconnect();
		}
	}

	private void readAccountActivity2(DataInputStream in) throws MWException, IOException {
		byte column = in.readByte();
		if (column != 0) throw new MWException(ConnectionErrorCode.E_TDA_BAD_STREAM, "column 0 (Subscription Key)", "column " + column);
		readFixedString(in, in.readUnsignedShort()); // subscription key

		byte acctColumn = in.readByte();
		String acctID = readFixedString(in, in.readShort());

		byte messageColumn = in.readByte();
		String message = readFixedString(in, in.readUnsignedShort());

		byte xmlColumn = in.readByte();
		String xml = readFixedString(in, in.readUnsignedShort());

		Util.log.info("readAcctActivity() message: " + message + " acctID: " + acctID + " xml: " + xml);
		if (acctColumn != 1) Util.log.warning("TDAListener::readAcctActivity() column 1 (Account #) != 1 " + acctColumn + " " + message + " " + xml);

		if (messageColumn != 2) Util.log.warning("TDAListener::readAcctActivity() message type != 2 " + messageColumn + " " + message + " " + xml);

		if (xmlColumn != 3) Util.log.warning("TDAListener::readAcctActivity() message data != 3 " + xmlColumn + " " + message + " " + xml);

		try {
			readTerminator(in);
		} catch (Exception e) {
			Util.log.severe("TDAListener::readAcctActivity() unable to read terminator, skipping ahead to the end!");
			skipToTerminator(in);
			return;
		}

		if (Util.isEmpty(xml)) return;
		Element root = XmlUtil.parse(xml).getDocumentElement();

		if (message.equals("OrderCancelReplaceRequest")) {
			String orderId = XmlUtil.xpathString("//OriginalOrderId", root);
			MWOrder order = OrderDirectory.findOrder(orderId);
			if (order != null) {
				String newId = XmlUtil.xpathString("//Order/OrderKey", root);
				if (!Util.isEmpty(newId)) OrderDirectory.assignNewOrderId(order, newId);
				else Util.log.info("TDAListener::readAccountActivity() new ID is empty: " + newId);
			} else {
				Util.log.warning("readAcctActivity() OrderCancelReplaceRequest-> order not found: " + orderId);
				// need to manually create the order
				try {
					order = createTdaOrder(root, acctID);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			host.ordersById.remove(orderId);
			if (order != null) notifyOrderWaiters(order);
		} else if (message.equals("UROUT")) {
			List<Element> orders = XmlUtil.xpathElements("//Order", root);
			for (Element orderElem : orders) {
				String orderId = XmlUtil.xpathString("OrderKey", orderElem);
				MWOrder order = OrderDirectory.findOrder(orderId);
				if (order == null) {
					Util.log.warning("readAcctActivity() UROUT-> order not found: " + orderId);
					continue;
				}

				OrderDirectory.cancelOrder(orderId);
				host.ordersById.remove(orderId);
				notifyOrderWaiters(order);
			}
		} else if (message.equals("ManualExecution") || message.equals("BrokenTrade")) {
			host.refreshAccount();
		} else if (message.equals("OrderActivation")) {
			Util.log.warning("TODO: Stop Order Activated");
		} else if (message.equals("TooLateToCancel")) {
			List<Element> orders = XmlUtil.xpathElements("//Order", root);
			for (Element orderElem : orders) {
				String orderId = XmlUtil.xpathString("OrderKey", orderElem);
				MWOrder order = OrderDirectory.findOrder(orderId);
				if (order == null) continue;
				host.ordersById.remove(orderId);
				host.orderErrors.put(orderId, new MWException(ConnectionErrorCode.E_TDA_TOO_LATE_TO_CANCEL, orderId));
				notifyOrderWaiters(order);
			}
		}
		else if (message.equals("OrderEntryRequest")) {
			String orderId = XmlUtil.xpathString("//Order/OrderKey", root);
			MWOrder order = OrderDirectory.findOrder(orderId);

			// Do nothing if this order already exists.
			if (order != null) return;

			try {
				order = createTdaOrder(root, acctID);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (message.equals("OrderFill")) {

			String orderId = XmlUtil.xpathString("//Order/OrderKey", root);
			MWOrder order = OrderDirectory.findOrder(orderId);
			if (order == null) {
				Util.log.warning("readAcctActivity() OrderFill-> order not found: " + orderId);
				return;
			}

			Float avgPrice = XmlUtil.xpathFloat("//ExecutionPrice", root);
			if (avgPrice != null) {
				order.setAvgFillPrice(avgPrice);
				order.setLastFillPrice(avgPrice);
			}
			Double fillQty = XmlUtil.xpathDouble("//OriginalQuantity", root);
			if (fillQty != null) order.setFilled(Util.toInt(fillQty));
			order.setRemaining(0f);

			OrderDirectory.orderFilled(orderId);
			notifyOrderWaiters(order);
			host.refreshAccount();
		} else if (message.equals("OrderPartialFill")) {
			Double remainingQty = XmlUtil.xpathDouble("//RemainingQuantity", root);
			Double origQty = XmlUtil.xpathDouble("//OriginalQuantity", root);
			String orderId = XmlUtil.xpathString("//Order/OrderKey", root);
			MWOrder order = OrderDirectory.findOrder(orderId);

			if (order == null) {
				Util.log.warning("readAcctActivity() OrderPartialFill-> Order not found: " + orderId);
				return;
			}

			// Calculate qty filled so far from total order qty and remaining qty
			order.setFilled(Util.toInt(origQty) - Util.toInt(remainingQty));

			order.setRemaining(Util.toInt(remainingQty));
			Float avgPrice = XmlUtil.xpathFloat("//ExecutionPrice", root);
			if (avgPrice != null) {
				order.setAvgFillPrice(avgPrice);
				order.setLastFillPrice(avgPrice);
			}

			order.setStatus(Enums.OrderStatus.PARTIALLY_FILLED);

			OrderDirectory.orderModified(orderId);
			notifyOrderWaiters(order);
			host.refreshAccount();
		} else if (message.equals("OrderRejection")) {
			String orderId = XmlUtil.xpathString("//Order/OrderKey", root);
			MWOrder order = OrderDirectory.findOrder(orderId);
			if (order == null) {
				Util.log.warning("readAcctActivity() OrderRejection->order not found: " + orderId);
				return;
			}

			order.setRejectCode(XmlUtil.xpathInt("//RejectCode", root));
			order.setRejectReason(XmlUtil.xpathString("//RejectReason", root));
			OrderDirectory.orderRejected(orderId);
			notifyOrderWaiters(order);
		} else if (message.equals("OrderCancelRequest")) {
			String orderId = XmlUtil.xpathString("//Order/OrderKey", root);
			MWOrder order = OrderDirectory.findOrder(orderId);
			if (order == null) {
				orderId = XmlUtil.xpathString("//OriginalOrderId", root);
				order = OrderDirectory.findOrder(orderId);
				if (order == null) {
					Util.log.warning("readAcctActivity() OrderCancelRequest->order not found: " + orderId);
					return;
				}
			}

			host.ordersById.remove(orderId);
			OrderDirectory.cancelOrder(orderId);
			notifyOrderWaiters(order);
		}
	}

	private MWOrder createTdaOrder(Element e, String acctID) {
		Element oe = XmlUtil.getChild("Order", e);
		Element secE = XmlUtil.getChild("Security", oe);
		String orderId = XmlUtil.getChildText("OrderKey", oe);
		String symbol = XmlUtil.getChildString("Symbol", secE);
		MWInstrument ins = MWInstrument.get(symbol, host.getSourceType());

		if (ins == null) {
			String insTypeStr = XmlUtil.getChildString("SecurityType", secE);
			Enums.InstrumentType type = Enums.InstrumentType.STOCK;
			Enums.OptionType optionType = null;
			if (insTypeStr.indexOf("Stock") >= 0) type = Enums.InstrumentType.STOCK;
			else if (insTypeStr.indexOf("Call Option") >= 0) {
				type = Enums.InstrumentType.OPTION;
				optionType = Enums.OptionType.CALL;
			} else if (insTypeStr.indexOf("Put Option") >= 0) {
				type = Enums.InstrumentType.OPTION;
				optionType = Enums.OptionType.PUT;
			} else if (insTypeStr.equals("Mutual Fund")) type = Enums.InstrumentType.MUTUAL_FUND;
			else Util.log.warning("createTDAOrder2() Unknown Instrument Type: " + insTypeStr);

			MWInstrument inst = new MWInstrument(symbol, type, null, "USD", host.getSource());
			inst.setMinTick(0.01);

			if (type == Enums.InstrumentType.OPTION) {
				inst.setOptionType(optionType);
				inst.setExchange("OPRA");
				// Leave the expiry date blank so that the option quote message can set it
			}

			ins = MWInstrument.create(inst);
		}

		Enums.OrderType otype = Enums.OrderType.LMT;
		String oTypeStr = XmlUtil.getChildString("OrderType", oe);
		if (oTypeStr.equals("Market")) otype = Enums.OrderType.MKT;
		else if (oTypeStr.equals("Limit")) otype = Enums.OrderType.LMT;
		else if (oTypeStr.equals("Stop")) otype = Enums.OrderType.STP;
		else if (oTypeStr.equals("Stop Limit")) otype = Enums.OrderType.STPLMT;
		else if (oTypeStr.equals("Trailing Stop")) otype = Enums.OrderType.TRAIL;
		else if (oTypeStr.equals("On Close")) otype = Enums.OrderType.MOC;
		else {
			Util.log.warning("createTDAOrder2() Unknown Order Type: " + oTypeStr);
			otype = Enums.OrderType.UNKNOWN;
		}

		if (Util.isEmpty(acctID) || host.getAccount(acctID) == null) {
			Util.log.warning("TDAListener::createOrder() invalid acctId <" + acctID + "> using the first account.");
			if (!Util.isEmpty(host.getAccounts())) acctID = ((Account) host.getAccounts().get(0)).getAccountID();
		}

		MWOrder order = null;
		boolean isNewOrder = false;

		order = OrderDirectory.findOrder(orderId);
		if (order == null) {
			isNewOrder = true;

			Enums.OrderAction action = Enums.OrderAction.BUY;
			String actionStr = XmlUtil.getChildString("OrderInstructions", oe);
			if (actionStr.equals("Buy")) action = Enums.OrderAction.BUY;
			else if (actionStr.equals("Sell")) action = Enums.OrderAction.SELL;
			else if (actionStr.startsWith("Short")) action = Enums.OrderAction.SHORT;
			else if (actionStr.equals("Buy To Cover")) action = Enums.OrderAction.BUY_TO_COVER;
			else if (actionStr.equals("Exchange")) action = Enums.OrderAction.EXCHANGE;
			else if (actionStr.equals("Exercise")) action = Enums.OrderAction.EXERCISE_OPTION;
			else Util.log.warning("createTDAOrder2() Unknown order action: " + actionStr);

			order = new MWOrder(acctID, orderId, LiveTicker.get(ins), action, otype, Enums.OrderStatus.SUBMITTED);
		}

		// Determine order time in force
		Enums.TIF tif = Enums.TIF.GTD;
		String duration = XmlUtil.getChildString("OrderDuration", oe);
		if (duration.equals("Day")) tif = Enums.TIF.DAY;
		else if (duration.equals("Good Till Cancel")) tif = Enums.TIF.GTC;
		else if (duration.equals("Good Till Date")) tif = Enums.TIF.GTD;
		else if (duration.equals("Next End Of Month")) tif = Enums.TIF.GTD;
		else if (duration.equals("End Of Month")) tif = Enums.TIF.GTD;
		else if (duration.equals("End Of Week")) tif = Enums.TIF.GTD;
		else if (duration.equals("Good Till Night")) tif = Enums.TIF.XPM;
		else Util.log.warning("createTDAOrder2() Unknown Order TIF: " + duration);

		order.setTif(tif);
		order.setOutsideRTH(false);
		String marketCode = XmlUtil.getChildString("MarketCode", oe);
		if (marketCode.equals("Extended") || marketCode.equals("Seamless")) order.setOutsideRTH(true);

		if (Util.compareIgnoreCase(duration, "Day") && marketCode.equals("PreSession")) order.setTif(Enums.TIF.XAM);
		if (Util.compareIgnoreCase(duration, "Good Till Cancel") && marketCode.equals("Extended")) order.setTif(Enums.TIF.XPM);

		String expireDate = XmlUtil.getChildString("GoodTilDate", oe);
		if (!Util.isEmpty(expireDate)) try {
			order.setGTD(Util.parseDate(expireDate, "yyyy-MM-dd"));
		} catch (ParseException e1) {
			Util.log.warning("createTDAOrder2() Unable to parse GoodTilDate: " + expireDate);
			e1.printStackTrace();
		}

		Element pricingElem = XmlUtil.getChild("OrderPricing", oe);
		Float limit = XmlUtil.getChildFloat("Limit", pricingElem);
		Float trailAmount = XmlUtil.getChildFloat("Amount", pricingElem);
		Float stop = XmlUtil.getChildFloat("Stop", pricingElem);

		switch (order.getType()) {
			case LMT:
				order.setLimitPrice(limit);
				break;
			case STP:
				order.setAuxPrice(stop);
				break;
			case STPLMT:
				order.setAuxPrice(stop);
				order.setLimitPrice(limit);
				break;
			case TRAIL:
				if (trailAmount.floatValue() == 0) {
					float last = (float)order.getTicker().getLastPrice();
					if (last != 0) trailAmount = Math.abs(stop.floatValue() - last);
				}
				order.setAuxPrice(trailAmount);
				break;
		}

		// truncate to whole shares
		float qf = XmlUtil.getChildFloat("OriginalQuantity", oe);
		if (qf != 0) order.setQuantity((int)qf);
		order.discardChanges();

		if (isNewOrder) OrderDirectory.createOrder(order);
		else OrderDirectory.notifyModified(order);

		return order;

	}

	private boolean skipToTerminator(DataInputStream in) throws IOException {
		for (int i = 0; i < 100000; i++) {
			byte b = in.readByte();
			if (b == -1 && in.readByte() == '\n') return true;
		}
		return false;
	}

	private void readNewsStory(DataInputStream reader) throws MWException, IOException {
		byte column = reader.readByte(); // column 0, symbol
		if (column != 0) {
			Util.log.warning("Error reading news story.  Looking ahead to find terminator");
			if (skipToTerminator(reader)) return;
			Util.log.warning("Error reading news story.  unable to find terminator");
			return;
		}
		String symbol = ThemeManager.normalize(readFixedString(reader, reader.readUnsignedShort()));
		LiveTicker newsTicker = null;
		if (!Util.in(symbol, new String[] {"*HOT*", "*ALL*"})) newsTicker = LiveTicker.get(MWInstrument.get(host.fromTdaSymbol(symbol), host.getSourceType()));

		column = reader.readByte(); // column 1: timestamp
		if (column != 1) {
			Util.log.warning("Error reading news story.  Looking ahead to find terminator symbol: " + symbol);
			if (skipToTerminator(reader)) return;
			Util.log.warning("Error reading news story.  unable to find terminator: " + symbol);
			return;
		}
		long newsTime = Util.toLong(readFixedString(reader, reader.readUnsignedShort()));
		while (true) {
			column = reader.readByte(); // column 2, news payload

			if (column == -1) {
				reader.readByte(); // the "\n"
				return;
			}

			if (column != 2) {
				Util.log.warning("Error reading news story.  Looking ahead to find terminator symbol: " + symbol);
				if (skipToTerminator(reader)) return;
				Util.log.warning("Error reading news story.  unable to find terminator: " + symbol);
				return;
			}

			byte[] bytes = new byte[reader.readUnsignedShort()];
			reader.readFully(bytes);

			try {
				byte[] newBytes = Util.decompress(bytes);

				ByteArrayInputStream in = new ByteArrayInputStream(newBytes);

				readDelimited(in, 2);
				String storyId = readDelimited(in, 2);
				String headline = decodeNewsField(readDelimited(in, 2));
				String source = UrlUtil.decode(readDelimited(in, 2));
				String locale = readDelimited(in, 2);
				readDelimited(in, 2);
				String businessTags = Util.replace(readDelimited(in, 2), "\u0003", "|");

				if (Util.isEmpty(headline) && Util.isEmpty(source)) continue;

				String newsInstrument = (newsTicker == null) ? "" : symbol;
				if (!Util.isEmpty(businessTags)) newsInstrument += "|" + businessTags;

				NewsDirectory.register(newsInstrument, locale, headline, newsTime, storyId, source, businessTags, host.getSourceType());
			} catch (Exception e) {
				e.printStackTrace();
				Util.log.warning("Error reading streaming news for: " + symbol + " cancelling news history for this session");
				removeNewsTicker(newsTicker);
			}
		}
	}

	private void skipPayload(DataInputStream reader, int length) throws MWException, IOException {
		if (length < 0) throw new MWException(ConnectionErrorCode.E_TDA_BAD_STREAM, "payload length", "" + length);
		byte[] chunk = new byte[Math.min(length, 8192)];
		while (length > 0) {
			int n = reader.read(chunk, 0, Math.min(length, chunk.length));
			if (n < 0) throw new EOFException();
			length -= n;
		}
	}

	private int readNewsPayloadLength(DataInputStream reader) throws MWException, IOException {
		int length = reader.readInt();
		if (length < 0 || length > 100000) throw new MWException(ConnectionErrorCode.E_TDA_BAD_STREAM, "news payload length", "" + length);
		return length;
	}

	private void readHistoricalNews2(DataInputStream reader) throws MWException, IOException {
		int length = readNewsPayloadLength(reader);
		for (int x = 0; x < 20; x++) {

			byte[] bytes = new byte[length];
			int payloadSize = reader.readNBytes(bytes, 0, length);
			if (payloadSize != length) Util.log.warning("readHistoricalNews() payload and size not equal!  payload: " + length + " size: " + payloadSize);

			readNewsPayload2(bytes);

			byte b1 = reader.readByte();
			byte b2 = reader.readByte();

			if (b1 == -1 && b2 == '\n') {
				break;
			} else if (b1 == 'N') {
				Util.log.fine("readHistoricalNews() another snapshot record");
				String snapID = readFixedString(reader, reader.readUnsignedShort());
				Util.log.fine("readHistoricalNews() SID: " + snapID);
				length = readNewsPayloadLength(reader);
			} else {
				// read another stream
				short sidLength = (short)((b1 << 8) + (b2 << 0));
				Util.log.fine("readHistoricalNews() SID LENGTH: " + sidLength);
				if (sidLength == 2) {
					String sid = null;
					sid = readFixedString(reader, sidLength);
					Util.log.fine("readHistoricalNews() SID: " + sid);
					length = readNewsPayloadLength(reader);
				} else {

					byte b3 = reader.readByte();
					byte b4 = reader.readByte();

					length = (b1 << 24) + ((b2 & 0xFF) << 16) + ((b3 & 0xFF) << 8) + (b4 & 0xFF);
					Util.log.fine("readHistoricalNews() Next Payload Length: " + length);
					if (length < 0 || length > 100000) throw new MWException(ConnectionErrorCode.E_TDA_BAD_STREAM, "-1 (Terminator) c1: " + b1 + " c2: " + b2 + " c3: " + b3 + " c4: " + b4);
				}
			}
		}
	}

	private void readNewsPayload2(byte[] bytes) throws MWException, IOException {
		DataInputStream reader = new DataInputStream(new ByteArrayInputStream(bytes));

		short sid = reader.readShort();

		if (sid != 28) throw new MWException(ConnectionErrorCode.E_TDA_BAD_STREAM, "SID(28)", "" + sid);

		String symbol = ThemeManager.normalize(readFixedString(reader, reader.readUnsignedShort()));

		MWInstrument instrument = MWInstrument.get(host.fromTdaSymbol(symbol), host.getSourceType());

		if (instrument == null) Util.log.warning("readNewsPayload() News instrument not found for symbol: " + symbol);

		short msgType = reader.readShort();

		if (msgType == 1)
			return;
		else if (msgType == -2)
			return;
		else if (msgType != 0) {
			Util.log.warning("readNewsPayload() unhandled msgType: " + msgType);
			return;
		}

		byte[] newBytes = new byte[reader.readUnsignedShort()];
		reader.readFully(newBytes);
		newBytes = Util.decompress(newBytes);

		ByteArrayInputStream in = new ByteArrayInputStream(newBytes);

		do {
			String source = readDelimited(in, 2);
			String headline = decodeNewsField(readDelimited(in, 2));
			long time = Util.toLong(readDelimited(in, 2));
			String category = readDelimited(in, 2);
			String story = UrlUtil.decode(readDelimited(in, 1));

			if (instrument == null) symbol = "";
			NewsDirectory.register(symbol, source, headline, time, category, story, "", host.getSourceType());
		} while (in.available() > 0);
	}

	/**
	 * Some fields have a '=' before the text, this will take care of that if it happens.
	 */
	private String decodeNewsField(String txt) {
		try {
			return Util.stripLeading(UrlUtil.decode(txt), "=");
		} catch (Exception e) {
			return txt;
		}
	}

	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	private String readDelimited(InputStream in, int delimiter) throws IOException {
		buffer.reset();
		int b = in.read();
		while (b != delimiter && b != -1) {
			buffer.write((byte)b);
			b = in.read();
		}
		return buffer.toString();
	}

	private void readNyseBook(DataInputStream reader) throws MWException, IOException {
		byte column = reader.readByte();
		if (column != 0) throw new MWException(ConnectionErrorCode.E_TDA_BAD_STREAM, "column 0 (SYMBOL)", "column " + column);
		String symbol = ThemeManager.normalize(readFixedString(reader, reader.readUnsignedShort()));
		MWInstrument instrument = MWInstrument.get(host.fromTdaSymbol(symbol), host.getSourceType());
		double minTick = 0.01;
		if (instrument != null) minTick = instrument.getMinTick();

		column = reader.readByte();
		if (column != 1) throw new MWException(ConnectionErrorCode.E_TDA_BAD_STREAM, "column 1 (TIME)", "column " + column);

		reader.readInt(); // timestamp, unused

		column = reader.readByte();
		if (column != 2) throw new MWException(ConnectionErrorCode.E_TDA_BAD_STREAM, "column 2 (DATA)", "column " + column);

		int size = reader.readUnsignedShort();
		if (size > 15000) throw new MWException(ConnectionErrorCode.E_TDA_BAD_STREAM, "NYSE book", size + "(>15000)");
		byte[] bookData = new byte[size];
		reader.readFully(bookData);
		readTerminator(reader);

		bookData = Util.decompress(bookData);
		LiveTicker ticker = LiveTicker.get(instrument);
		DepthBook book = host.getBook(ticker);
		if (book == null && instrument != null) {
			book = new DepthBook(ticker);
			host.putBook(ticker, book);
		}

		if (book == null || ticker == null) return;

		boolean valid = true;
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(bookData));

			int bidCount = readIntField(in);
			readIntField(in);

			List bidLevels = new ArrayList();
			if (bidCount > 0 && book != null) book.clear();
			PriceLevel level = null;
			for (int i = 0; i < bidCount; i++) {
				String marketMaker = readTerminatedString(in);
				float price = (float)Util.round(readDoubleField(in), minTick);
				int priceInt = ticker.priceToInt(price);
				int size2 = readIntField(in);
				if (level == null || level.getPriceInt() != priceInt) {
					level = new PriceLevel(price, priceInt, 0, false, book);
					bidLevels.add(level);
				}
				level.add(new BookEntry(marketMaker.toUpperCase(), priceInt, price, size2));
			}

			int askCount = readIntField(in);
			readIntField(in);
			List askLevels = new ArrayList();
			level = null;
			for (int i = 0; i < askCount; i++) {
				String marketMaker = readTerminatedString(in);
				float price = (float)Util.round(readDoubleField(in), minTick);
				int priceInt = ticker.priceToInt(price);
				int size2 = readIntField(in);
				if (level == null || level.getPriceInt() != priceInt) {
					level = new PriceLevel(price, priceInt, 0, true, book);
					askLevels.add(level);
				}
				level.add(new BookEntry(marketMaker.toUpperCase(), priceInt, price, size2));
			}

			book.update(bidLevels, askLevels);
		} catch (Exception e) {
			Util.log.warning("readNYSEBook() Error Reading NYSE Book: " + Util.toMixed(bookData));
			valid = false;
			e.printStackTrace();
		}
		if (!valid) return;
		host.fireDepthUpdate(ticker);
	}

	private void readTerminator(DataInputStream reader) throws MWException, IOException {
		byte b1 = reader.readByte();
		if (b1 != -1) throw new MWException(ConnectionErrorCode.E_TDA_BAD_STREAM, "-1 (Terminator)", (char)b1 + "(" + b1 + ")");
		b1 = reader.readByte();
		if (b1 != '\n') throw new MWException(ConnectionErrorCode.E_TDA_BAD_STREAM, "\\n (Terminator)", (char)b1 + "(" + b1 + ")");
	}

	private void readNasdaqBook(DataInputStream reader) throws MWException, IOException {
		byte column = reader.readByte();
		if (column != 0) throw new MWException(ConnectionErrorCode.E_TDA_BAD_STREAM, "column 0", "column " + column);
		String symbol = readFixedString(reader, reader.readUnsignedShort());
		if (symbol.indexOf('>') >= 0) symbol = symbol.substring(0, symbol.indexOf('>'));
		symbol = ThemeManager.normalize(symbol);

		double minTick = 0.01;
		MWInstrument instrument = MWInstrument.get(host.fromTdaSymbol(symbol), host.getSourceType());
		LiveTicker ticker = LiveTicker.get(instrument);
		if (instrument != null) minTick = instrument.getMinTick();

		column = reader.readByte();
		byte[] bidData = null, askData = null;

		switch (column) {
			case -1:
				readLineFeed(reader);
				return;
			case 1:
				reader.readInt();
				break;
			case 2:
				int size = reader.readUnsignedShort();
				if (size > 15000) throw new MWException(ConnectionErrorCode.E_TDA_BAD_STREAM, "bid book", size + "(>15000) symbol: " + symbol);
				bidData = new byte[size];
				reader.readFully(bidData);
				break;
			case 3:
				size = reader.readUnsignedShort();
				if (size > 15000) throw new MWException(ConnectionErrorCode.E_TDA_BAD_STREAM, "ask book", size + "(>15000) symbol: " + symbol);
				askData = new byte[size];
				reader.readFully(askData);
				break;
			case 4:
				size = reader.readUnsignedShort();
				if (size > 15000) throw new MWException(ConnectionErrorCode.E_TDA_BAD_STREAM, "NOII data", size + "(>15000) symbol: " + symbol);
				byte[] noiiData = new byte[size];
				reader.readFully(noiiData);
				break;
			default:
				Util.log.warning("Error reading NASDAQ book.  Looking ahead to find terminator: " + symbol);
				if (skipToTerminator(reader)) return;
				Util.log.warning("Error reading NASDAQ book.  unable to find terminator");
				throw new MWException(ConnectionErrorCode.E_TDA_BAD_STREAM, "column 2,3,4 (DATA)", "column " + column + " next: " + reader.readByte() + " symbol: " + symbol);
		}

		boolean done = false;
		byte column2 = reader.readByte();
		switch (column2) {
			case -1:
				readLineFeed(reader);
				done = true;
				break;
			case 1:
				reader.readInt();
				break;
			case 2:
				int size = reader.readUnsignedShort();
				if (size > 15000) throw new MWException(ConnectionErrorCode.E_TDA_BAD_STREAM, "bid book", size + "(>15000) symbol: " + symbol);
				bidData = new byte[size];
				reader.readFully(bidData);
				break;
			case 3:
				size = reader.readUnsignedShort();
				if (size > 15000) throw new MWException(ConnectionErrorCode.E_TDA_BAD_STREAM, "ask book", size + "(>15000) symbol: " + symbol);
				askData = new byte[size];
				reader.readFully(askData);
				break;
			case 4:
				size = reader.readUnsignedShort();
				if (size > 15000) throw new MWException(ConnectionErrorCode.E_TDA_BAD_STREAM, "NOII data", size + "(>15000) symbol: " + symbol);
				byte[] noiiData = new byte[size];
				reader.readFully(noiiData);
				break;
			default:
				Util.log.warning("Error reading NASDAQ book.  Looking ahead to find terminator: " + symbol);
				if (skipToTerminator(reader)) return;

				Util.log.warning("Error reading NASDAQ book.  unable to find terminator");
				throw new MWException(ConnectionErrorCode.E_TDA_BAD_STREAM, "column 2,3,4 (DATA)", "column " + column2 + " next: " + reader.readByte() + " symbol: " + symbol);
		}

		if (!done) {
			column2 = reader.readByte();
			switch (column2) {
				case -1:
					readLineFeed(reader);
					done = true;
					break;
				case 1:
					reader.readInt();
					break;
				case 2:
					int size = reader.readUnsignedShort();
					if (size > 15000) throw new MWException(ConnectionErrorCode.E_TDA_BAD_STREAM, "bid book", size + "(>15000) symbol: " + symbol);
					bidData = new byte[size];
					reader.readFully(bidData);
					break;
				case 3:
					size = reader.readUnsignedShort();
					if (size > 15000) throw new MWException(ConnectionErrorCode.E_TDA_BAD_STREAM, "ask book", size + "(>15000) symbol: " + symbol);
					askData = new byte[size];
					reader.readFully(askData);
					break;
				case 4:
					size = reader.readUnsignedShort();
					if (size > 15000) throw new MWException(ConnectionErrorCode.E_TDA_BAD_STREAM, "NOII data", size + "(>15000) symbol: " + symbol);
					byte[] noiiData = new byte[size];
					reader.readFully(noiiData);
					break;
				default:
					Util.log.warning("Error reading NOII book.  Looking ahead to find terminator: " + symbol);
					if (skipToTerminator(reader)) return;

					Util.log.warning("Error reading NOII book.  unable to find terminator");
					throw new MWException(ConnectionErrorCode.E_TDA_BAD_STREAM, "column 2,3,4 (DATA)", "column " + column2 + " next: " + reader.readByte() + " symbol: " + symbol);
			}
		}

		if (!done) {
			column2 = reader.readByte();
			switch (column2) {
				case -1:
					readLineFeed(reader);
					done = true;
					break;
				case 1:
					reader.readInt();
					break;
				case 2:
					int size = reader.readUnsignedShort();
					if (size > 15000) throw new MWException(ConnectionErrorCode.E_TDA_BAD_STREAM, "bid book", size + "(>15000) symbol: " + symbol);
					bidData = new byte[size];
					reader.readFully(bidData);
					break;
				case 3:
					size = reader.readUnsignedShort();
					if (size > 15000) throw new MWException(ConnectionErrorCode.E_TDA_BAD_STREAM, "ask book", size + "(>15000) symbol: " + symbol);
					askData = new byte[size];
					reader.readFully(askData);
					break;
				case 4:
					size = reader.readUnsignedShort();
					if (size > 15000) throw new MWException(ConnectionErrorCode.E_TDA_BAD_STREAM, "NOII data", size + "(>15000) symbol: " + symbol);
					byte[] noiiData = new byte[size];
					reader.readFully(noiiData);
					break;
				default:
					Util.log.warning("Error reading NOII book.  Looking ahead to find terminator: " + symbol);
					if (skipToTerminator(reader)) return;
					Util.log.warning("Error reading NOII book.  unable to find terminator");
					throw new MWException(ConnectionErrorCode.E_TDA_BAD_STREAM, "column 2,3,4 (DATA)", "column " + column2 + " next: " + reader.readByte() + " symbol: " + symbol);
			}
		}

		if (!done) readTerminator(reader);

		if (instrument == null || ticker == null) return;

		if (bidData == null && askData == null) return;

		DepthBook book = host.getBook(ticker);
		if (book == null) {
			book = new DepthBook(ticker);
			host.putBook(ticker, book);
		}
		boolean valid = true;
		List bidLevels = null;
		PriceLevel level = null;
		if (bidData != null) {
			bidLevels = new ArrayList();
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(bidData));
				readIntField(in);
				int priceLevels = readIntField(in);
				for (int i = 0; i < priceLevels; i++) {
					float price = (float)Util.round(readDoubleField(in), minTick);
					int priceInt = ticker.priceToInt(price);
					if (level == null || level.getPriceInt() != priceInt) {
						level = new PriceLevel(price, priceInt, 0, false, book);
						bidLevels.add(level);
					}
					readIntField(in);

					int orders = readIntField(in);

					for (int i2 = 0; i2 < orders; i2++) {
						String marketMaker = readTerminatedString(in);
						int bidVol = readIntField(in);
						readLongField(in);

						level.add(new BookEntry(marketMaker.toUpperCase(), priceInt, price, bidVol));
					}
				}
			} catch (Exception e) {
				Util.log.warning("readNASDAQBook() Error Reading NASDAQ Book (bidData) " + Util.toMixed(bidData));
				e.printStackTrace();
				valid = false;
			}
		}

		List askLevels = null;
		if (askData != null) {
			askLevels = new ArrayList();
			level = null;
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(askData));
				readIntField(in);
				int priceLevels = readIntField(in);
				for (int i = 0; i < priceLevels; i++) {
					float price = (float)Util.round(readDoubleField(in), minTick);
					int priceInt = ticker.priceToInt(price);
					if (level == null || level.getPriceInt() != priceInt) {
						level = new PriceLevel(price, priceInt, 0, true, book);
						askLevels.add(level);
					}
					readIntField(in);

					int orders = readIntField(in);

					for (int i2 = 0; i2 < orders; i2++) {
						String marketMaker = readTerminatedString(in);
						int askVol = readIntField(in);
						readLongField(in);

						level.add(new BookEntry(marketMaker.toUpperCase(), priceInt, price, askVol));
					}
				}
			} catch (Exception e) {
				Util.log.warning("readNASDAQBook() Error Reading NASDAQ Book (askData)" + Util.toMixed(askData));
				e.printStackTrace();
				valid = false;
			}
		}
		if (!valid) return;

		book.update(bidLevels, askLevels);
		host.fireDepthUpdate(ticker);
	}

	private void readLineFeed(DataInputStream reader) throws MWException, IOException {
		byte term = reader.readByte();
		if (term != '\n') throw new MWException(ConnectionErrorCode.E_TDA_BAD_STREAM, "terminator", "byte " + term + " next: " + reader.readByte());
	}

	private String describeResponseCode(int code) {
		switch (code) {
			case 0:
				return "SUCCESS";
			case 1:
				return "SERVICE_DOWN";
			case 2:
				return "SERVICE_TIMEOUT";
			case 3:
				return "LOGIN_DENIED";
			case 4:
				return "AUTHORIZER_BUSY";
			case 5:
				return "AUTHORIZER_DOWN";
			case 6:
				return "USER_NOT_FOUND";
			case 7:
				return "ACCOUNT_ON_HOLD";
			case 8:
				return "ACCOUNT_FROZEN";
			case 9:
				return "UNKNOWN_FAILURE";
			case 10:
				return "FAILURE";
			case 11:
				return "SERVICE_NOT_AVAILABLE";
			case 12:
				return "CLOSE_APPLET";
			case 13:
				return "USER_STATUS";
			case 14:
				return "ACCOUNT_EMPTY";

			case 15:
				return "MONOPOLIZE_ACK";
			case 16:
				return "NOT_AUTHORIZED_FOR_SERVICE";
			case 17:
				return "NOT_AUTHORIZED_FOR_QUOTE";
			case 18:
				return "STREAMER_SERVER_ID";
			case 20:
				return "STREAM_CONNECTION_NOT_FOUND";
			case 21:
				return "BAD_COMMAND_FORMAT";
			case 22:
				return "FAILED_COMMAND_SUBS";
			case 23:
				return "FAILED_COMMAND_UNSUBS";
			case 24:
				return "FAILED_COMMAND_ADD";
			case 25:
				return "FAILED_COMMAND_VIEW";
			case 26:
				return "SUCCEEDED_COMMAND_SUBS";
			case 27:
				return "SUCCEEDED_COMMAND_UNSUBS";
			case 28:
				return "SUCCEEDED_COMMAND_ADD";
			case 29:
				return "SUCCEEDED_COMMAND_VIEW";
		}
		return "UNKNOWN";
	}

	private LiveTicker findTicker(String symbol) {
		synchronized (tickersBySymbol) {
			return tickersBySymbol.get(symbol);
		}
	}

	private void readQuote2(DataInputStream reader) throws MWException, IOException {
		byte column = reader.readByte();
		if (column != 0) throw new MWException(ConnectionErrorCode.E_TDA_BAD_STREAM, "column 0 (SYMBOL)", "column " + column);
		String symbol = ThemeManager.normalize(readFixedString(reader, reader.readUnsignedShort()));
		LiveTicker ticker = findTicker(symbol);
		double minTick = 0.01;
		if (ticker != null) minTick = ticker.getTickSize();
		float lastPrice = 0, bid = 0, ask = 0;
		int askSize = 0, bidSize = 0;
		long lastCumVolume = ticker == null ? 0 : (long)ticker.getDayVolume();
		float prevLast = ticker == null ? 0 : ticker.getLastPrice();

		int size = 0;

		while (true) {
			column = reader.readByte();
			String str;
			float price;
			int val;
			long longVal;
			switch (column) {
				case -1:
					reader.readByte(); // dropping the '\n' terminator

					if (ticker == null || !ticker.getInstrument().isValueValid(lastPrice)) return;

					if (!ticker.getInstrument().isValueValid(lastPrice)) {
						return;
					}

					if (size > 0 || (lastPrice != prevLast && ticker.getLastTimestamp() > 0)) {
						if (bid == 0) bid = (float)ticker.getBidPrice();
						if (ask == 0) ask = (float)ticker.getAskPrice();
						ticker.recordTick(TickFactory.create(lastPrice, size, bid, bidSize, ask, askSize, ticker.getLastTimestamp()));
					}

					return;

				case 0: // Symbol
					dispatchEquityTick(ticker, column, ThemeManager.normalize(readFixedString(reader, reader.readUnsignedShort())));
					break;

				case 16: // Exchange
					char exchangeChar = reader.readChar();

					if (exchangeChar == '\u0000') break;

					str = "";
					if (exchangeChar == 'q') str = "NASD";
					else if (exchangeChar == 'x' || exchangeChar == '?') str = "";
					else if (exchangeChar == 'n') str = "NYSE";
					else if (exchangeChar == 'm') str = "Mutual Fund";
					else if (exchangeChar == 'a') str = "AMEX";
					else if (exchangeChar == '9') str = "Pink Sheet";
					else if (exchangeChar == 'u') str = "OTCBB";
					else if (exchangeChar == 'p') str = "NYSEARCA";
					else {
						if (ticker != null) Util.log.warning("readQuote() Unknown Exchange: " + exchangeChar + " instrument: " + ticker);
					}

					if (!Util.isEmpty(str) && ticker != null) {
						final String finalExchange = str;
						MWInstrument ins = ticker.getInstrument();
						if (ins.getSourceType() == host.getSourceType() && !Util.compare(ins.getExchange(host.getSourceType()), str) && !(Util.compare(str, "NASD") && Util.compare(ins.getExchange(), "NASDAQ"))) Scheduler.invokeLater(() -> {
							MWInstrument.beginUpdate();
							ins.setExchange(finalExchange);
							MWInstrument.update(ins);
							MWInstrument.endUpdate();
						});
					}
					break;

				case 1: // Bid Price
				case 2: // Ask Price
				case 3: // Last Price
				case 12: // High
				case 13: // Low
				case 15: // Close
				case 28: // Open
				case 29:
				case 30: // 52 week High
				case 31: // 52 week Low
					price = (float)Util.round(reader.readFloat(), minTick);
					dispatchEquityTick(ticker, column, price);
					if (column == 3) lastPrice = price;
					else if (column == 2) ask = price;
					else if (column == 1) bid = price;
					break;

				case 4: // Bid Size
				case 5: // Ask Size
				case 9: // Last Size
				case 10: // Last Timestamp
				case 11:
				case 22:
				case 23:
				case 27:
				case 35:
				case 36:
					val = reader.readInt();
					dispatchEquityTick(ticker, column, val);
					if (column == 10) toTimestamp(val);
					else if (column == 5) askSize = val;
					else if (column == 4) bidSize = val;
					else if (column == 9 && size == 0) size = val;
					break;

				case 6: // Bid Exchange
				case 7: // Ask Exchange
				case 14:
				case 26:
					reader.readChar();
					break;

				case 8: // Total Volume
					longVal = reader.readLong();
					if (longVal < 0) longVal = 0;
					dispatchEquityTick(ticker, column, longVal);
					if (lastCumVolume > 0 && lastCumVolume < longVal) size = (int)(longVal - lastCumVolume);
					break;

				case 17:
				case 18: // Shortable
					boolean bool = reader.readBoolean();
					dispatchEquityTick(ticker, column, bool);
					break;

				case 19:
				case 20:
				case 24: // Volatility
				case 32:
				case 33:
				case 34:
				case 37:
				case 38:
					price = reader.readFloat();
					dispatchEquityTick(ticker, column, price);
					break;

				case 21:
					longVal = reader.readLong();
					if (longVal < 0) longVal = 0;
					dispatchEquityTick(ticker, column, longVal);
					break;

				case 25:
				case 40:
					dispatchEquityTick(ticker, column, readFixedString(reader, reader.readUnsignedShort()));
					break;

				case 39: // Primary Exchange
					String exchangeStr = ThemeManager.normalize(readFixedString(reader, reader.readUnsignedShort()));
					if (!Util.isEmpty(exchangeStr) && !Util.compareIgnoreCase(exchangeStr, "unavailable") && !Util.compareIgnoreCase(exchangeStr, "pacific") && ticker != null) {
						MWInstrument ins = ticker.getInstrument();
						if (ins.getSourceType() == host.getSourceType() && !Util.compare(ins.getExchange(host.getSourceType()), exchangeStr)) {
							MWInstrument.beginUpdate();
							ins.setExchange(exchangeStr);
							MWInstrument.update(ins);
							MWInstrument.endUpdate();
						}
					}
					break;
				default:
					Util.log.warning("readQuote() !!!!! unmapped column: " + column);
					break;
			}
		}
	}

	private void readOptionQuote2(DataInputStream reader) throws MWException, IOException {
		byte column = reader.readByte(); // symbol
		if (column != 0) throw new MWException(ConnectionErrorCode.E_TDA_BAD_STREAM, "column 0 (SYMBOL)", "column " + column);
		String symbol = ThemeManager.normalize(readFixedString(reader, reader.readUnsignedShort())); // symbol
		LiveTicker ticker = findTicker(symbol);
		double minTick = 0.01;
		if (ticker != null) minTick = ticker.getTickSize();
		float lastPrice = 0, bid = 0, ask = 0;
		int askSize = 0, bidSize = 0, size = 0;
		long lastCumVolume = ticker == null ? 0 : (long)ticker.getDayVolume();

		while (true) {
			column = reader.readByte(); // index column
			float price;
			int val;

			switch (column) {
				case -1: // end of record
					reader.readByte();
					if (lastPrice > 10.0 * minTick && ticker != null && ticker.getLastTimestamp() > 0) {
						if (bid == 0) bid = (float)ticker.getBidPrice();
						if (ask == 0) ask = (float)ticker.getAskPrice();
						ticker.recordTick(TickFactory.create(lastPrice, size, bid, bidSize, ask, askSize, ticker.getLastTimestamp()));
					}
					return;

				case 0: // Symbol
				case 28:
					dispatchOptionTick(ticker, column, ThemeManager.normalize(readFixedString(reader, reader.readUnsignedShort())));
					break;

				case 1:
					readFixedString(reader, reader.readUnsignedShort());
					break;

				case 17: // P and L Divisor
					double plDiv = Util.round(reader.readFloat(), minTick);
					if (ticker != null && ticker.getPLDivisor() != plDiv) {
						ticker.getInstrument().setPLDivisor(plDiv);
						MWInstrument.update(ticker.getInstrument());
					}
					break;

				case 24: // strike price
					double strikePrice = Util.round(reader.readFloat(), minTick);
					if (ticker != null && (ticker.getStrikePrice() == null || ticker.getStrikePrice() != strikePrice)) {
						ticker.getInstrument().setStrikePrice(strikePrice);
						MWInstrument.update(ticker.getInstrument());
					}
					break;

				case 25:
					reader.readChar();
					break;

				case 26: // underlying
					String underlying = ThemeManager.normalize(readFixedString(reader, reader.readUnsignedShort()));

					if (ticker != null && (Util.isEmpty(ticker.getUnderlying()) || !ticker.getUnderlying().equals(underlying))) {
						ticker.getInstrument().setUnderlying(underlying);
						MWInstrument.update(ticker.getInstrument());
					}
					break;

				case 2: // Bid Price
				case 3: // Ask Price
				case 4: // Last Price
				case 5: // High
				case 6: // Low
				case 7: // Close
				case 13: // Intrinsic Value
				case 19: // Open
				case 23:
				case 29: // Time Value
					price = (float)Util.round(reader.readFloat(), minTick);
					dispatchOptionTick(ticker, column, price);
					if (column == 4) lastPrice = price;
					else if (column == 3) ask = price;
					else if (column == 2) bid = price;
					break;

				case 8: // Volume
					long volume2 = reader.readLong();
					if (volume2 < 0) volume2 = 0;
					dispatchOptionTick(ticker, column, volume2);
					if (lastCumVolume > 0 && lastCumVolume < volume2) size = (int)(volume2 - lastCumVolume);
					break;

				case 9: // Open Interest
				case 11:
				case 12: // Last Timestamp
				case 14:
				case 15:
				case 16:
				case 20: // Bid Size
				case 21: // Ask Size
				case 22: // Last Size
				case 27:
					val = reader.readInt();
					dispatchOptionTick(ticker, column, val);
					if (column == 21) askSize = val;
					else if (column == 20) bidSize = val;
					else if (column == 22 && size == 0) size = val;
					break;

				case 10: // Implied Volatility
					double impVolatility = reader.readFloat() / 100;
					dispatchOptionTick(ticker, column, (float)impVolatility);
					break;

				case 31: // Days to expire
					int daysToExpire = reader.readInt();
					if (ticker != null && ticker.getExpiryDate() == null) {
						ticker.getInstrument().setExpiryDate(new Date(Util.getMidnight(host.getCurrentTime()) + (daysToExpire * 86400000L)));
						MWInstrument.update(ticker.getInstrument());
					}
					dispatchOptionTick(ticker, column, daysToExpire);
					break;

				case 32: // Delta
				case 33: // Gamma
				case 34: // Theta
				case 35: // Vega
				case 36: // Rho
					price = reader.readFloat();
					dispatchOptionTick(ticker, column, price);
					break;

				default:
					Util.log.warning("readOptionQuote() unmapped column: " + column);
					break;
			}
		}
	}

	private void dispatchEquityTick(LiveTicker ticker, int tick, Object value) {
		if (ticker == null) return;
		TickType tt = equityTickTypes.get(tick);
		if (tt == null) {
			Util.log.warning("equityTick() Unhandled equity tick type: " + tick + " value: " + value);
			return;
		}
		updateTick(ticker, tt, value);
	}

	private void dispatchOptionTick(LiveTicker ticker, int tick, Object value) {
		if (ticker == null) return;
		TickType tt = optionTickTypes.get(tick);
		if (tt == null) {
			Util.log.warning("optionTick() Unhandled equity tick type: " + tick + " value: " + value);
			return;
		}
		updateTick(ticker, tt, value);
	}

	private void updateTick(LiveTicker ticker, TickType type, Object value) {
		if (ticker == null) return;

		if (type == TickType.LAST_TIMESTAMP) value = toTimestamp(((Integer)value).intValue());
		try {
			ticker.update(type, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private long todayMidnight = 0, previousMidnight = 0, midnightCachedAt = 0;

	// Converts seconds after midnight (EST) into a timestamp, skipping weekends
	private long toTimestamp(int offset) {
		long time = System.currentTimeMillis();
		if (todayMidnight == 0 || time - midnightCachedAt >= 60000) {
			long midnight = Util.getESTTodayMidnight();
			int dayOfWeek = Util.getDayOfWeek(Util.ESTCal, midnight);
			if (dayOfWeek == Calendar.SATURDAY) midnight -= 86400000L;
			if (dayOfWeek == Calendar.SUNDAY) midnight = Util.getMidnightEST(midnight - 86400000L - 43200000L);
			todayMidnight = midnight;
			long midnight2 = Util.getPrevDayMidnight(todayMidnight, Util.EST);
			dayOfWeek = Util.getDayOfWeek(Util.ESTCal, midnight2);
			if (dayOfWeek == Calendar.SATURDAY) midnight2 -= 86400000L;
			if (dayOfWeek == Calendar.SUNDAY) midnight2 = Util.getMidnightEST(midnight2 - 86400000L - 43200000L);
			previousMidnight = midnight2;
			midnightCachedAt = System.currentTimeMillis();
		}
		long x = todayMidnight + offset * 1000L;
		if (x > time + 300000) x = previousMidnight + offset * 1000L;
		return x;
	}

	private String readTerminatedString(InputStream in) throws MWException, IOException {
		String str = "";
		int term = (int)';', ch;
		ch = in.read();
		int bytesRead = 0;
		while (ch != term && ch != -1) {
			if (ch != 0) str += (char)ch;
			ch = in.read();
			if (++bytesRead > maxStringLength) throw new MWException(ConnectionErrorCode.E_TDA_BAD_STREAM, "string", "> " + maxStringLength + " characters");
		}
		return str;
	}

	private String readDataTypeField(InputStream reader, int maxSize) throws MWException, IOException {
		String str = "";
		int bytesRead = 0;
		int ch = reader.read();
		while (ch != ';' && ch != -1) {
			if (ch != 0) str += (char)ch;
			ch = reader.read();
			if (++bytesRead >= maxSize) throw new MWException(ConnectionErrorCode.E_TDA_BAD_STREAM, "data type", maxSize);
		}
		return str;
	}

	private String readFixedString(InputStream in, int len) throws MWException, IOException {
		if (len == 0) return "";
		if (len > maxStringLength || len <= 0) throw new MWException(ConnectionErrorCode.E_TDA_BAD_STREAM, " < " + maxStringLength, len);
		byte[] sb = new byte[len];
		in.readNBytes(sb, 0, len);
		return new String(sb);
	}

	private int readIntField(InputStream reader) throws MWException, IOException {
		return Util.toInt(readDataTypeField(reader, 20));
	}

	private double readDoubleField(InputStream reader) throws MWException, IOException {
		return Util.toDouble(readDataTypeField(reader, 20));
	}

	private long readLongField(InputStream reader) throws MWException, IOException {
		return Util.toLong(readDataTypeField(reader, 20));
	}

	private boolean hasSubscriptions() {
		synchronized (tickersBySymbol) {
			if (!Util.isEmpty(tickersBySymbol)) return true;
		}
		synchronized (depthSyncLock) {
			return !Util.isEmpty(nyseBookTickers) || !Util.isEmpty(opraTickers) || !Util.isEmpty(totalViewTickers);
		}
	}

	private void notifyOrderWaiters(MWOrder order) {
		if (order != null) {
			synchronized (order) {
				order.notifyAll();
			}
		}
	}

	private boolean stopped = false, restartRequested = false;
	private TDAService host;
	private HttpURLConnection connection;
	private long lastActivityTime;
	private int errorCount = 0;

	private Thread listenerThread;

	private List<LiveTicker> newsTickers = Collections.synchronizedList(new ArrayList<>());
	private Map<String, LiveTicker> tickersBySymbol = Collections.synchronizedMap(new HashMap<>());
	private List<LiveTicker> nyseBookTickers = Collections.synchronizedList(new ArrayList<>());
	private List<LiveTicker> opraTickers = Collections.synchronizedList(new ArrayList<>());
	private List<LiveTicker> totalViewTickers = Collections.synchronizedList(new ArrayList<>());
	static private Map<Integer, TickType> equityTickTypes = new HashMap<>(), optionTickTypes = new HashMap<>();

	private String depthSyncLock = new String("DEPTH_SYNC:" + System.currentTimeMillis());
	private String connectionSyncLock = new String("CONN_SYNC:" + System.currentTimeMillis());

	static {
		equityTickTypes.put(1, TickType.BID_PRICE);
		equityTickTypes.put(4, TickType.BID_SIZE);
		equityTickTypes.put(6, TickType.BID_EXCHANGE);
		equityTickTypes.put(2, TickType.ASK_PRICE);
		equityTickTypes.put(5, TickType.ASK_SIZE);
		equityTickTypes.put(7, TickType.ASK_EXCHANGE);
		equityTickTypes.put(3, TickType.LAST_PRICE);
		equityTickTypes.put(9, TickType.LAST_SIZE);
		equityTickTypes.put(10, TickType.LAST_TIMESTAMP);
		equityTickTypes.put(8, TickType.VOLUME);
		equityTickTypes.put(13, TickType.LOW);
		equityTickTypes.put(12, TickType.HIGH);
		equityTickTypes.put(15, TickType.CLOSE);
		equityTickTypes.put(28, TickType.OPEN);
		equityTickTypes.put(18, TickType.SHORTABLE);
		equityTickTypes.put(30, TickType.HIGH_52_WEEK);
		equityTickTypes.put(31, TickType.LOW_52_WEEK);
		equityTickTypes.put(24, TickType.HISTORICAL_VOLATILITY);

		optionTickTypes.put(2, TickType.BID_PRICE);
		optionTickTypes.put(20, TickType.BID_SIZE);
		optionTickTypes.put(3, TickType.ASK_PRICE);
		optionTickTypes.put(21, TickType.ASK_SIZE);
		optionTickTypes.put(4, TickType.LAST_PRICE);
		optionTickTypes.put(22, TickType.LAST_SIZE);
		optionTickTypes.put(12, TickType.LAST_TIMESTAMP);
		optionTickTypes.put(8, TickType.VOLUME);
		optionTickTypes.put(6, TickType.LOW);
		optionTickTypes.put(5, TickType.HIGH);
		optionTickTypes.put(7, TickType.CLOSE);
		optionTickTypes.put(19, TickType.OPEN);
		optionTickTypes.put(9, TickType.OPEN_INTEREST);
		optionTickTypes.put(13, TickType.INTRINSIC_VALUE);
		optionTickTypes.put(29, TickType.TIME_VALUE);
		optionTickTypes.put(31, TickType.DAYS_TO_EXPIRE);
		optionTickTypes.put(10, TickType.IMPLIED_VOLATILITY);
		optionTickTypes.put(32, TickType.DELTA);
		optionTickTypes.put(33, TickType.GAMMA);
		optionTickTypes.put(34, TickType.THETA);
		optionTickTypes.put(35, TickType.VEGA);
		optionTickTypes.put(36, TickType.RHO);
	}

}

package tordaria;

import com.melsanex.common.Util;
import com.melsanex.common.util.HttpUtil;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.service.DepthBook;
import com.melsanex.platform.service.TickType;

import java.util.HashMap;
import java.util.Map;

import market.TickFactory;

import org.json.JSONObject;

/**
 * The live quotes of the tickers the service streams. While the service is connected it reads,
 * each second, the quote of each streamed ticker (the broker's quotes call) and hands the ticker
 * its bid and ask with their sizes (also as its book's one level), its last price, the day's volume so far and the time; a change
 * of price or volume is recorded as a trade.
 */
class LiveFeed implements Runnable {
	static final long INTERVAL = 1000;

	final TordaRiaService service;
	private final Map<LiveTicker, double[]> last = new HashMap<>();

	LiveFeed(TordaRiaService service) { this.service = service; }

	@Override
	public void run() {
		while (service.connected) {
			for (LiveTicker t : service.getSubscribedTickers()) {
				try {
					update(t);
				}
				catch (Exception ex) {
					Util.log.warning("TordaRia live feed: " + t.getSymbol(service.getServiceType()) + ": " + Util.getMessage(ex));
				}
			}
			try {
				Thread.sleep(INTERVAL);
			}
			catch (InterruptedException ex) {
				return;
			}
		}
		last.clear();
	}

	void update(LiveTicker t) {
		String id = service.getInstrumentId(t.getSymbol(service.getServiceType()));
		if (Util.isEmpty(id)) return;
		long now = service.getCurrentTime();
		String json = HttpUtil.getWithDefaultTimeout(service.getBaseUrl() + "quotes?instrumentID=" + id, service.buildHeaders(), null);
		if (Util.isEmpty(json)) return;
		JSONObject q = new JSONObject(json);
		t.update(TickType.BID_PRICE, q.getDouble("bid"));
		t.update(TickType.ASK_PRICE, q.getDouble("ask"));
		t.update(TickType.BID_SIZE, q.getDouble("bidSize"));
		t.update(TickType.ASK_SIZE, q.getDouble("askSize"));
		// The broker sends no depth: its quote is the book's one level on each side.
		DepthBook book = t.getDepthBook();
		synchronized (book) {
			book.clear();
			book.updateBid(t.getBidPrice(), t.getBidSize());
			book.updateAsk(t.getAskPrice(), t.getAskSize());
		}
		t.notifyDepthListeners();
		float price = (float) q.getDouble("last");
		double volume = q.getDouble("volume");
		double[] prev = last.put(t, new double[] { price, volume });
		if (prev != null && prev[0] == price && prev[1] == volume) return;
		t.update(TickType.LAST_PRICE, price);
		t.update(TickType.VOLUME, volume);
		t.update(TickType.LAST_TIMESTAMP, (double) now);
		if (prev != null) {
			double size = volume >= prev[1] ? volume - prev[1] : volume;
			t.update(TickType.LAST_SIZE, size);
			t.recordTick(TickFactory.create(price, (float) size, t.getBidPrice(), t.getAskPrice(), now));
		}
		t.updateChange();
	}
}

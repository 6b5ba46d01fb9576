package tordaria;

import com.melsanex.common.Util;
import com.melsanex.common.util.HttpUtil;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.service.TickType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import market.TickFactory;

/**
 * The live quotes of the tickers the service streams. While the service is connected it reads,
 * each second, the current minute bar of each streamed ticker (the broker's bars call, 1-minute
 * compression, from the start of the last minute) and hands the ticker its last price, the day's
 * volume so far in the minute and the time; a change of price or volume is recorded as a trade.
 */
class LiveFeed implements Runnable {
	static final long INTERVAL = 1000;

	final TordaRiaService service;
	private final Map<LiveTicker, float[]> last = new HashMap<>();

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
		long minute = now - now % 60000;
		String url = service.getBaseUrl() + "bars?instrumentID=" + id + "&compression=1&dateStart=" + TordaRiaService.formatTime(minute)
			+ "&dateEnd=" + TordaRiaService.formatTime(now);
		String json = HttpUtil.getWithDefaultTimeout(url, service.buildHeaders(), null);
		if (Util.isEmpty(json)) return;
		List<String> rows = Util.tokenize(new org.json.JSONObject(json).str("data"), '|');
		if (Util.isEmpty(rows)) return;
		List<String> v = Util.tokenize(rows.get(rows.size() - 1), ',');
		float price = Util.toFloat(v.get(4));
		float volume = Util.toFloat(v.get(5));
		float[] prev = last.put(t, new float[] { price, volume });
		if (prev != null && prev[0] == price && prev[1] == volume) return;
		t.update(TickType.LAST_PRICE, price);
		t.update(TickType.LAST_TIMESTAMP, (double) now);
		if (prev != null) {
			float size = volume >= prev[1] ? volume - prev[1] : volume;
			t.update(TickType.LAST_SIZE, size);
			t.recordTick(TickFactory.create(price, size, t.getBidPrice(), t.getAskPrice(), now));
		}
		t.updateChange();
	}
}

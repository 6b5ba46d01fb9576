package com.melsanex.platform.service.srvc;

import app.tda.TDAConfig;
import app.tda.TDAService;
import app.tda.TdaService;
import app.tda.TdaServiceInfo;

import coinbase.CBDelegate;
import coinbase.CoinbaseAdvancedService;
import coinbase.CoinbaseProService;
import coinbase.CoinbaseService;

import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.service.ConnectionInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.json.JSONObject;

/**
 * The connections the login offers, in the order registered. A service joins the login with one
 * line in the static block below: its settings and how to make the service. The stored settings
 * of each connection are kept in the workspace file connections.json, by service type.
 */
public class ServiceRegistry
{
  private static final Map<ServiceType, ConnectionService> connections = new java.util.LinkedHashMap<>();

  static
  {
    register(new CoinbaseProService(), CoinbaseService::new);
    register(new CoinbaseAdvancedService(), CBDelegate::new);
    register(new app.fix.ServiceDescriptor(), app.fix.MBTradingService::new);
    register(new TDAConfig(), TDAService::new);
    register(new TdaServiceInfo(), TdaService::new);
    register(new app.history.ServiceDescriptor(), app.history.ESignalService::new);
    register(new tickers.DxFeedSettings(), tickers.DxFeedService::new);
    register(new evveren.ServiceDescriptor(), evveren.EvveRenService::new);
    register(new fenlabex.ServiceDescriptor(), fenlabex.FenlaBexService::new);
    register(new app.t4.ServiceDescriptor(), () -> new DelegateService(new app.t4.ServiceDescriptor(), new app.t4.T4TradingDelegate()));
    register(new zalvadex.ZalvadexConfig(), zalvadex.ZalvadexService::new);
    register(new tordaria.ConnectionSettings(), tordaria.TordaRiaService::new);
    register(new oec.OECSocketFactory(), oec.OECService::new);
  }

  /** Offers a connection of the service in the login. */
  public static synchronized void register(ServiceSettings settings, Supplier<? extends BaseService> factory)
  {
    connections.put(settings.getType(), new ConnectionService(settings, factory));
  }

  /** The connections, with their stored settings read from the workspace. */
  public static synchronized List<ConnectionService> getConnections()
  {
    load();
    return new ArrayList<>(connections.values());
  }

  public static synchronized ConnectionService get(ServiceType type)
  {
    load();
    return connections.get(type);
  }

  private static boolean loaded;

  private static void load()
  {
    if (loaded || Workspace.getCurrent() == null) return;
    loaded = true;
    File f = Workspace.findFile("connections");
    if (f == null) return;
    JSONObject json = new JSONObject(Util.readFile(f));
    for (ConnectionService c : connections.values())
      if (json.has(c.getServiceType().name())) c.setConnectionInfo(ConnectionInfo.fromJSON(json.obj(c.getServiceType().name())));
  }

  /** Writes the stored settings of the connections to the workspace. */
  public static synchronized void save()
  {
    if (Workspace.getCurrent() == null) return;
    JSONObject json = new JSONObject();
    for (ConnectionService c : connections.values()) json.put(c.getServiceType().name(), c.getConnectionInfo().toJSON());
    Util.writeFile(new File(Workspace.findDir("connections"), "connections.json"), json.toString());
  }
}

// Stand-in for the BungeeCord proxy, which no registry serves: it loads the plug-ins in plugins/
// through the API's own PluginManager, then takes console lines from standard input.
package net.md_5.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.command.ConsoleCommandSender;
import net.md_5.bungee.connection.InitialHandler;

public class BungeeCord extends ProxyServer {
	private final Logger logger = Logger.getLogger("BungeeCord");
	private final PluginManager pluginManager = new PluginManager(this);
	// Every setting answers false, 0 or null.
	private final ProxyConfig config = (ProxyConfig) Proxy.newProxyInstance(ProxyConfig.class.getClassLoader(), new Class<?>[] {ProxyConfig.class},
			(proxy, method, args) -> method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null);

	public static BungeeCord getInstance() {
		return (BungeeCord) ProxyServer.getInstance();
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
		BungeeCord bungee = new BungeeCord();
		ProxyServer.setInstance(bungee);
		bungee.pluginManager.detectPlugins(bungee.getPluginsFolder());
		bungee.pluginManager.loadPlugins();
		bungee.pluginManager.enablePlugins();
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		for(String line; (line = console.readLine()) != null;) {
			if(line.startsWith("login ")) {
				// A player connecting from the address given.
				InitialHandler connection = new InitialHandler(new InetSocketAddress(InetAddress.getByName(line.substring(6).trim()), 25565));
				bungee.pluginManager.callEvent(new PreLoginEvent(connection, (event, error) -> System.out.println(
						connection.getDisconnectReason() == null ? "Login let in" : "Login refused: " + connection.getDisconnectReason())));
			} else if(!bungee.pluginManager.dispatchCommand(ConsoleCommandSender.getInstance(), line)) {
				System.out.println("Command not found");
			}
		}
	}

	@Override public String getName() { return "BungeeCord"; }
	@Override public String getVersion() { return "stand-in"; }
	/**
	 * Gives the key back unchanged in this stub, whereas BungeeCord looks the message up in its
	 * translation bundle.
	 */
	@Override public String getTranslation(String name, Object... args) { return name; }
	@Override public Logger getLogger() { return logger; }
	/**
	 * Always empty here, whereas BungeeCord returns the players currently connected.
	 */
	@Override public Collection<ProxiedPlayer> getPlayers() { return Collections.emptyList(); }
	@Override public ProxiedPlayer getPlayer(String name) { return null; }
	@Override public ProxiedPlayer getPlayer(UUID uuid) { return null; }
	@Override public Map<String, ServerInfo> getServers() { return Collections.emptyMap(); }
	@Override public ServerInfo getServerInfo(String name) { return null; }
	@Override public PluginManager getPluginManager() { return pluginManager; }
	@Override public ConfigurationAdapter getConfigurationAdapter() { return null; }
	@Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { }
	@Override public ReconnectHandler getReconnectHandler() { return null; }
	@Override public void setReconnectHandler(ReconnectHandler handler) { }
	/**
	 * Exits at once in this stub, whereas BungeeCord first closes its listeners and disables its
	 * plug-ins before exiting.
	 */
	@Override public void stop() { System.exit(0); }
	@Override public void stop(String reason) { System.exit(0); }
	@Override public void registerChannel(String channel) { }
	@Override public void unregisterChannel(String channel) { }
	@Override public Collection<String> getChannels() { return Collections.emptyList(); }
	@Override public String getGameVersion() { return ""; }
	@Override public int getProtocolVersion() { return 0; }
	@Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { return null; }
	@Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { return null; }
	@Override public CommandSender getConsole() { return ConsoleCommandSender.getInstance(); }
	@Override public File getPluginsFolder() { return new File("plugins"); }
	/**
	 * Null in this stub, unlike BungeeCord, which returns its task scheduler.
	 */
	@Override public TaskScheduler getScheduler() { return null; }
	@Override public int getOnlineCount() { return 0; }
	@Override public void broadcast(String message) { }
	@Override public void broadcast(BaseComponent... message) { }
	@Override public void broadcast(BaseComponent message) { }
	@Override public Collection<String> getDisabledCommands() { return Collections.emptyList(); }
	@Override public ProxyConfig getConfig() { return config; }
	@Override public Collection<ProxiedPlayer> matchPlayer(String name) { return Collections.emptyList(); }
	@Override public Title createTitle() { return null; }
	@Override public Unsafe unsafe() { return null; }
}

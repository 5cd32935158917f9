/*
 * Blocks proxy logins by country. On enable it copies a bundled GeoIP database and YAML config
 * into the plugin's data folder if they are absent, opens both, and caches the blocked-country
 * codes and the whitelisted IP strings in static fields. Each pre-login event looks up the
 * client's address and disconnects the client with the configured message when its ISO code is
 * listed and its address is not whitelisted. The console command shares and replaces these static
 * fields.
 */
package me.gardenex;

import com.maxmind.geoip2.DatabaseReader;
import com.maxmind.geoip2.exception.GeoIp2Exception;
import com.maxmind.geoip2.model.CountryResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import net.md_5.bungee.event.EventHandler;

public class CountryBlocker extends Plugin implements Listener {
	/**
	 * Stays null if the database can't be opened; the login handler then lets every connection
	 * through.
	 */
	public static DatabaseReader geoip = null;
	public static Plugin instance;
	/**
	 * Matched by exact string against the ISO code the database returns, so entries must use the
	 * same case, e.g. "CN".
	 */
	public static List<String> list = new ArrayList<>();
	public static List<String> iplist = new ArrayList<>();
	public static Configuration c;
	public static File config;
	
	@Override
	public void onEnable() {
		instance = this;
		// Both registrations happen before the database and config load, so the handler's null
		// checks cover logins that arrive in between.
		getProxy().getPluginManager().registerCommand(instance, new CountryCommand());
		getProxy().getPluginManager().registerListener(instance, this);
		File folder = new File(CountryBlocker.instance.getDataFolder().getAbsolutePath());
		folder.mkdir();
		File database = new File(CountryBlocker.instance.getDataFolder().getAbsolutePath() + "/GeoIP.mmdb");
		if(!database.exists()) {
			this.getLogger().info("Database cannot be found ! Creating it !");
			InputStream link = this.getClass().getResourceAsStream("/GeoIP.mmdb");
		  try  {
		    Files.copy(link, database.getAbsoluteFile().toPath());
		    } catch (IOException e) {
		    	e.printStackTrace();
		    	// Returning here leaves the config null as well, which turns blocking off for the
		    	// whole session.
		    	return;
		    }
		}
		try {
			// If this fails the config still loads, so the command keeps working while blocking
			// stays off.
			geoip = (new DatabaseReader.Builder(database)).build();
		} catch (IOException e) {
			e.printStackTrace();
		} 

		config = new File(CountryBlocker.instance.getDataFolder().getAbsolutePath() + "/config.yml");
		if(!config.exists()) {
			InputStream link = this.getClass().getResourceAsStream("/config.yml");
			try {
				Files.copy(link, config.getAbsoluteFile().toPath());
			} catch (IOException e) {
			    e.printStackTrace();
			    return;
			}
		}
		try {
			c = ConfigurationProvider.getProvider(YamlConfiguration.class).load(config);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		BungeeCord.getInstance().getLogger().info("Configuration loaded");
		// These cached copies are what the handler reads; the command replaces them after a reload
		// or a saved edit.
		list = c.getStringList("listcountries");
		iplist = c.getStringList("ipwhitelist");
	}

	@EventHandler
	public void onPlayerPreConnect(PreLoginEvent e) {
		if(c != null && geoip != null && c.getBoolean("enable") == true) {
		try {
			InetAddress address = e.getConnection().getAddress().getAddress();
			CountryResponse response = geoip.country(address);
			String country = response.getCountry().getIsoCode();
			if(list.contains(country)) {
				// whitelisted client IPs may join from a blocked country
				if(iplist.contains(address.getHostAddress())) {
					if(c.getBoolean("logger") == true) {
						getProxy().getLogger().info("IP " + e.getConnection().getAddress() + " has been whitelisted and is from " + country);
					}
				} 
				else {
					e.getConnection().disconnect(c.getString("msgblock"));
					if(c.getBoolean("logger") == true) {
						getProxy().getLogger().info("IP " + e.getConnection().getAddress() + " tried to connect from " + country);
					}
				}
			}
		}
		catch(IOException ex) {
			// A lookup I/O failure only logs; the client is not disconnected.
			getProxy().getLogger().info("IP null cannot be shown, unreacheable client.");
		}
		catch(GeoIp2Exception er) {
				// Lookup failures, such as an address missing from the database, land here and the
				// client is let in; only a loopback client is logged.
				if(e.getConnection().getAddress().getHostString().equalsIgnoreCase("127.0.0.1")) {
				BungeeCord.getInstance().getLogger().info("player " + e.getConnection().getAddress() + " is localhost !");
				}
		}
		}
	}	
}

/*
 * Handles the console-only "country" command, which reloads the YAML config, lists blocked
 * countries or whitelisted IPs, and adds or removes entries. Each edit takes a fresh list from the
 * shared config, changes it, writes it back into the config and saves the file. Only after a
 * successful save does it replace the static list that the login handler reads. Other senders get
 * no reply and nothing changes. The add and remove paths read CountryBlocker's config, so they
 * need onEnable to have loaded it.
 */
package me.gardenex;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.command.ConsoleCommandSender;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class CountryCommand extends Command {

	public CountryCommand() {
		super("country");
	}

	@Override
	public void execute(CommandSender cs, String[] args) {	  
		if(cs instanceof ConsoleCommandSender){	
			if(args.length > 0) {
				if(args[0].equalsIgnoreCase("reload")) {
						try {
							// Reloads from the file path onEnable set; on failure the old config
							// and both lists stay in place.
							CountryBlocker.c = ConfigurationProvider.getProvider(YamlConfiguration.class).load(CountryBlocker.config);
							CountryBlocker.list = CountryBlocker.c.getStringList("listcountries");
							CountryBlocker.iplist = CountryBlocker.c.getStringList("ipwhitelist");
							cs.sendMessage("Configuration reloaded");
						} catch (IOException e) {
							e.printStackTrace();
						}
				}
				else if(args[0].equalsIgnoreCase("list")) {
					cs.sendMessage("Those countries are blacklisted : ");
					// Prints the cached list, so edits made to the file by hand show only after a
					// reload.
					for(Iterator<String> i = CountryBlocker.list.iterator(); i.hasNext();) {
						cs.sendMessage(i.next());
					}
				} 
				else if(args[0].equalsIgnoreCase("add")) {
					// This only checks that the code is two characters long; "xx" passes and is
					// stored as "XX".
					if(args.length > 1 && args[1].length() == 2) {
						// Edits a list read from the config rather than the cached one, so the
						// cache changes only once the save succeeds.
						List<String> strings = CountryBlocker.c.getStringList("listcountries");
							if(strings.contains(args[1].toUpperCase())) {
								cs.sendMessage("This country is already in the list !");
								return;
							} else {
								strings.add(args[1].toUpperCase());
								CountryBlocker.c.set("listcountries", strings);
									try {
										ConfigurationProvider.getProvider(YamlConfiguration.class).save(CountryBlocker.c, CountryBlocker.config);
										CountryBlocker.list = CountryBlocker.c.getStringList("listcountries");
										cs.sendMessage("Country added " + args[1]);
									} catch (IOException e) {
										e.printStackTrace();
										// Puts the previous cached list back into the in-memory
										// config, so the unsaved edit doesn't linger there for a
										// later save.
										CountryBlocker.c.set("listcountries", CountryBlocker.list);
									}
								}
					} else {
						cs.sendMessage("Unknown country !");
					}
				} 
				else if(args[0].equalsIgnoreCase("remove")) {
					if(args.length > 1 && args[1].length() == 2) {
						List<String> strings = CountryBlocker.c.getStringList("listcountries");
							if(!strings.contains(args[1].toUpperCase())) {
								cs.sendMessage("This country is not in your list !");
								return;
							} else {
								// With a String argument this is remove(Object), which drops the
								// first matching entry and not an index.
								strings.remove(args[1].toUpperCase());
								CountryBlocker.c.set("listcountries", strings);
									try {
										ConfigurationProvider.getProvider(YamlConfiguration.class).save(CountryBlocker.c, CountryBlocker.config);
										CountryBlocker.list = CountryBlocker.c.getStringList("listcountries");
										cs.sendMessage("Country removed " + args[1]);
									} catch (IOException e) {
										e.printStackTrace();
										CountryBlocker.c.set("listcountries", CountryBlocker.list);
									}
								}
					} else {
						cs.sendMessage("Unknown country !");
					}
				} 
				else if(args[0].equalsIgnoreCase("ip")) {
					// A bare "ip" prints the whitelist; the add and remove forms need a third
					// argument holding the address.
					if(args.length <= 1) {
						cs.sendMessage("Those IPs are whitelisted : ");
						for(Iterator<String> i = CountryBlocker.iplist.iterator(); i.hasNext();) {
							cs.sendMessage(i.next());
						}
						return;
					} else if (args.length > 2 && args[1].equalsIgnoreCase("add")) {
							if(args[2].length() > 6 && args[2].length() < 17) {
								List<String> strings = CountryBlocker.c.getStringList("ipwhitelist");
									// Upper-casing leaves digits and dots unchanged, so IPv4
									// entries still match the handler's getHostAddress text.
									if(strings.contains(args[2].toUpperCase())) {
										cs.sendMessage("This IP is already in the list !");
										return;
									} else {
										strings.add(args[2].toUpperCase());
										CountryBlocker.c.set("ipwhitelist", strings);
											try {
												ConfigurationProvider.getProvider(YamlConfiguration.class).save(CountryBlocker.c, CountryBlocker.config);
												CountryBlocker.iplist = CountryBlocker.c.getStringList("ipwhitelist");
												cs.sendMessage("IP added " + args[2]);
											} catch (IOException e) {
												e.printStackTrace();
												CountryBlocker.c.set("ipwhitelist", CountryBlocker.iplist);
											}
										}
							} else {
								// This warning goes to the proxy log, not to the sender.
								CountryBlocker.instance.getLogger().warning("The IP you set may be incorrect");
							}
					} else if (args.length > 2 && args[1].equalsIgnoreCase("remove")) {
							if(args[2].length() > 6 && args[2].length() < 17) {
								List<String> strings = CountryBlocker.c.getStringList("ipwhitelist");
									if(!strings.contains(args[2].toUpperCase())) {
										cs.sendMessage("This IP is not in your list !");
										return;
									} else {
										strings.remove(args[2].toUpperCase());
										CountryBlocker.c.set("ipwhitelist", strings);
											try {
												ConfigurationProvider.getProvider(YamlConfiguration.class).save(CountryBlocker.c, CountryBlocker.config);
												CountryBlocker.iplist = CountryBlocker.c.getStringList("ipwhitelist");
												cs.sendMessage("IP removed " + args[2]);
											} catch (IOException e) {
												e.printStackTrace();
												CountryBlocker.c.set("ipwhitelist", CountryBlocker.iplist);
											}
										}
							} else {
								CountryBlocker.instance.getLogger().warning("The IP you set may be incorrect");
							}
					}else {
						// Reached for any other subcommand, or for add or remove given without an
						// address.
						cs.sendMessage("You can use ADD or REMOVE and then the IP");
					}
				}
		}
		}
	}
}

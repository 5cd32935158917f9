// Stand-in for the BungeeCord proxy's console sender (the proxy is served by no registry): it
// prints every message to standard output.
package net.md_5.bungee.command;

import java.util.Collection;
import java.util.Collections;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

public class ConsoleCommandSender implements CommandSender {
	private static final ConsoleCommandSender instance = new ConsoleCommandSender();

	public static ConsoleCommandSender getInstance() {
		return instance;
	}

	@Override public String getName() { return "CONSOLE"; }
	/**
	 * Prints to standard output here, whereas BungeeCord's console sender logs the message through
	 * the proxy's logger.
	 */
	@Override public void sendMessage(String message) { System.out.println(message); }
	@Override public void sendMessages(String... messages) { for(String message : messages) sendMessage(message); }
	@Override public void sendMessage(BaseComponent... message) { sendMessage(TextComponent.toLegacyText(message)); }
	@Override public void sendMessage(BaseComponent message) { sendMessage(message.toLegacyText()); }
	@Override public Collection<String> getGroups() { return Collections.emptySet(); }
	@Override public void addGroups(String... groups) { }
	@Override public void removeGroups(String... groups) { }
	@Override public boolean hasPermission(String permission) { return true; }
	@Override public void setPermission(String permission, boolean value) { }
	@Override public Collection<String> getPermissions() { return Collections.emptySet(); }
}

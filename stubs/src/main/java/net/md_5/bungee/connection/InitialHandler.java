// Stand-in for the BungeeCord proxy's connection of a player logging in (the proxy is served by no
// registry): it holds the address and records the reason it is disconnected with.
package net.md_5.bungee.connection;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.connection.PendingConnection;

public class InitialHandler implements PendingConnection {
	private final InetSocketAddress address;
	private String disconnectReason;

	public InitialHandler(InetSocketAddress address) {
		this.address = address;
	}

	public String getDisconnectReason() {
		return disconnectReason;
	}

	@Override public InetSocketAddress getAddress() { return address; }
	@Override public SocketAddress getSocketAddress() { return address; }
	/**
	 * Only records the reason in this stub, whereas BungeeCord's handler sends it to the client
	 * and closes the channel.
	 */
	@Override public void disconnect(String reason) { disconnectReason = reason; }
	@Override public void disconnect(BaseComponent... reason) { disconnect(TextComponent.toLegacyText(reason)); }
	@Override public void disconnect(BaseComponent reason) { disconnect(reason.toLegacyText()); }
	/**
	 * True until a reason is recorded here, whereas BungeeCord checks whether the channel is still
	 * open.
	 */
	@Override public boolean isConnected() { return disconnectReason == null; }
	@Override public Unsafe unsafe() { return null; }
	@Override public String getName() { return null; }
	@Override public int getVersion() { return 0; }
	@Override public InetSocketAddress getVirtualHost() { return null; }
	@Override public ListenerInfo getListener() { return null; }
	@Override public String getUUID() { return null; }
	@Override public UUID getUniqueId() { return null; }
	@Override public void setUniqueId(UUID uuid) { }
	@Override public boolean isOnlineMode() { return false; }
	@Override public void setOnlineMode(boolean onlineMode) { }
	@Override public boolean isLegacy() { return false; }
	@Override public boolean isTransferred() { return false; }
	@Override public CompletableFuture<byte[]> retrieveCookie(String cookie) { return null; }
	@Override public CompletableFuture<byte[]> sendData(String channel, byte[] data) { return null; }
}

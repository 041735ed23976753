/*
 * Keeps one socket.io connection to a hub server, sends player requests to it and passes the hub's
 * replies to a HubClientInterface. The constructor builds the socket, registers every event
 * handler and then connects. Each connect sends a login with the listener's member ID and this
 * server's IP and port, and the hub's login_response sets the server index. The fields id and
 * connected are written from socket event callbacks, and cleared on disconnect or by Close.
 * Request methods send a player name or UUID together with the player's IP literal.
 */
package com.bravarix.commandad;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class HubClient {
	/**
	 * Null until login_response arrives, and set back to null on disconnect or Close.
	 */
	Integer id = null;
	HubClientInterface listener = null;
	public static String HUBServerAddress = "http://hub.example:8080";
	/**
	 * Set by the connect and disconnect handlers rather than read from the socket, so it can lag
	 * behind the socket's own state.
	 */
	private boolean connected;
	private Socket pSocket;

	public Socket GetSocket() {
		return pSocket;
	}

	public HubClient(HubClientInterface listener) {
		this.listener = listener;
		try {
			IO.Options opts = new IO.Options();
			// Each client gets its own connection manager rather than sharing one cached for the
			// same address.
			opts.forceNew = true;
			pSocket = IO.socket(HUBServerAddress, opts);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

		
		
		// Handlers are registered before Connect() runs below, so early events are not missed.
		GetSocket().on(Socket.EVENT_CONNECT, new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				System.out.println("Connected to the HUB");
				// Sent on every connect, reconnects included; the hub answers with login_response.
				GetSocket().emit("login", listener.GetMemberID(), Bukkit.getIp(),
						Bukkit.getPort());
				connected = true;
			}
		});
		GetSocket().on("login_response", new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				// Holds the hub-assigned index until the next disconnect clears it.
				id = (Integer) args[0];
				if (listener!=null) {
					listener.OnServerId(id);
				}
				System.out.println("Received index " + id + " from HUB");
			}
		});
		GetSocket().on("complete_response", new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				String pid = (String) args[0];
				if (listener!=null) {
					listener.VideoComplete(pid);
				}
			}
		});
		GetSocket().on("aderror_response", new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				String pid = (String) args[0];
				if (listener!=null) {
					listener.VideoError(pid);
				}
			}
		});
		GetSocket().on("bannercomplete_response", new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				String pid = (String) args[0];
				if (listener!=null) {
					listener.BannerComplete(pid);
				}
			}
		});
		GetSocket().on("bannererror_response", new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				String pid = (String) args[0];
				if (listener!=null) {
					listener.BannerError(pid);
				}
			}
		});
		GetSocket().on("link_response", new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				String pid = (String) args[0];
				String url = (String) args[1];
				String message = (String) args[2];
				if (listener!=null) {
					listener.LinkReceived(pid, url, message);
				}
			}
		});
		GetSocket().on("geoip_response", new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				if (listener!=null) {
					listener.GeoIPReceived((String) args[0], (String) args[1]);
				}
			}
		});
		GetSocket().on("logo_response", new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				if (listener!=null) {
					listener.LogoReceived((String) args[0], (String) args[1], (String) args[2]);
				}
			}
		});
		GetSocket().on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				id = null;
				System.out.println("Disconnected from the HUB");
				connected = false;
			}
		});
		GetSocket().on(Socket.EVENT_ERROR, new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				// The first argument of an error event is cast to Exception, and only its message
				// is logged.
				Exception err = (Exception) args[0];
				System.out.println("An error has occured with socket.io: "
						+ err.getMessage());
			}
		});
		Connect();
	}

	public void SendImpression(Player player) {
		String ip = player.getAddress().getAddress().toString();
		GetSocket().emit("mcpainting_impression", player.getName(),
				ip.substring(ip.indexOf("/") + 1));
	}

	public void GetLink(Player player) {
		String ip = player.getAddress().getAddress().toString();
		GetSocket().emit("link", player.getName(),
				ip.substring(ip.indexOf("/") + 1));
	}

	/**
	 * Unlike impressions and links, geoip keys the player by UUID, so the reply's first argument
	 * is that UUID string.
	 */
	public void GeoIP(Player player) {
		String ip = player.getAddress().getAddress().toString();
		GetSocket().emit("geoip", player.getUniqueId().toString(),
				ip.substring(ip.indexOf("/") + 1));
	}

	/**
	 * Takes no player; the hub's logo_response reaches LogoReceived.
	 */
	public void GetLogo() {
		GetSocket().emit("logo");
	}

	public void Close() {
		System.out.println("Closing connection");
		// All listeners are removed first, so the disconnect handler does not run; id and
		// connected are cleared here.
		GetSocket().off();
		GetSocket().close();
		id = null;
		connected = false;
	}

	public void Connect() {
		System.out.println("Connecting to HUB");
		// Skips connect() when the socket is already connected, so calling Connect twice does not
		// open a second connection.
		if (!GetSocket().connected()) {
			GetSocket().connect();
		}
	}

	public boolean isConnected() {
		return connected;
	}

}

/*
 * Stand-in for the phone app. It plays the device side of the connection so the desktop program can be
 * tried on one machine: it listens on port two and prints every line the desktop pushes to it, and it
 * connects to port one for each message named on its command line and prints the reply.
 *
 * It reports Android, a version code, a device name and a resolution, and no purchases: pro is false and
 * every upgrade (1, 101, 201, 501, 601) is false. Nothing on the command line changes that.
 *
 * Run: java stubs/StandInPhone.java [options] message...
 *   options: --host 127.0.0.1  --port1 12136  --port2 12137  --name StandInPhone  --token code
 *            --appcode 200  --wait seconds-to-listen-after-the-last-message (default 3)
 *   messages: pingtp | ping | page | page:<pageId> | btn:x,y | btnd:x,y | btnu:x,y | img:<name>[:x,y]
 *             | sli:<connectorId>=<0-100> | empty | sleep:<ms>
 */

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class StandInPhone {

	static String host = "127.0.0.1";
	static int portOne = 12136;
	static int portTwo = 12137;
	static String deviceName = "StandInPhone";
	static String token = "standin";
	static String appcode = "200";
	static int waitSeconds = 3;

	public static void main(String[] args) throws Exception {
		java.util.List<String> messages = new java.util.ArrayList<>();
		for (int i = 0; i < args.length; i++) {
			switch (args[i]) {
				case "--host": host = args[++i]; break;
				case "--port1": portOne = Integer.parseInt(args[++i]); break;
				case "--port2": portTwo = Integer.parseInt(args[++i]); break;
				case "--name": deviceName = args[++i]; break;
				case "--token": token = args[++i]; break;
				case "--appcode": appcode = args[++i]; break;
				case "--wait": waitSeconds = Integer.parseInt(args[++i]); break;
				default: messages.add(args[i]);
			}
		}

		ServerSocket listener = new ServerSocket(portTwo, 50, InetAddress.getByName(host));
		Thread listenThread = new Thread(() -> listen(listener));
		listenThread.setDaemon(true);
		listenThread.start();

		for (String message : messages) {
			if (message.startsWith("sleep:")) {
				Thread.sleep(Long.parseLong(message.substring(6)));
				continue;
			}
			String line = toLine(message);
			System.out.println("SEND " + line);
			System.out.println("REPLY " + send(line));
		}
		Thread.sleep(waitSeconds * 1000L);
		listener.close();
	}

	/** Prints each line pushed to port two with its kind (the text before the first "="). */
	static void listen(ServerSocket listener) {
		while (!listener.isClosed()) {
			try (Socket socket = listener.accept();
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while ((line = in.readLine()) != null) {
					int eq = line.indexOf('=');
					String kind = eq > 0 && eq < 6 ? line.substring(0, eq) : "other";
					System.out.println("PUSH " + kind + " " + line);
				}
			} catch (Exception e) {
				if (!listener.isClosed()) {
					System.out.println("LISTEN ERROR " + e.getMessage());
				}
			}
		}
	}

	static String send(String line) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(host, portOne), 3000);
			socket.setSoTimeout(5000);
			PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			out.println(line);
			String reply = in.readLine();
			return reply == null ? "(none)" : reply;
		} catch (Exception e) {
			return "(error: " + e.getMessage() + ")";
		}
	}

	static String toLine(String message) {
		String[] parts = message.split(":", 3);
		String kind = parts[0].toLowerCase();
		switch (kind) {
			case "pingtp":
				return "pingtp";
			case "ping":
				return json("pingtp", "{}");
			case "page":
				return json("PAGE", parts.length > 1 ? "{\"pageId\":" + quote(parts[1]) + "}" : "{}");
			case "btn":
			case "btnd":
			case "btnu":
				return json(kind.toUpperCase(), xy(parts[1]));
			case "img": {
				String data = parts.length > 2 ? xy(parts[2]) : "{}";
				return json("IMG", data.replaceFirst("\\{", "{\"imageName\":" + quote(parts[1]) + (data.equals("{}") ? "" : ",")));
			}
			case "sli": {
				String[] kv = parts[1].split("=", 2);
				return json("SLI", "{\"connectorId\":" + quote(kv[0]) + ",\"value\":" + Integer.parseInt(kv[1]) + "}");
			}
			case "empty":
				return json("EMPTY", "{}");
			default:
				throw new IllegalArgumentException("Unknown message: " + message);
		}
	}

	static String xy(String text) {
		String[] xy = text.split(",");
		return "{\"x\":" + Integer.parseInt(xy[0].trim()) + ",\"y\":" + Integer.parseInt(xy[1].trim()) + "}";
	}

	static String json(String type, String data) {
		return "{\"type\":" + quote(type) + ",\"data\":" + data + ",\"deviceName\":" + quote(deviceName)
				+ ",\"accessToken\":" + quote(token) + ",\"os\":\"android\",\"appcode\":" + quote(appcode)
				+ ",\"pageResetCode\":0,\"resolutionX\":1080,\"resolutionY\":1920,\"pro\":false"
				+ ",\"upgrades\":{\"1\":false,\"101\":false,\"201\":false,\"501\":false,\"601\":false}}";
	}

	static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}

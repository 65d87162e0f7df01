package app.core.objects;

/**
 * One network address of this computer, as offered in the address chooser.
 */
public class NetworkObject {

	private final String name;
	private final String ip;

	public NetworkObject(String name, String ip) {
		this.name = name;
		this.ip = ip;
	}

	public String getIp() {
		return ip;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return ip + " (" + name + ")";
	}
}

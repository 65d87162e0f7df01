package app.core.objects;

import app.core.logging.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message the device sends to the desktop, one JSON object on one line.
 * <p>
 * JSON keys:
 * <ul>
 * <li>"type": the message type (PAGE, BTN, BTNU, BTND, IMG, SLI, EMPTY, ...), String</li>
 * <li>"data": the type's data, object (for example {"x": 1, "y": 2} or {"pageId": "..."})</li>
 * <li>"deviceName": the device's name, String</li>
 * <li>"accessToken": the code of the device used for secured connections, String</li>
 * <li>"pageResetCode": int</li>
 * <li>"os": the device's OS ("android" or "ios"); without it the device information is not used</li>
 * <li>"appcode": the version code of the app on the device, number or numeric String</li>
 * <li>"resolutionX", "resolutionY": the size of the device's button field, int</li>
 * <li>"pro": whether the Pro upgrade is purchased, boolean</li>
 * <li>"upgrades": object from upgrade id to purchase state, for example {"1": false, "601": true}</li>
 * </ul>
 * Missing keys read as empty values: "" for strings, an empty object for data, 0 for numbers,
 * false for flags, null for os.
 */
public class Message {

	private String type = "";
	private JSONObject data = new JSONObject();
	private String deviceName = "";
	private String accessToken = "";
	private int pageResetCode = 0;
	private String os = null;
	private String appcode = "0";
	private int resolutionX = 0;
	private int resolutionY = 0;
	private boolean upgradePro = false;
	private Map<Integer, Boolean> upgradeInfoMap = new HashMap<>();

	/**
	 * Reads a message from its JSON text. Text that is not a JSON object gives a message with
	 * empty values.
	 */
	public static Message fromJsonString(String jsonString) {
		Message message = new Message();
		JSONObject json;
		try {
			// A null text also ends here, through the NullPointerException branch. Either way the
			// failure is logged and every field keeps its empty value.
			json = new JSONObject(jsonString);
		} catch (JSONException | NullPointerException e) {
			Logger.get().logError("Connection", "Could not read the message of the device: " + e.getMessage());
			return message;
		}

		message.type = json.optString("type", "");
		JSONObject data = json.optJSONObject("data");
		if (data != null) {
			message.data = data;
		}
		message.deviceName = json.optString("deviceName", "");
		message.accessToken = json.optString("accessToken", "");
		message.pageResetCode = json.optInt("pageResetCode", 0);
		// Checking for JSON null keeps os at null, so callers can still tell that the device gave
		// no OS.
		if (json.has("os") && !json.isNull("os")) {
			message.os = json.optString("os");
		}
		if (json.has("appcode") && !json.isNull("appcode")) {
			// A number or a string is accepted and becomes trimmed text; 57 and " 57 " both give
			// "57".
			message.appcode = String.valueOf(json.get("appcode")).trim();
		}
		message.resolutionX = json.optInt("resolutionX", 0);
		message.resolutionY = json.optInt("resolutionY", 0);
		message.upgradePro = json.optBoolean("pro", false);

		JSONObject upgrades = json.optJSONObject("upgrades");
		if (upgrades != null) {
			for (String key : upgrades.keySet()) {
				try {
					// Keys are trimmed before parsing, so " 601" and "601" both land on 601 and
					// the one read last wins. A value that cannot be read as a boolean gives
					// false.
					message.upgradeInfoMap.put(Integer.parseInt(key.trim()), upgrades.optBoolean(key, false));
				} catch (NumberFormatException e) {
					// An id that is not an integer is skipped, and the other upgrades are still
					// read.
					Logger.get().logError("Connection", "Unknown upgrade id in the message of the device: " + key);
				}
			}
		}
		return message;
	}

	public String getType() {
		return type;
	}

	public JSONObject getData() {
		return data;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public int getPageResetCode() {
		return pageResetCode;
	}

	/**
	 * @return the OS of the device, or null when the message does not tell it
	 */
	public String getOs() {
		return os;
	}

	/**
	 * @return the version code of the app on the device, as text
	 */
	public String getAppcode() {
		return appcode;
	}

	public int getResolutionX() {
		return resolutionX;
	}

	public int getResolutionY() {
		return resolutionY;
	}

	public boolean isUpgradePro() {
		return upgradePro;
	}

	/**
	 * @return the purchase state of each upgrade the message lists, by upgrade id
	 */
	public Map<Integer, Boolean> getUpgradeInfoMap() {
		return upgradeInfoMap;
	}
}

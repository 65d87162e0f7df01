/*
 * Keeps the app's states, connector values and dynamic variables in step with Windows output and
 * input audio devices reported as JSON. The two parse methods rebuild the device lists from a full
 * snapshot. They register per-device volume and mute states, plus a default-device mute state, and
 * hand the resulting group to DynamicVarManager. The update methods then take single changes by
 * device id and write only the matching state or connector. This means the by-id updates find
 * nothing until a parse has filled the lists.
 */
package app.core.audio;

import app.core.dynamicvar.DynamicGroup;
import app.core.dynamicvar.DynamicVar;
import app.core.dynamicvar.DynamicVarManager;
import app.core.states.StateAwarenessManager;
import app.core.states.StateInfo;
import app.core.states.States;
import app.frames.Messages;
import app.utils.PubSub;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WindowsAudioApi {

	/**
	 * Joined to a device name to form the per-device volume connector id. Output and input devices
	 * share this prefix, so an output and an input with the same name write the same connector.
	 */
	public static final String CONNECTOR_ID_SOURCE_VOLUME = "connectorWinSourceVolume";
	/**
	 * Suffixed with "0" for the default output device or "1" for the default input device,
	 * matching the type argument of updateDefaultAudioVolume.
	 */
	public static final String CONNECTOR_ID_DEFAULT_VOLUME = "connectorWinDefaultVolume";
	/**
	 * The state-id prefixes here are joined to a device name, while the two ending in DEF are used
	 * alone for the current default device.
	 */
	public static final String STATE_ID_AUDIO_OUT = "(Windows Audio Source OUT) - ";
	public static final String STATE_ID_AUDIO_IN = "(Windows Audio Source IN) - ";
	public static final String STATE_ID_AUDIO_OUT_MUTE_STATE = "(Windows Audio Source OUT isMuted) - ";
	public static final String STATE_ID_AUDIO_IN_MUTE_STATE = "(Windows Audio Source IN isMuted) - ";
	public static final String STATE_ID_AUDIO_OUT_MUTE_STATE_DEF = "(Windows Audio Current OUT Mute State)";
	public static final String STATE_ID_AUDIO_IN_MUTE_STATE_DEF = "(Windows Audio Current IN Mute State)";

	private static WindowsAudioApi instance;

	/**
	 * Refilled only by parseWindowsAudioSourcesOut, which clears it first. The by-id updaters
	 * search this list before sourcesIn.
	 */
	private ArrayList<WindowsAudioSource> sourcesOut = new ArrayList<>();
	private ArrayList<WindowsAudioSource> sourcesIn = new ArrayList<>();

	/**
	 * Only stored and returned by the accessors below; no method in this class acts on it.
	 */
	private boolean needsToLazyLoadDynamicVars = false;

	private WindowsAudioApi() {
		PubSub.get().register(this);
	}

	public static WindowsAudioApi get() {
		if (instance == null) {
			synchronized (WindowsAudioApi.class) {
				if (instance == null) {
					instance = new WindowsAudioApi();
				}
			}
		}
		return instance;
	}

	/**
	 * Expects a JSON array of objects and skips entries lacking deviceName or deviceId. A device
	 * with no vol key still gets a volume state, which shows 30. A device with no ismuted key gets
	 * no mute states. A string that is not a JSON array makes the org.json constructor throw.
	 */
	public void parseWindowsAudioSourcesOut(String jsonString) {
		DynamicGroup group = new DynamicGroup(Messages.getString("WindowsAudio.cat_windows_audio_source_out"));

		// Cleared first so the list holds only this snapshot. States registered by earlier calls
		// for devices now absent are not removed here.
		sourcesOut.clear();
		JSONArray devices = new JSONArray(jsonString);
		for (int i = 0; i < devices.length(); i++) {
			JSONObject data = devices.getJSONObject(i);
			if (data != null) {
				if (data.has("deviceName") && data.has("deviceId")) {

					String id = data.getString("deviceId");
					String name = data.getString("deviceName");
					final WindowsAudioSource source = new WindowsAudioSource(id, name);
					sourcesOut.add(source);

					int defValue = 30;

					// Update the windows audio volume connectors
					if (data.has("vol")) {
						// vol arrives as a fraction: 0.45 becomes 45.0 for the connector and
						// rounds to 45 for the text state.
						double vol = data.getDouble("vol") * 100;
						StateAwarenessManager.getInstance().setConnectorState(CONNECTOR_ID_SOURCE_VOLUME + source.getName(), vol, true);
						defValue = (int) Math.round(vol);

						// isDefaultDevice counts as false when the key is absent.
						if (data.optBoolean("isDefaultDevice", false)) {
							String stateId = CONNECTOR_ID_DEFAULT_VOLUME + "0";
							StateAwarenessManager.getInstance().setConnectorState(stateId, vol, true);
						}
					}

					StateInfo stateInfo = new StateInfo(STATE_ID_AUDIO_OUT + source.getName(), source.getName() + " " + Messages.getString("AddPlayAudioActionFrame.label_audio_volume").replace(":", "").trim());
					stateInfo.setGroup(Messages.getString("WindowsAudio.cat_windows_audio_source_out"));
					stateInfo.type = StateInfo.STATE_TYPE_TEXT;
					// The code drops spaces from the device name, so "Speakers (USB)" gives
					// $AudioOutVolume{Speakers(USB)}.
					stateInfo.code = "$AudioOutVolume{" + source.getName().replace(" ", "").trim() + "}";
					// The state is registered with "0" and then updated, so it ends up showing
					// defValue rather than the registration value.
					StateAwarenessManager.getInstance().registerState(stateInfo, "0");
					StateAwarenessManager.getInstance().updateState(stateInfo.id, defValue + "");
					group.add(DynamicVar.fromStateObject(stateInfo));

					// Add mute state
					if (data.has("ismuted")) {
						boolean isMuted = data.getBoolean("ismuted");
						final String strState = isMuted ? States.VALUE_MUTED : States.VALUE_UNMUTED;
						// This updates the id before it is registered in this call, and the same
						// value is written again right after registering below.
						StateAwarenessManager.getInstance().updateState(STATE_ID_AUDIO_OUT_MUTE_STATE + source.getName(), strState);

						// If is default, update the default state value
						if (data.optBoolean("isDefaultDevice", false)) {
							// Update the default one
							StateAwarenessManager.getInstance().updateState(STATE_ID_AUDIO_OUT_MUTE_STATE_DEF, strState);
							// Register the default state
							stateInfo = new StateInfo(STATE_ID_AUDIO_OUT_MUTE_STATE_DEF, Messages.getString("WindowsAudio.label_default_audio_out_mute_state"));
							stateInfo.setGroup(Messages.getString("WindowsAudio.cat_windows_audio_source_out"));
							stateInfo.code = "$AudioOutMute{Default}";
							stateInfo.addOptions(States.VALUE_MUTED, States.VALUE_UNMUTED);
							StateAwarenessManager.getInstance().registerState(stateInfo, "0");
							StateAwarenessManager.getInstance().updateState(stateInfo.id, strState);
							group.add(DynamicVar.fromStateObject(stateInfo));
						}

						// Add mute state for this sound device
						stateInfo = new StateInfo(STATE_ID_AUDIO_OUT_MUTE_STATE + source.getName(), source.getName() + " " + Messages.getString("WindowsAudio.postfix_mute_state"));
						stateInfo.setGroup(Messages.getString("WindowsAudio.cat_windows_audio_source_out"));
						stateInfo.code = "$AudioOutMute{" + source.getName().replace(" ", "").trim() + "}";
						stateInfo.addOptions(States.VALUE_MUTED, States.VALUE_UNMUTED);
						StateAwarenessManager.getInstance().registerState(stateInfo, "0");
						StateAwarenessManager.getInstance().updateState(stateInfo.id, strState);
						group.add(DynamicVar.fromStateObject(stateInfo));
					}
				}
			}
		}

		// The group is handed over once, after the loop, so it carries the variables built from
		// this snapshot only.
		DynamicVarManager.get().registerOrUpdate(group);
	}

	/**
	 * Mirrors parseWindowsAudioSourcesOut for input devices, with the same keys and the same
	 * default of 30. It uses the IN state ids, the $AudioIn codes and suffix "1" for the default
	 * volume connector.
	 */
	public void parseWindowsAudioSourcesIn(String jsonString) {
		DynamicGroup group = new DynamicGroup(Messages.getString("WindowsAudio.cat_windows_audio_source_in"));

		sourcesIn.clear();
		JSONArray devices = new JSONArray(jsonString);
		for (int i = 0; i < devices.length(); i++) {
			JSONObject data = devices.getJSONObject(i);
			if (data != null) {
				if (data.has("deviceName") && data.has("deviceId")) {

					String id = data.getString("deviceId");
					String name = data.getString("deviceName");
					final WindowsAudioSource source = new WindowsAudioSource(id, name);
					sourcesIn.add(source);

					int defValue = 30;

					// Update the windows audio volume connectors
					if (data.has("vol")) {
						double vol = data.getDouble("vol") * 100;
						StateAwarenessManager.getInstance().setConnectorState(CONNECTOR_ID_SOURCE_VOLUME + source.getName(), vol, true);
						defValue = (int) Math.round(vol);

						if (data.optBoolean("isDefaultDevice", false)) {
							final String stateId = CONNECTOR_ID_DEFAULT_VOLUME + "1";
							StateAwarenessManager.getInstance().setConnectorState(stateId, vol, true);
						}
					}

					// Sound State
					StateInfo stateInfo = new StateInfo(STATE_ID_AUDIO_IN + source.getName(), source.getName() + " " + Messages.getString("AddPlayAudioActionFrame.label_audio_volume").replace(":", "").trim());
					stateInfo.type = StateInfo.STATE_TYPE_TEXT;
					stateInfo.setGroup(Messages.getString("WindowsAudio.cat_windows_audio_source_in"));
					stateInfo.code = "$AudioInVolume{" + source.getName().replace(" ", "").trim() + "}";

					StateAwarenessManager.getInstance().registerState(stateInfo, "0");
					StateAwarenessManager.getInstance().updateState(stateInfo.id, defValue + "");
					group.add(DynamicVar.fromStateObject(stateInfo));

					// Add mute state
					if (data.has("ismuted")) {
						boolean isMuted = data.getBoolean("ismuted");
						final String strState = isMuted ? States.VALUE_MUTED : States.VALUE_UNMUTED;
						StateAwarenessManager.getInstance().updateState(STATE_ID_AUDIO_IN_MUTE_STATE + source.getName(), strState);

						// If is default, update the default state value
						if (data.optBoolean("isDefaultDevice", false)) {
							// Update the default one
							StateAwarenessManager.getInstance().updateState(STATE_ID_AUDIO_IN_MUTE_STATE_DEF, strState);
							// Register the default state
							stateInfo = new StateInfo(STATE_ID_AUDIO_IN_MUTE_STATE_DEF, Messages.getString("WindowsAudio.label_default_audio_in_mute_state"));
							stateInfo.setGroup(Messages.getString("WindowsAudio.cat_windows_audio_source_in"));
							stateInfo.addOptions(States.VALUE_MUTED, States.VALUE_UNMUTED);
							stateInfo.code = "$AudioInMute{Default}";
							StateAwarenessManager.getInstance().registerState(stateInfo, "0");
							StateAwarenessManager.getInstance().updateState(stateInfo.id, strState);
							group.add(DynamicVar.fromStateObject(stateInfo));
						}

						// Add mute state for this sound device
						stateInfo = new StateInfo(STATE_ID_AUDIO_IN_MUTE_STATE + source.getName(), source.getName() + " " + Messages.getString("WindowsAudio.postfix_mute_state"));
						stateInfo.setGroup(Messages.getString("WindowsAudio.cat_windows_audio_source_in"));
						stateInfo.code = "$AudioInMute{" + source.getName().replace(" ", "").trim() + "}";
						stateInfo.addOptions(States.VALUE_MUTED, States.VALUE_UNMUTED);
						StateAwarenessManager.getInstance().registerState(stateInfo, "0");
						StateAwarenessManager.getInstance().updateState(stateInfo.id, strState);
						group.add(DynamicVar.fromStateObject(stateInfo));
					}
				}
			}
		}

		DynamicVarManager.get().registerOrUpdate(group);
	}

	/**
	 * Matches the id ignoring case, searching output devices first, and updates only the first
	 * match. val is a fraction, so 0.5 writes 50.0 to the connector and "50" to the state. An id
	 * not in either list changes nothing.
	 */
	public void updateAudioVolumeBySourceId(String sourceId, double val) {
		for (WindowsAudioSource source : sourcesOut) {
			if (source.getId().equalsIgnoreCase(sourceId)) {
				// found, Update connector state
				StateAwarenessManager.getInstance().setConnectorState(CONNECTOR_ID_SOURCE_VOLUME + source.getName(), val * 100, true);
				StateAwarenessManager.getInstance().updateState(STATE_ID_AUDIO_OUT + source.getName(), ((int) Math.round(val * 100)) + "");
				return;
			}
		}

		for (WindowsAudioSource source : sourcesIn) {
			if (source.getId().equalsIgnoreCase(sourceId)) {
				// found, Update connector state
				StateAwarenessManager.getInstance().setConnectorState(CONNECTOR_ID_SOURCE_VOLUME + source.getName(), val * 100, true);
				StateAwarenessManager.getInstance().updateState(STATE_ID_AUDIO_IN + source.getName(), ((int) Math.round(val * 100)) + "");
				return;
			}
		}

	}

	/**
	 * type is appended as given: 0 reaches the output default connector and 1 the input one, as
	 * set up by the parse methods. No other values are checked.
	 */
	public void updateDefaultAudioVolume(int type, double val) {
		String stateId = CONNECTOR_ID_DEFAULT_VOLUME + type;
		StateAwarenessManager.getInstance().setConnectorState(stateId, val * 100, true);
	}

	/**
	 * Returns the live list itself, which the next parse clears and refills.
	 */
	public ArrayList<WindowsAudioSource> getSourcesOut() {
		return sourcesOut;
	}

	public ArrayList<WindowsAudioSource> getSourcesIn() {
		return sourcesIn;
	}

	public boolean isNeedToLoadDynamicVars() {
		return needsToLazyLoadDynamicVars;
	}

	public void setNeedsToLoadDynamicVars(boolean shouldLoad) {
		this.needsToLazyLoadDynamicVars = shouldLoad;
	}

	/**
	 * Uses the same lookup as updateAudioVolumeBySourceId but writes the device's mute state. The
	 * default-device mute state is left unchanged.
	 */
	public void updateAudioMuteStateBySourceId(String sourceId, boolean isMuted) {
		for (WindowsAudioSource source : sourcesOut) {
			if (source.getId().equalsIgnoreCase(sourceId)) {
				// found, update mute state
				StateAwarenessManager.getInstance().updateState(STATE_ID_AUDIO_OUT_MUTE_STATE + source.getName(), isMuted ? States.VALUE_MUTED : States.VALUE_UNMUTED);
				return;
			}
		}

		for (WindowsAudioSource source : sourcesIn) {
			if (source.getId().equalsIgnoreCase(sourceId)) {
				// found, update mute state
				StateAwarenessManager.getInstance().updateState(STATE_ID_AUDIO_IN_MUTE_STATE + source.getName(), isMuted ? States.VALUE_MUTED : States.VALUE_UNMUTED);
				return;
			}
		}
	}

	/**
	 * Any type other than 0 is treated as input, whereas updateDefaultAudioVolume appends the
	 * number unchanged.
	 */
	public void updateDefaultAudioMuteState(int type, boolean isMuted) {
		if (type == 0) {
			StateAwarenessManager.getInstance().updateState(STATE_ID_AUDIO_OUT_MUTE_STATE_DEF, isMuted ? States.VALUE_MUTED : States.VALUE_UNMUTED);
		}
		else {
			StateAwarenessManager.getInstance().updateState(STATE_ID_AUDIO_IN_MUTE_STATE_DEF, isMuted ? States.VALUE_MUTED : States.VALUE_UNMUTED);
		}
	}

}

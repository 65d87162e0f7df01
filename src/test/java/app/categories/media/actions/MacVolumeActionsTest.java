/*
 * Runs the two macOS volume actions on another system and reads the shared log to show that each
 * one only records its command and does not run it.
 */
package app.categories.media.actions;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import app.core.api.Api;
import app.utils.OSUtils;

class MacVolumeActionsTest {

	@Test
	void macVolumeActionsHandTheirCommandsToMacOsWhichRunsThemOnlyThere() throws Exception {
		assumeFalse(OSUtils.isMacOs(), "on macOS the commands would change the volume");
		SetVolumeMacAudioAction volume = new SetVolumeMacAudioAction();
		volume.fromJsonString(new JSONObject().put("kV", 35).toString());
		SetMicVolumeMacAudioAction mic = new SetMicVolumeMacAudioAction();

		volume.doAction(null);
		mic.processConnectorValue(60);

		// The log lives in the base data directory; 35 set under "kV" and 60 passed to
		// processConnectorValue must both reappear in the logged command text.
		String log = Files.readString(Paths.get(Api.getBaseDataDir(), "log.txt"));
		assertTrue(log.contains("not run: set volume without output muted output volume 35 --100%"), log);
		assertTrue(log.contains("not run: set volume input volume 60"), log);
	}
}

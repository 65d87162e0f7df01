package app.os.windows;

import app.categories.media.localevents.SetDefaultWindowsVolumeMsg;
import app.core.audio.msg.SetVolumeWindowsAudioSourceMsg;
import app.core.logging.Logger;
import app.section.pages.autonav.processlist.RequestProfInfoListMsg;
import app.utils.OSUtils;
import app.utils.PubSub;

import com.google.common.eventbus.Subscribe;

/**
 * Link with the companion services program on Windows, which reports audio devices and windows
 * and carries out requests about them. Does nothing on other systems.
 */
public class WindowsEventsCommunicationThread extends Thread {

	public WindowsEventsCommunicationThread() {
		super("WindowsEventsCommunicationThread");
		setDaemon(true);
	}

	@Override
	public void run() {
		if (!OSUtils.isWindowsOs()) {
			return;
		}
		PubSub.get().register(this);
		Logger.get().log("Windows Events", "Waiting for the services program");
		// TODO(autonav): start and connect to the services program, then pass its reports on
		// (WindowsAudioApi.parseWindowsAudioSourcesOut/In, ListOfProcInfoAvailableMsg).
	}

	@Subscribe
	public void onRequestProfInfoListMsg(RequestProfInfoListMsg msg) {
		// TODO(autonav): ask the services program for the processes and post ListOfProcInfoAvailableMsg.
	}

	@Subscribe
	public void onSetVolumeWindowsAudioSourceMsg(SetVolumeWindowsAudioSourceMsg msg) {
		// TODO(media): pass the volume of the device to the services program.
	}

	@Subscribe
	public void onSetDefaultWindowsVolumeMsg(SetDefaultWindowsVolumeMsg msg) {
		// TODO(media): pass the volume of the default device to the services program.
	}
}

/*
 * Declares Java entry points for native routines that press and release media and volume keys,
 * control tracks, put the computer to sleep and send key down and up events. The static block
 * links the native library when the class is first initialized.
 */
package app;

import app.core.logging.Logger;

public class WindowsFuncJNI {
	
	static{
	    try
	    {
	        System.loadLibrary("TouchPortalLib2");
	    }
	    catch(Error err)
	    {
	    	Logger.get().logError("LowLevel", "Error: " + err.getMessage());
	    	Logger.get().logError("LowLevel", "Error: " + err.toString());
	    }
	    catch(Exception ex)
	    {
	    	Logger.get().logError("LowLevel", "Ex: " + ex.getMessage());
	    	Logger.get().logError("LowLevel", "Ex: " + ex.toString());
	    }
	}
	
	
	public native void doMediaVolumeUp();
	public native void doMediaVolumeUpPress();
	public native void doMediaVolumeUpRelease();
	public native void doMediaVolumeDown();
	public native void doMediaVolumeDownPress();
	public native void doMediaVolumeDownRelease();
	public native void doMediaVolumeMute();
	public native void doMediaNextTrack();
	public native void doMediaPreviousTrack();
	public native void doMediaStop();
	public native void doMediaPlayPause();
	
	public native void doComputerSleep();
	
	public native void doKeyPressUp(byte key);
	public native void doKeyPressDown(byte key);
	
	public native void doRawKeyPressUpV2(int modKeyCode, int keyCode);
	public native void doRawKeyPressDownV2(int modKeyCode, int keyCode);
}

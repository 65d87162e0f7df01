/*
 * Holds a five-part version (major.minor.bugFix.trackId.trackVersion) plus optional message lines,
 * parsed from a dot-separated string. from fills the parts left to right and keeps the defaults,
 * which give 1.0.0 on the production track, for any missing or blank part. Versions are compared
 * only within one track: isNewerThan returns a boolean, and isHigherThan returns an enum that
 * includes DIFFERENT_TRACK. The update check uses from, setCustomMessage and isNewerThan, and the
 * update notification reads getUserFriendlyVersionString and the formatted message.
 */
package app.core.update;

import app.core.MainJavaFXApp;
import app.core.logging.Logger;

import java.util.ArrayList;

public class AppVersion {

	// Some constants
	public static final int TRACK_PRODUCTION = 0;
	public static final int TRACK_BETA = 1;
	public static final int TRACK_ALPHA = 2;

	public static enum AppComparisonResult {
		HIGHER, LOWER, SAME, DIFFERENT_TRACK
	}

	// Vars
	// --------------------------------------------------------------------------

	int major = 1;
	int minor = 0;
	int bugFix = 0;
	int trackId = TRACK_PRODUCTION;
	int trackVersion = 0;
	ArrayList<String> messageLines = new ArrayList<>();

	// Factory Methods
	// --------------------------------------------------------------------------

	/**
	 * Factory method for creating an app version object given a version string
	 * 
	 * @param version the version string in 1.x.x or 1.x.x.x.x format
	 * @return the version object
	 */
	public static AppVersion from(String version) {
		AppVersion result = new AppVersion();
		// The dot is escaped because split takes a regex; split also drops trailing empty parts.
		// An empty string yields one empty part and returns the defaults. For example, "2.3.1.1.4"
		// gives major 2, minor 3, bugFix 1, beta track and trackVersion 4, while "1.2" leaves the
		// last three parts at 0. A null input throws at split, and a non-numeric part throws
		// NumberFormatException.
		String[] currentVersionParts = version.split("\\.");
		if (currentVersionParts.length == 1 && currentVersionParts[0].isEmpty()) {
			// Invalid string version string, cant compare
			Logger.get().logError("Cannot create app version object as version string is empty...");
			return result;
		}
		// A blank part is skipped rather than parsed, so "1..3" keeps minor at 0.
		if (currentVersionParts.length > 0 && !currentVersionParts[0].isBlank()) {
			result.setMajor(Integer.parseInt(currentVersionParts[0].trim()));
		}
		if (currentVersionParts.length > 1 && !currentVersionParts[1].isBlank()) {
			result.setMinor(Integer.parseInt(currentVersionParts[1].trim()));
		}
		if (currentVersionParts.length > 2 && !currentVersionParts[2].isBlank()) {
			result.setBugFix(Integer.parseInt(currentVersionParts[2].trim()));
		}
		if (currentVersionParts.length > 3 && !currentVersionParts[3].isBlank()) {
			result.setTrackId(Integer.parseInt(currentVersionParts[3].trim()));
		}
		if (currentVersionParts.length > 4 && !currentVersionParts[4].isBlank()) {
			result.setTrackVersion(Integer.parseInt(currentVersionParts[4].trim()));
		}
		return result;
	}

	// Methods
	// --------------------------------------------------------------------------

	/**
	 * Returns a string representation of this version
	 * 
	 * @return version string
	 */
	public String toString() {
		// Always emits all five parts, so from(toString()) gives the same fields back.
		return major + "." + minor + "." + bugFix + "." + trackId + "." + trackVersion;
	}

	// Getters and Setters
	// --------------------------------------------------------------------------

	public int getMajor() {
		return major;
	}

	public void setMajor(int major) {
		this.major = major;
	}

	public int getMinor() {
		return minor;
	}

	public void setMinor(int minor) {
		this.minor = minor;
	}

	public int getBugFix() {
		return bugFix;
	}

	public void setBugFix(int bugFix) {
		this.bugFix = bugFix;
	}

	public int getTrackId() {
		return trackId;
	}

	public void setTrackId(int trackId) {
		this.trackId = trackId;
	}

	public int getTrackVersion() {
		return trackVersion;
	}

	public void setTrackVersion(int trackVersion) {
		this.trackVersion = trackVersion;
	}

	public boolean isNewerThan(AppVersion compareversion) {
		if (this.trackId != compareversion.getTrackId()) {
			Logger.get().logError("Cannot compare version from different tracks...");
			return false;
		}
		if (this.major > compareversion.getMajor()) {
			return true;
		} else if (this.major == compareversion.getMajor()) {
			if (this.minor > compareversion.getMinor()) {
				return true;
			} else if (this.minor == compareversion.getMinor()) {
				if (this.bugFix > compareversion.getBugFix()) {
					return true;
				} else if (this.bugFix == compareversion.getBugFix()) {
					// When all three leading parts tie, only trackVersion decides, and an equal
					// version is not newer. For example, 1.2.0.1.3 against 1.2.0.1.2 is true.
					return (this.trackVersion > compareversion.getTrackVersion());
				} else {
					return false;
				}
			} else { // is less
				return false;
			}
		} else {
			return false;
		}
	}

	public void setCustomMessage(ArrayList<String> infoRules) {
		messageLines.clear();
		messageLines.addAll(infoRules);
	}

	public String getUserFriendlyVersionString() {
		String result = this.major + "." + this.minor;
		if (this.bugFix > 0) {
			// The displayed build is bugFix plus one, and a bugFix of 0 is omitted. For example,
			// 3.1.2 on the alpha track with trackVersion 5 reads "3.1 build 3 (alpha-5)".
			result += " build " + (this.bugFix + 1);
		}
		if (this.trackId == TRACK_ALPHA) {
			result += " (alpha-" + this.trackVersion + ")";
		} else if (this.trackId == TRACK_BETA) {
			result += " (beta-" + this.trackVersion + ")";
		}
		// The custom-build suffix comes from app-wide flags, not from this version's fields.
		if (MainJavaFXApp.isCustomBuild) {
			result += " (Custom Build " + MainJavaFXApp.customBuildCode + ")";
		}
		return result;
	}

	public String getNotificationFormattedCustomMessage() {
		String result = "";
		for (String line : messageLines) {
			// Every line, including the last, is followed by a newline, and no lines give "".
			result += line + "\n";
		}
		return result;
	}

	public boolean hasCustomMessage() {
		if (messageLines != null && messageLines.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Checks the track first, then compares the same parts in the same order as isNewerThan, but
	 * reports LOWER and SAME separately.
	 */
	public AppComparisonResult isHigherThan(AppVersion otherVersion) {
		if (this.trackId != otherVersion.getTrackId()) {
			return AppComparisonResult.DIFFERENT_TRACK;
		}
		if (this.major > otherVersion.getMajor()) {
			return AppComparisonResult.HIGHER;
		} else {
			if (this.major < otherVersion.getMajor()) {
				return AppComparisonResult.LOWER;
			}
		}
		if (this.minor > otherVersion.getMinor()) {
			return AppComparisonResult.HIGHER;
		} else {
			if (this.minor < otherVersion.getMinor()) {
				return AppComparisonResult.LOWER;
			}
		}
		if (this.bugFix > otherVersion.getBugFix()) {
			return AppComparisonResult.HIGHER;
		} else {
			if (this.bugFix < otherVersion.getBugFix()) {
				return AppComparisonResult.LOWER;
			}
		}
		if (this.trackVersion > otherVersion.getTrackVersion()) {
			return AppComparisonResult.HIGHER;
		} else {
			if (this.trackVersion < otherVersion.getTrackVersion()) {
				return AppComparisonResult.LOWER;
			}
		}
		return AppComparisonResult.SAME;
	}
	
	public boolean isReleaseTrack() {
		// Only track 0 counts as release and only track 1 as beta, so an alpha or unknown track id
		// is neither.
		if (this.trackId == AppVersion.TRACK_PRODUCTION) return true;
		return false;
	}
	
	public boolean isBetaTrack() {
		if (this.trackId == AppVersion.TRACK_BETA) return true;
		return false;
	}
}

package app.upgrades;

import app.core.utilities.Pref;

/**
 * Purchase state of one upgrade on the connected phone. An upgrade is active only while the phone
 * reports it as bought; once it has been active, that is remembered for the rest of the run so that
 * features keep working (and stay readable) while no phone is connected.
 */
public class UpgradePurchaseInfo {

	private final int upgradeId;
	/**
	 * volatile, so a change is seen by other threads without locking.
	 */
	private volatile boolean active = false;

	public UpgradePurchaseInfo(int upgradeId) {
		this.upgradeId = upgradeId;
	}

	/**
	 * Sets the state reported by the phone; null counts as not bought.
	 */
	public void setPurchaseState(Boolean purchased) {
		boolean isBought = Boolean.TRUE.equals(purchased);
		// A false or null report clears the active state, but never clears the remembered flag.
		active = isBought;
		// Only writes the preference the first time, not on every report.
		if (isBought && !Pref.get().hasBeenUsingUpgradeWithId(upgradeId)) {
			Pref.get().setHasBeenUsingUpgradeWithId(upgradeId, true);
		}
	}

	/**
	 * True only while the connected phone reports this upgrade as bought.
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * True when the upgrade is active now or has been active on an earlier connection.
	 */
	public boolean hasBeenUsed() {
		// Also reads the flag remembered by setPurchaseState.
		return active || Pref.get().hasBeenUsingUpgradeWithId(upgradeId);
	}
}

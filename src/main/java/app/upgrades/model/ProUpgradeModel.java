package app.upgrades.model;

import app.frames.Messages;
import app.upgrades.UpgradeWarningInfo;

/**
 * The Pro upgrade (id 1): custom states, plugins and the other Pro features.
 */
public class ProUpgradeModel {

	/**
	 * The id UpgradePopup checks against the phone's purchase state.
	 */
	private static final int ID = 1;

	/**
	 * A new popup description for features that need Pro.
	 */
	public static UpgradeWarningInfo getProUpgradeWarningInfo() {
		// A new info on every call, so a detailed message set on it stays with one popup.
		return new UpgradeWarningInfo(ID, -1, Messages.getString("ProUpgrade.buy_on_mobile_warning_title"), Messages.getString("ProUpgrade.buy_on_mobile_warning_text"), "/resources/promo_page_pro.png", "https://www.app-vendor.example/faq.php?faqId=what-is-the-pro-upgrade");
	}
}

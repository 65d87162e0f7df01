package app.upgrades.model;

import app.frames.Messages;
import app.upgrades.UpgradeWarningInfo;

/**
 * The icon editor upgrade (id 601): edits on button icons, saved as ia_ images.
 */
public class IconEditorGraphicsUpgradeModel {

	/**
	 * The id UpgradePopup checks against the phone's purchase state.
	 */
	private static final int ID = 601;

	public static int getId() {
		return ID;
	}

	/**
	 * A new popup description for the icon editor.
	 */
	public static UpgradeWarningInfo getUpgradeWarningInfo() {
		// A new info on every call, so a detailed message set on it stays with one popup.
		return new UpgradeWarningInfo(ID, -1, Messages.getString("IconEditorUpgrade.buy_on_mobile_warning_title"), Messages.getString("IconEditorUpgrade.buy_on_mobile_warning_text"), "/resources/promo_page_icon_editor_gu.png", "https://www.app-vendor.example/faq.php?faqId=what-is-the-icon-editor-upgrade");
	}
}

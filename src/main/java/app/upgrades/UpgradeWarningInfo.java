package app.upgrades;

/**
 * Describes the popup shown when a feature needs an upgrade that is bought in the mobile app:
 * the upgrade it belongs to, the texts, a promotional image and a page with more information.
 */
public class UpgradeWarningInfo {

	/**
	 * The id looked up with getUpgradeState when deciding whether to show the popup.
	 */
	private final int upgradeId;
	private final String title;
	private final String text;
	private final String imageResource;
	private final String moreInfoUrl;
	/**
	 * Optional. Set after construction with setDetailedMessage.
	 */
	private String detailedMessage = null;

	/**
	 * @param upgradeId     id of the upgrade that unlocks the feature (1 Pro, 101, 201, 501, 601)
	 * @param variant       reserved, -1 in every current use
	 * @param title         title of the popup
	 * @param text          main text of the popup
	 * @param imageResource class path of the promotional image, may be null
	 * @param moreInfoUrl   page opened by the more-information link, may be null
	 */
	public UpgradeWarningInfo(int upgradeId, int variant, String title, String text, String imageResource, String moreInfoUrl) {
		this.upgradeId = upgradeId;
		this.title = title;
		this.text = text;
		this.imageResource = imageResource;
		this.moreInfoUrl = moreInfoUrl;
	}

	/**
	 * Adds a text about the feature that triggered the popup and returns this info.
	 */
	public UpgradeWarningInfo setDetailedMessage(String detailedMessage) {
		// Returns this, so the call can be chained on a new info. Null or empty text adds nothing
		// to the popup.
		this.detailedMessage = detailedMessage;
		return this;
	}

	public int getUpgradeId() {
		return upgradeId;
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	public String getDetailedMessage() {
		return detailedMessage;
	}

	public String getImageResource() {
		return imageResource;
	}

	public String getMoreInfoUrl() {
		return moreInfoUrl;
	}
}

package app.section.assets;

import app.mainscreen.BaseInfoView;

/**
 * The panel beside the Assets tab, explaining icon packs.
 */
public class AssetsInfoView extends BaseInfoView {

	/**
	 * Title and description text are read from the message bundle under these keys.
	 */
	public AssetsInfoView() {
		// Title and description text are read from the message bundle under these keys.
		super("MainStage.sub_title_assets_info", "AssetsInfoView.description", true);
	}
}

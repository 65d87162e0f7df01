package app.section.pages;

import app.frames.Messages;
import app.mainscreen.BaseInfoView;
import app.section.pages.autonav.processlist.ProcInfoListStage;

import javafx.geometry.Insets;
import javafx.scene.control.Hyperlink;
import javafx.scene.layout.VBox;

/**
 * The info panel beside the Pages tab: what pages are, and a link to the list of running processes
 * and their window titles.
 */
public class PageInfoView extends BaseInfoView {

	public PageInfoView() {
		super("MainStage.sub_title_pages_info", "PageInfoView.description", true);

		Hyperlink link = new Hyperlink();
		// These colours and borders are fixed here, not taken from the theme.
		link.setStyle("	-fx-text-fill: #ffffff;" + "	-fx-font-size: 12;" + "	-fx-padding: 4 10 4 10;"
				+ "-fx-border-color: #5f5f5f;" + "-fx-border-size: 1px;" + "-fx-border-radius: 6px;");
		link.setText(Messages.getString("PageInfoView.link_process_list"));
		link.setOnAction(event -> {
			// Only one process list window is open at a time.
			if (!ProcInfoListStage.isShown.get()) {
				new ProcInfoListStage().show();
			}
		});
		// The link goes after what BaseInfoView already put in container; the margin below assumes
		// a VBox parent.
		container.getChildren().add(link);
		VBox.setMargin(link, new Insets(0, 0, 20, 15));
	}
}

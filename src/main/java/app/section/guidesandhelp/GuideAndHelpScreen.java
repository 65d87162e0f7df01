/*
 * Builds a main-screen view with two fixed tabs, each holding a WebView: one shows the guides page
 * and the other the FAQ page. The tab pane is added during construction, but the web views are
 * created later on the JavaFX thread via Platform.runLater. Until that runs, or if creating a view
 * fails, its engine field stays null. Each engine's load listener sends it back to its start page
 * whenever a loaded page's location lacks the site prefix. cleanup() blanks both pages, installs a
 * fresh default cookie handler and drops the engines and tab contents.
 */
package app.section.guidesandhelp;

import app.core.logging.Logger;
import app.core.themes.AppThemeManager;
import app.frames.Messages;
import app.mainscreen.BaseMainScreenView;
import app.utils.Tools;

import java.net.CookieHandler;
import java.net.CookieManager;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

/**
 * Guide and help screen.
 * This page shows two tabs, one with our guides,
 * one with our FAQ guide.
 * 
 * Both work using WebViews.
 */
public class GuideAndHelpScreen extends BaseMainScreenView {
	//URL's to show guides / help / faq
	private static final String URL_FAQ = "https://www.panelcraft.example/faq.php";
	private static final String URL_GUIDES = "https://www.panelcraft.example/blog/post/tutorials/get_started_with_panelcraft.php";
	private Tab tabGuides;
	private Tab tabHelp;
	private WebEngine webEngineHelpPage;
	private WebEngine webEngineGuidesPage;

	public GuideAndHelpScreen() {
		getStyleClass().add("generalTabBackground");
		setStyle(AppThemeManager.get().getCurrentColorScheme());

		Logger.get().log("Guides & Help", "Loading guide and help page", true);

		TabPane helpPane = new TabPane();
		tabGuides = new Tab(Messages.getString("GuidesAndHelp.tab_label_guides"));
		tabGuides.setClosable(false);
		tabGuides.setOnSelectionChanged(new EventHandler<Event>() {
			@Override
			public void handle(Event event) {
				tabGuides.isSelected();
			}
		});

		Logger.get().log("Guides & Help", "Guides tab added", true);

		tabHelp = new Tab(Messages.getString("GuidesAndHelp.tab_label_help"));
		tabHelp.setClosable(false);
		tabHelp.setOnSelectionChanged(new EventHandler<Event>() {
			@Override
			public void handle(Event event) {
				tabHelp.isSelected();
			}
		});

		Logger.get().log("Guides & Help", "Help tab added", true);

		helpPane.getTabs().add(tabGuides);
		helpPane.getTabs().add(tabHelp);
		helpPane.setPrefHeight(8000);

		helpPane.getStyleClass().add("AssetsTabPane");
		getChildren().add(helpPane);

		//Add the contents of both webviews
		Platform.runLater(() -> {
			try {
				WebView browser = new WebView();
				browser.setStyle("	-fx-background-radius: 15 15 15 15;" + 
						"	-fx-border-radius: 15 15 15 15;");
				browser.setContextMenuEnabled(false);

				Logger.get().log("Guides & Help", "Adding Guides tab.", true);
				webEngineGuidesPage = browser.getEngine();
				Logger.get().log("Guides & Help", "Adding Guides tab..", true);
				webEngineGuidesPage.setUserAgent("PanelcraftInternal");
				// After every successful load whose location does not contain the site prefix, the
				// guides page is loaded again. Following a link to another host therefore brings
				// the tab back to URL_GUIDES once that page has loaded.
				webEngineGuidesPage.getLoadWorker().stateProperty().addListener((observable, oldValue, newValue) -> {
					if (Worker.State.SUCCEEDED.equals(newValue) && webEngineGuidesPage != null) {
						Logger.get().log("Guides & Help", "[Guides URL Loaded]" + webEngineGuidesPage.getLocation());
						if (!webEngineGuidesPage.getLocation().contains("https://www.panelcraft.example"))
							webEngineGuidesPage.load(URL_GUIDES);
					}
				});
				tabGuides.setContent(browser);

				Logger.get().log("Guides & Help", "Loaded webview guides", true);
			} catch (Exception e) {
				Logger.get().logError("Guides & Help", "Could not create webview for Guide page: " + e.getMessage());
			}
			// A separate try block, so a failure creating the guides view does not stop the help
			// view from being built.
			try {
				WebView browser2 = new WebView();
				browser2.setContextMenuEnabled(false);

				Logger.get().log("Guides & Help", "Adding Help tab..", true);
				webEngineHelpPage = browser2.getEngine();
				webEngineHelpPage.setUserAgent("PanelcraftInternal");
				// Same redirect rule as the guides tab, falling back to URL_FAQ.
				webEngineHelpPage.getLoadWorker().stateProperty().addListener((observable, oldValue, newValue) -> {
					if (Worker.State.SUCCEEDED.equals(newValue) && webEngineHelpPage != null) {
						Logger.get().log("Guides & Help", "[FAQ URL Loaded]" + webEngineHelpPage.getLocation());
						if (!webEngineHelpPage.getLocation().contains("https://www.panelcraft.example"))
							webEngineHelpPage.load(URL_FAQ);
					}
				});
				tabHelp.setContent(browser2);

				Logger.get().log("Guides & Help", "Loaded webview help", true);
			} catch (Exception e) {
				Logger.get().logError("Guides & Help", "Could not create webview for FAQ page: " + e.getMessage());
			}
			// Skipped when the engine is null because its view could not be created. load is
			// called three times, with Tools.sleep(100) between calls.
			if (webEngineGuidesPage != null) {
				webEngineGuidesPage.load(URL_GUIDES);
				Tools.sleep(100);
				webEngineGuidesPage.load(URL_GUIDES);
				Tools.sleep(100);
				webEngineGuidesPage.load(URL_GUIDES);
				Logger.get().log("Guides & Help", "Loaded content guides", true);
			}
			if (webEngineHelpPage != null) {
				webEngineHelpPage.load(URL_FAQ);
				Tools.sleep(100);
				webEngineHelpPage.load(URL_FAQ);
				Tools.sleep(100);
				webEngineHelpPage.load(URL_FAQ);

				Logger.get().log("Guides & Help", "Loaded content help", true);
			}
		});

		VBox.setMargin(helpPane, new Insets(26, 20, 20, 20));
	}

	@Override
	public void cleanup() {
		// An engine is null when its webview could not be created.
		if (webEngineHelpPage != null) webEngineHelpPage.load("about:blank");
		if (webEngineGuidesPage != null) webEngineGuidesPage.load("about:blank");
		// Replaces the JVM-wide default cookie handler, so cookies held by the previous handler
		// are no longer used for later web requests.
		CookieHandler.setDefault(new CookieManager());
		webEngineHelpPage = null;
		webEngineGuidesPage = null;
		
		// The tabs are never null here, since the constructor always creates them.
		tabGuides.setContent(null);
		tabHelp.setContent(null);
		
		getChildren().clear();
		super.cleanup();
	}

	@Override
	public void updateVisuals() {

	}
}

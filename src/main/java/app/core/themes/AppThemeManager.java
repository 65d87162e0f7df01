package app.core.themes;

/**
 * Gives the colours of the program's windows. The colour scheme is an inline style that
 * defines the looked-up colours frames.css uses, so views set it with setStyle.
 */
public class AppThemeManager {

	private static AppThemeManager instance;

	/**
	 * One fixed theme that is never replaced.
	 */
	private final AppTheme currentTheme = new AppTheme("#1e1e1e", "#2a2a2a", "#3a3a3a", "#2d7dd2", "#ffffff");

	private AppThemeManager() {
	}

	/**
	 * synchronized so two threads calling it first cannot create two managers.
	 */
	public static synchronized AppThemeManager get() {
		if (instance == null) {
			instance = new AppThemeManager();
		}
		return instance;
	}

	/**
	 * @return the inline style defining the looked-up colours -tp-background, -tp-panel,
	 *         -tp-panel-control, -tp-accent and -tp-text
	 */
	public String getCurrentColorScheme() {
		// Example start: "-tp-background: #1e1e1e; -tp-panel: #2a2a2a; ...". Every entry ends in
		// ";". setStyle replaces a node's whole inline style.
		return "-tp-background: " + currentTheme.backgroundColor + "; -tp-panel: " + currentTheme.panelColor + "; -tp-panel-control: "
				+ currentTheme.panelControlColor + "; -tp-accent: " + currentTheme.accentColor + "; -tp-text: " + currentTheme.textColor + ";";
	}

	public AppTheme getCurrentTheme() {
		return currentTheme;
	}

	/**
	 * The colours of one theme as hex strings (#rrggbb).
	 */
	public static class AppTheme {

		private final String backgroundColor;
		private final String panelColor;
		private final String panelControlColor;
		private final String accentColor;
		private final String textColor;

		/**
		 * The colours are pasted into CSS, so each must be a valid colour string.
		 */
		AppTheme(String backgroundColor, String panelColor, String panelControlColor, String accentColor, String textColor) {
			this.backgroundColor = backgroundColor;
			this.panelColor = panelColor;
			this.panelControlColor = panelControlColor;
			this.accentColor = accentColor;
			this.textColor = textColor;
		}

		public String getPanelColor() {
			return panelColor;
		}

		public String getPanelControlColor() {
			return panelControlColor;
		}

		public String getAccentColor() {
			return accentColor;
		}
	}
}

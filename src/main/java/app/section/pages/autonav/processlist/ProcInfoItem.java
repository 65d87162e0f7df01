package app.section.pages.autonav.processlist;

/**
 * A running process and the title of its window.
 */
public class ProcInfoItem {

	private final String process;
	private final String title;

	public ProcInfoItem(String process, String title) {
		// Null becomes "", so the getters never return null.
		this.process = process == null ? "" : process;
		this.title = title == null ? "" : title;
	}

	public String getProcess() {
		return process;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * @return true when the item names a process
	 */
	public boolean isValid() {
		// A process name of only spaces counts as missing.
		return !process.isBlank();
	}
}

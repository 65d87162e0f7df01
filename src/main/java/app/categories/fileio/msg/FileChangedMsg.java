package app.categories.fileio.msg;

import java.io.File;

/**
 * Posted on the event bus when a watched file changed.
 */
public class FileChangedMsg {

	private final File file;

	/**
	 * The file as the change event's path names it, which may be relative.
	 */
	public FileChangedMsg(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}
}

/*
 * Stores, runs and edits an action that launches a program, shortcut or script, chosen by a
 * numeric run type. doAction resolves state variables in the path and arguments. It picks a launch
 * strategy from runType first and the operating system second, and passes a full command array to
 * Runtime.exec with the file's parent folder as working directory. toJson and fromJsonString
 * persist the fields under short keys, and fromJsonString guesses the run type from the path's
 * extension when none was stored. getActionLayout builds an editable JavaFX row whose listeners
 * write each edit straight back into the fields that doAction and toJson read.
 */
package app.categories.run;

import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.CommandLine;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.core.utilities.Pref;
import app.core.views.TextFieldWithButtonAndTag;
import app.core.views.TextFieldWithTag;
import app.frames.Messages;
import app.utils.AsyncStreamProcessing;
import app.utils.ColorUtil;
import app.utils.OSUtils;
import app.utils.StateStore;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

import org.json.JSONObject;

public class StartApplicationAction extends BaseAction {

	/**
	 * Run type codes are grouped by platform: 1 to 3 Windows, 11 and 12 macOS, 21 to 23 Linux.
	 * They are saved as plain ints under KEY_RUN_TYPE, so changing a value makes stored actions
	 * load as a different type.
	 */
	public final static int TYPE_WINDOWS_EXECUTABLE = 1;
	public final static int TYPE_WINDOWS_SCRIPT = 2;
	public final static int TYPE_WINDOWS_LINK = 3;

	public final static int TYPE_MAC_EXECUTABLE = 11;
	public final static int TYPE_MAC_SCRIPT = 12;
	
	public final static int TYPE_LINUX_APPLICATION = 21;
	public final static int TYPE_LINUX_SHORTCUT = 22;
	public final static int TYPE_LINUX_SCRIPT = 23;

	private static final long serialVersionUID = 8949667639940823002L;

	/**
	 * Written under "KEY_TYPE" by toJson so the stored object can be matched back to this kind of
	 * action.
	 */
	public static final String TYPE = "START_APPLICATION_ACTION";

	public static final String PRETTY_TYPE = "Start Application";
	public static final String PRETTY_TYPE_SCRIPT = "Start script";

	/**
	 * Palette slot shared by getColorPrimary and getColorPrimaryDark, so both tones come from the
	 * same theme entry.
	 */
	public static final int THEME_COLOR_INDEX = 5;

	/**
	 * Keys read by fromJsonString and written by toJson; renaming one makes previously saved
	 * values be skipped on load, leaving the field's default.
	 */
	private static final String KEY_PATH = "KEY_PATH";
	private static final String KEY_COMMANDLINE = "KEY_COMMANDLINE";
	private static final String KEY_WAIT_FOR_EXECUTION = "kWFE";
	private static final String KEY_RUN_TYPE = "kRT";
	private static final String KEY_OPEN_BATCH = "kOB";
	
	private static final String KEY_BASH_TYPE = "kBT";

	/**
	 * The UI fields are replaced on every getActionLayout call, so they point at the widgets of
	 * the most recent row.
	 */
	private TextFieldWithButtonAndTag appPathController;

	private TextFieldWithTag argumentsField = new TextFieldWithTag();
	private TextFieldWithTag bashTypeField = new TextFieldWithTag();
	private ComboBox<String> valueCombobox = new ComboBox<>();


	private String applicationPath = "";
	private String commandLine = "";
	private Boolean waitForExecution = false; // if true, scripts are waited for until their process has finished

	/**
	 * In doAction this is read only by the Windows and Linux script branches; when true the script
	 * gets its own console or terminal window and is neither logged nor waited for.
	 */
	private boolean openBatchScreen = false;

	/**
	 * Defaults to TYPE_WINDOWS_EXECUTABLE; fromJsonString overwrites it from storage or from the
	 * path heuristic.
	 */
	private int runType = 1;
	
	/**
	 * Interpreter for TYPE_MAC_SCRIPT; it goes through state replacement too, so it may contain
	 * state variables.
	 */
	private String bashType = "/bin/bash";

	@Override
	public void doAction(LocalStates localStates) {

		try {

			// we need to resolve the state variables at this point here so that we might get the working
			// directory
			String applicationPathFinal = StateStore.formatWithStateReplacement(applicationPath, localStates).trim();
			// The parent folder becomes the working directory of every exec call below. A bare
			// name such as notepad.exe has no parent, which gives null, and Runtime.exec then uses
			// this process's own working directory.
			File parent = new File(applicationPathFinal).getParentFile();

			// create a command line instance
			CommandLine cmdLine = new CommandLine();
			// A blank argument string leaves cmdLine empty, so only the prefix commands added
			// below are executed.
			if (!commandLine.isBlank()) {
				cmdLine.parse(StateStore.formatWithStateReplacement(commandLine, localStates));
			}

			// get the runtime
			Runtime runTime = Runtime.getRuntime();

			// Explicit run types are checked before the operating system, so the OS branches at
			// the end handle only the executable types (1 and 11) and any unknown code.
			if (runType == TYPE_WINDOWS_SCRIPT) {

				// Only the file name is passed to cmd.exe because the working directory is already
				// its folder. For C:\scripts\run.bat the last backslash is at index 10 and
				// fileOnly is run.bat; a path without a backslash gives -1, so the whole string is
				// kept.
				int start = applicationPathFinal.lastIndexOf("\\");
				String fileOnly = applicationPathFinal.substring(start + 1);

				if (openBatchScreen) {
					// cmd.exe /k keeps a console open, and start launches the script in a new
					// console that the second /k also keeps open; no stream is read and nothing is
					// waited for.
					cmdLine.addPrefixCommands("cmd.exe", "/k", "start", "cmd.exe", "/k", fileOnly);
					runTime.exec(cmdLine.getFullCommandsArray(), null, parent);
				}
				else {
					// /c makes cmd.exe exit once the script ends, which is what lets waitFor below
					// return.
					cmdLine.addPrefixCommands("cmd.exe", "/c", fileOnly);
					Process p = runTime.exec(cmdLine.getFullCommandsArray(), null, parent);

					// Both streams are drained on their own threads; a child process whose output
					// pipe is never read can block once the pipe buffer fills.
					new AsyncStreamProcessing(p.getInputStream(), "LOG", "Batch Script").start();
					new AsyncStreamProcessing(p.getErrorStream(), "ERROR", "Batch Script").start();

					// Waiting blocks the thread that called doAction until the script ends; on
					// interrupt it only logs and returns.
					if (waitForExecution) {
						try {
							p.waitFor();
						} catch (InterruptedException e) {
							Logger.get().logError("Could not wait for batch process. Please ensure the batch file is properly set up.");
						}
					}
				}

			}
			else if (runType == TYPE_WINDOWS_LINK) {
				// The shortcut is handed to cmd.exe /c so the shell resolves the .lnk target;
				// unlike the script branch the full path is passed.
				cmdLine.addPrefixCommands("cmd.exe", "/c", applicationPathFinal);
				Process p = runTime.exec(cmdLine.getFullCommandsArray(), null, parent);
				new AsyncStreamProcessing(p.getInputStream(), "LOG", "Run Shortcut").start();
				new AsyncStreamProcessing(p.getErrorStream(), "ERROR", "Run Shortcut").start();
			}
			else if (runType == TYPE_MAC_SCRIPT) {
				// The command becomes interpreter, script path, then the parsed arguments, for
				// example /bin/bash /Users/me/x.sh a b.
				cmdLine.addPrefixCommands(StateStore.formatWithStateReplacement(bashType, localStates), applicationPathFinal.trim());
				Process macp = Runtime.getRuntime().exec(cmdLine.getFullCommandsArray(), null, parent);
				// The error stream is always logged, while the output stream goes either to the
				// capture or to the log below, never to both.
				new AsyncStreamProcessing(macp.getErrorStream(), "ERROR", "Batch Script").start();

				if (waitForExecution) {
					// Script output is captured into the local states here so later actions can
					// read it; the capture is the only reader of the output stream.
					LocalStateResultCaptureFromStream capture = new LocalStateResultCaptureFromStream(macp.getInputStream(), localStates);
					capture.start();
					try {
						macp.waitFor();
						// join after waitFor makes sure the capture thread has consumed all output
						// before later actions read the local states.
						capture.join();
					} catch (InterruptedException e) {
						Logger.get().logError("Could not wait for mac script process. Please ensure the script file is properly set up.");
					}
				} else {
					new AsyncStreamProcessing(macp.getInputStream(), "LOG", "Batch Script").start();
				}
			}
			else if (runType == TYPE_LINUX_APPLICATION) {
				// A .desktop path is sent to shortcut handling even under the application type, so
				// both Linux types accept either kind of path.
				if (applicationPathFinal.endsWith(".desktop")) {
					runLinuxShortcut(applicationPathFinal, cmdLine, parent, runTime);
				}
				else {
					// we assume it is a "normal" application
					runLinuxApplication(applicationPathFinal, cmdLine, parent, runTime);
				}
			}
			else if (runType == TYPE_LINUX_SHORTCUT) {
				// we need to extract the actual executable from the .desktop file and run it like a "normal"
				// application
				runLinuxShortcut(applicationPathFinal, cmdLine, parent, runTime);
			}
			else if (runType == TYPE_LINUX_SCRIPT) {

				// Arguments are split on single spaces only, so quoted arguments containing spaces
				// are broken apart; a blank command line gives no argument.
				String arguments = StateStore.formatWithStateReplacement(commandLine, localStates).trim();
				// For "-v out.txt" the array is [-v, out.txt]; consecutive spaces produce
				// empty-string elements that are passed on as arguments.
				String[] commands = arguments.isEmpty() ? new String[0] : arguments.split(" ");

				// gnome-terminal -- runs the path directly in a new terminal, so the script itself
				// must be executable; the early return skips stream logging and waiting.
				if (openBatchScreen) {
					String[] cmds = new String[commands.length + 3];

					cmds[0] = "gnome-terminal";
					cmds[1] = "--";
					cmds[2] = applicationPathFinal;

					// Copies the arguments after the three fixed entries; with two arguments cmds
					// has length 5 and i runs from 3 to 4, reading commands[0] and commands[1].
					for (int i = 3; i < cmds.length; i++) {
						cmds[i] = commands[i - 3];
					}

					runTime.exec(cmds, null, parent);

					return;
				}

				// Runs as /bin/bash, then the script, then its arguments; bashType is read only by
				// the macOS script branch, not here.
				String[] cmds = new String[commands.length + 2];
				cmds[0] = "/bin/bash";
				cmds[1] = applicationPathFinal;

				for (int i = 2; i < cmds.length; i++) {
					cmds[i] = commands[i - 2];
				}

				Process p = Runtime.getRuntime().exec(cmds, null, parent);
				new AsyncStreamProcessing(p.getInputStream(), "LOG", "Batch Script").start();
				new AsyncStreamProcessing(p.getErrorStream(), "ERROR", "Batch Script").start();

				if (waitForExecution) {
					try {
						p.waitFor();
					} catch (InterruptedException e) {
						Logger.get().logError("Could not wait for bash process. Please ensure the bash file is properly set up.");
					}
				}
			}
			else if (OSUtils.isMacOs()) {
				// /usr/bin/open lets macOS launch .app bundles as well as plain files; the
				// returned process is not kept.
				cmdLine.addPrefixCommands("/usr/bin/open", applicationPathFinal);
				Runtime.getRuntime().exec(cmdLine.getFullCommandsArray(), null, parent);

			}
			else if (OSUtils.isLinuxOs()) {
				// handled the same way as a Linux application
				runLinuxApplication(applicationPathFinal, cmdLine, parent, runTime);
			}
			else {
				// On Windows a .lnk still needs cmd.exe /c, while any other path is started
				// directly as the first command element.
				if (applicationPathFinal.endsWith(".lnk")) {
					cmdLine.addPrefixCommands("cmd.exe", "/c", applicationPathFinal);
				}
				else {
					// we assume it is a .exe file here
					cmdLine.addPrefixCommands(applicationPathFinal);
				}

				// we assume it is a normal application shortcut
				Process p = runTime.exec(cmdLine.getFullCommandsArray(), null, parent);
				new AsyncStreamProcessing(p.getInputStream(), "LOG", "Run Shortcut").start();
				new AsyncStreamProcessing(p.getErrorStream(), "ERROR", "Run Shortcut").start();

			}

		} catch (IOException e1) {
			// Exec failures in the branches above end here with only a stack trace, while the
			// Linux helpers catch and log their own.
			e1.printStackTrace();
		}
	}

	/**
	 * Reads the .desktop file, takes the first line starting with Exec, strips desktop-entry field
	 * codes and launches the program it names, with the Exec arguments placed before the action's
	 * own. If no Exec line exists nothing runs and nothing is logged; a read failure is logged.
	 */
	private void runLinuxShortcut(String shortcutPath, CommandLine cmd, File parent, Runtime runTime) {
		try {

			List<String> lines = Files.readAllLines(Paths.get(shortcutPath));
			for (String line : lines) {
				if (line.startsWith("Exec")) {
					// Everything after the first "=" is the program and its arguments, without the
					// %-field codes; the action's own arguments follow them.
					CommandLine exec = new CommandLine();
					// For Exec=firefox %u the text after the first = is "firefox %u", which
					// becomes "firefox " once the regex removes each % followed by one letter.
					exec.parse(line.substring(line.indexOf("=") + 1).replaceAll("%[a-zA-Z]", ""));
					String[] extracted = exec.getFullCommandsArray();
					// The Exec arguments, everything after the program, are added as a prefix
					// here, and runLinuxApplication then adds the program itself as a prefix, so
					// this call order decides the final command order.
					cmd.addPrefixCommands(Arrays.copyOfRange(extracted, 1, extracted.length));
					runLinuxApplication(extracted[0], cmd, parent, runTime);
					// Only the first Exec line is used.
					break;
				}
			}
		} catch (IOException e) {
			Logger.get().log("Run Shortcut", "Could not run shortcut. Shortcut file has unexpected format.");

		}
	}

	/**
	 * Adds the trimmed path as a prefix and starts it without keeping the Process, so its output
	 * is not read and nothing is waited for.
	 */
	private void runLinuxApplication(String applicationPath, CommandLine cmd, File parent, Runtime runTime) {
		// we assume it is a normal application shortcut
		cmd.addPrefixCommands(applicationPath.trim());
		// possibly change the working directory here to the shortcut path
		try {
			Runtime.getRuntime().exec(cmd.getFullCommandsArray(), null, parent);
		} catch (IOException e) {
			Logger.get()
					.log("Run Shortcut", "Could not run Linux Application. Did you use an existing application? Error: " + e.getMessage());
		}

	}

	public int getRunType() {
		return runType;
	}

	public void setRunType(int runType) {
		this.runType = runType;
	}

	public String getApplicationPath() {
		return applicationPath;
	}

	public void setApplicationPath(String applicationPath) {
		this.applicationPath = applicationPath;
	}

	public void setCommandLine(String commandline) {
		this.commandLine = commandline;
	}

	public String getCommandLine() {
		return commandLine;
	}

	public Boolean getWaitForExecution() {
		return waitForExecution;
	}

	public void setWaitForExecution(Boolean waitForExecution) {
		this.waitForExecution = waitForExecution;

	}
	
	public String getBashType() {
		return bashType;
	}
	
	public void setBashType(String bashType) {
		this.bashType = bashType;
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();

		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put(KEY_PATH, applicationPath);
		jsonObject.put(KEY_COMMANDLINE, commandLine);
		jsonObject.put(KEY_WAIT_FOR_EXECUTION, waitForExecution);
		jsonObject.put(KEY_RUN_TYPE, runType);
		jsonObject.put(KEY_OPEN_BATCH, openBatchScreen);
		jsonObject.put(KEY_BASH_TYPE, bashType);

		return jsonObject;
	}

	/**
	 * Keys missing from the JSON leave the current field values in place, so older saved data
	 * keeps the defaults for fields it lacks.
	 */
	@Override
	public void fromJsonString(String json) {
		JSONObject jsonObject = new JSONObject(json);
		
		if (jsonObject.has(KEY_BASH_TYPE)) {
			bashType = jsonObject.getString(KEY_BASH_TYPE);
		}

		if (jsonObject.has(KEY_PATH)) {
			applicationPath = jsonObject.getString(KEY_PATH);
		}

		if (jsonObject.has(KEY_COMMANDLINE)) {
			commandLine = jsonObject.getString(KEY_COMMANDLINE);
		}

		if (jsonObject.has(KEY_WAIT_FOR_EXECUTION)) {
			waitForExecution = jsonObject.getBoolean(KEY_WAIT_FOR_EXECUTION);
		}

		if (jsonObject.has(KEY_OPEN_BATCH)) {
			openBatchScreen = jsonObject.getBoolean(KEY_OPEN_BATCH);
		}

		// Without a stored run type the path is tested with contains, not endsWith, in this order;
		// for example /home/u/run.sh gives TYPE_LINUX_SCRIPT on Linux and TYPE_MAC_SCRIPT on any
		// other system, and C:\apps\tool.lnk gives TYPE_WINDOWS_LINK.
		if (jsonObject.has(KEY_RUN_TYPE)) {
			runType = jsonObject.getInt(KEY_RUN_TYPE);
		}
		else {
			// without a stored run type we invoke some heuristic for figuring out the
			// type of the action
			if (applicationPath.contains(".bat")) {
				runType = TYPE_WINDOWS_SCRIPT;
			}
			else if (applicationPath.contains(".lnk")) {
				runType = TYPE_WINDOWS_LINK;
			}
			else if (applicationPath.contains(".sh")) {
				if (OSUtils.isLinuxOs()) {
					runType = TYPE_LINUX_SCRIPT;
				}
				else {
					runType = TYPE_MAC_SCRIPT;
				}
			}
			else if (applicationPath.contains(".desktop")) {
				runType = TYPE_LINUX_SHORTCUT;
			}
			else if (OSUtils.isMacOs()) {
				runType = TYPE_MAC_EXECUTABLE;
			}
			else if (OSUtils.isLinuxOs()) {
				runType = TYPE_LINUX_APPLICATION;
			}
			else {
				// windows application
				runType = TYPE_WINDOWS_EXECUTABLE;
			}
		}
	}

	@Override
	public String toDetailedString() {
		return "[" + getTypeString() + "] " + getUserDataString();
	}

	@Override
	public String getTypeString() {
		// The label is chosen from the path text, not from runType: a path containing neither .bat
		// nor .sh counts as an application, and waiting wins over opening, so run.bat with both
		// flags set reads Start script and wait.
		if (!applicationPath.contains(".bat") && !applicationPath.contains(".sh")) {
			return PRETTY_TYPE;
		}
		else if (waitForExecution) {
			return "Start script and wait";
		}
		else {
			if (openBatchScreen) {
				return "Start script and open";
			}
			else {
				return "Start script";
			}
		}
	}

	@Override
	public String getUserDataString() {
		// Both parts are formatted with null local states and joined by one space, so an empty
		// argument string leaves a trailing space.
		return StateStore.formatWithStateReplacement(applicationPath, null).trim() + " " + StateStore.formatWithStateReplacement(commandLine, null).trim();
	}

	@Override
	public Color getColorPrimary() {
		return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
	}

	@Override
	public Color getColorPrimaryDark() {
		return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	/**
	 * Builds one row: a left block, which is a mode selector for scripts and otherwise a label for
	 * the path type, then the path field with a ... file chooser, a with-arguments label and the
	 * arguments field. The first block's left corners and the arguments block's right corners are
	 * rounded so the row reads as one shape, and each block gets the same top and bottom margins.
	 */
	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		HBox line = new HBox(0.0);

		Label ifPrefix = null;

		StackPane waitContainer = null;

		// Windows and Linux scripts get three modes; the macOS branch below offers only two, plus
		// the interpreter field.
		if (runType == TYPE_WINDOWS_SCRIPT || runType == TYPE_LINUX_SCRIPT) {
			waitContainer = new StackPane();
			waitContainer.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: 36px;" + "-fx-padding: 0 10 0 10;"
					+ "-fx-background-radius: 10 0 0 10;" + "-fx-text-fill: #ffffff;");

			valueCombobox = new ComboBox<String>();
			valueCombobox.setStyle("-fx-background-color: " + colorSecond + ";" + "-fx-background-radius: 10 10 10 10;" + "-fx-border-width: 0px;"
					+ "-fx-text-fill: #ffffff;");

			// Each dropdown cell takes the darker tone; empty cells clear both text and style
			// because cells are reused.
			valueCombobox.setCellFactory(listView -> {
				return new ListCell<String>() {
					@Override
					protected void updateItem(String item, boolean empty) {
						super.updateItem(item, empty);

						if (empty || item == null) {
							setText(null);
							setStyle(null);
						}
						else {
							setText(item);
							setStyle("-fx-background-color: " + colorSecond + ";");
						}
					}
				};
			});
			
			valueCombobox.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {

					// Choosing open only sets openBatchScreen and leaves waitForExecution as it
					// was; the other two options clear openBatchScreen and set waitForExecution to
					// false for the plain script option and true for any other.
					if (valueCombobox.getValue().equalsIgnoreCase(Messages.getString("StartApplicationAction.prefix_script_and_open"))) {
						openBatchScreen = true;
					}
					else {
						openBatchScreen = false;
						if (valueCombobox.getValue().equalsIgnoreCase(Messages.getString("StartApplicationAction.prefix_script"))) {
							setWaitForExecution(false);
						}
						else {
							setWaitForExecution(true);
						}
					}
					
					reEvaluateErrorLabel(errorLabel);
				}

			});

			valueCombobox.getItems().add(Messages.getString("StartApplicationAction.prefix_script"));
			valueCombobox.getItems().add(Messages.getString("StartApplicationAction.prefix_script_and_wait"));
			valueCombobox.getItems().add(Messages.getString("StartApplicationAction.prefix_script_and_open"));

			// select starting value
			if (openBatchScreen) {
				// The starting selection follows the order doAction checks for these types: open
				// first, then wait, otherwise plain.
				valueCombobox.setValue(Messages.getString("StartApplicationAction.prefix_script_and_open"));
			}
			else if (getWaitForExecution()) {
				valueCombobox.setValue(Messages.getString("StartApplicationAction.prefix_script_and_wait"));
			}
			else {
				valueCombobox.setValue(Messages.getString("StartApplicationAction.prefix_script"));
			}

			waitContainer.getChildren().add(valueCombobox);
			line.getChildren().add(waitContainer);
		} else if (runType == TYPE_MAC_SCRIPT) {

			// is this scripts returns something to the log or the application in which the scripts run,
			// we need a global variable to get the result. Also the script will wait for its termination
			// always?

			// TODO possibly we want to run a dialog here, showing the result of the script in the local
			// variable provided

			waitContainer = new StackPane();
			waitContainer.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: 36px;" + "-fx-padding: 0 10 0 10;"
					+ "-fx-background-radius: 10 0 0 10;" + "-fx-text-fill: #ffffff;");

			valueCombobox = new ComboBox<String>();
			valueCombobox.setStyle("-fx-background-color: " + colorSecond + ";" + "-fx-background-radius: 10 10 10 10;" + "-fx-border-width: 0px;"
					+ "-fx-text-fill: #ffffff;");

			valueCombobox.setCellFactory(listView -> {
				return new ListCell<String>() {
					@Override
					protected void updateItem(String item, boolean empty) {
						super.updateItem(item, empty);

						if (empty || item == null) {
							setText(null);
							setStyle(null);
						}
						else {
							setText(item);
							setStyle("-fx-background-color: " + colorSecond + ";");
						}
					}
				};
			});

			valueCombobox.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {

					if (valueCombobox.getValue().equalsIgnoreCase(Messages.getString("StartApplicationAction.prefix_script_and_open"))) {
						openBatchScreen = true;
					}
					else {
						openBatchScreen = false;
						if (valueCombobox.getValue().equalsIgnoreCase(Messages.getString("StartApplicationAction.prefix_script"))) {
							setWaitForExecution(false);
						}
						else {
							setWaitForExecution(true);
						}
					}
					

					reEvaluateErrorLabel(errorLabel);
				}

			});

			// With no open option, a stored openBatchScreen of true stays set until one of these
			// two options is chosen; the macOS script branch in doAction does not read it.
			valueCombobox.getItems().add(Messages.getString("StartApplicationAction.prefix_script"));
			valueCombobox.getItems().add(Messages.getString("StartApplicationAction.prefix_script_and_wait"));

			if (getWaitForExecution()) {
				valueCombobox.setValue(Messages.getString("StartApplicationAction.prefix_script_and_wait"));
			}
			else {
				valueCombobox.setValue(Messages.getString("StartApplicationAction.prefix_script"));
			}


			waitContainer.getChildren().add(valueCombobox);
			line.getChildren().add(waitContainer);
			
			Label bashTypePrefix = new Label(Messages.getString("TimerAction.label_using_timer_system"));
			bashTypePrefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: 0 0 0 0;" + "-fx-pref-height: 36px;" + "-fx-padding: 0 0 0 0;"
					+ "-fx-text-fill: #ffffff;");
			line.getChildren().add(bashTypePrefix);
			HBox.setMargin(bashTypePrefix, new Insets(topMargin, 0, bottomMargin, 0));
			
			
			StackPane bashTypeContainer = new StackPane();
			bashTypeContainer.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: 36px;" + "-fx-padding: 0 10 0 10;"
					+ "-fx-background-radius: 0 0 0 0;" + "-fx-text-fill: #ffffff;");

			bashTypeField = new TextFieldWithTag();
			bashTypeField.setColor(colorSecond, color);

			// Every edit is written straight into bashType.
			bashTypeField.getTextFieldPart().textProperty().addListener((obs, oldText, newText) -> {
				if (!oldText.equals(newText)) {
					setBashType(newText);
					bashTypeField.fit();
				}
			});

			// maybe set the text to some default value like "NONE?
			bashTypeField.setText(getBashType());
			bashTypeField.fit();

			bashTypeContainer.getChildren().add(bashTypeField);
			line.getChildren().add(bashTypeContainer);
			
			HBox.setMargin(bashTypeContainer, new Insets(topMargin, 0, bottomMargin, 0));

		}
		else {
			ifPrefix = new Label(getPathPrefix());
			ifPrefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom + ";"
					+ "-fx-pref-height: 36px;" + "-fx-padding: 0 10 0 20;" + "-fx-text-fill: #ffffff;");
			line.getChildren().add(ifPrefix);
		}

		// show the application path, the file chooser offered here depends on the run type

		StackPane valueContainer = new StackPane();
		valueContainer.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: 36px;" + "-fx-padding: 0 10 0 10;" + "-fx-background-radius: 0 0 0 0;"
				+ "-fx-text-fill: #ffffff;");

		// The ... button opens a file chooser whose title and filters depend on the operating
		// system and the run type.
		appPathController = new TextFieldWithButtonAndTag(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {

				String lastPath = Pref.get().getLastPathStartApp();
				// An empty stored folder falls back to the Start Menu programs folder under
				// ProgramData on Windows, or to a fixed relative string elsewhere.
				if (lastPath.isEmpty()) {
					if (OSUtils.isWindowsOs()) {
						lastPath = System.getenv("ProgramData") + "\\Microsoft\\Windows\\Start Menu\\Programs\\";
					}
					else {
						// TODO mac / linux handling
						lastPath = "\\applications";
					}
				}

				FileChooser fc = new FileChooser();

				if (OSUtils.isMacOs()) {
					if (runType == TYPE_MAC_SCRIPT) {
						fc.setTitle(Messages.getString("AddStartAppActionFrame.open_file_bashscripts_title"));
						fc.getExtensionFilters().addAll(new ExtensionFilter(Messages.getString("AddStartAppActionFrame.open_file_bashscripts_mac_title"), "*.sh"));
					}
					else {
						fc.setTitle(Messages.getString("AddStartAppActionFrame.open_file_applications_bashscripts_links_mac_title"));
						fc.getExtensionFilters().addAll(new ExtensionFilter(Messages.getString("AddStartAppActionFrame.open_file_applications_bashscripts_links_mac_title"),
								"*.exe", "*.lnk", "*.app"));
					}
				}
				else if (OSUtils.isLinuxOs()) {
					if (runType == TYPE_LINUX_SCRIPT) {
						fc.setTitle(Messages.getString("AddStartAppActionFrame.open_file_bashscripts_title"));
						fc.getExtensionFilters().addAll(new ExtensionFilter(Messages.getString("AddStartAppActionFrame.open_file_bashscripts_mac_title"), "*.sh"));
					}
					else {
						fc.setTitle(Messages.getString("Linux.StartApplication.open_file_description"));
						fc.getExtensionFilters()
								.addAll(new ExtensionFilter(Messages.getString("Linux.StartApplication.open_file_description"), "*"));
					}
				}
				else {
					fc.setTitle(Messages.getString("AddStartAppActionFrame.open_file_applications_bashscripts_links_win_title"));

					if (runType == TYPE_WINDOWS_EXECUTABLE) {
						fc.getExtensionFilters()
								.addAll(new ExtensionFilter(Messages.getString("TouchObjectFrame.MenuItem_start_application"), "*.exe", "*.lnk"));
					}
					else if (runType == TYPE_WINDOWS_LINK) {
						fc.getExtensionFilters().addAll(new ExtensionFilter(Messages.getString("TouchObjectFrame.file_selector_lnk"), "*.lnk"));
					}
					else if (runType == TYPE_WINDOWS_SCRIPT) {
						fc.getExtensionFilters().addAll(new ExtensionFilter(Messages.getString("TouchObjectFrame.MenuItem_start_batch"), "*.bat", "*.cmd"));
					}
					else {
						fc.getExtensionFilters().addAll(new ExtensionFilter(Messages.getString("AddStartAppActionFrame.open_file_applications_bashscripts_links_win_title"),
								"*.exe", "*.bat", "*.lnk", "*.cmd"));
					}
				}

				File startingPathFile = new File(lastPath);
				// A starting folder that does not exist is not applied, and the chooser keeps its
				// own default.
				if (startingPathFile.exists()) {
					fc.setInitialDirectory(startingPathFile);
				}

				File selectedFile = fc.showOpenDialog(null);
				if (selectedFile != null) {
					// Setting the text also fires the listener below; setApplicationPath is called
					// as well so the value is stored even when the text is unchanged, and the
					// chosen file's folder is saved as the next starting point.
					appPathController.setText(selectedFile.getAbsolutePath());
					setApplicationPath(selectedFile.getAbsolutePath());
					Pref.get().setLastPathStartApp(selectedFile.getParent());
				}
				// Runs on cancel as well, when no file was chosen.
				reEvaluateErrorLabel(errorLabel);
			}
		}, "...");

		// Typing in the path field updates applicationPath live.
		appPathController.getTextFieldPart().textProperty().addListener((obs, oldText, newText) -> {
			if (!oldText.equals(newText)) {
				setApplicationPath(newText);
				appPathController.fit();

				reEvaluateErrorLabel(errorLabel);
			}
		});
		appPathController.setColor(colorSecond, color);
		// Filled after the listener is registered, so a stored path that differs from the field's
		// initial text passes once through setApplicationPath and reEvaluateErrorLabel.
		appPathController.setText(getApplicationPath());
		appPathController.fit();


		valueContainer.getChildren().add(appPathController);
		line.getChildren().add(valueContainer);
		
		Label cmdPrefix = new Label(Messages.getString("StartApplicationAction.with_arguments"));
		cmdPrefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: 0 0 0 0;" + "-fx-pref-height: 36px;" + "-fx-padding: 0 0 0 0;"
				+ "-fx-text-fill: #ffffff;");
		line.getChildren().add(cmdPrefix);

		StackPane argumentsContainer = new StackPane();
		// Right corners are rounded because this is the last block of the row.
		argumentsContainer.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: 36px;" + "-fx-padding: 0 10 0 10;"
				+ "-fx-background-radius: 0 10 10 0;" + "-fx-text-fill: #ffffff;");

		argumentsField = new TextFieldWithTag();
		argumentsField.setColor(colorSecond, color);

		argumentsField.getTextFieldPart().textProperty().addListener((obs, oldText, newText) -> {
			if (!oldText.equals(newText)) {
				setCommandLine(newText);
				argumentsField.fit();

				reEvaluateErrorLabel(errorLabel);
			}
		});

		// As with the path field, loading the stored arguments after the listener is attached also
		// passes them through setCommandLine.
		argumentsField.setText(getCommandLine());
		argumentsField.fit();


		argumentsContainer.getChildren().add(argumentsField);
		line.getChildren().add(argumentsContainer);


		
		// The left block is either ifPrefix or waitContainer, so only the one that was created
		// gets its margin here.
		if (ifPrefix != null) {
			HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		}
		
		if (waitContainer != null) {
			HBox.setMargin(waitContainer, new Insets(topMargin, 0, bottomMargin, 0));
		}
		
		HBox.setMargin(cmdPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(argumentsContainer, new Insets(topMargin, 0, bottomMargin, 0));


		HBox.setMargin(argumentsContainer, new Insets(topMargin, 0, bottomMargin, 0));


		return line;
	}

	/**
	 * Maps the run type to a localized label; getActionLayout reaches it only for non-script
	 * types, since scripts show the mode selector instead. Codes with no case here, such as
	 * TYPE_WINDOWS_EXECUTABLE and TYPE_LINUX_SHORTCUT, get the application label.
	 */
	private String getPathPrefix() {
		switch (getRunType()) {
		case StartApplicationAction.TYPE_LINUX_APPLICATION:
			return Messages.getString("StartApplicationAction.prefix_application");
		case StartApplicationAction.TYPE_LINUX_SCRIPT:
			return Messages.getString("StartApplicationAction.prefix_bash_script");
		case StartApplicationAction.TYPE_MAC_EXECUTABLE:
			return Messages.getString("StartApplicationAction.prefix_mac_application");
		case StartApplicationAction.TYPE_MAC_SCRIPT:
			return Messages.getString("StartApplicationAction.prefix_bash_script");
		case StartApplicationAction.TYPE_WINDOWS_LINK:
			return Messages.getString("StartApplicationAction.prefix_link");
		case StartApplicationAction.TYPE_WINDOWS_SCRIPT:
			return Messages.getString("StartApplicationAction.prefix_script");
		default:
			return Messages.getString("StartApplicationAction.prefix_application");
		}
	}

}

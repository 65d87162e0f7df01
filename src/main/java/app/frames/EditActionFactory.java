/*
 * Routes an editable action to its editor window and holds the PowerShell script editor. show
 * checks the action, picks a window by the action's class and makes the parent stage that window's
 * owner; other editable classes are only logged. PowershellScriptStage has two modes, chosen by
 * its constructor: with no action, confirm builds a new RunPowershellScriptAction and passes it to
 * the parent's addAction; with an action, confirm writes the two fields back into that action and
 * asks the parent to reload its list.
 */
package app.frames;

import app.categories.run.RunPowershellScriptAction;
import app.categories.visuals.AddChangeButtonVisualsStage;
import app.categories.visuals.ChangeButtonVisualsAction;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.utilities.Pref;
import app.utils.JavaFXUtils;

import java.io.File;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Opens the editor window of an action that is edited in a window rather than inline.
 */
public class EditActionFactory {

	/**
	 * Only static members are used, so no instance is ever made.
	 */
	private EditActionFactory() {
	}

	/**
	 * Opens the editor of the action, owned by the parent stage. Actions that are not edited in a
	 * window are ignored.
	 */
	public static void show(BaseAction action, Stage parent) {
		// Null and non-editable actions return at once, so a caller such as a double-click handler
		// can pass any action.
		if (action == null || !action.isEditable()) {
			return;
		}
		if (action instanceof ChangeButtonVisualsAction) {
			// The visuals window receives the action through setData after construction, not
			// through its constructor.
			AddChangeButtonVisualsStage stage = new AddChangeButtonVisualsStage(parent, null);
			stage.setData(action);
			stage.initOwner(parent);
			stage.show();
		} else if (action instanceof RunPowershellScriptAction) {
			PowershellScriptStage stage = new PowershellScriptStage(parent, (RunPowershellScriptAction) action);
			stage.initOwner(parent);
			// Window-modal blocks input to the owner until the script window is closed.
			stage.initModality(Modality.WINDOW_MODAL);
			stage.show();
		} else {
			// An editable action of any other class opens nothing; the case is only written to the
			// log.
			Logger.get().log("Edit Action", "No editor for " + action.getTypeString());
		}
	}

	/**
	 * Window to choose a PowerShell script and its arguments. Opened from the action list it
	 * creates a new action; opened for an action it edits that action.
	 */
	public static class PowershellScriptStage extends TPStage {

		/**
		 * The opener; confirm checks its class to decide whether the result is added or the list
		 * only reloaded.
		 */
		private final Stage parent;
		/**
		 * Null when the window creates a new action.
		 */
		private final RunPowershellScriptAction editAction;
		private final TextField scriptField = new TextField();
		private final TextField argumentsField = new TextField();

		/**
		 * Creates a new action when confirmed; the args are not used.
		 */
		public PowershellScriptStage(Stage parent, Object[] args) {
			// The cast selects the other constructor; a bare null would match both the Object[]
			// and the action parameter and not compile.
			this(parent, (RunPowershellScriptAction) null);
		}

		PowershellScriptStage(Stage parent, RunPowershellScriptAction editAction) {
			this.parent = parent;
			this.editAction = editAction;

			// Without the system frame, the title bar added below is made draggable so the window
			// can still be moved.
			initStyle(StageStyle.UNDECORATED);
			StackPane stageContainer = new StackPane();
			JavaFXUtils.applyBaseStyling(stageContainer, this);

			BorderPane root = new BorderPane();
			BorderPane titleBar = JavaFXUtils.addTitleBar(this, Messages.getString("EditActionFactory.powershell_title"));
			setDraggable(titleBar);
			root.setTop(titleBar);

			if (editAction != null) {
				// A null path or command line shows as empty text.
				scriptField.setText(editAction.getScriptPath() == null ? "" : editAction.getScriptPath());
				argumentsField.setText(editAction.getCommandLine() == null ? "" : editAction.getCommandLine());
			}
			scriptField.getStyleClass().add("StandardTextfield");
			argumentsField.getStyleClass().add("StandardTextfield");
			HBox.setHgrow(scriptField, Priority.ALWAYS);

			Button browseButton = new Button("...");
			browseButton.getStyleClass().add("StandardButtonDarker");
			browseButton.setOnAction(event -> chooseScript());
			HBox scriptRow = new HBox(10, scriptField, browseButton);
			scriptRow.setAlignment(Pos.CENTER_LEFT);

			Label scriptLabel = new Label(Messages.getString("EditActionFactory.powershell_script"));
			scriptLabel.getStyleClass().add("StandardLabel");
			Label argumentsLabel = new Label(Messages.getString("EditActionFactory.powershell_arguments"));
			argumentsLabel.getStyleClass().add("StandardLabel");

			VBox form = new VBox(8, scriptLabel, scriptRow, argumentsLabel, argumentsField);
			form.setPadding(new Insets(16));
			form.getStyleClass().add("generalTabBackground");
			root.setCenter(form);
			root.setBottom(JavaFXUtils.addActionBottomControls(this, event -> confirm()));

			stageContainer.getChildren().add(root);
			Scene scene = new Scene(stageContainer, 500, 230);
			scene.setFill(Color.valueOf("#1e1e1e"));
			setScene(scene);
		}

		private void chooseScript() {
			FileChooser chooser = new FileChooser();
			chooser.setTitle(Messages.getString("EditActionFactory.powershell_script"));
			chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PowerShell", "*.ps1"));
			// The last used folder is offered only while it is still a directory.
			File lastPath = new File(Pref.get().getLastPathFileIo());
			if (lastPath.isDirectory()) {
				chooser.setInitialDirectory(lastPath);
			}
			File chosen = chooser.showOpenDialog(this);
			if (chosen != null) {
				scriptField.setText(chosen.getAbsolutePath());
				// A file at a filesystem root has no parent, so the stored folder is then left
				// unchanged.
				if (chosen.getParent() != null) {
					Pref.get().setLastPathFileIo(chosen.getParent());
				}
			}
		}

		private void confirm() {
			// Editing changes the existing object in place, so every list that holds it sees the
			// new path and arguments.
			RunPowershellScriptAction action = editAction != null ? editAction : new RunPowershellScriptAction();
			action.setScriptPath(scriptField.getText());
			action.setCommandLine(argumentsField.getText());
			if (editAction != null) {
				// Cleared visuals make the reload below build a fresh line that shows the new
				// values.
				action.clearVisuals();
				if (parent instanceof TouchButtonStage) {
					((TouchButtonStage) parent).reloadActionsAndEvents();
				} else if (parent instanceof FlowEditorStage) {
					((FlowEditorStage) parent).reloadActionsAndEvents();
				}
			} else if (parent instanceof TouchButtonStage) {
				((TouchButtonStage) parent).addAction(action);
			} else if (parent instanceof FlowEditorStage) {
				((FlowEditorStage) parent).addAction(action);
			}
			close();
		}
	}
}

/*
 * A step that only carries a user comment: running it does nothing, it saves only its type and
 * comment text to JSON, and it shows a titled, auto-resizing text area whose edits write straight
 * back into the comment. getSizeOfActionLayout measures the text area that getActionLayout
 * creates, so the layout must be built before the size is asked for. Its colors come from the
 * current theme, looked up by TYPE and THEME_COLOR_INDEX.
 */
package app.categories.visuals;

import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.utils.Tools;

import java.awt.Color;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

import org.json.JSONObject;

/**
 * Action that only holds a user comment
 */
public class CommentAction extends BaseAction {

    private static final long serialVersionUID = -6757410736726020433L;
    public static final String TYPE = "COMMENT_ACTION";
    private static final String PRETTY_TYPE = "Comment:";
    public static final int THEME_COLOR_INDEX = 1;

    private static final int HEIGHT_MARGIN = 6;
    private static final String KEY_COMMENT_VALUE = "comment";

    // The actual value
    private String comment = "";
    private double rowHeight = 36;

    private int currentLineCount = 1;

    private TextArea commentField;

    @Override
    public boolean isEditable() {
        return false;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String value) {
        this.comment = value;
    }

    @Override
    public void doAction(LocalStates localStates) {
        // Running the step has no effect; it exists only to hold its text.
        return;
    }

    @Override
    public String toJsonString() {
        return this.toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // Only two entries are written, and fromJsonString reads back just the comment entry,
        // ignoring this type entry.
        json.put("KEY_TYPE", TYPE);
        json.put(KEY_COMMENT_VALUE, comment);
        return json;
    }

    @Override
    public void fromJsonString(String data) {
        JSONObject json = new JSONObject(data);
        // A missing comment key keeps the current value, which is empty by default, instead of
        // failing.
        if (json.has(KEY_COMMENT_VALUE)) {
            comment = json.getString(KEY_COMMENT_VALUE);
        }

    }

    @Override
    public String toDetailedString() {
        return "[" + getTypeString() + "] " + getUserDataString();
    }

    @Override
    public String getTypeString() {
        return PRETTY_TYPE;
    }

    @Override
    public String getUserDataString() {
        return "Comment: " + comment;
    }

    @Override
    public Color getColorPrimary() {
        return ThemeUtil.currentTheme.getPrimaryColor(TYPE, THEME_COLOR_INDEX);
    }

    @Override
    public Color getColorPrimaryDark() {
        return ThemeUtil.currentTheme.getDarkColor(TYPE, THEME_COLOR_INDEX);
    }

    public int getSizeOfActionLayout() {
        // The sum is the text area height plus 13, the 36 px title, and the two 10 px bottom
        // margins set in getActionLayout; a 50.7 px text area gives 63 after the cast, then 63 +
        // 36 + 10 + 10 = 119.
        return (int) (Tools.getHeightTextArea(commentField) + 13) + 36 + 10 + 10;
    }

    @Override
    public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
            int overrideRadiusLeftBottom) {

        VBox commentContainer = new VBox();
        commentContainer
                .setStyle("-fx-background-color: rgba(255, 255, 255, .05);" + "-fx-padding: 0 10 0 10;"
                        + "-fx-background-radius: 10 10 10 10;"
                        + "-fx-text-fill: #aaaaaa;");

        // Title label
        Label title = new Label(PRETTY_TYPE);
        // This 36 px height is the 36 that getSizeOfActionLayout adds for the title.
        title.setStyle(" -fx-pref-height: 36px;" + "-fx-padding: 0 0 0 20;"
                + "-fx-text-fill: #999999;");
        commentContainer.getChildren().add(title);

        // Input comment
        commentField = new TextArea();
        // Before getActionLayout runs, commentField is null.
        commentField.setFont(new Font("Roboto", 16));
        commentField.getStyleClass().add("CommentTextArea");
        // Consuming the request stops the text area's default right-click menu from opening.
        commentField.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> {
            event.consume();
        });
        commentField.textProperty().addListener((observable, oldValue, newValue) -> {
            if (!(oldValue.equals(newValue))) {

                // Each edit is written into the comment here, so toJson sees the typed text
                // without a separate save step.
                setComment(newValue);
                // resize
                Tools.autoResizeTextArea(commentField);
            }
        });
        // fill text
        commentField.setText(comment);
        // Add to view
        commentContainer.getChildren().add(commentField);
        // The listener only resizes on a real text change, and setting an empty comment on a new,
        // empty text area is no change, so this explicit call sizes the field in that case.
        Tools.autoResizeTextArea(commentField);
        VBox.setMargin(commentField, new Insets(0, 0, 10, 0));

        HBox line = new HBox(0);
        line.getChildren().add(commentContainer);
        HBox.setMargin(commentContainer, new Insets(0, 0, 10, 0));

        return line;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public String getActionType() {
        return TYPE;
    }

}

/*
 * Defines a logic action that fetches a URL with an HTTP GET and stores the returned text in a
 * chosen state. The text goes into LocalStates for ids containing "$local{" and into
 * StateAwarenessManager otherwise. The target state is kept as JSON under KEY_STATE and the URL
 * under KEY_URL in BaseAction's data map. Both are edited through the inline container from
 * getActionLayout and the selector opened by showStateMenu.
 */
package app.categories.states.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.states.StateAwarenessManager;
import app.core.themes.ThemeUtil;
import app.core.views.DropDownMultiLevel;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.section.values.model.Value;
import app.section.values.stages.ValueSelectorStage;
import app.utils.ColorUtil;
import app.utils.HttpUtils;
import app.utils.StateStore;
import app.utils.Tools;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class LogicUrlToStateAction extends BaseAction {

	public static String TYPE = "LOGIC_URL_TO_STATE_ACTION";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static{
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	private static final String KEY_STATE = "kS";
	private static final String KEY_URL = "kU";

	private DropDownMultiLevel stateControl = null;

	/**
	 * Uses the same metadata as the replace action apart from name, menu text and colour index 2,
	 * which showStateMenu reads back through getInfo("kColorIndex").
	 */
	public LogicUrlToStateAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Url to State");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_url_to_state"));
		setInfo("kCI", 17);
		setInfo("kColorIndex", 2);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		addData(KEY_STATE, "");
		addData(KEY_URL, "");
	}

	@Override
	public void doAction(LocalStates localStates) {
		Value stateValue = null;
		try {
			// The target state is checked before the URL, so a missing state is logged even when
			// the URL is also empty.
			stateValue = Value.fromJsonString((String) getData(KEY_STATE));
		} catch (Exception e) {
			Logger.get().logError("State System", "Cannot write url content to an not existing Global State (01)");
			return;
		}
		if(stateValue == null){
			Logger.get().logError("State System", "Cannot write url content to an not existing Global State (02)");
			return;
		}

		// The URL is expanded with state values first; if the expansion yields null or "", the
		// action stops with a log entry.
		String url = StateStore.formatWithStateReplacement((String) getData(KEY_URL), localStates);
		if(url == null || url.isEmpty()){
			Logger.get().logError("Actions", "Cannot write url content to a file when no url has been set, skipping action");
			return;
		}

		// HttpUtils.doGetRequestUtf8 fetches the body as UTF-8 text, and whatever it returns is
		// stored unchanged as the state text.
		String result = HttpUtils.doGetRequestUtf8(url);

		// The same "$local{" marker as in the other state actions selects LocalStates; a null map
		// is replaced by a new one before set is called.
		if(stateValue.getId().contains("$local{")){
			if(localStates == null)
				localStates = new LocalStates();
			localStates.set(stateValue.getId(), result);
		} else {
			StateAwarenessManager.getInstance().updateState(stateValue.getId(), result);
		}
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		// Built once; later calls return the cached container.
		if(container != null)
			return container;

		Value stateValue = null;
		try {
			stateValue = Value.fromJsonString((String) getData(KEY_STATE));
		} catch (Exception e) {
		}

		container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("LogicUrlToStateAction.download_content"));
		container.addText(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_URL), (newvalue) -> updateData(KEY_URL, newvalue));
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("LogicUrlToStateAction.prefex_to_state"));
		String name = "";
		if(stateValue != null){
			name = stateValue.getPrettyName();
		}
		// If the stored state fails to parse, the selector's label is left empty.
		stateControl = container.addMultiLevelSelector(InlineActionContainer.SECTION_END, name, (view) -> showStateMenu());
		return container;
	}

	public boolean hasReferenceToValueId(Value value){
		Value stateValue = null;
		try {
			stateValue = Value.fromJsonString((String) getData(KEY_STATE));
			// Ids are matched ignoring case; any exception makes this method return true.
			if(stateValue.getId().equalsIgnoreCase(value.getId()))
				return true;
			else
				return false;
		} catch (Exception e) {
			return true;
		}
	}

	private void showStateMenu(){
		String strColor = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor((int)getInfo("kColorIndex")));
		String strColorDark = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor((int)getInfo("kColorIndex")));

		// Stores the chosen state's JSON, relabels the selector and refreshes the error label;
		// stateControl must already exist, so the menu only works from a built layout.
		ValueSelectorStage select = new ValueSelectorStage(400, 400, strColor, strColorDark, true, value -> {updateData(KEY_STATE, value.getStateObject().getJson().toString());
			String prettyName = value.getStateObject().getPrettyName();
			stateControl.setText(prettyName);
			reEvaluateErrorLabel(errorLabel);
		});
		Tools.setLocationStageInScreen(select, 400, 400, stateControl);
		select.initOwner(MainStage.ref);
		select.show();
	}
}

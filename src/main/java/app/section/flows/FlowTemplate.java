package app.section.flows;

import app.categories.logic.actions.ExecuteFlowTemplateAction;
import app.core.api.actions.ActionFactory;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A stored flow: a list of actions with a name and a unique id, run by ExecuteFlowTemplateAction.
 * Global events use the same form, their list starting with an event.
 */
public class FlowTemplate {

	private static final String KEY_ID = "id";
	private static final String KEY_NAME = "name";
	private static final String KEY_ACTIONS = "actions";

	private int id;
	private String name;
	private ArrayList<BaseAction> flow = new ArrayList<>();

	public FlowTemplate(int id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Reads a flow from the JSON written by toJson. Actions that cannot be read are left out and
	 * logged.
	 */
	public static FlowTemplate createFromJson(JSONObject obj) {
		// A missing id reads as -1 and a missing name as "". Callers such as import check for
		// these.
		FlowTemplate template = new FlowTemplate(obj.optInt(KEY_ID, -1), obj.optString(KEY_NAME, ""));
		JSONArray actions = obj.optJSONArray(KEY_ACTIONS);
		if (actions != null) {
			for (int i = 0; i < actions.length(); i++) {
				try {
					// Each action is rebuilt from its own JSON text. A failing action is skipped
					// and logged without losing the rest, and a null result is skipped silently.
					BaseAction action = ActionFactory.getActionFromJsonString(actions.get(i).toString());
					if (action != null) {
						template.flow.add(action);
					}
				} catch (Exception e) {
					Logger.get().logError("Flows", "Could not read an action of flow " + template.name + ": " + e.getMessage());
				}
			}
		}
		return template;
	}

	public JSONObject toJson() {
		JSONObject obj = new JSONObject();
		obj.put(KEY_ID, id);
		obj.put(KEY_NAME, name);
		JSONArray actions = new JSONArray();
		for (BaseAction action : flow) {
			actions.put(action.toJson());
		}
		obj.put(KEY_ACTIONS, actions);
		return obj;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the live list of actions
	 */
	public ArrayList<BaseAction> getFlow() {
		// Changes to this list change the flow directly. Callers copy it before iterating when it
		// may change meanwhile.
		return flow;
	}

	/**
	 * Adds every flow that this flow runs, directly or through other flows, to the list. Flows
	 * already in the list are not added or followed again, so cycles end.
	 */
	public void getAllSubFlows(ArrayList<FlowTemplate> flows) {
		// The list doubles as the visited set, and flows are compared by id. For example, if A
		// runs B and B runs A, calling this on A with an empty list gives [B, A]. Ids with no flow
		// are skipped.
		for (BaseAction action : flow) {
			if (!(action instanceof ExecuteFlowTemplateAction)) {
				continue;
			}
			FlowTemplate sub = TemplateManager.get().getFlowById(((ExecuteFlowTemplateAction) action).getFlowId());
			if (sub == null) {
				continue;
			}
			boolean known = false;
			for (FlowTemplate f : flows) {
				if (f.getId() == sub.getId()) {
					known = true;
					break;
				}
			}
			if (!known) {
				flows.add(sub);
				sub.getAllSubFlows(flows);
			}
		}
	}

	@Override
	public String toString() {
		return name;
	}
}

package app.integrations;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.IntStringPair;
import app.frames.Messages;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the parts of the inline editor rows of the integration actions and events, each bound
 * to a data key of the action.
 */
public final class IntegrationLayouts {

	private IntegrationLayouts() {
	}

	/**
	 * A row of the action's colour starting with the text of the given Messages key.
	 */
	public static InlineActionContainer start(BaseAction action, String prefixKey) {
		InlineActionContainer container = new InlineActionContainer(action);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString(prefixKey));
		return container;
	}

	/**
	 * A row showing only the text of the given Messages key.
	 */
	public static InlineActionContainer label(BaseAction action, String key) {
		InlineActionContainer container = new InlineActionContainer(action);
		container.addLabel(InlineActionContainer.SECTION_FULL, Messages.getString(key));
		return container;
	}

	/**
	 * Adds the text of the given Messages key.
	 */
	public static void text(InlineActionContainer container, String key, boolean isEnd) {
		container.addLabel(isEnd ? InlineActionContainer.SECTION_END : InlineActionContainer.SECTION_MIDDLE,
				Messages.getString(key));
	}

	/**
	 * Adds a text field that writes into the String data key.
	 */
	public static void field(InlineActionContainer container, BaseAction action, String dataKey, boolean isEnd) {
		// A missing value shows as the text "null". Edits are always stored as a String.
		container.addText(isEnd ? InlineActionContainer.SECTION_END : InlineActionContainer.SECTION_MIDDLE,
				String.valueOf(action.getData(dataKey)), value -> action.updateData(dataKey, String.valueOf(value)));
	}

	/**
	 * Adds a number picker that writes into the Integer data key.
	 */
	public static void number(InlineActionContainer container, BaseAction action, String dataKey, int min, int max,
			boolean isEnd) {
		container.addIntegerPicker(isEnd ? InlineActionContainer.SECTION_END : InlineActionContainer.SECTION_MIDDLE,
				(Integer) action.getData(dataKey), min, max, 1, value -> action.updateData(dataKey, (Integer) value));
	}

	/**
	 * Adds a list that writes the chosen number into the Integer data key. The pairs are the
	 * numbers, each followed by the Messages key of its text.
	 */
	public static void choice(InlineActionContainer container, BaseAction action, String dataKey, boolean isEnd,
			Object... pairs) {
		ArrayList<IntStringPair> choices = new ArrayList<>();
		IntStringPair current = null;
		// Pairs are read two at a time, and an odd last element is ignored. For example, (0,
		// "a.off", 1, "a.on") gives two choices.
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			// Each number must be an Integer and each key a String, or this throws
			// ClassCastException.
			IntStringPair choice = new IntStringPair((Integer) pairs[i], Messages.getString((String) pairs[i + 1]));
			choices.add(choice);
			// Matches only when the stored data equals this Integer.
			if (pairs[i].equals(action.getData(dataKey))) {
				current = choice;
			}
		}
		container.addList(isEnd ? InlineActionContainer.SECTION_END : InlineActionContainer.SECTION_MIDDLE,
				IntStringPair.class, current == null ? choices.get(0) : current, choices,
				value -> action.updateData(dataKey, ((IntStringPair) value).getKey()));
	}

	/**
	 * Adds a list that writes the chosen text into the String data key.
	 */
	public static void choice(InlineActionContainer container, BaseAction action, String dataKey, boolean isEnd,
			List<String> choices) {
		container.addList(isEnd ? InlineActionContainer.SECTION_END : InlineActionContainer.SECTION_MIDDLE,
				String.class, String.valueOf(action.getData(dataKey)), new ArrayList<>(choices),
				value -> action.updateData(dataKey, String.valueOf(value)));
	}
}

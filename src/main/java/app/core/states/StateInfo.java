/*
 * Describes one state: id, display name, replacement code, type, options, group and owning plugin.
 * Constructors that take options set the type to choice, while the others leave the default text
 * type. debugCode records which constructor ran and appears only in toString.
 */
package app.core.states;

import app.core.objects.IntStringPair;

import java.util.ArrayList;
import java.util.Arrays;

public class StateInfo
{
	public static final int STATE_TYPE_CHOICE = 0;
	public static final int STATE_TYPE_TEXT = 1;

	public String id;
	public String prettyName;

	public ArrayList<String> options = new ArrayList<>();
	public ArrayList<IntStringPair> optionsV2 = new ArrayList<>();
	/**
	 * addOption and addOptions do not change the type, so options added to a text state leave it
	 * text.
	 */
	public int type = STATE_TYPE_TEXT;
	public String code;
	public String group = "";
	public String pluginName = "";

	/**
	 * Each constructor overwrites the -1 with its own number, 0 to 5.
	 */
	private int debugCode = -1;

	/**
	 * The default name "Unknown State" is what isUnknownState detects; updateState uses this
	 * constructor for dynamic states.
	 */
	public StateInfo()
	{
		this.id = "0";
		this.prettyName = "Unknown State";
		this.debugCode = 0;
	}

	public StateInfo(String id, String prettyName)
	{
		this.id = id;
		this.prettyName = prettyName;
		this.debugCode = 1;
	}

	public StateInfo(String id, String prettyName, String replacementString)
	{
		this.id = id;
		this.prettyName = prettyName;
		this.code = replacementString;
		this.type = STATE_TYPE_TEXT;
		this.debugCode = 2;
	}

	public StateInfo(String id, String prettyName, ArrayList<String> options)
	{
		this.id = id;
		this.prettyName = prettyName;
		// The caller's list is kept by reference, so later addOption calls change that same list.
		this.options = options;
		this.type = STATE_TYPE_CHOICE;
		this.debugCode = 3;
	}

	public StateInfo(String id, String prettyName, String replacementString, ArrayList<String> options)
	{
		this.id = id;
		this.prettyName = prettyName;
		this.code = replacementString;
		this.options = options;
		this.type = STATE_TYPE_CHOICE;
		this.debugCode = 4;
	}

	/**
	 * This fills optionsV2 and leaves options as an empty list.
	 */
	public StateInfo(String id, String prettyName, String replacementString, ArrayList<IntStringPair> options, int integerBuffer)
	{
		this.id = id;
		this.prettyName = prettyName;
		this.code = replacementString;
		this.optionsV2 = options;
		this.type = STATE_TYPE_CHOICE;
		this.debugCode = 5;
	}

	public StateInfo addOption(String option)
	{
		this.options.add(option);
		return this;
	}

	public StateInfo addOptions(String... options)
	{
		this.options.addAll(Arrays.asList(options));
		return this;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public boolean isUnknownState()
	{
		// Case-insensitive, so a state deliberately named "unknown state" also counts as unknown.
		return prettyName.equalsIgnoreCase("Unknown State");
	}

	@Override
	public String toString()
	{
		String out = "";

		String optionsString = "( no options set... ) ";

		// options is null only if a constructor was given null. Non-empty lists print each option
		// followed by ", ".
		if (options != null)
		{
			if (options.size() > 0)
			{
				optionsString = "( options: ";
				for (String option : options)
				{
					optionsString += option + ", ";
				}
				optionsString += ") ";
			}
			else
			{
				optionsString = "( options set is empty ) ";
			}
		}

		out += "( id = " + id + " ) ";
		out += "( debug = " + debugCode + " ) ";
		out += "( code = " + code + " ) ";
		out += "( name = " + prettyName + " ) ";
		out += "( group = " + group + " ) ";
		out += "( plugin = " + pluginName + " ) ";
		out += "( type = " + type + " ) ";
		out += optionsString;
		return out;
	}

	public void setGroup(String groupName)
	{
		group = groupName;
	}

	public String getGroup()
	{
		return group;
	}
}

/*
 * Starts a PowerShell script as a separate process, with optional extra arguments, and saves its
 * settings as JSON. At run time, doAction puts state values into the stored script path and
 * command line, builds the command, and starts the process in the script's own folder. It returns
 * without waiting for the process to finish. The output and error streams are read in the
 * background and tagged "LOG" and "ERROR".
 */
package app.categories.run;

import app.core.api.actions.BaseAction;
import app.core.objects.CommandLine;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.utils.AsyncStreamProcessing;
import app.utils.StateStore;

import java.awt.Color;
import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class RunPowershellScriptAction extends BaseAction  {
	
	private static final long serialVersionUID = 8948667639940823012L;
	public static final String TYPE = "RUN_POWERSHELL_SCRIPT_ACTION";
	public static final String PRETTY_TYPE = "Run Powershell script";
	public static final int THEME_COLOR_INDEX = 5;
	
	
	/**
	 * These keys are shared by toJson and fromJsonString, so renaming one breaks loading of saved
	 * actions.
	 */
	private static final String KEY_PATH = "KEY_PATH";
	private static final String KEY_COMMANDLINE = "KEY_COMMANDLINE";
	
	private String scriptPath = "";
	private String commandLine = "";
        
        @Override
        public void doAction(LocalStates localStates) {
            try {
                    // States are filled in each time the action runs, before trimming, so a path
                    // built from states is worked out per run.
                    String scriptPathFinal = StateStore.formatWithStateReplacement( scriptPath, localStates ).trim();
                    // The process runs in the script's folder. For a bare file name with no
                    // folder, getParentFile returns null, and exec then uses this process's
                    // working directory.
                    File parent = new File( scriptPathFinal ).getParentFile();
                    
                    CommandLine cmdLine = new CommandLine();
                    // A blank command line is never parsed, so the command holds only the prefix
                    // commands added below.
                    if (!commandLine.isBlank() ) {
                        cmdLine.parse(StateStore.formatWithStateReplacement(commandLine, localStates));
                    }
                    Runtime runTime = Runtime.getRuntime();
                    cmdLine.addPrefixCommands("powershell.exe",scriptPathFinal);
                    
                    // A null environment lets the child inherit this process's environment. The
                    // call does not wait for the script to exit.
                    Process p = runTime.exec(cmdLine.getFullCommandsArray(), null, parent); //full command
                    
                    // Both pipes are read on their own threads, so the script cannot stall on a
                    // full output or error buffer.
                    new AsyncStreamProcessing(p.getInputStream(), "LOG", "PowerShell").start();
                    new AsyncStreamProcessing(p.getErrorStream(), "ERROR", "PowerShell").start();
                    
            } catch (IOException e) {
                    e.printStackTrace();
            } 
        }

	public String getScriptPath() {
		return scriptPath;
	}
        
	public void setScriptPath(String scriptPath) {
		this.scriptPath = scriptPath;
	}
        public void setCommandLine(String commandline){
                this.commandLine=commandline;
	}
        public String getCommandLine(){
                return commandLine;
	}
	@Override
	public String toJsonString() {
		return toJson().toString();
	}
	
	@Override
	public JSONObject toJson() {
		
		JSONObject jsonObject = new JSONObject();
		jsonObject.put( "KEY_TYPE", TYPE );
		jsonObject.put( KEY_PATH, scriptPath );
		jsonObject.put( KEY_COMMANDLINE, commandLine );
		
		return jsonObject;
	}
	
	@Override
	public void fromJsonString(String json) {
		
		JSONObject jsonObject = new JSONObject(json);
		
		// A missing key keeps the current value, which defaults to an empty string.
		if (jsonObject.has( KEY_PATH ))
			scriptPath = jsonObject.getString( KEY_PATH );
		if (jsonObject.has( KEY_COMMANDLINE ))
			commandLine = jsonObject.getString( KEY_COMMANDLINE );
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
		// With an empty command line this still ends with a trailing space, for example "C:\a.ps1
		// ".
		return scriptPath.trim() +" "+getCommandLine().trim();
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
		return true;
	}

}

package app.core.api;

import app.categories.fileio.actions.EndIfFileAction;
import app.categories.fileio.actions.IfFileAction;
import app.categories.logic.actions.ExecuteFlowTemplateAction;
import app.categories.logic.actions.LogicElseAction;
import app.categories.logic.actions.LogicEndIfAction;
import app.categories.logic.actions.LogicExtendedIfAction;
import app.categories.logic.actions.LogicIfAction;
import app.categories.logic.actions.LogicRepeatAmountAction;
import app.categories.logic.actions.LogicRepeatAmountEndAction;
import app.categories.logic.actions.LogicSetButtonState;
import app.categories.logic.actions.LogicSetOtherButtonState;
import app.categories.logic.actions.LogicStopButtonExecution;
import app.categories.logic.actions.LogicToggleStateButtonAction;
import app.categories.logic.actions.TimerAction;
import app.categories.navigation.GoToPageAction;
import app.categories.visuals.ChangeButtonVisualsAction;
import app.core.api.actions.BaseAction;
import app.core.connection.Communication;
import app.core.logging.Logger;
import app.core.objects.GridLocation;
import app.core.objects.IfStateObject;
import app.core.objects.LocalStates;
import app.core.objects.RepeatObject;
import app.core.objects.TemplatePage;
import app.core.pages.PageManager;
import app.sdk.PluginVisualsChangeAction;
import app.upgrades.actions.ChangeGraphicsUpgradeSettingsAction;
import app.upgrades.actions.ChangeGuPageSettingsAction;
import app.utils.StateStore;
import app.utils.StateUtils;
import app.utils.Tools;

import java.util.ArrayList;
import java.util.Stack;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs one button's action list on its own thread. If, else and endif blocks are handled by hiding
 * indexes, and repeat blocks by moving the loop index back.
 */
public class ExecuteFlowThread extends Thread {

    private ArrayList<BaseAction> actions;
    private String pageId = "";
    private GridLocation buttonOriginLocation;
    private boolean buttonDefaultState = false;
    private FlowExecutionListener listener = null;
    private boolean isRunningExcludingActions = false;
    private ArrayList<Class<?>> supportedActions = null;

    private int startIndex = 0;
    private ArrayList<Integer> startNotRunActionsAtIndex = new ArrayList<>();
    private ArrayList<RepeatObject> startRepeatValues = new ArrayList<>();
    private int startRepeatLevel = 0;

    private LocalStates localStates = new LocalStates();

    private AtomicBoolean isContinuingOnOtherFlowThread = new AtomicBoolean(false);

    /**
     * Used when there is no originating button: pageId is the title of the session's current page,
     * empty when no page is shown.
     */
    public ExecuteFlowThread(ArrayList<BaseAction> actions, FlowExecutionListener listener, LocalStates localStates) {
        this.actions = actions;
        this.pageId = "";
        this.buttonOriginLocation = null;
        this.buttonDefaultState = false;
        this.listener = listener;

        this.localStates = localStates;

        if(this.localStates == null) {
            this.localStates = new LocalStates();
        }

        // get the title of the page the session is currently on, so that pageId is set correctly
        String currentPage = StateStore.getInstance().getSession().getCurrentPagePath();
        TemplatePage page = PageManager.get().getPage(currentPage);

        this.pageId = page == null ? "" : page.getTitle();
    }

    /**
     * The pageId argument is ignored; the page id comes from pageName after page title conversion.
     * Null localStates falls back to a new empty set.
     */
    public ExecuteFlowThread(ArrayList<BaseAction> actions, String pageId, GridLocation buttonGridLocation, boolean defaultState, String pageName, LocalStates localStates) {
        this.actions = actions;

        // backwards compatibility for older page names
        pageId = Tools.backwardsCompatiblePageTitle(pageName);
        this.pageId = pageId;
        this.buttonOriginLocation = buttonGridLocation;
        this.buttonDefaultState = defaultState;

        this.localStates = localStates;

        if(this.localStates == null) {
            this.localStates = new LocalStates();
        }
    }

    // for executing only the supported actions
    public ExecuteFlowThread(ArrayList<BaseAction> actions, ArrayList<Class<?>> supportedActions, String pageId, GridLocation buttonGridLocation, boolean defaultState) {
        this.actions = actions;

        // backwards compatibility for older page names
        pageId = Tools.backwardsCompatiblePageTitle(pageId);
        this.pageId = pageId;
        this.buttonOriginLocation = buttonGridLocation;
        this.buttonDefaultState = defaultState;

        this.isRunningExcludingActions = true;
        this.supportedActions = supportedActions;
    }

    // for execution of actions, used when using timers on experimental timer system
    public ExecuteFlowThread(ArrayList<BaseAction> actions, FlowExecutionListener listener, int index, ArrayList<Integer> notRunActionsAtIndex, int repeatLevel, ArrayList<RepeatObject> repeatValues, String pageId, GridLocation buttonOriginLocation, boolean buttonDefaultState, LocalStates localStates) {
        this.actions = actions;

        // backwards compatibility for older page names
        pageId = Tools.backwardsCompatiblePageTitle(pageId);
        this.pageId = pageId;
        this.buttonOriginLocation = buttonOriginLocation;
        this.buttonDefaultState = buttonDefaultState;

        this.listener = listener;
        this.startIndex = index;
        this.startNotRunActionsAtIndex = notRunActionsAtIndex;
        this.startRepeatValues = repeatValues;

        this.localStates = localStates;
    }

    public void run() {
        if(isRunningExcludingActions) {
            runRestrictedFlow();
        } else {
            runNewFlow();
        }

        // Only call onFinished when we are NOT planning to continue executing in another thread
        if(!isContinuingOnOtherFlowThread.get()) {
            if (this.listener != null) {
                this.listener.onFinished();
            }
        }
    }

    /**
     * This is the new run flow method that allows for nested if/else
     *
     */
    private void runNewFlow() {
        ArrayList<Integer> notRunActionsAtIndex = new ArrayList<>();

        int repeatLevel = 0;
        ArrayList<RepeatObject> repeatValues = new ArrayList<RepeatObject>();

        // if startIndex is more than 0, we copy the states and use those
        // notRunActionsAtIndex already has the if/else and endif positions calculated
        if(this.startIndex > 0) {
            notRunActionsAtIndex = this.startNotRunActionsAtIndex;
            repeatValues = this.startRepeatValues;
            // startRepeatLevel is never assigned by any constructor, so a resumed flow's repeat
            // counter starts at 0. Only repeatValues holds the real nesting.
            repeatLevel = startRepeatLevel;
        }

        for(int i = this.startIndex; i < this.actions.size(); i++) {
            BaseAction action = this.actions.get(i);

            // An index in this list is skipped without being logged. An index can be added more
            // than once; contains() still works, but the repeat rewind removes only one copy per
            // pass.
            if(notRunActionsAtIndex.contains(i)) {
                // do nothing, because a previous action forced this action to not run
            } else {

                // The if action is still logged and passed to the generic branch below after its
                // condition is evaluated, unless the false branch added its own index.
                if (action instanceof LogicIfAction || action instanceof IfFileAction || action instanceof LogicExtendedIfAction) {
                    boolean criteriaMet = false;

                    if(action instanceof LogicIfAction) {
                        criteriaMet = StateUtils.checkIfStatement((LogicIfAction) action, this.buttonOriginLocation, this.pageId, this.buttonDefaultState, this.localStates);
                    } else if(action instanceof IfFileAction) {
                        criteriaMet = ((IfFileAction) action).evaluate(this.localStates);
                    } else if(action instanceof LogicExtendedIfAction) {
                        criteriaMet = ((LogicExtendedIfAction) action).evaluate(this.buttonOriginLocation, this.pageId, this.buttonDefaultState, this.localStates);
                    }

                    // Both searches start after the if itself, so nested ifs raise the level and
                    // their own else/endif are not taken as this one's.
                    int locationElse = getLocationElse(this.actions, i+1);
                    int locationEnd = getLocationEnd(this.actions, i+1);

                    // With no matching endif, the if block is taken to run to the end of the list.
                    if(locationEnd == -1) { locationEnd = this.actions.size(); }

                    // if criteria not met, we add the else to all items until the endif to notRunActions, so they are not executed
                    if(!criteriaMet) {
                        if(locationElse != -1) {
                            // On a false condition the if itself and everything before the else
                            // are hidden. The else marker stays runnable and passes through to the
                            // generic doAction branch. Example: if at 2, else at 5, endif at 8
                            // hides 2, 3 and 4.
                            for(int x = i; x < locationElse; x++) {
                                notRunActionsAtIndex.add(x);
                            }
                        } else {
                            // With no else, the whole block from the if up to, but not including,
                            // the endif is hidden.
                            for(int x = i; x < locationEnd; x++) {
                                notRunActionsAtIndex.add(x);
                            }
                        }
                    } else {
                        if(locationElse != -1) {
                            // On a true condition only the else branch is hidden, from the else
                            // marker up to the endif. Example: else at 5, endif at 8 hides 5, 6
                            // and 7.
                            for(int x = locationElse; x < locationEnd; x++) {
                                notRunActionsAtIndex.add(x);
                            }
                        }
                    }
                }

                // By default, execute the action this loop
                boolean runAction = true;

                if (runAction) {
                    // only log action if isn't a LogicRepeatAmountEndAction
                    if (!(action instanceof LogicRepeatAmountEndAction)) {

                        // To prevent confusing internal structure like numbers of indexes, we use a custom Log Line
                        // fallback to regular internal structure log line as fallback solution if doesn't use custom log line
                        String logMessage = action.writeLogLine();

                        if (logMessage.isBlank()) {
                            logMessage = action.toDetailedString();
                        }
                        Logger.get().log("Action Flow", " - Doing action: " + logMessage);
                    }

                    // --- Special actions --- //
                    if (action instanceof GoToPageAction) {
                        Communication.requestNewPageClient((GoToPageAction) action);
                    } else if (action instanceof LogicRepeatAmountAction) {
                        repeatLevel++;
                        RepeatObject repeater = new RepeatObject();
                        repeater.setAmount(((LogicRepeatAmountAction) action).getAmount(this.localStates));
                        repeater.setStartIndex(i);
                        repeatValues.add(repeater);
                    } else if (action instanceof LogicRepeatAmountEndAction) {
                        // Repeats nest as a stack: the innermost open repeat is always the last
                        // entry. An end action with no open repeat throws on an empty list.
                        if (repeatValues.get(repeatValues.size() - 1).doNext()) {
                            int endIndex = i;
                            // i becomes the index of the matching repeat action; after the loop's
                            // i++ execution resumes at the first action inside the repeat.
                            i = repeatValues.get(repeatValues.size() - 1).getStartIndex();

                            // Rewinding to the repeat start re-runs the loop body, so indexes
                            // hidden by an if evaluated in the previous pass are cleared here and
                            // each nested if is judged again. The loop's i++ then moves past the
                            // repeat action, so its amount is not reset. Boxing x as Integer makes
                            // remove() take an object, not an index.
                            for(Integer x = i; x < endIndex; x++) {
                                if(notRunActionsAtIndex.contains(x)) {
                                    notRunActionsAtIndex.remove(x);
                                }
                            }
                        } else {
                            repeatValues.remove(repeatValues.size() - 1);
                            repeatLevel--;
                        }
                    } else if (action instanceof LogicSetButtonState) {
                        StateStore.getInstance().setBoolState(this.pageId, this.buttonOriginLocation, ((LogicSetButtonState) action).isValueSet());
                    } else if (action instanceof ExecuteFlowTemplateAction) {
                        ((ExecuteFlowTemplateAction) action).doAction(this.buttonOriginLocation, this.buttonDefaultState, this.localStates);
                    } else if (action instanceof LogicToggleStateButtonAction) {
                        StateStore.getInstance().toggleBoolState(this.pageId, this.buttonOriginLocation);
                    } else if (action instanceof LogicSetOtherButtonState) {
                        PageManager.get().setStateButtonByPageTitle("", ((LogicSetOtherButtonState) action).getButtonId(), ((LogicSetOtherButtonState) action).isValueSet());
                    } else if (action instanceof LogicStopButtonExecution) {
                        Logger.get().log("Action Flow", "Stopping executing all actions in this button press");
                        // Returning skips the remaining actions. run() still calls onFinished,
                        // because the continuation flag was not set.
                        return;
                    } else if(action instanceof TimerAction) {
                        // Timer system 1 blocks this thread inside doAction. Any other value ends
                        // this thread and resumes the flow after the wait on a new thread.
                        int system = ((TimerAction) action).getTimerSystem();

                        if(system == 1) {
                            action.doAction(this.localStates);
                        } else {
                            Logger.get().log("Action Flow", "Recreating new action flow for experimental timer");
                            long waitTimeInMs = ((TimerAction) action).getTimerValueInMs(this.localStates);
                            int currentIndex = i;
                            int currentRepeatLevel = repeatLevel;
                            // The new thread gets the same lists, not copies. This thread returns
                            // right after scheduling, so the lists are never used by two flows at
                            // once.
                            ArrayList<Integer> currentNotRunActionsAtIndex = notRunActionsAtIndex;
                            ArrayList<RepeatObject> currentRepeatValues = repeatValues;
                            // Each delayed timer creates its own single-thread scheduler, shut down
                            // right after scheduling: the waiting task still runs, then the thread ends.
                            ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
                            executorService.schedule(() -> {
                                // Resumes at the action after the timer. The new thread runs
                                // runNewFlow because this constructor does not set
                                // isRunningExcludingActions, and it receives the same listener, so
                                // onFinished fires once, when the last thread in the chain ends.
                                ExecuteFlowThread executeFlowThread = new ExecuteFlowThread(actions, listener, currentIndex + 1, currentNotRunActionsAtIndex, currentRepeatLevel, currentRepeatValues, pageId, buttonOriginLocation, buttonDefaultState, localStates);
                                executeFlowThread.start();
                            }, waitTimeInMs, TimeUnit.MILLISECONDS);
                            executorService.shutdown();

                            // the rest of the flow continues in the scheduled thread, so this one must not call onFinished()
                            isContinuingOnOtherFlowThread.set(true);
                            return;
                        }

                    } else {
                        // if the action may change the visuals of a button, we give them also the current button location and page name
                        if (action instanceof ChangeButtonVisualsAction) {
                            ((ChangeButtonVisualsAction) action).setButtonIndex(this.buttonOriginLocation);
                            ((ChangeButtonVisualsAction) action).setPageName(this.pageId);
                        }
                        if (action instanceof PluginVisualsChangeAction) {
                            ((PluginVisualsChangeAction) action).setButtonIndex(this.buttonOriginLocation);
                            ((PluginVisualsChangeAction) action).setPageName(this.pageId);
                        }
                        if (action instanceof ChangeGraphicsUpgradeSettingsAction) {
                            ((ChangeGraphicsUpgradeSettingsAction) action).setButtonIndex(this.buttonOriginLocation);
                            ((ChangeGraphicsUpgradeSettingsAction) action).setPageName(this.pageId);
                        }
                        if (action instanceof ChangeGuPageSettingsAction) {
                            ((ChangeGuPageSettingsAction) action).setPageName(this.pageId);
                        }
                        action.doAction(this.localStates);
                    }
                } else {
                    Logger.get().log("Action Flow", " - Skipping action: " + action.getTypeString() + " - " + action.getUserDataString());
                }
            }
        }
    }

    /**
     * Same if/else hiding and repeat handling as runNewFlow, but only action classes in
     * supportedActions run. Other actions are only logged, though repeat and if bookkeeping still
     * depends on whether those markers are supported. There is no timer handling here.
     */
    private void runRestrictedFlow() {
        ArrayList<Integer> notRunActionsAtIndex = new ArrayList<>();

        int repeatLevel = 0;
        ArrayList<RepeatObject> repeatValues = new ArrayList<RepeatObject>();

        for(int i = 0; i < this.actions.size(); i++) {
            BaseAction action = this.actions.get(i);

            if(notRunActionsAtIndex.contains(i)) {
                // do nothing, because a previous action forced this action to not run
            } else {
                // File ifs are not evaluated here, so their blocks are never hidden in this mode.
                if (action instanceof LogicIfAction || action instanceof LogicExtendedIfAction) {
                    boolean criteriaMet = false;

                    if(action instanceof LogicIfAction) {
                        criteriaMet = StateUtils.checkIfStatement((LogicIfAction) action, this.buttonOriginLocation, this.pageId, this.buttonDefaultState, this.localStates);
                    } else if(action instanceof LogicExtendedIfAction) {
                        criteriaMet = ((LogicExtendedIfAction) action).evaluate(this.buttonOriginLocation, this.pageId, this.buttonDefaultState, this.localStates);
                    }

                    int locationElse = getLocationElse(this.actions, i+1);
                    int locationEnd = getLocationEnd(this.actions, i+1);

                    if(locationEnd == -1) { locationEnd = this.actions.size(); }

                    // if criteria not met, we add the else to all items until the endif to notRunActions, so they are not executed
                    if(!criteriaMet) {
                        if(locationElse != -1) {
                            for(int x = i; x < locationElse; x++) {
                                notRunActionsAtIndex.add(x);
                            }
                        } else {
                            for(int x = i; x < locationEnd; x++) {
                                notRunActionsAtIndex.add(x);
                            }
                        }
                    } else {
                        if(locationElse != -1) {
                            for(int x = locationElse; x < locationEnd; x++) {
                                notRunActionsAtIndex.add(x);
                            }
                        }
                    }
                }

                boolean runAction = true;

                if (runAction) {
                    if (actionIsSupported(action)) {
                        // To prevent confusing internal structure like numbers of indexes, we use a custom Log Line
                        // fallback to regular internal structure log line as fallback solution if doesn't use custom log line
                        String logMessage = action.writeLogLine();

                        if (logMessage.isBlank()) {
                            logMessage = action.toDetailedString();
                        }
                        Logger.get().log("Action Flow", " - Doing action: " + logMessage);

                        if (action instanceof GoToPageAction) {
                            Communication.requestNewPageClient((GoToPageAction) action);
                        } else if (action instanceof LogicRepeatAmountAction) {
                            repeatLevel++;
                            RepeatObject repeater = new RepeatObject();
                            repeater.setAmount(((LogicRepeatAmountAction) action).getAmount(this.localStates));
                            repeater.setStartIndex(i);
                            repeatValues.add(repeater);
                        } else if (action instanceof LogicRepeatAmountEndAction) {
                            if (repeatValues.get(repeatValues.size() - 1).doNext()) {
                                int endIndex = i;
                                i = repeatValues.get(repeatValues.size() - 1).getStartIndex();

                                for (Integer x = i; x < endIndex; x++) {
                                    if (notRunActionsAtIndex.contains(x)) {
                                        notRunActionsAtIndex.remove(x);
                                    }
                                }
                            } else {
                                repeatValues.remove(repeatValues.size() - 1);
                                repeatLevel--;
                            }
                        } else if (action instanceof LogicSetButtonState) {
                            StateStore.getInstance().setBoolState(this.pageId, this.buttonOriginLocation, ((LogicSetButtonState) action).isValueSet());
                        } else if (action instanceof ExecuteFlowTemplateAction) {
                            ((ExecuteFlowTemplateAction) action).doAction(this.buttonOriginLocation, this.buttonDefaultState, this.localStates);
                        } else if (action instanceof LogicToggleStateButtonAction) {
                            StateStore.getInstance().toggleBoolState(this.pageId, this.buttonOriginLocation);
                        } else if (action instanceof LogicSetOtherButtonState) {
                            PageManager.get().setStateButtonByPageTitle("", ((LogicSetOtherButtonState) action).getButtonId(), ((LogicSetOtherButtonState) action).isValueSet());
                        } else if (action instanceof LogicStopButtonExecution) {
                            Logger.get().log("Action Flow", "Stopping executing all actions in this button press");
                            return;
                        } else {
                            // if the action may change the visuals of a button, we give them also the current button location and page name
                            if (action instanceof ChangeButtonVisualsAction) {
                                ((ChangeButtonVisualsAction) action).setButtonIndex(this.buttonOriginLocation);
                                ((ChangeButtonVisualsAction) action).setPageName(this.pageId);
                            }
                            if (action instanceof PluginVisualsChangeAction) {
                                ((PluginVisualsChangeAction) action).setButtonIndex(this.buttonOriginLocation);
                                ((PluginVisualsChangeAction) action).setPageName(this.pageId);
                            }
                            if (action instanceof ChangeGraphicsUpgradeSettingsAction) {
                                ((ChangeGraphicsUpgradeSettingsAction) action).setButtonIndex(this.buttonOriginLocation);
                                ((ChangeGraphicsUpgradeSettingsAction) action).setPageName(this.pageId);
                            }
                            if (action instanceof ChangeGuPageSettingsAction) {
                                ((ChangeGuPageSettingsAction) action).setPageName(this.pageId);
                            }
                            // Actions are given null instead of this flow's local states in this
                            // mode.
                            action.doAction(null);
                        }
                    } else {
                        Logger.get().log("Action Flow", "Skipping action (not relevant for updating states): " + action.getTypeString() + " - " + action.getUserDataString());
                    }
                } else {
                    Logger.get().log("Action Flow", "Skipping action: " + action.getTypeString() + " - " + action.getUserDataString());
                }
            }
        }
    }

    private boolean actionIsSupported(BaseAction action) {
        // The match is on the exact class, so subclasses of a supported class are not run.
        // supportedActions must be non-null for restricted flows.
        for(Class<?> cls : supportedActions) {
            if(action.getClass() == cls) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the index of the endif that closes the if before fromIndex, or -1. Each nested if of
     * any kind adds a level, and either endif type closes one.
     */
    private int getLocationEnd(ArrayList<BaseAction> actionList, int fromIndex) {
        int virtualLevel = 0;
        for(int i = fromIndex; i < this.actions.size(); i++) {
            BaseAction action = this.actions.get(i);

            if(action instanceof LogicEndIfAction || action instanceof EndIfFileAction) {
                if(virtualLevel == 0) {
                    return i;
                } else {
                    virtualLevel--;
                }
            } else if(action instanceof LogicIfAction){
                virtualLevel++;
            } else if(action instanceof LogicExtendedIfAction){
                virtualLevel++;
            } else if(action instanceof  IfFileAction) {
                virtualLevel++;
            }
        }

        return -1;
    }

    /**
     * Returns the else at the same nesting level, or -1. It gives up at the first endif that
     * closes the enclosing block, so an else after that endif is never found. Either endif type
     * lowers the level.
     */
    private int getLocationElse(ArrayList<BaseAction> actionList, int fromIndex) {
        int virtualLevel = 0;
        for(int i = fromIndex; i < this.actions.size(); i++) {
            BaseAction action = this.actions.get(i);

            if(action instanceof LogicEndIfAction || action instanceof EndIfFileAction) {

                // Note: we have to check for if more than the limit
                // for example, a extra endIf for something higher up wouldn't match the x = 0 limit
                // But we always only go from index+1, so the else checker won't get the endIf of the main Else,
                // we only get the endIf of nested items, so this should be fine
                virtualLevel--;
                if(virtualLevel < 0) {
                    return -1;
                }

            } else if(action instanceof LogicIfAction){
                virtualLevel++;
            } else if(action instanceof LogicExtendedIfAction){
                virtualLevel++;
            } else if(action instanceof IfFileAction) {
                virtualLevel++;
            } else if(action instanceof LogicElseAction) {
                if(virtualLevel == 0) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Old run flow logic using a stack of if-states.
     */
    private void runOldFlow() {
        int executionLevel = 0;
        Stack<IfStateObject> stateIfs = new Stack<>();

        int repeatLevel = 0;
        ArrayList<RepeatObject> repeatValues = new ArrayList<RepeatObject>();

        Logger.get().log("Action Flow", "Starting executing a action flow");

        for(int i = 0; i < this.actions.size(); i++) {
            BaseAction action = this.actions.get(i);

            // Special actions
            if (action instanceof LogicIfAction) {
                executionLevel++;

                // A nested if can only run when the if two levels up is in its active branch:
                // true before the else, or false after the else
                boolean parentState = true;

                // the if just above is the one being created now, so the parent state comes from the one above that
                int previousLevel = executionLevel - 2;

                if(previousLevel > -1 && stateIfs.get(previousLevel) != null) {
                    IfStateObject parentIf = stateIfs.get(previousLevel);
                    parentState = (parentIf.isTrue && parentIf.isBeforeElse) || (!parentIf.isTrue && !parentIf.isBeforeElse);
                }

                // Without a button location no state is pushed, but endif still pops, so the stack
                // can end up mismatched.
                if (buttonOriginLocation != null) {
                    if (StateUtils.checkIfStatement((LogicIfAction) action, buttonOriginLocation, pageId, buttonDefaultState, this.localStates)) {
                        stateIfs.push(new IfStateObject(true, true, parentState));
                    } else {
                        stateIfs.push(new IfStateObject(false, true, parentState));
                    }
                }
            } else if (action instanceof LogicExtendedIfAction) {
                executionLevel++;

                boolean parentState = true;
                int previousLevel = executionLevel - 2;

                if(previousLevel > -1 && stateIfs.get(previousLevel) != null) {
                    IfStateObject parentIf = stateIfs.get(previousLevel);
                    parentState = (parentIf.isTrue && parentIf.isBeforeElse) || (!parentIf.isTrue && !parentIf.isBeforeElse);
                }

                if (buttonOriginLocation != null) {
                    if (((LogicExtendedIfAction) action).evaluate(this.buttonOriginLocation, this.pageId, this.buttonDefaultState, this.localStates)) {
                        stateIfs.push(new IfStateObject(true, true, parentState));
                    } else {
                        stateIfs.push(new IfStateObject(false, true, parentState));
                    }
                }
            } else if(action instanceof IfFileAction) {
                executionLevel++;

                // A nested if can only run when the if two levels up is in its active branch:
                // true before the else, or false after the else
                boolean parentState = true;

                // the if just above is the one being created now, so the parent state comes from the one above that
                int previousLevel = executionLevel - 2;

                if(previousLevel > -1 && stateIfs.get(previousLevel) != null) {
                    IfStateObject parentIf = stateIfs.get(previousLevel);
                    parentState = (parentIf.isTrue && parentIf.isBeforeElse) || (!parentIf.isTrue && !parentIf.isBeforeElse);
                }

                boolean evaluate = ((IfFileAction) action).evaluate(this.localStates);
                stateIfs.push(new IfStateObject(evaluate, true, parentState));

            } else if (action instanceof LogicElseAction) {
                stateIfs.peek().isBeforeElse = false;
            } else if (action instanceof LogicEndIfAction) {
                executionLevel--;
                stateIfs.pop();
            } else if(action instanceof EndIfFileAction) {
                executionLevel--;
                stateIfs.pop();
            }

            boolean runAction = true;

            // we only should not run if the state of the top-most if is not true
            // or if the top-most if is false and we are in the else
            if (stateIfs.size() > 0) {
                IfStateObject currentIf = stateIfs.peek();
                runAction = (currentIf.isTrue && currentIf.isBeforeElse && currentIf.parentState)
                        || (!currentIf.isTrue && !currentIf.isBeforeElse && currentIf.parentState);
            }

            if (runAction) {
                // To prevent confusing internal structure like numbers of indexes, we use a custom Log Line
                // fallback to regular internal structure log line as fallback solution if doesn't use custom log line
                String logMessage = action.writeLogLine();

                if (logMessage.isBlank()) {
                    logMessage = action.toDetailedString();
                }
                Logger.get().log("Action Flow", " - Doing action: " + logMessage);

                // --- Special actions --- //
                if (action instanceof GoToPageAction) {
                    Communication.requestNewPageClient((GoToPageAction) action);
                } else if (action instanceof LogicRepeatAmountAction) {
                    repeatLevel++;
                    RepeatObject repeater = new RepeatObject();
                    repeater.setAmount(((LogicRepeatAmountAction) action).getAmount(this.localStates));
                    repeater.setStartIndex(i);
                    repeatValues.add(repeater);
                } else if (action instanceof LogicRepeatAmountEndAction) {
                    if (!repeatValues.get(repeatValues.size() - 1).doNext()) {
                        repeatValues.remove(repeatValues.size() - 1);
                        repeatLevel--;
                    } else {
                        // No repeat marker is kept here, so the loop's i++ moves past the repeat
                        // action and its amount is not reset.
                        i = repeatValues.get(repeatValues.size() - 1).getStartIndex();
                    }
                } else if (action instanceof LogicSetButtonState) {
                    StateStore.getInstance().setBoolState(this.pageId, this.buttonOriginLocation, ((LogicSetButtonState) action).isValueSet());
                } else if (action instanceof ExecuteFlowTemplateAction) {
                    ((ExecuteFlowTemplateAction) action).doAction(this.buttonOriginLocation, this.buttonDefaultState, this.localStates);
                } else if (action instanceof LogicToggleStateButtonAction) {
                    StateStore.getInstance().toggleBoolState(this.pageId, this.buttonOriginLocation);
                } else if (action instanceof LogicSetOtherButtonState) {
                    PageManager.get().setStateButtonByPageTitle("", ((LogicSetOtherButtonState) action).getButtonId(), ((LogicSetOtherButtonState) action).isValueSet());
                } else if (action instanceof LogicStopButtonExecution) {
                    Logger.get().log("Action Flow", "Stopping executing all actions in this button press");
                    return;
                } else {
                    // if the action may change the visuals of a button, we give them also the current button location and page name
                    if (action instanceof ChangeButtonVisualsAction) {
                        ((ChangeButtonVisualsAction) action).setButtonIndex(this.buttonOriginLocation);
                        ((ChangeButtonVisualsAction) action).setPageName(this.pageId);
                    }
                    if (action instanceof PluginVisualsChangeAction) {
                        ((PluginVisualsChangeAction) action).setButtonIndex(this.buttonOriginLocation);
                        ((PluginVisualsChangeAction) action).setPageName(this.pageId);
                    }

                    action.doAction(null);
                }
            } else {
                Logger.get().log("Action Flow", "Skipping action: " + action.getTypeString() + " - " + action.getUserDataString());
            }
        }
    }

    /**
     * This method is empty and does not run anything.
     */
    public void runAction(BaseAction action) {

    }

    public interface FlowExecutionListener {
        void onFinished();
    }
}

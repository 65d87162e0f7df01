package app.upgrades.msg;

/**
 * Posted on PubSub when the user changes a graphics upgrade setting, so the button editor stores
 * the settings of its current upgrade model on the button.
 */
public class SaveGraphicsUpgradeSettingsMessage {
}

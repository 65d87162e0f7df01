package app.core.objects;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import app.core.tpcontrols.ControlUtil;
import app.core.views.Switch;
import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

class MultiButtonBoxTest {

	@Test
	void settingTheChoiceFromCodeIsNotReportedButAClickIs() {
		try {
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
			// the toolkit runs already
		}
		List<String> reported = new ArrayList<>();
		VBox panel = new VBox();
		MultiButtonBox box = ControlUtil.addImageButtonCollection(panel, 0, "Align", 280, 90,
				new ArrayList<>(List.of("text_left.png", "text_center.png", "text_right.png")), 2,
				(index, button) -> reported.add("box " + index));
		Switch onOff = ControlUtil.addLabeledSwitchForRightSections(panel, 280, "Shadow", isOn -> reported.add("switch " + isOn));

		// the editor sets both from its updateVisuals, which must not start it again
		box.switchToIndex(2);
		onOff.setState(true);
		assertEquals(List.of(), reported);

		((Button) box.getChildren().get(0)).fire();
		onOff.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false, false,
				false, true, false, false, false, false, false, null));
		assertEquals(List.of("box 0", "switch false"), reported);
	}
}

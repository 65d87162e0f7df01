package app.upgrades;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.core.api.ExecuteFlowThread;
import app.core.api.actions.BaseAction;
import app.core.objects.GridLocation;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.utilities.Pref;
import app.upgrades.actions.ChangeGraphicsUpgradeSettingsAction;
import app.utils.StateStore;
import javafx.application.Platform;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

class GraphicsUpgradeTest {

	@BeforeAll
	static void startToolkit() {
		try {
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
			// the toolkit runs already
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	void edgeSettingsChosenInTheEditorAreSavedWithTheButtonAndSentWithThePage() throws Exception {
		BaseUpgradeModel model = UpgradeApi.getUpgradeModel("Edges Graphics Upgrade");
		VBox container = new VBox();
		onFxThread(() -> {
			model.createSettingsVisuals(container, 1, null);
			((ComboBox<String>) container.getChildren().get(0)).setValue("Rounded Border");
			VBox settings = (VBox) container.getChildren().get(1);
			((Spinner<Integer>) settings.getChildren().get(1)).getValueFactory().setValue(7);
			ColorPicker color = (ColorPicker) settings.getChildren().get(3);
			color.setValue(Color.web("#ff8000"));
			color.fireEvent(new javafx.event.ActionEvent());
		});
		TouchObject button = new TouchObject();
		button.setGraphicsUpgradeId(model.getId());
		button.setGraphicsUpgradeData(model.toJsonString());
		TemplatePage page = new TemplatePage("edge.tml", "edge");
		page.updateTouchObject(0, 0, button);

		TouchObject read = TemplatePage.fromJson("edge.tml", new JSONObject(page.toStorageJson().toString())).getTouchObject(0, 0);
		BaseUpgradeModel readModel = UpgradeApi.getUpgradeModel(read.getGraphicsUpgradeId());
		readModel.loadData(read.getGraphicsUpgradeData());

		assertEquals(model.toJsonString(), readModel.toJsonString());
		JSONObject data = new JSONObject(readModel.toJsonString());
		assertEquals(2, data.getInt("optionId"));
		assertEquals("[{\"kT\":7},{\"kC\":\"#FFFF8000\"},{\"kM\":0},{\"kR\":1}]", data.getJSONObject("data").getJSONArray("array").toString());
		JSONObject sent = page.toJson().getJSONArray("buttons").getJSONObject(0);
		assertEquals(101, sent.getInt("guId"));
		assertEquals(model.toJsonString(), sent.getString("guData"));
	}

	@Test
	void settingsOfAnUnknownStyleOrOutOfRangeAreNotTaken() {
		BaseUpgradeModel model = UpgradeApi.getUpgradeModel(101);
		model.loadData("{\"optionId\":1,\"data\":{\"array\":[{\"kT\":99},{\"kX\":3}]}}");
		JSONObject data = new JSONObject(model.toJsonString());
		assertEquals(1, data.getInt("optionId"));
		assertEquals("[{\"kT\":20},{\"kC\":\"#FFFFFFFF\"},{\"kM\":0}]", data.getJSONObject("data").getJSONArray("array").toString());
		model.loadData("{\"optionId\":42}");
		assertEquals("", model.toJsonString());
		model.loadData("not json");
		assertEquals("", model.toJsonString());
	}

	@Test
	void changeSettingsActionInAButtonFlowSendsTheSettingsForThatButton() throws Exception {
		try (ServerSocket phone = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			phone.setSoTimeout(5000);
			Pref.get().setPortTwo(phone.getLocalPort());
			StateStore.getInstance().getSession().setClientIp("127.0.0.1");
			ChangeGraphicsUpgradeSettingsAction action = new ChangeGraphicsUpgradeSettingsAction();
			action.fromJsonString(new JSONObject().put("KEY_TYPE", ChangeGraphicsUpgradeSettingsAction.TYPE).put("kUI", 101).put("kGS", "{\"optionId\":3}").toString());
			List<BaseAction> flow = new ArrayList<>(List.of(action));

			new ExecuteFlowThread(new ArrayList<>(flow), "", new GridLocation(2, 1), false, "Main.tml", null).start();

			try (Socket socket = phone.accept();
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
				String line = in.readLine();
				JSONObject sent = new JSONObject(line.substring("ubv=".length()));
				assertEquals("updateButtonGraphicsUpgrade", sent.getString("type"));
				assertEquals("2 1 Main 101 {\"optionId\":3}", sent.getInt("btnX") + " " + sent.getInt("btnY") + " " + sent.getString("pageTitle") + " "
						+ sent.getInt("guId") + " " + sent.getString("guData"));
			}
		}
	}

	private static void onFxThread(Runnable runnable) throws Exception {
		CompletableFuture<Void> done = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				runnable.run();
				done.complete(null);
			} catch (Throwable e) {
				done.completeExceptionally(e);
			}
		});
		done.get(10, TimeUnit.SECONDS);
	}
}

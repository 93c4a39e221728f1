/*
 * Drives one wizard step where the user chooses between the MSCAPI and PKCS#11 APIs and, for
 * PKCS#11, a token type and a library connection. initialize localizes the controls, groups the
 * two radios and wires listeners, so that choosing a token type rebuilds the connection list and
 * auto-selects an entry. That selection in turn fills the path and slot fields and decides whether
 * the load button is enabled. The create and edit buttons open a modal dialog whose result is
 * stored in the optional user settings and in the connection combo. Custom connections are merged
 * only for token types chosen after setUserSettingsDB has been called.
 */
package rs.garvilio.apr.nexu.ui.operations;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Supplier;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.util.Callback;
import javafx.util.StringConverter;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.garvilio.apr.nexu.GlobalRBundle;
import rs.garvilio.apr.nexu.model.AprUserSettings;
import rs.garvilio.apr.nexu.model.xml.Pkcs11ConnectionInfo;
import rs.garvilio.apr.nexu.smartcard.TokenTypeDescriptor;

public class TokenTypePaneController implements Initializable {

	private static final Logger logger = LoggerFactory.getLogger(TokenTypePaneController.class);
	@FXML
	Label statusLabel;
	@FXML
	RadioButton mscapiRadio;
	@FXML
	RadioButton pkcsRadio;
	/**
	 * Built in code rather than in FXML, so the two radios become mutually exclusive only once
	 * initialize adds them; its listener switches the panels and the load button.
	 */
	private final ToggleGroup radioGroup = new ToggleGroup();
	@FXML
	Pane mscapiBox;
	@FXML
	Pane pkcsBox;
	@FXML
	Pane pkcsSettingsBox;
	@FXML
	Pane pkcsDetailsBox;
	@FXML
	Label tokenConnListLabel;
	@FXML
	Label tokenApisLabel;
	@FXML
	ComboBox<TokenTypeDescriptor> tokenTypeCombo;
	@FXML
	Hyperlink showDetailsLink;
	@FXML
	ComboBox<Pkcs11ConnectionInfo> pkcsLibComboBox;
	@FXML
	Label pkcsChoiceLabel;
	@FXML
	Label pkcsLibLabel;
	@FXML
	Label pkcsSlotLabel;
	@FXML
	Label pkcsLibPathLabel;
	@FXML
	TextField pkcsSlotInput;
	@FXML
	Button createPkcsButton;
	@FXML
	Button editPkcsButton;
	@FXML
	Button loadCertificatesButton;

	/**
	 * Optional; while null, custom connections are neither merged into the list nor saved.
	 */
	private AprUserSettings userSettingsDB;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Initialize properties
		loadCertificatesButton.setText(GlobalRBundle.getBundle().getString("wizard.operation.tokentype.button.next"));
		mscapiRadio.setText(GlobalRBundle.getBundle().getString("wizard.operation.tokentype.label.mscapi"));
		pkcsRadio.setText(GlobalRBundle.getBundle().getString("wizard.operation.tokentype.label.pkcs11"));
		showDetailsLink.setText(GlobalRBundle.getBundle().getString("wizard.operation.tokentype.showdetails"));
		pkcsChoiceLabel.setText(GlobalRBundle.getBundle().getString("wizard.operation.tokentype.label.pkcs11Choice"));
		pkcsLibLabel.setText(GlobalRBundle.getBundle().getString("wizard.operation.tokentype.label.pkcslib"));
		pkcsSlotLabel.setText(GlobalRBundle.getBundle().getString("wizard.operation.tokentype.label.slot"));
		tokenConnListLabel.setText(GlobalRBundle.getBundle().getString("wizard.operation.tokentype.label.calist"));
		tokenApisLabel.setText(GlobalRBundle.getBundle().getString("wizard.operation.tokentype.label.apilist"));
		createPkcsButton.setText(GlobalRBundle.getBundle().getString("wizard.operation.tokentype.button.pkcs11create"));
		editPkcsButton.setText(GlobalRBundle.getBundle().getString("wizard.operation.tokentype.button.pkcs11edit"));
		// Add toogle group to radiodoth types
		mscapiRadio.setToggleGroup(radioGroup);
		pkcsRadio.setToggleGroup(radioGroup);
		// Itenal initialize code
		pkcsSettingsBox.setVisible(false);
		pkcsSettingsBox.setManaged(false);
		pkcsDetailsBox.setVisible(false);
		pkcsDetailsBox.setManaged(false);
		// The slot field only shows the selected connection's slot; slots are changed through the
		// edit dialog.
		pkcsSlotInput.setDisable(true);
		radioGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
			@Override
			public void changed(ObservableValue<? extends Toggle> ov, Toggle old_toggle, Toggle new_toggle) {
				// The radio state is read directly rather than new_toggle. MSCAPI needs no library
				// file, so it always enables loading; the PKCS#11 branch enables it only if the
				// selected connection's library file exists, and no selection counts as missing.
				if (mscapiRadio.isSelected()) {
					pkcsBox.getStyleClass().remove("selected-token");
					pkcsSettingsBox.setVisible(false);
					pkcsSettingsBox.setManaged(false);
					loadCertificatesButton.setDisable(false);
					mscapiBox.getStyleClass().add("selected-token");
					setStatusText(GlobalRBundle.getBundle().getString("wizard.operation.tokentype.status.mscapi"));
				} else {
					mscapiBox.getStyleClass().remove("selected-token");
					if (pkcs11LibExists(getSelectedPkcs11())) {
						setStatusText(GlobalRBundle.getBundle().getString("wizard.operation.tokentype.status.pkcs11"));
						loadCertificatesButton.setDisable(false);
					}
					else {
						loadCertificatesButton.setDisable(true);
						setErrorStatus(
								GlobalRBundle.getBundle().getString("wizard.operation.tokentype.error.nopkcs11"));
					}
					pkcsBox.getStyleClass().add("selected-token");
					pkcsSettingsBox.setVisible(true);
					pkcsSettingsBox.setManaged(true);
				}
			}
		});
		// Shows each token type by its alias; empty cells clear their text so a reused cell does
		// not keep an earlier alias.
		tokenTypeCombo.setCellFactory(new Callback<ListView<TokenTypeDescriptor>, ListCell<TokenTypeDescriptor>>() {

			@Override
			public ListCell<TokenTypeDescriptor> call(ListView<TokenTypeDescriptor> p) {

				ListCell<TokenTypeDescriptor> cell = new ListCell<TokenTypeDescriptor>() {

					@Override
					protected void updateItem(TokenTypeDescriptor t, boolean bln) {
						super.updateItem(t, bln);
						if (t != null) {
							setText(t.getAlias());
						} else {
							setText(null);
						}
					}

				};

				return cell;
			}
		});
		pkcsLibComboBox.setCellFactory(new Callback<ListView<Pkcs11ConnectionInfo>, ListCell<Pkcs11ConnectionInfo>>() {

			@Override
			public ListCell<Pkcs11ConnectionInfo> call(ListView<Pkcs11ConnectionInfo> p) {

				ListCell<Pkcs11ConnectionInfo> cell = new ListCell<Pkcs11ConnectionInfo>() {

					@Override
					protected void updateItem(Pkcs11ConnectionInfo t, boolean bln) {
						super.updateItem(t, bln);
						if (t != null) {
							setText(t.getAlias());
						} else {
							setText(null);
						}
					}

				};

				return cell;
			}
		});
		// Supplies the alias shown in the closed combo's button cell; fromString always returns
		// null, so text cannot be turned back into a connection.
		pkcsLibComboBox.setConverter(new StringConverter<Pkcs11ConnectionInfo>() {
			@Override
			public String toString(Pkcs11ConnectionInfo object) {
				if (object != null) {
					return object.getAlias();
				}
				return null;
			}

			@Override
			public Pkcs11ConnectionInfo fromString(String string) {
				return null;
			}
		});

		// On each token type change the connection list is replaced by the merged list, then one
		// entry is selected: the first whose library file exists, otherwise the first entry, and
		// nothing if the list is empty. Example: [A (file missing), B (exists), C (exists)]
		// selects B.
		tokenTypeCombo.getSelectionModel().selectedItemProperty()
				.addListener(new ChangeListener<TokenTypeDescriptor>() {
					@Override
					public void changed(ObservableValue<? extends TokenTypeDescriptor> observable,
							TokenTypeDescriptor oldValue, TokenTypeDescriptor newValue) {
						logger.debug("Selected CA type [{}]", newValue.getId());
						if (pkcsLibComboBox.getItems() != null) {
							pkcsLibComboBox.getItems().clear();
						}
						pkcsLibComboBox.setItems(getCombinedPkcsList(newValue));
						if (pkcsLibComboBox.getItems() != null) {
							// Starts true so the file search always runs; it stays true only when
							// no entry's library file exists, which triggers the fallback below.
							boolean chooseAgain = true;
							Pkcs11ConnectionInfo userLastChosen = null;
							if (chooseAgain) {
								// Find first that has existing lib path
								for (Pkcs11ConnectionInfo nextInfo : pkcsLibComboBox.getItems()) {
									if (fileExists(nextInfo.getLibPath())) {
										pkcsLibComboBox.getSelectionModel().select(nextInfo);
										chooseAgain = false;
										break;
									}
								}
							}
							if (chooseAgain) {
								// Choose first item in list
								pkcsLibComboBox.getSelectionModel().selectFirst();
							}
						}

					}
				});
		// When the file exists and PKCS#11 is chosen, the button is re-enabled only if it was
		// disabled, so an existing status is not rewritten needlessly. Path and slot are shown
		// even for a missing file, so the user can see which path failed; a null selection clears
		// both.
		pkcsLibComboBox.getSelectionModel().selectedItemProperty()
				.addListener(new ChangeListener<Pkcs11ConnectionInfo>() {
					@Override
					public void changed(ObservableValue<? extends Pkcs11ConnectionInfo> observable,
							Pkcs11ConnectionInfo oldValue, Pkcs11ConnectionInfo newValue) {
						logger.debug("Selected PKCS#11 lib [{}]", newValue);
						if (pkcs11LibExists(newValue)) {
							if (isPkcsSelected() && loadCertificatesButton.isDisabled()) {
								// Pkcs11 is selected -> neccessary to enable loadCertBtn
								loadCertificatesButton.setDisable(false);
								setStatusText(GlobalRBundle.getBundle().getString("wizard.operation.tokentype.status.pkcs11"));
							}
							pkcsLibPathLabel.setText(newValue.getLibPath());
							pkcsSlotInput.setText(Integer.toString(newValue.getSlot()));
						} else {
							if (isPkcsSelected()) {
								loadCertificatesButton.setDisable(true);
								setErrorStatus(
										GlobalRBundle.getBundle().getString("wizard.operation.tokentype.error.nopkcs11"));
							}
							if (newValue != null) {
								pkcsLibPathLabel.setText(newValue.getLibPath());
								pkcsSlotInput.setText(Integer.toString(newValue.getSlot()));
							} else {
								pkcsLibPathLabel.setText("");
								pkcsSlotInput.setText("");
							}
						}
					}
				});
		// Init action events
		showDetailsLink.setOnAction(action -> {
			// The "hide" style class doubles as the state flag: present means the details are
			// shown and the link now hides them.
			if (showDetailsLink.getStyleClass().contains("hide")) {
				showDetailsLink.getStyleClass().remove("hide");
				// Hide details
				pkcsDetailsBox.setVisible(false);
				pkcsDetailsBox.setManaged(false);
				// Shrinks the window back to the scene's preferred size once the details leave the
				// layout.
				pkcsBox.getScene().getWindow().sizeToScene();
			} else {
				showDetailsLink.getStyleClass().add("hide");
				// Show details
				pkcsDetailsBox.setVisible(true);
				pkcsDetailsBox.setManaged(true);
				// autosize gives the box its height first, so the window can grow by exactly that
				// amount and the existing content is not squeezed.
				pkcsDetailsBox.autosize();
				pkcsBox.getScene().getWindow()
						.setHeight(pkcsBox.getScene().getWindow().getHeight() + pkcsDetailsBox.getHeight());
			}
		});
		// Entries are matched by alias. An edited entry replaces the one with the same alias in
		// place, or is appended if none is found, then selected; that selection fires the
		// connection listener, which refreshes path, slot and the load button. Cancelling returns
		// null and changes nothing.
		editPkcsButton.setOnAction(action -> {
			// Edit existing connection info
			Pkcs11ConnectionInfo infoToEdit = getSelectedPkcs11();
			Pkcs11ConnectionInfo editedPkcs = editPkcsDialog(infoToEdit);
			if (editedPkcs != null) {
				// Save to userSettings
				if (userSettingsDB != null) {
					// Saved under the currently selected token type's id.
					userSettingsDB.addTokenConnection(getSelectedToken().getId(), editedPkcs);
				}
				// Update combo box
				boolean addNew = true;
				for (int i = 0; i < pkcsLibComboBox.getItems().size(); i++) {
					if (pkcsLibComboBox.getItems().get(i).getAlias().equals(editedPkcs.getAlias())) {
						// Set same reference with new values
						pkcsLibComboBox.getItems().set(i, editedPkcs);
						addNew = false;
						break;
					}
				}
				if (addNew) {
					// Add new
					pkcsLibComboBox.getItems().add(editedPkcs);
				}
				pkcsLibComboBox.getSelectionModel().select(editedPkcs);
			}
		});
		// Appending cannot duplicate an alias, because in create mode the dialog rejects names
		// already in the combo.
		createPkcsButton.setOnAction(action -> {
			// Create new pkcs#11 connection info
			Pkcs11ConnectionInfo editedPkcs = editPkcsDialog(null);
			if (editedPkcs != null) {
				// Save to userSettings
				if (userSettingsDB != null) {
					userSettingsDB.addTokenConnection(getSelectedToken().getId(), editedPkcs);
				}
				pkcsLibComboBox.getItems().add(editedPkcs);
				pkcsLibComboBox.getSelectionModel().select(editedPkcs);
			}
		});

	}

	/**
	 * A null argument opens create mode with an editable name and slot 0; otherwise the fields are
	 * prefilled and the name is locked, because the alias is the key used to match entries. OK
	 * returns a newly built Pkcs11ConnectionInfo rather than the argument; cancel or close returns
	 * null.
	 */
	private Pkcs11ConnectionInfo editPkcsDialog(Pkcs11ConnectionInfo pkcsInfo) {
		Dialog<Pkcs11ConnectionInfo> pkcsDialog = new Dialog<>();
		pkcsDialog.initOwner(pkcsBox.getScene().getWindow());
		pkcsDialog.setResizable(true);
		pkcsDialog.setWidth(500);
		TextField nameEdit = new TextField();// Editable for new item
		Label fileLabel = new Label();
		TextField slotEdit = new TextField();
		slotEdit.setMaxWidth(31);
		if (pkcsInfo == null) {
			// New
			pkcsDialog.setTitle(
					GlobalRBundle.getBundle().getString("wizard.operation.tokentype.pkcsdialog.title.create"));
			fileLabel.setText("");
			slotEdit.setText("0");
			nameEdit.setText("");
		} else {
			// Edit
			pkcsDialog.setTitle(GlobalRBundle.getBundle().getString("wizard.operation.tokentype.pkcsdialog.title.edit"));
			fileLabel.setText(pkcsInfo.getLibPath());
			slotEdit.setText(Integer.toString(pkcsInfo.getSlot()));
			nameEdit.setText(pkcsInfo.getAlias());
			// Locking the alias keeps the edited entry matched to the one it replaces in the combo
			// and in user settings.
			nameEdit.setDisable(true);
		}
		pkcsDialog
				.setHeaderText(GlobalRBundle.getBundle().getString("wizard.operation.tokentype.pkcsdialog.header"));
		ButtonType okBtn = new ButtonType(GlobalRBundle.getBundle().getString("button.ok.label"),
				ButtonBar.ButtonData.OK_DONE);
		ButtonType cancBtn = new ButtonType(GlobalRBundle.getBundle().getString("button.cancel.label"),
				ButtonBar.ButtonData.CANCEL_CLOSE);
		pkcsDialog.getDialogPane().getButtonTypes().addAll(okBtn, cancBtn);
		VBox centralLayout = new VBox();
		centralLayout.setPrefWidth(500);
		HBox fileLayout = new HBox();
		fileLayout.setSpacing(5);
		Button selectBtn = new Button(
				GlobalRBundle.getBundle().getString("wizard.operation.tokentype.pkcsdialog.selectBtn"));
		fileLayout.getChildren().addAll(selectBtn, fileLabel);
		centralLayout.getChildren().addAll(
				new Label(GlobalRBundle.getBundle().getString("wizard.operation.tokentype.pkcsdialog.nameLbl")),
				nameEdit,
				new Label(GlobalRBundle.getBundle().getString("wizard.operation.tokentype.pkcsdialog.pathLbl")),
				fileLayout,
				new Label(GlobalRBundle.getBundle().getString("wizard.operation.tokentype.pkcsdialog.slotLbl")),
				slotEdit);
		pkcsDialog.getDialogPane().setContent(centralLayout);
		// Init events and converters
		selectBtn.setOnAction(action -> {
			// Show file browser
			FileChooser fileChooser = new FileChooser();
			fileChooser.setTitle(GlobalRBundle.getBundle().getString("wizard.operation.getfile.browse.title"));
			// The chooser opens in the folder of the current path only when that file still
			// exists.
			if (fileLabel.getText() != null) {
				File preselected = new File(fileLabel.getText());
				if (preselected != null && preselected.exists()) {
					fileChooser.setInitialDirectory(preselected.getParentFile());
				}
			}
			File documentFile = fileChooser.showOpenDialog(pkcsBox.getScene().getWindow());
			if (documentFile != null) {
				String newPath = documentFile.getAbsolutePath();
				// On Windows, backslashes become forward slashes, so a\b\c.dll is stored as
				// a/b/c.dll.
				if (System.getProperties().getProperty("os.name").toLowerCase().contains("windows")) {
					newPath = newPath.replace('\\', '/');
				}
				fileLabel.setText(newPath);
			}
		});
		// OK builds the result from the fields. parseInt cannot fail here, because the OK button's
		// event filter blocks closing until the slot has passed validation. Any other button
		// yields null.
		pkcsDialog.setResultConverter(dialogButton -> {
			if (dialogButton == okBtn) {
				Pkcs11ConnectionInfo newPkcs = new Pkcs11ConnectionInfo();
				newPkcs.setAlias(nameEdit.getText());
				newPkcs.setLibPath(fileLabel.getText());
				newPkcs.setSlot(Integer.parseInt(slotEdit.getText()));
				return newPkcs;
			}
			return null;
		});
		// Checks run in order (name, file, slot, duplicate alias). The first failure replaces the
		// header with its error and returns false. isNumeric accepts digits only, which rejects
		// negatives; the isEmpty check is needed because commons-lang 2 treats "" as numeric.
		// toInt gives -1 for values too large for an int, e.g. "99999999999" → -1 → rejected.
		Supplier<Boolean> validateForm = () -> {
			// Validate and show error
			if (nameEdit.getText() == null || nameEdit.getText().isEmpty()) {
				pkcsDialog.setHeaderText(
						GlobalRBundle.getBundle().getString("wizard.operation.tokentype.pkcsdialog.errorName"));
				return false;
			} else if (fileLabel.getText() == null || fileLabel.getText().isEmpty()) {
				pkcsDialog.setHeaderText(
						GlobalRBundle.getBundle().getString("wizard.operation.tokentype.pkcsdialog.errorFile"));
				return false;
			} else if (StringUtils.isEmpty(slotEdit.getText()) || !StringUtils.isNumeric(slotEdit.getText())
					|| NumberUtils.toInt(slotEdit.getText(), -1) < 0) {
				pkcsDialog.setHeaderText(
						GlobalRBundle.getBundle().getString("wizard.operation.tokentype.pkcsdialog.errorSlot"));
				return false;
			} else if (!nameEdit.isDisabled()) {
				// Check the name if not exists in combo
				for (Pkcs11ConnectionInfo nextItem : pkcsLibComboBox.getItems()) {
					if (nextItem.getAlias().equals(nameEdit.getText())) {
						// Exsisting name -> error
						pkcsDialog.setHeaderText(
								GlobalRBundle.getBundle().getString("wizard.operation.tokentype.pkcsdialog.errorDuplicate"));
						return false;
					}
				}
			}
			return true;
		};
		// The filter runs before the dialog's own OK handling, so consuming the event keeps the
		// dialog open and lets the user correct the input.
		pkcsDialog.getDialogPane().lookupButton(okBtn).addEventFilter(ActionEvent.ACTION, event -> {
			if (!validateForm.get()) {
				// Consume evet
				event.consume();
			}
		});
		// Show and wait for result
		pkcsDialog.showAndWait();
		return pkcsDialog.getResult();
	}

	/**
	 * Starts from a new list holding the descriptor's default connections. A custom connection
	 * with the same alias replaces that default at its position; the others are appended in order.
	 * Example: defaults [A, B] plus custom [B', C] gives [A, B', C].
	 */
	private ObservableList<Pkcs11ConnectionInfo> getCombinedPkcsList(TokenTypeDescriptor selectedToken) {
		ObservableList<Pkcs11ConnectionInfo> newList = FXCollections
				.observableArrayList(selectedToken.getPkcs11TokenConnections());
		List<Pkcs11ConnectionInfo> userList = null;
		if (userSettingsDB != null) {
			// Get all custom added connections
			userList = userSettingsDB.getCustomConnectionList(selectedToken.getId());
		}
		// If custom list is not empty add to default list
		if (userList != null) {
			for (Pkcs11ConnectionInfo nextCustom : userList) {
				// Check if already exists in default list
				boolean addNew = true;
				for (int i = 0; i < newList.size(); i++) {
					if (newList.get(i).getAlias().equals(nextCustom.getAlias())) {
						// Set same reference with new values
						newList.set(i, nextCustom);
						addNew = false;
						break;
					}
				}
				if (addNew) {
					// Add new
					newList.add(nextCustom);
				}
			}
		}
		return newList;
	}

	/**
	 * A null connection counts as missing, so with no selection PKCS#11 loading stays disabled.
	 */
	private boolean pkcs11LibExists(Pkcs11ConnectionInfo pkcs) {
		if (pkcs != null) {
			return fileExists(pkcs.getLibPath());
		}
		return false;
	}

	private boolean fileExists(String path) {
		if (path != null) {
			File libF = new File(path);
			return libF.exists();
		}
		return false;
	}

	/**
	 * Removing the error class returns the label to its normal style before the text is shown.
	 */
	public void setStatusText(String status) {
		statusLabel.getStyleClass().remove("status-error");
		statusLabel.setText(status);
	}

	public void setErrorStatus(String status) {
		// The style class list allows repeated entries, so the class is added only when it is
		// absent.
		if (!statusLabel.getStyleClass().contains("status-error")) {
			statusLabel.getStyleClass().add("status-error");
		}
		statusLabel.setText(status);
	}

	public Button getLoadCertificatesButton() {
		return loadCertificatesButton;
	}

	public ComboBox<TokenTypeDescriptor> getTokenTypeCombo() {
		return tokenTypeCombo;
	}

	/**
	 * Wraps the descriptors in a new observable list. A later selection fires the token type
	 * listener, which rebuilds the connection list.
	 */
	public void setComboBoxItems(List<TokenTypeDescriptor> descriptors) {
		tokenTypeCombo.setItems(FXCollections.observableArrayList(descriptors));
	}

	/**
	 * Selecting a token type fires the listener that rebuilds and auto-selects the PKCS#11
	 * connections.
	 */
	public void selectTokenType(TokenTypeDescriptor desc) {
		tokenTypeCombo.getSelectionModel().select(desc);
	}

	public TokenTypeDescriptor getSelectedToken() {
		return tokenTypeCombo.getSelectionModel().getSelectedItem();
	}

	public Pkcs11ConnectionInfo getSelectedPkcs11() {
		return pkcsLibComboBox.getSelectionModel().getSelectedItem();
	}

	public boolean isPkcsSelected() {
		return pkcsRadio.isSelected();
	}

	/**
	 * Hiding also removes the box from layout, and showing puts it back.
	 */
	public void setMscapiVisible(boolean visible) {
		if (visible) {
			mscapiBox.setVisible(true);
			mscapiBox.setManaged(true);
		} else {
			mscapiBox.setVisible(false);
			mscapiBox.setManaged(false);
		}
	}

	/**
	 * Changes only the label; the next connection selection overwrites it.
	 */
	public void setPkcsLibPath(String path) {
		pkcsLibPathLabel.setText(path);
	}

	public String getPkcsLibPath() {
		return pkcsLibPathLabel.getText();
	}

	public void setPkcsSlot(int slot) {
		pkcsSlotInput.setText(Integer.toString(slot));
	}

	/**
	 * Returns the raw field text, which is empty when no connection is selected.
	 */
	public String getPkcsSlot() {
		return pkcsSlotInput.getText();
	}

	/**
	 * Selecting a grouped radio fires the toggle listener, which applies the panel switch, button
	 * state and status; true selects MSCAPI.
	 */
	public void selectApi(boolean ifMscpElsePkcs) {
		if (ifMscpElsePkcs) {
			mscapiRadio.setSelected(true);
		} else {
			pkcsRadio.setSelected(true);
		}
	}

	/**
	 * Should be called before a token type is chosen, so the first connection list already
	 * includes the custom entries.
	 */
	public void setUserSettingsDB(AprUserSettings userSettingsDB) {
		this.userSettingsDB = userSettingsDB;
	}

}

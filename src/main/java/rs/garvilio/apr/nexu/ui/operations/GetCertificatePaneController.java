/*
 * Drives the certificate-choice step. It shows a list of key entries, each with a status icon, and
 * a panel that reports the selected entry's validation state and controls the continue button.
 * Entries can be added while their validity is still unknown (isValid() returns null). The caller
 * passes an entry to reAdd once its state changes, so its row and icon redraw. The selection
 * listener enables continue only for an entry whose isValid() is true. Two buttons open dialogs:
 * one gives an invalid entry's condition and reason, the other the selected certificate's subject,
 * issuer, dates, key usage and flags.
 */
package rs.garvilio.apr.nexu.ui.operations;

import eu.europa.esig.dss.DSSASN1Utils;
import eu.europa.esig.dss.x509.CertificateToken;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import rs.garvilio.apr.nexu.GlobalRBundle;
import rs.garvilio.apr.nexu.model.ValidatedKeyEntry;

/**
 * Controller for the Certificate selection pane in APR Nexu's wizard
 */
public class GetCertificatePaneController implements Initializable {

	@FXML
	Label statusLabel;

	@FXML
	Button continueButton;

	@FXML
	Button backButton;

	@FXML
	VBox certificateListContainer;

	@FXML
	ListView<ValidatedKeyEntry> certificateListView;

	@FXML
	Label validLabel;

	@FXML
	Label validResultLabel;

	@FXML
	Pane validationBox;

	@FXML
	Button invalidDetailsButton;

	@FXML
	Button detailsButton;

	/**
	 * Icons are loaded once in initialize and shared by every list cell instead of being loaded
	 * per row.
	 */
	private Image validImage;
	private Image invalidImage;
	private Image loadingImage;

	/**
	 * Backing list of the list view. addCertificate, resetCertificateList and reAdd all change it,
	 * and the view updates from those changes.
	 */
	private ObservableList<ValidatedKeyEntry> keyList;

	@Override
	public void initialize(URL location, ResourceBundle resources) {

		continueButton.setText(GlobalRBundle.getBundle().getString("button.label.continue"));

		backButton.setText(GlobalRBundle.getBundle().getString("button.label.back"));

		invalidDetailsButton.setText(GlobalRBundle.getBundle().getString("wizard.operation.keyload.button.details"));

		validLabel.setText(GlobalRBundle.getBundle().getString("wizard.operation.keyload.label.validity"));

		detailsButton.setText(GlobalRBundle.getBundle().getString("wizard.operation.keyload.button.certificateDetails"));

		validResultLabel.setText("");

		validationBox.setVisible(false);			// initial hide
		detailsButton.setVisible(false);			// initial hide

		//intialize icons
		validImage = new Image("/images/valid.png");
		invalidImage = new Image("/images/invalid.png");
		loadingImage = new Image("/images/loading.gif");

		// initialize key list
		keyList = FXCollections.observableArrayList();
		certificateListView.setItems(keyList);

		// Cells are reused for different rows as the list scrolls. updateItem must therefore clear
		// the text and graphic for empty rows, and it reuses the cell's existing ImageView rather
		// than adding a new one on each update.
		certificateListView.setCellFactory(param -> {

			final ListCell<ValidatedKeyEntry> cell = new ListCell<ValidatedKeyEntry>() {

				@Override
				protected void updateItem(ValidatedKeyEntry item, boolean empty) {
					super.updateItem(item, empty);

					if (empty) {
						setText(null);
						setGraphic(null);
					} else {
						if (item != null) {
							// set display on the list
							setText(item.toString());

							ImageView thumb;

							if (getGraphic() == null) {
								thumb = new ImageView();
								setGraphic(thumb);
							} else {
								thumb = (ImageView) getGraphic();
							}

							// Validity has three states: null while checking shows the loading
							// icon, TRUE shows the valid icon and FALSE shows the invalid icon.
							if (item.isValid() == null) {
								thumb.setImage(loadingImage);
							} else if (item.isValid()) {
								thumb.setImage(validImage);
							} else {
								thumb.setImage(invalidImage);
							}
						} else {
							setText("null");
							setGraphic(null);
						}
					}
				}
			};

			return cell;
		});

		// Runs on every selection change, including a change to null. The panel, result label and
		// continue button follow the chosen entry's state at the moment it is selected.
		certificateListView.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<ValidatedKeyEntry>() {
			@Override
			public void changed(ObservableValue<? extends ValidatedKeyEntry> observable, ValidatedKeyEntry oldValue, ValidatedKeyEntry newValue) {
				if (newValue != null) {
					validationBox.setVisible(true);
					detailsButton.setVisible(true);

					// Still checking: continue stays disabled, and the style is cleared so no
					// colour from an earlier selection remains.
					if (newValue.isValid() == null) {
						continueButton.setDisable(true);
						validResultLabel.setText(GlobalRBundle.getBundle().getString("wizard.operation.keyload.label.checking"));
						validResultLabel.setStyle("");
						invalidDetailsButton.setVisible(false);
					} else {
						if (newValue.isValid()) {
							continueButton.setDisable(false);
							validResultLabel.setText(GlobalRBundle.getBundle().getString("wizard.operation.keyload.label.valid"));
							validResultLabel.setStyle("-fx-text-fill: #177117;");
							invalidDetailsButton.setVisible(false);
						} else {
							continueButton.setDisable(true);
							validResultLabel.setText(newValue.getInvalidResult());
							validResultLabel.setStyle("-fx-text-fill: #FF0000;");
							invalidDetailsButton.setVisible(true);
						}
					}
				} else {
					continueButton.setDisable(true);
					validResultLabel.setText("");
					invalidDetailsButton.setVisible(false);
					validationBox.setVisible(false);
					detailsButton.setVisible(false);
				}
			}
		});

		// Opens a modal error alert owned by the pane's window. Its header and body are the
		// selected entry's invalid condition and reason.
		invalidDetailsButton.setOnAction(event -> {
			ValidatedKeyEntry selectedKey = certificateListView.getSelectionModel().getSelectedItem();

			Alert popup = new Alert(Alert.AlertType.ERROR);
			popup.initOwner(statusLabel.getScene().getWindow());
			popup.setTitle(GlobalRBundle.getBundle().getString("wizard.operation.keyload.popup.title"));

			if (selectedKey == null) {
				popup.setHeaderText("selected key null");
			} else {
				if (!selectedKey.isValid()) {

					popup.setHeaderText(selectedKey.getInvalidCondition());
					popup.setContentText(selectedKey.getInvalidReason());
				} else {
					popup.setHeaderText("Error key is valid");
				}
			}

			popup.showAndWait();
		});

		detailsButton.setOnAction(event -> {
			ValidatedKeyEntry selectedKey = certificateListView.getSelectionModel().getSelectedItem();

			CertificateToken certificate = selectedKey.getPrivateKey().getCertificate();

			Dialog<Void> detailsDialog = new Dialog<>();
			detailsDialog.initOwner(detailsButton.getScene().getWindow());
			detailsDialog.setTitle(GlobalRBundle.getBundle().getString("wizard.operation.keyload.button.certificateDetails"));
			detailsDialog.setResizable(true);
			detailsDialog.setWidth(200);
			detailsDialog.getDialogPane().getButtonTypes().add(ButtonType.OK);

			// details content
			// subject, issuer, from, to, usage, qcs, ssig

			TextArea subjectName = new TextArea();
			// The subject name is split at each comma-space so each attribute gets its own line.
			// For example, "CN=A, O=B, C=RS" becomes three lines.
			String cnString = certificate.getSubjectX500Principal().toString();
			cnString = cnString.replace(", ", "\n");

			subjectName.setText(cnString);
			subjectName.setEditable(false);
			subjectName.setFocusTraversable(false);

			// Counts the newlines as the length lost when they are removed. Three lines hold two
			// newlines, so the row count is 2 + 1 = 3 and the whole name fits without scrolling.
			int count = cnString.length() - cnString.replace("\n", "").length();
			subjectName.setPrefRowCount(count + 1);

			TextArea issuerName = new TextArea();
			// When there is no issuer principal, the area stays empty with its default row count.
			if (certificate.getIssuerX500Principal() != null) {
				String issCn = certificate.getIssuerX500Principal().toString();
				issCn = issCn.replace(", ", "\n");

				issuerName.setText(issCn);

				count = issCn.length() - issCn.replace("\n", "").length();
				issuerName.setPrefRowCount(count + 1);
			}
			issuerName.setEditable(false);
			issuerName.setFocusTraversable(false);

			Label startDate = new Label();
			Label endDate = new Label();
			Label usage = new Label();
			Label qualified = new Label();
			Label selfs = new Label();

			usage.setWrapText(true);

			// The pattern gives the day, the full month name and a four-digit year.
			SimpleDateFormat format = new SimpleDateFormat("dd MMMMMM yyyy");
			startDate.setText(format.format(certificate.getNotBefore()));
			endDate.setText(format.format(certificate.getNotAfter()));
			usage.setText(createKeyUsageString(certificate));

			// Reads YES only when the certificate's QC statement list holds both of these
			// identifiers. Either one alone gives NO.
			List<String> qcsList = DSSASN1Utils.getQCStatementsIdList(certificate);
			if (qcsList.contains("0.4.0.1862.1.1") && qcsList.contains("0.4.0.1862.1.4")) {
				qualified.setText(GlobalRBundle.getBundle().getString("button.yes.label").toUpperCase());
			} else {
				qualified.setText(GlobalRBundle.getBundle().getString("button.no.label").toUpperCase());
			}

			if (certificate.isSelfSigned()) {
				selfs.setText(GlobalRBundle.getBundle().getString("button.yes.label").toUpperCase());
			} else {
				selfs.setText(GlobalRBundle.getBundle().getString("button.no.label").toUpperCase());
			}

			// Two-column grid with the caption in column 0 and the value in column 1. Rows run
			// subject, issuer, start, end, usage, qualification, self-signed.
			GridPane gridPane = new GridPane();
			gridPane.setVgap(5.0d);
			gridPane.setHgap(5.0d);

			gridPane.add(new Label(GlobalRBundle.getBundle().getString("wizard.operation.keyload.details.subject")), 0, 0);
			gridPane.add(subjectName, 1, 0);

			gridPane.add(new Label(GlobalRBundle.getBundle().getString("wizard.operation.keyload.details.issuer")), 0, 1);
			gridPane.add(issuerName, 1, 1);

			gridPane.add(new Label(GlobalRBundle.getBundle().getString("wizard.operation.keyload.details.vfrom")), 0, 2);
			gridPane.add(startDate, 1, 2);

			gridPane.add(new Label(GlobalRBundle.getBundle().getString("wizard.operation.keyload.details.vto")), 0, 3);
			gridPane.add(endDate, 1, 3);

			gridPane.add(new Label(GlobalRBundle.getBundle().getString("wizard.operation.keyload.details.usage")), 0, 4);
			gridPane.add(usage, 1, 4);

			gridPane.add(new Label("QC & QSCD: "), 0, 5);
			gridPane.add(qualified, 1, 5);

			gridPane.add(new Label(GlobalRBundle.getBundle().getString("wizard.operation.keyload.details.ssig")), 0, 6);
			gridPane.add(selfs, 1, 6);

			detailsDialog.getDialogPane().setContent(gridPane);
			detailsDialog.showAndWait();


		});
	}

	public Label getStatusLabel() {
		return statusLabel;
	}

	public Button getContinueButton() {
		return continueButton;
	}

	public Button getBackButton() {
		return backButton;
	}

	/**
	 * Removes both error classes, so a normal status shown after an error loses the error styling.
	 */
	public void setStatusText(String status) {
		statusLabel.getStyleClass().removeAll("status-error", "status-label-wide");
		statusLabel.setText(status);
	}

	/**
	 * The classes are added only when absent, so repeated errors don't stack duplicate entries in
	 * the style class list.
	 */
	public void setErrorStatus(String status) {
		if (!statusLabel.getStyleClass().contains("status-error")) {
			statusLabel.getStyleClass().addAll("status-error", "status-label-wide");
		}
		statusLabel.setText(status);
	}

	public void setContinueEnabled(boolean isEnabled) {
		continueButton.setDisable(!isEnabled);
	}

	public void setBackEnabled(boolean isEnabled) {
		backButton.setDisable(!isEnabled);
	}

	public void setCertificatePaneVisible(boolean isVisible) {
		certificateListContainer.setVisible(isVisible);
	}

	/**
	 * Clears the result label and hides the validity panel here directly, alongside emptying the
	 * list.
	 */
	public void resetCertificateList() {
		keyList.clear();
		validResultLabel.setText("");
		validationBox.setVisible(false);
	}

	/**
	 * Redraws an entry whose validity has changed. Removing it and inserting it again at the same
	 * index fires a list change, so that row's cell runs updateItem again. When indexOf (which
	 * uses equals) finds no match, the items are detached and reattached so the view rebuilds its
	 * cells.
	 */
	public void reAdd(ValidatedKeyEntry key) {
		int index = keyList.indexOf(key);
		if (index >= 0) {
			keyList.remove(index);
			keyList.add(index, key);
		} else {
			certificateListView.setItems(null);
			certificateListView.setItems(keyList);
		}
	}

	/**
	 * Appends to the end, with no check for duplicates.
	 */
	public void addCertificate(ValidatedKeyEntry newKey) {
		keyList.add(newKey);
	}

	/**
	 * Returns null when nothing is selected.
	 */
	public ValidatedKeyEntry getSelectedKey() {
		return certificateListView.getSelectionModel().getSelectedItem();
	}

	public void disableCertificateList(boolean disable) {
		certificateListView.setDisable(disable);
	}

	/**
	 * Returns true as soon as one entry is known to be valid. An entry that is null or FALSE
	 * doesn't count, and an empty list gives false.
	 */
	public boolean hasValidInList() {
		for(ValidatedKeyEntry key : keyList) {
			// keys still being validated report null
			if (Boolean.TRUE.equals(key.isValid())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Turns the certificate's key usage flags into one line for each set flag, in the array's
	 * order. With flags 0 and 1 set, the result is "Digital Signature\nNon Repudiation\n". A
	 * certificate without the key usage extension gives a null array and so an empty string.
	 */
	private String createKeyUsageString(CertificateToken token) {
		boolean[] keyUsages = token.getCertificate().getKeyUsage();

		if (keyUsages == null) {
			return "";
		}
		StringBuilder builder = new StringBuilder();

		if (keyUsages[0]) {
			builder.append("Digital Signature\n");
		}
		if (keyUsages[1]) {
			builder.append("Non Repudiation\n");
		}
		if (keyUsages[2]) {
			builder.append("Key Encipherment\n");
		}
		if (keyUsages[3]) {
			builder.append("Data Encipherment\n");
		}
		if (keyUsages[4]) {
			builder.append("Key Agreement\n");
		}
		if (keyUsages[5]) {
			builder.append("Key Certificate Sign\n");
		}
		if (keyUsages[6]) {
			builder.append("CRL Sign\n");
		}
		if (keyUsages[7]) {
			builder.append("Encipher Only\n");
		}
		if (keyUsages[8]) {
			builder.append("Decipher Only\n");
		}

		return builder.toString();

	}
}

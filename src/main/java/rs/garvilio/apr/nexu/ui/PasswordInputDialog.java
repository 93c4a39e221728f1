package rs.garvilio.apr.nexu.ui;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.HBox;

/**
 * Dialog with a masked field; OK gives the entered text, cancel or closing gives no result. The
 * content text is shown as the field's label.
 */
public class PasswordInputDialog extends Dialog<String> {

	private final PasswordField passwordField = new PasswordField();

	public PasswordInputDialog() {
		Label label = new Label();
		// The label is bound, so setContentText still changes it after construction.
		label.textProperty().bind(contentTextProperty());
		HBox content = new HBox(10, label, passwordField);
		content.setAlignment(Pos.CENTER_LEFT);
		getDialogPane().setContent(content);
		getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
		// Any button but OK, and closing the window, give null, which showAndWait turns into an
		// empty Optional.
		setResultConverter(button -> button == ButtonType.OK ? passwordField.getText() : null);
		// Focus is deferred because the field can take it only once the dialog is shown.
		Platform.runLater(passwordField::requestFocus);
	}

}

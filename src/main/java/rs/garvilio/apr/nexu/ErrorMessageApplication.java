/*
 * Stand-alone JavaFX program that shows one startup error alert. Its title, heading and content
 * prefix come from the shared resource bundle, and the last unnamed launch argument is appended to
 * the content.
 */
package rs.garvilio.apr.nexu;

import javafx.application.Application;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class ErrorMessageApplication extends Application {
	  @Override
	  public void start(Stage primaryStage) throws Exception {		  
		  
		  String message = "unknown";
		  Parameters params = this.getParameters();
		  // The last unnamed argument replaces the "unknown" default; with no unnamed arguments
		  // the index is -1 and get throws.
		  message = params.getUnnamed().get(params.getUnnamed().size()-1);
		  
		  Alert messageDialog = new Alert(Alert.AlertType.ERROR);
		  messageDialog.setTitle(GlobalRBundle.getBundle().getString("exception.startup.dialog.title"));
		  messageDialog.setHeaderText(GlobalRBundle.getBundle().getString("exception.startup.dialog.heading"));
		  messageDialog.setContentText(GlobalRBundle.getBundle().getString("exception.startup.dialog.content")+message );
		  // Set application icon
		  ((Stage) messageDialog.getDialogPane().getScene().getWindow())
		  	.getIcons().add(new Image(this.getClass().getResourceAsStream("/images/icon.png")));
		  // show() returns at once rather than waiting for the user to close the dialog.
		  messageDialog.show();

	  }

}

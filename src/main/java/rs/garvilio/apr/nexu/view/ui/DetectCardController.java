package rs.garvilio.apr.nexu.view.ui;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.Initializable;

import lu.nowina.nexu.view.core.AbstractUIOperationController;

/**
 * Controller for card detection screen
 *
 */
public class DetectCardController extends AbstractUIOperationController<String> implements Initializable{
	
	/**
	 * Called to initialize a controller after its root element has been
	 * completely processed.
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {
	}
	
}

/*
 * User settings whose save hands the object to the application's static settings saver; the copy
 * constructor carries over only the token list.
 */
package rs.garvilio.apr.nexu;

import lu.nowina.nexu.NexUApp;

import rs.garvilio.apr.nexu.model.AprUserSettings;

public class AprUserSettingsImpl extends AprUserSettings {

	public AprUserSettingsImpl() {
		super();
	}

	public AprUserSettingsImpl(AprUserSettings settings) {
		super();
		this.setTokenList(settings.getTokenList());
	}
	
	@Override
	public void save() {
		NexUApp.saveUserSettings(this);
	}
	

}

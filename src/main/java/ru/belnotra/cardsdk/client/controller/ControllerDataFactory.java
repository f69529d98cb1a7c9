package ru.belnotra.cardsdk.client.controller;

import ru.belnotra.cardsdk.client.ui.DisplayManager;

/**
 * Supplies the Controller with its platform parts and keeps a back-reference to it.
 */
public abstract class ControllerDataFactory {

	protected Controller controller;

	public void setController(Controller controller) {
		this.controller = controller;
	}

	public abstract DisplayManager getDisplayManager();

}

/*
 * An empty class whose no-argument constructor sets nothing; it declares no fields or methods.
 */
package net.jallanor.PCAny.jallanor;

public class define_inputEvent {
	public define_inputEvent() {
	}

}

// Host stand-in: an input event of the frame, handed out by the host.
package com.fs.starfarer.api.input;

public interface InputEventAPI {
	boolean isConsumed();

	boolean isKeyboardEvent();

	boolean isKeyUpEvent();

	int getEventValue();
}

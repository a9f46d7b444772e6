// Host stand-in: handles cargo transfers in the UI.
package com.fs.starfarer.api.campaign;

public interface CargoTransferHandlerAPI {
}

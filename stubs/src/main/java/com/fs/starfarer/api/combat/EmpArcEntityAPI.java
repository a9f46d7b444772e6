// Host stand-in: an EMP arc in combat, handed out by the host.
package com.fs.starfarer.api.combat;

public interface EmpArcEntityAPI extends CombatEntityAPI {
}

// Host stand-in: ApplyDamageResultAPI, handed out by the host
package com.fs.starfarer.api.combat.listeners;

public interface ApplyDamageResultAPI {
}

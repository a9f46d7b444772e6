// Host stand-in: a fleet's campaign AI.
package com.fs.starfarer.api.campaign;

public interface CampaignFleetAIAPI {
}

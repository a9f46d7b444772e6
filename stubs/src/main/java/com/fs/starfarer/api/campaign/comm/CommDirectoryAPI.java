// Host stand-in: a market's comm directory, the people one can contact there.
package com.fs.starfarer.api.campaign.comm;

import com.fs.starfarer.api.characters.PersonAPI;

public interface CommDirectoryAPI {
	void addPerson(PersonAPI person);

	void removePerson(PersonAPI person);
}

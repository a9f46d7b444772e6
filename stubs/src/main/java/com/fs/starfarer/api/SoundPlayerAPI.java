// Host stand-in: the sound player. The stand-in plays nothing.
package com.fs.starfarer.api;

import org.lwjgl.util.vector.Vector2f;

public interface SoundPlayerAPI {
	void playSound(String id, float pitch, float volume, Vector2f loc, Vector2f vel);

	void playUISound(String id, float pitch, float volume);

	void playCustomMusic(int fadeOut, int fadeIn, String musicId, boolean looping);

	void pauseCustomMusic();

	void resumeCustomMusic();

	void setSuspendDefaultMusicPlayback(boolean suspend);
}

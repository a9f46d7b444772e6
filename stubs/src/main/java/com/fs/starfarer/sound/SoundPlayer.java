// Engine stand-in: the sound player. Nothing is heard; it keeps the ids of the sounds played and
// the custom music state.
package com.fs.starfarer.sound;

import com.fs.starfarer.api.SoundPlayerAPI;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.util.vector.Vector2f;

public class SoundPlayer implements SoundPlayerAPI {
	public final List<String> played = new ArrayList<>();
	public String customMusic;
	public boolean customMusicPaused, defaultMusicSuspended;

	public void playSound(String id, float pitch, float volume, Vector2f loc, Vector2f vel) { played.add(id); }
	public void playUISound(String id, float pitch, float volume) { played.add(id); }
	/**
	 * Fade times and looping are ignored, unlike the game.
	 */
	public void playCustomMusic(int fadeOut, int fadeIn, String musicId, boolean looping) { customMusic = musicId; customMusicPaused = false; }
	public void pauseCustomMusic() { customMusicPaused = true; }
	public void resumeCustomMusic() { customMusicPaused = false; }
	public void setSuspendDefaultMusicPlayback(boolean suspend) { defaultMusicSuspended = suspend; }
}

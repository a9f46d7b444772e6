package data.scripts.weapons.render;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseCombatLayeredRenderingPlugin;
import com.fs.starfarer.api.combat.CombatEngineLayers;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.ViewportAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;

import java.awt.Color;
import java.util.EnumSet;

import org.lwjgl.util.vector.Vector2f;

/**
 * A dark rift left where an explosion went off: the atmosphere texture, tinted by the underglow
 * and ringed in the border colour, fades in, holds, then fades out and removes itself.
 */
public class CTBNegativeExplosionVisual extends BaseCombatLayeredRenderingPlugin {
    // Seconds the rift holds at full strength after fading in, and then takes to fade out.
    private static final float HOLD = 0.5f;
    private static final float FADE_OUT = 1f;

    /** Look of a rift, filled in by the spawner. */
    public static class NEParams {
        public float radius;
        public float thickness;
        public float fadeIn;
        public float noiseMag;
        public Color color;
        public Color underglow;
        public SpriteAPI atmosphereTex;
        public boolean withHitGlow;
        public float hitGlowSizeMult;
        // Fraction of the lifetime at which the hit glow appears.
        public float spawnHitGlowAt;
    }

    private final NEParams p;
    private final Vector2f location;
    private final float duration;
    private float elapsed = 0f;

    public CTBNegativeExplosionVisual(Vector2f location, NEParams p) {
        this.p = p;
        // Copied so the rift stays where the explosion was, whatever later happens to the passed
        // vector.
        this.location = new Vector2f(location);
        // Example: a fadeIn of 0.25 gives a lifetime of 1.75 s.
        duration = p.fadeIn + HOLD + FADE_OUT;
    }

    /** Adds a rift at the explosion's location to the combat engine for its lifetime. */
    public static void spawnStandardRift(DamagingProjectileAPI explosion, NEParams p) {
        Global.getCombatEngine().addLayeredRenderingPlugin(new CTBNegativeExplosionVisual(explosion.getLocation(), p));
    }

    @Override
    public void advance(float amount) {
        elapsed += amount;
    }

    @Override
    public boolean isExpired() {
        return elapsed >= duration;
    }

    // 0 to 1 over fadeIn, 1 while holding, back to 0 over the fade out.
    private float getBrightness() {
        // With a fadeIn of 0, this branch never runs, so there is no division by zero.
        if (elapsed < p.fadeIn) return elapsed / p.fadeIn;
        // Clamped to 1 while holding. Example: 1.25 s into a 1.75 s life gives 0.5.
        return Math.max(0f, Math.min(1f, (duration - elapsed) / FADE_OUT));
    }

    @Override
    public void render(CombatEngineLayers layer, ViewportAPI viewport) {
        SpriteAPI tex = p.atmosphereTex;
        // Without a texture, nothing is drawn, but the rift still expires on schedule.
        if (tex == null || isExpired()) return;
        float alpha = getBrightness();
        // The noise swells the rift by up to noiseMag tenths of its radius as it fades.
        float size = p.radius * 2f * (1f + 0.1f * p.noiseMag * (1f - alpha));
        // One sprite serves all three draws, so each draw sets its own blend, colour and size
        // first. The glow keeps the ring's additive blend and colour.
        tex.setNormalBlend();
        tex.setColor(p.underglow);
        tex.setAlphaMult(alpha);
        tex.setSize(size, size);
        tex.renderAtCenter(location.x, location.y);
        tex.setAdditiveBlend();
        tex.setColor(p.color);
        tex.setSize(size + p.thickness * 2f, size + p.thickness * 2f);
        tex.renderAtCenter(location.x, location.y);
        // Example: spawnHitGlowAt 0.5 over 1.75 s shows the glow from 0.875 s on.
        if (p.withHitGlow && elapsed >= p.spawnHitGlowAt * duration) {
            float glow = size * p.hitGlowSizeMult;
            tex.setSize(glow, glow);
            tex.renderAtCenter(location.x, location.y);
        }
    }

    @Override
    public float getRenderRadius() {
        return p.radius + p.thickness;
    }

    @Override
    public EnumSet<CombatEngineLayers> getActiveLayers() {
        return EnumSet.of(CombatEngineLayers.ABOVE_SHIPS_AND_MISSILES_LAYER);
    }
}

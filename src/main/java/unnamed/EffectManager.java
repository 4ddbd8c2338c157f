package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import main.Loader;

// Manages a collection of Effect objects.
// Provides static methods to spawn sprite or fixed-position effects,
// updates all active effects each frame, and renders them.
public abstract class EffectManager {
    // Active effects list.
    private static Vector effects = new Vector();

    // Loaded from /tile2.dat.
    public static short[][] tiles;
    // Loaded from /frame2.dat.
    public static short[] frames;
    // Loaded from /motion2.dat.
    public static short[][] motions;

    // Loaded from /e0.bin.
    public static final int[] pixels = Loader.loadIntArray("/e0.bin");

    // Load all effect-related data files.
    public static void loadData() {
        tiles = Loader.loadShortGrid("/tile2.dat");
        frames = Loader.loadShortArray("/frame2.dat");
        motions = Loader.loadShortTable("/motion2.dat");
    }

    /**
     * Render all active effects.
     * Removes finished effects, updates and draws each other one.
     */
    public static void renderEffects(Graphics g) {
        Effect[] all = new Effect[effects.size()];
        effects.copyInto(all);
        for (int i = 0; i < all.length; i++) {
            Effect effect = all[i];
            // Finished effects are dropped before their next update. The loop runs over a copy,
            // so a removal skips no other effect.
            if (effect.isFinished()) {
                removeEffect(effect);
            } else {
                effect.update();
                effect.draw(g);
            }
        }
    }

    /**
     * Add a fixed-position effect.
     * @param x        X position
     * @param y        Y position
     */
    public static void addEffect(int x, int y, int id, boolean oneShot) {
        // A one-shot effect is played once, then removed. At 20 active
        // effects, new requests are dropped silently.
        if (id < 0 || effects.size() >= 20) {
            return; // invalid ID or too many effects (limit 20)
        }
        effects.addElement(new Effect(x, y, id, oneShot));
    }

    public static void addSpriteEffect(GameObject target, int id, boolean oneShot) {
        if (target == null || id < 0 || !target.spriteEnabled || effects.size() >= 20) {
            return; // null target, invalid ID, disabled sprite, or too many effects (limit 20)
        }
        effects.addElement(new Effect(target, id, oneShot));
    }

    /**
     * Bypasses the ID check and the 20-effect limit.
     */
    public static void addEffectObject(Effect effect) {
        effects.addElement(effect);
    }

    // Remove an effect from the active list.
    public static void removeEffect(Effect effect) {
        effects.removeElement(effect);
    }

    // Remove all active effects.
    public static void clearEffects() {
        if (effects.size() > 0) {
            effects.removeAllElements();
        }
    }
}

/*
 * Creates child nodes attached to a parent and registers each one in a world layer chosen by its
 * blend settings. Every node starts with finished set, and each phase reset attaches it again to
 * whatever Vehicle target holds.
 */
package com.solravel.grumpygranny;

import com.solravel.engine.World;
import com.solravel.engine.math.Vector32;
import com.solravel.engine.scene.Vehicle;

public class ChildNode extends Vehicle {

    /**
     * Passed to World.attachToParent on every resetPhase; it may stay null.
     */
    public Vehicle target = null;

    public ChildNode(int placement) {
        super(placement);
        finished = true;
    }

    public ChildNode(Vector32 position, ChildNode parent, int placement) {
        super(position, parent, placement);
        finished = true;
    }

    public ChildNode spawnChild(final Vector32 position, final int targetId) {

        ChildNode child = new ChildNode(position, this, targetId);

        // Blended children with blend mode 2 or 3 go to layer E, other blended children go to
        // layer D, and unblended ones are added as plain objects.
        if (child.blendEnabled == 1) {
            if ((child.blendMode == 2) || (child.blendMode == 3)) {
                World.addToLayerE(child);
            } else {
                World.addToLayerD(child);
            }
        } else {
            World.addObject(child);
        }

        return child;
    }

    @Override
    public Vehicle spawn(final Vector32 position, final int targetId) {
        return spawnChild(position, targetId);
    }

    @Override
    public void resetPhase() {
        super.resetPhase();

        World.attachToParent(this, target);
    }
}

/*
 * Filters Firework separation events: one is passed on only when the collision target differs from
 * the last one seen or is null, and only for a non-null mesh whose state is not 1.
 */
package com.solravel.grumpygranny;

import com.solravel.engine.BaseTransform;
import com.solravel.engine.Mesh;
import com.solravel.engine.World;
import com.solravel.engine.math.Vector32;

public class GuardedActor extends Firework {

    private BaseTransform lastTarget = null;

    public GuardedActor(int index) {
        super(index);
    }

    @Override
    public void onSeparate(Mesh mesh, Vector32 p) {

        // React only once per new collision target
        if (collidedWith != lastTarget || collidedWith == null) {
            // The target is recorded even when the mesh check then skips it.
            lastTarget = collidedWith;

            if (mesh != null) {
                if (mesh.state != 1) {
                    super.onSeparate(mesh, p);
                }
            }
        }
    }

    @Override
    public boolean update2(World world) {
        return super.update2(world);
    }

}

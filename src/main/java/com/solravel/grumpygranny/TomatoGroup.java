/*
 * After the base prepareNextPath runs, flags the owner, when one is set, as dirty.
 */
package com.solravel.grumpygranny;

import com.solravel.engine.scene.Vehicle;

public class TomatoGroup extends Vehicle {
	
	public TomatoGroup(int id) {
		super(id);
	}
	
	@Override
	public void prepareNextPath() {
		super.prepareNextPath(); 
		
		if(owner != null)
			owner.dirty = true;
	}
}

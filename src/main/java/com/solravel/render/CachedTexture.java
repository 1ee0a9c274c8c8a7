/*
 * Pairs a decoded Pixmap with the libGDX Texture built from it. It also keeps flags for loading
 * state and the texture name of the unit it serves.
 */
package com.solravel.render;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.Texture.TextureWrap;
import com.solravel.engine.Element;
import com.solravel.engine.scene.Base;

public class CachedTexture extends Element {

    public boolean ready = false;
    public Texture texture;
    public boolean loaded = false;

    String name;
    Pixmap pixmap = null;
    int slot = -1;

    /**
     * Needs pixmap already set; builds a mipmapped Texture that repeats on both axes and records
     * the owner's textureName.
     */
    public void loadTexture(final Base unit) {
        texture = new Texture(pixmap, true);

        // Either mipmapMode gives MipMapLinearNearest minification and Linear magnification.
        if (unit.mipmapMode == 1) {
            texture.setFilter(TextureFilter.MipMapLinearNearest, TextureFilter.Linear);
        } else {
            texture.setFilter(TextureFilter.MipMapLinearNearest, TextureFilter.Linear);
        }

        texture.setWrap(TextureWrap.Repeat, TextureWrap.Repeat);

        name = unit.textureName;
    }
}

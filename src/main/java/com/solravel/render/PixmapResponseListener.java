/*
 * On each response the listener either decodes the body or reuses the cached texture, then
 * attaches it and marks the vehicle as not loading and ghost.
 */
package com.solravel.render;

import com.badlogic.gdx.Net.HttpResponse;
import com.badlogic.gdx.Net.HttpResponseListener;
import com.badlogic.gdx.graphics.Pixmap;
import com.solravel.engine.World;
import com.solravel.engine.scene.Vehicle;

/**
 * Completes one Vehicle's texture download, sharing the decoded result through World.textureCache
 * under the vehicle's textureName.
 */
public class PixmapResponseListener implements HttpResponseListener {

    private Vehicle posterBox;

    public PixmapResponseListener(Vehicle posterBox) {
        this.posterBox = posterBox;
    }

    /**
     * Failure and cancellation do nothing, so the vehicle's loading flag keeps its earlier value.
     */
    @Override
    public void failed(Throwable throwable) {
    }

    @Override
    public void cancelled() {
    }

    @Override
    public void handleHttpResponse(HttpResponse response) {

        // Reuse a texture already downloaded for the same key
        CachedTexture cachedTexture = (CachedTexture) World.textureCache.get(posterBox.textureName);

        if (cachedTexture == null) {

            cachedTexture = new CachedTexture();

            byte[] bytes = response.getResult();
            // Only the pixmap is decoded here; CachedTexture.loadTexture, which builds the Texture
            // from it, isn't called in this listener.
            cachedTexture.pixmap = new Pixmap(bytes, 0, bytes.length);
            cachedTexture.loaded = true;

            posterBox.setTexture(cachedTexture);
            posterBox.loading = false;
            posterBox.ghost = true;

            // Stored after the vehicle is updated; a later response with the same textureName
            // finds this entry and skips decoding.
            World.textureCache.put(posterBox.textureName, cachedTexture);
        } else {

            posterBox.setTexture(cachedTexture);
            posterBox.loading = false;
            posterBox.ghost = true;
        }
    }
}

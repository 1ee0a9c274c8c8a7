package com.solravel.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net.HttpRequest;
import com.badlogic.gdx.Net.HttpResponseListener;
import com.badlogic.gdx.backends.headless.HeadlessNet;
import com.solravel.engine.World;
import com.solravel.engine.scene.Vehicle;
import com.solravel.grumpygranny.GameWorld;
import com.solravel.stubs.GameServerStandIn;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/**
 * Job 14: a remote poster shows the placeholder, asks the poster server (the stand-in, behind the
 * JVM's proxy setting) for its picture, and takes the texture the answer gives. Decoding a PNG is native
 * code, so the poster here is one already downloaded under its name: the answer then takes the cached
 * texture without decoding.
 */
public class PosterDownloadTest {

    @Test
    public void remotePosterShowsThePlaceholderThenTheDownloadedTexture() throws Exception {
        Path folder = Files.createTempDirectory("posters");
        HttpServer server = GameServerStandIn.start(0, folder);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        final Vehicle poster = new Vehicle(1);
        poster.textureName = "poster";
        poster.remoteTexture = 1;
        // what the poster shows when its request goes out (the answer may come back at once)
        final List<Object> asked = new Vector<Object>();
        Gdx.net = new HeadlessNet() {
            @Override
            public void sendHttpRequest(HttpRequest request, HttpResponseListener listener) {
                asked.add(request.getUrl());
                asked.add(poster.textures[0]);
                super.sendHttpRequest(request, listener);
            }
        };
        CachedTexture placeholder = new CachedTexture();
        CachedTexture downloaded = new CachedTexture();
        World.textureCache.put("inova", placeholder);
        World.textureCache.put("poster", downloaded);
        try {
            new GameWorld().loadSpriteTexture(poster);
            assertEquals("http://www.studio.example/GG/poster.png", asked.get(0));
            assertSame(placeholder, asked.get(1));
            assertFalse(poster.texturePending);

            long end = System.currentTimeMillis() + 10000L;
            while (poster.textures[0] != downloaded && System.currentTimeMillis() < end) {
                Thread.sleep(20L);
            }
            assertSame(downloaded, poster.textures[0]);
            assertTrue(poster.ghost);
        } finally {
            World.textureCache.clear();
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop(0);
        }
    }
}

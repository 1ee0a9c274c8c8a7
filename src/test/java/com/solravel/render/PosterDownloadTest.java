package com.solravel.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net.HttpRequest;
import com.badlogic.gdx.Net.HttpResponseListener;
import com.badlogic.gdx.backends.headless.HeadlessNet;
import com.badlogic.gdx.graphics.g2d.Gdx2DPixmap;
import com.solravel.engine.World;
import com.solravel.engine.scene.Vehicle;
import com.solravel.grumpygranny.GameWorld;
import com.solravel.stubs.GameServerStandIn;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Vector;
import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A remote poster shows the placeholder, asks the poster server (the stand-in, behind the JVM's
 * proxy setting) for its picture, and shows the picture it is sent, decoded and cached under its
 * name. libGDX decodes a picture in native code, which not every machine has: in Robolectric's
 * sandbox that one call (Gdx2DPixmap.load) decodes in Java, and the rest is libGDX's and the program's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.badlogic.gdx.graphics.g2d", shadows = PosterDownloadTest.JavaDecode.class)
public class PosterDownloadTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /** Gdx2DPixmap's native decode, in Java: the picture's pixels as RGBA8888, as libGDX leaves them. */
    @Implements(className = "com.badlogic.gdx.graphics.g2d.Gdx2DPixmap", isInAndroidSdk = false)
    public static class JavaDecode {
        @Implementation
        protected static ByteBuffer load(long[] nativeData, byte[] buffer, int offset, int len) {
            BufferedImage image;
            try {
                image = ImageIO.read(new ByteArrayInputStream(buffer, offset, len));
            } catch (IOException e) {
                return null;
            }
            if (image == null) {
                return null;
            }
            // Four bytes per pixel, so a 3 × 2 picture takes 24 bytes.
            ByteBuffer pixels = ByteBuffer.allocateDirect(image.getWidth() * image.getHeight() * 4);
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    int argb = image.getRGB(x, y);
                    // getRGB gives ARGB. Shifting left 8 and moving the top byte to the bottom
                    // gives RGBA, so 0xff3366cc becomes 0x3366ccff, written big-endian as the
                    // bytes R, G, B, A.
                    pixels.putInt(argb << 8 | argb >>> 24);
                }
            }
            // flip sets the limit to the bytes written and the position to 0, so a reader sees the
            // pixels from the start.
            pixels.flip();
            // Gdx2DPixmap reads width, height and format from slots 1 to 3 of nativeData after
            // load returns.
            nativeData[1] = image.getWidth();
            nativeData[2] = image.getHeight();
            nativeData[3] = Gdx2DPixmap.GDX2D_FORMAT_RGBA8888;
            return pixels;
        }
    }

    @Test
    public void remotePosterShowsThePlaceholderThenTheDownloadedPicture() throws Exception {
        BufferedImage picture = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        // TYPE_INT_RGB has no alpha, so getRGB returns this pixel fully opaque, 0xff3366cc.
        picture.setRGB(0, 0, 0x3366cc);
        ImageIO.write(picture, "png", folder.newFile("poster.png"));
        // Port 0 lets the system choose a free port, read back below for the proxy setting.
        HttpServer server = GameServerStandIn.start(0, folder.getRoot().toPath());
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
                // Read before the request is passed on, so it shows the texture before any answer
                // can arrive.
                asked.add(poster.textures[0]);
                super.sendHttpRequest(request, listener);
            }
        };
        CachedTexture placeholder = new CachedTexture();
        // The placeholder is registered before the load so the recorded texture can be checked by
        // identity.
        World.textureCache.put("inova", placeholder);
        try {
            new GameWorld().loadSpriteTexture(poster);
            assertEquals("http://www.studio.example/GG/poster.png", asked.get(0));
            assertSame(placeholder, asked.get(1));
            // texturePending is already false while the picture is still on its way.
            assertFalse(poster.texturePending);

            // Polls every 20 ms for up to ten seconds for the listener to replace the placeholder;
            // on timeout the identity check below fails.
            long end = System.currentTimeMillis() + 10000L;
            while (poster.textures[0] == placeholder && System.currentTimeMillis() < end) {
                Thread.sleep(20L);
            }
            // the first download: the picture served, decoded, is the poster's and cached by its name
            CachedTexture downloaded = (CachedTexture) World.textureCache.get("poster");
            assertSame(downloaded, poster.textures[0]);
            assertTrue(downloaded.loaded);
            assertTrue(poster.ghost);
            assertEquals(3, downloaded.pixmap.getWidth());
            assertEquals(2, downloaded.pixmap.getHeight());
            // The first pixel's four bytes, read as one big-endian int, give RGBA 0x3366ccff.
            assertEquals(0x3366ccff, downloaded.pixmap.getPixels().getInt(0));
        } finally {
            World.textureCache.clear();
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop(0);
        }
    }
}

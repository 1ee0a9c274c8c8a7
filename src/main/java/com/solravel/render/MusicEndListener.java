/*
 * Reacts to the end of any music track by telling World.renderer it is done, but only when none of
 * the four GameApp channels is still playing.
 */
package com.solravel.render;

import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Music.OnCompletionListener;
import com.solravel.engine.World;

class MusicEndListener implements OnCompletionListener {

    @Override
    public void onCompletion(Music music) {
        // Notify the renderer once every channel has stopped
        if (!GameApp.musicChannel1.isPlaying() &&
                !GameApp.musicChannel2.isPlaying() &&
                !GameApp.musicChannel3.isPlaying() &&
                !GameApp.musicChannel4.isPlaying()) {
            World.renderer.onDone();
        }
    }
}

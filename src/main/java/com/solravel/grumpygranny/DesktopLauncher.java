/*
 * Starts the game in a 1280 by 720 desktop window and acts as its GameCallbacks. Most hooks are
 * empty or only write to the application log. The level number is kept here, and close exits the
 * application.
 */
package com.solravel.grumpygranny;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;
import com.solravel.render.GameApp;

/**
 * The desktop start: runs GameWorld in a window, and is the platform the game reports to.
 */
public class DesktopLauncher implements GameCallbacks {

    /**
     * The level number the game sets and reads through setLevel and getLevel; it starts at 1.
     */
    private int level = 1;

    public static void main(String[] args) {
        // Assigned before the application is constructed, so callbacks is already set when the
        // game starts running.
        GameWorld.callbacks = new DesktopLauncher();
        LwjglApplicationConfiguration config = new LwjglApplicationConfiguration();
        config.title = "Grumpy Granny";
        config.width = 1280;
        config.height = 720;
        new LwjglApplication(new GameWorld(), config);
    }

    /** The desktop has no store or platform screen to open. */
    public void open() {
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    /** The game reads its levels itself from its resources; the desktop only notes the request. */
    public void load(String fileName, String trackName, GameApp previous) {
        Gdx.app.log("platform", "load " + fileName + " with track " + trackName);
    }

    public void close() {
        // Ends the whole desktop application.
        Gdx.app.exit();
    }

    /** The game's reports (codes 6000 to 6007, a feat of play): the desktop shows them in its log. */
    public void setScore(int score) {
        Gdx.app.log("platform", "achievement " + score);
    }

    public void setLives(int lives) {
        Gdx.app.log("platform", "lives " + lives);
    }

    public boolean isReady() {
        // The desktop is always ready, so the game never waits on it.
        return true;
    }

    /** The window itself pauses and resumes the game (GameWorld.pause/resume). */
    public void pause() {
    }

    public void resume() {
    }

    /** The desktop has no platform menu to show or hide. */
    public void showMenu() {
    }

    public void hideMenu() {
    }

    /** The level restart is the game's own; the desktop keeps no state of it. */
    public void restart() {
    }
}

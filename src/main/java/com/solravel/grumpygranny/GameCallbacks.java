/*
 * Declares the host callbacks the game uses: opening, closing, loading a file and track, pausing,
 * menus, restart, and reporting level, score and lives.
 */
package com.solravel.grumpygranny;

import com.solravel.render.GameApp;

public interface GameCallbacks {
	 public void open();
	 public void setLevel(int level);
	 public void load(String fileName, String trackName, GameApp previous);
	 public void close();
	 public void setScore(int score);
	 public void setLives(int lives);
	 public boolean isReady();
	 public void pause();
	 public void resume();
	 public void showMenu();
	 public void hideMenu();
	 public void restart();
	 public int getLevel();
}

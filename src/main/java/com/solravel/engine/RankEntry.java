/*
 * Holds one rank table row: a player name and score.
 */
package com.solravel.engine;

public class RankEntry {
   public String name;
   public int score;
   final ServerSync owner;

   public RankEntry(ServerSync owner) {
      this.owner = owner;
   }
}

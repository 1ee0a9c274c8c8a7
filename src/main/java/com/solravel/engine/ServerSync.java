/*
 * Runs a background thread that serves the game's network requests: a rank table fetch, a score
 * submission, a byte upload, a server time fetch and a news fetch. The queue methods store the
 * parameters of a request, set its pending flag and set workPending; run wakes at most once a
 * second, serves each pending request in a fixed order, retrying each for up to three seconds, and
 * then calls the matching GameApp callback on this thread. Results land in public fields and
 * getters, such as ranks, rankCount, playerName, uploadResult, the news strings and serverTime.
 * Nothing is served until the thread has been started with start().
 */
package com.solravel.engine;

import com.solravel.render.GameApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class ServerSync extends Thread {
   /**
    * Static, so setting it ends the loop of every instance; run checks it only at the start of
    * each pass.
    */
   public static boolean stopRequested = false;
   /**
    * Both filled by fetchRanks from the reply; they are parsed as int, so they stay within int
    * range.
    */
   public long totalPlayers;
   public long playerRank;
   private String uploadUrl;
   private byte[] uploadData;
   private String fetchUrl;
   private String fetchName;
   private String submitUrl;
   private String submitName;
   private long pendingScore;
   private boolean fetchPending = false;
   private boolean submitPending = false;
   private boolean bannerPending = false;
   private boolean uploadPending = false;
   private String newsHeader = null;
   private String newsFooter = null;
   private String rankText = "0";
   private String newsLine3 = null;
   private String newsLine4 = null;
   private String serverTime = null;
   private boolean newsPending = false;
   private boolean timePending = false;
   /**
    * Requests are held as flags with a single set of parameters per kind, so queuing the same kind
    * twice before it is served keeps only the latest parameters.
    */
   private boolean workPending = false;
   /**
    * Number of ranks entries filled by the latest fetch; entries from index rankCount on keep
    * older values or the placeholders.
    */
   public int rankCount = 0;
   /**
    * 0 from queueUpload until the first reply line of an upload is parsed into it.
    */
   public int uploadResult = 0;
   /**
    * Replaced by the first line of each ranks reply.
    */
   public String playerName = "NONAME";
   public String statusText = "NOTHING";
   /**
    * Gets one callback per served request, on this thread: onLoadDone, onStart, onStop, onReset or
    * onNewsLoaded.
    */
   private GameApp listener;
   public RankEntry[] ranks;

   /**
    * Fills all ten rank slots with placeholder entries, so the table can be shown before any
    * fetch.
    */
   public ServerSync(GameApp listener) {
      this.listener = listener;
      this.ranks = new RankEntry[10];

      for(int index = 0; index < 10; ++index) {
         this.ranks[index] = new RankEntry(this);
         this.ranks[index].name = "...";
         this.ranks[index].score = 0;
      }
   }

   /**
    * Sends data as the body of a PUT in 1024-byte chunks, then parses the first reply line into
    * uploadResult; it returns true only when all of this completed, so run retries after any
    * IOException.
    */
   private boolean uploadBytes(byte[] data) {
      boolean success = false;
      try {
         URL url = new URL(this.uploadUrl);
         HttpURLConnection connection = (HttpURLConnection) url.openConnection();
         connection.setDoOutput(true);
         connection.setRequestProperty("Content-Type", "application/octet-stream");
         connection.setRequestMethod("PUT");
         connection.setChunkedStreamingMode(1024);
         OutputStream output = connection.getOutputStream();
         output.write(data);
         output.flush();
         output.close();
         BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
         this.uploadResult = Integer.parseInt(reader.readLine());
         reader.close();
         success = true;
      } catch (MalformedURLException e) {
      } catch (IOException e) {
      }
      return success;
   }

   private boolean submitScore() {
      boolean success = true;

      try {
         URL url = new URL(this.submitUrl);
         // The body is form-encoded with name, score and cscore, each URL-encoded as UTF-8.
         String data = URLEncoder.encode("name", "UTF-8") + "=" + URLEncoder.encode(this.submitName, "UTF-8");
         data = data + "&" + URLEncoder.encode("score", "UTF-8") + "=" + URLEncoder.encode("" + this.pendingScore, "UTF-8");
         // Check value sent along with the score
         long checksum = (this.pendingScore + 137892521L) ^ 0x1c67779bL;
         data = data + "&" + URLEncoder.encode("cscore", "UTF-8") + "=" + URLEncoder.encode("" + checksum, "UTF-8");
         URLConnection connection = url.openConnection();
         // Enabling output makes an HTTP connection send the written body as a POST.
         connection.setDoOutput(true);
         OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
         writer.write(data);
         writer.flush();
         BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
         // The reply line is read and ignored; success only means the exchange finished without an
         // IOException.
         reader.readLine();
         writer.close();
         reader.close();
      } catch (MalformedURLException e) {
         success = false;
      } catch (IOException e) {
         success = false;
      }

      return success;
   }

   private boolean fetchRanks() {
      boolean success = true;

      try {
         URL url = new URL(this.fetchUrl);
         String data = URLEncoder.encode("name", "UTF-8") + "=" + URLEncoder.encode(this.fetchName, "UTF-8");
         URLConnection connection = url.openConnection();
         connection.setDoOutput(true);
         OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
         writer.write(data);
         writer.flush();
         BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
         // Reply layout: player name, total players, player rank, then the name/score pairs.
         this.playerName = reader.readLine();
         String line = reader.readLine();
         this.totalPlayers = Integer.parseInt(line);
         line = reader.readLine();
         this.playerRank = Integer.parseInt(line);
         // Reset before reading, so rankCount counts only the entries written by this reply.
         this.rankCount = 0;

         // Up to ten name/score line pairs follow
         while (true) {
            String name = reader.readLine();
            // The end of the stream ends the table early, and ten pairs end it whatever follows.
            if (name == null) {
               writer.close();
               reader.close();
               return success;
            }

            this.ranks[this.rankCount].name = name;
            String score = reader.readLine();
            this.ranks[this.rankCount].score = Integer.parseInt(score);
            ++this.rankCount;
            if (this.rankCount >= 10) {
               writer.close();
               reader.close();
               return success;
            }
         }
      } catch (MalformedURLException e) {
         success = false;
      } catch (IOException e) {
         success = false;
      }

      return success;
   }

   /**
    * Reads the first reply line into serverTime.
    */
   private boolean fetchServerTime() {
      boolean success = true;

      try {
         URL url = new URL("http://www.gamestudio.example/GG/GetDateTime.php");
         URLConnection connection = url.openConnection();
         connection.setDoOutput(true);
         InputStream input = connection.getInputStream();
         BufferedReader reader = new BufferedReader(new InputStreamReader(input));
         this.serverTime = reader.readLine();
         reader.close();
      } catch (MalformedURLException e) {
         success = false;
      } catch (IOException e) {
         success = false;
      }

      return success;
   }

   /**
    * Reads five lines, in order into rankText, newsLine3, newsLine4, newsHeader and newsFooter; a
    * shorter reply leaves the rest null, as readLine returns null at the end of the stream.
    */
   private boolean fetchNews() {
      boolean success = false;

      try {
         URL url = new URL("http://www.gamestudio.example/GG/news.txt");
         BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
         this.rankText = reader.readLine();
         this.newsLine3 = reader.readLine();
         this.newsLine4 = reader.readLine();
         this.newsHeader = reader.readLine();
         this.newsFooter = reader.readLine();
         reader.close();
         success = true;
      } catch (MalformedURLException e) {
      } catch (IOException e) {
      }

      return success;
   }

   /**
    * serverTime ends as null, so getServerTime returns null until a fetch succeeds; onReset marks
    * the end of the attempt.
    */
   public void requestServerTime() {
      this.serverTime = "-1";
      this.timePending = true;
      this.workPending = true;
      this.serverTime = null;
   }

   /**
    * The array is stored, not copied, and sent later by run, so the caller should leave it
    * unchanged until onStop.
    */
   public void queueUpload(String url, byte[] data) {
      this.uploadResult = 0;
      this.uploadUrl = url;
      this.uploadData = data;
      this.uploadPending = true;
      this.workPending = true;
   }

   /**
    * Asks url for the rank table around name; run() answers with onLoadDone.
    */
   public void queueRanksFetch(String url, String name) {
      this.fetchUrl = url;
      this.fetchName = name;
      this.fetchPending = true;
      this.workPending = true;
   }

   /**
    * Posts score under name to url; run() answers with onStart.
    */
   public void queueScoreSubmit(String url, String name, long score) {
      this.submitUrl = url;
      this.submitName = name;
      this.pendingScore = score;
      this.submitPending = true;
      this.workPending = true;
   }

   /**
    * Resets the news values to their defaults and queues a reload; onNewsLoaded follows the
    * attempt.
    */
   public void clearNews() {
      this.newsHeader = null;
      this.newsFooter = null;
      this.rankText = "0";
      this.newsLine3 = null;
      this.newsLine4 = null;
      this.newsPending = true;
      this.workPending = true;
   }

   public String getNewsHeader() {
      return this.newsHeader;
   }

   public String getNewsFooter() {
      return this.newsFooter;
   }

   /**
    * First line of the news reply, or "0" before any load.
    */
   public String getRankText() {
      return this.rankText;
   }

   public String getNewsLine4() {
      return this.newsLine4;
   }

   public String getServerTime() {
      return this.serverTime;
   }

   /**
    * A failed connection to a host that cannot be reached leaves its socket open until it is
    * collected, so attempts in a tight loop run the process out of file handles.
    */
   private void pauseBeforeRetry() {
      try {
         sleep(100L);
      } catch (InterruptedException e) {
      }
   }

   // Each queued request is retried for up to three seconds, then the listener is notified.
   @Override
   public void run() {
      // Each pass serves every pending kind in this order: ranks, score, upload, time, news.
      while (!stopRequested) {
         // Polls once a second, so a new request can wait about a second before it is served.
         while (!this.workPending) {
            try {
               sleep(1000L);
            } catch (Exception e) {
               System.out.println(e);
            }
         }
         // Cleared before the requests are served, so that one queued meanwhile gets the next pass.
         this.workPending = false;

         if (this.fetchPending) {
            long startTime = System.currentTimeMillis();

            // A failed attempt is repeated after a short pause. onLoadDone is called whether or
            // not any attempt succeeded.
            while (!this.fetchRanks()) {
               // The three seconds count from the first attempt; attempts that fail at once allow
               // about thirty tries with the 100 ms pause between them.
               if (System.currentTimeMillis() - startTime >= 3000L) {
                  break;
               }
               pauseBeforeRetry();
            }

            this.listener.onLoadDone();
            this.fetchPending = false;
         }

         if (this.submitPending) {
            long startTime = System.currentTimeMillis();

            while (!this.submitScore()) {
               if (System.currentTimeMillis() - startTime >= 3000L) {
                  break;
               }
               pauseBeforeRetry();
            }

            // Unlike the other requests, this flag is cleared before its callback.
            this.submitPending = false;
            this.listener.onStart();
         }

         if (this.uploadPending) {
            long startTime = System.currentTimeMillis();

            while (!this.uploadBytes(this.uploadData)) {
               if (System.currentTimeMillis() - startTime >= 3000L) {
                  break;
               }
               pauseBeforeRetry();
            }

            this.listener.onStop();
            this.uploadPending = false;
         }

         if (this.timePending) {
            long startTime = System.currentTimeMillis();

            while (!this.fetchServerTime()) {
               if (System.currentTimeMillis() - startTime >= 3000L) {
                  break;
               }
               pauseBeforeRetry();
            }

            this.listener.onReset();
            this.timePending = false;
         }

         if (this.newsPending) {
            long startTime = System.currentTimeMillis();

            while (!this.fetchNews()) {
               if (System.currentTimeMillis() - startTime >= 3000L) {
                  break;
               }
               pauseBeforeRetry();
            }

            this.listener.onNewsLoaded();
            this.newsPending = false;
         }
      }

   }
}

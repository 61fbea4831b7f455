/*
 * Removes VAST video files older than three days from a folder under the app's cache directory,
 * away from the calling thread. purge schedules one task on a worker of the injected scheduler;
 * the task computes a cutoff from the current time and passes each folder entry to delete, which
 * compares the entry's last-modified time with that cutoff and logs the outcome.
 */
package com.peltabex.android.marketing.internal.vast;

import android.content.Context;

import com.peltabex.android.logger.PeltabexLogger;

import java.io.File;
import java.util.Date;

import rx.functions.Action0;
import rx.Scheduler;

public class VastVideoPurger
{
  private static final String VIDEO_CACHE_DIR = "fuse_vast_cache";
  /**
   * 259,200,000 ms = 3 × 24 × 3600 × 1000, three days.
   */
  private static final int VIDEO_FILE_TTL = 259200000;
  static final String LOG_TAG = VastVideoPurger.class.getSimpleName();
  Context mContext;
  PeltabexLogger mLogger;
  private Scheduler mPurgeTaskScheduler;
  
  public VastVideoPurger(Context context, PeltabexLogger logger, Scheduler purgeTaskScheduler)
  {
    this.mContext = context;
    this.mLogger = logger;
    this.mPurgeTaskScheduler = purgeTaskScheduler;
  }
  
  // Deletes the file if it was last modified before the given cutoff time
  final void delete(File file, long cutoffTime)
  {
    // The comparison is strict, so a file modified exactly at the cutoff is kept.
    if (file.lastModified() < cutoffTime)
    {
      if (file.delete()) {
        this.mLogger.d(LOG_TAG, "Deleted expired video file: " + file.getName());
      }
      else {
        // A failed delete leaves the file in place, and the next purge considers it again.
        this.mLogger.d(LOG_TAG, "Failed to delete expired video file: " + file.getName());
      }
    }
    else {
      this.mLogger.d(LOG_TAG, "Video file not expired: " + file.getName());
    }
  }
  
  public void purge()
  {
    this.mLogger.d(LOG_TAG, "VAST video cache purge requested");
    // Returns at once; the scan runs on whatever thread the scheduler's worker uses.
    this.mPurgeTaskScheduler.createWorker().schedule(new Action0()
    {
      @Override
      public void call()
      {
        File cacheDir = new File(VastVideoPurger.this.mContext.getCacheDir(), VIDEO_CACHE_DIR);
        // Files last modified more than three days ago are expired
        long cutoffTime = new Date().getTime() - VIDEO_FILE_TTL;
        // If the folder is missing, nothing is deleted, but completion is still logged.
        if (cacheDir.exists() && cacheDir.isDirectory())
        {
          File[] files = cacheDir.listFiles();
          for (int i = 0; i < files.length; i++) {
            VastVideoPurger.this.delete(files[i], cutoffTime);
          }
        }
        VastVideoPurger.this.mLogger.d(VastVideoPurger.LOG_TAG, "VAST video cache purge completed");
      }
    });
  }
}

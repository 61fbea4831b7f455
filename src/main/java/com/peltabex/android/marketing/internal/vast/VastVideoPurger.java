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
   * 259,200,000 ms = 3 × 24 × 3600 × 1000, three days; purge() repeats the literal, so change
   * both.
   */
  private static final int VIDEO_FILE_TTL = 259200000;
  static final String LOG_TAG = VastVideoPurger.class.getSimpleName();
  Context mContext;
  PeltabexLogger mLogger;
  private Scheduler mPurgeTaskScheduler;
  
  public VastVideoPurger(Context paramContext, PeltabexLogger paramPeltabexLogger, Scheduler paramScheduler)
  {
    this.mContext = paramContext;
    this.mLogger = paramPeltabexLogger;
    this.mPurgeTaskScheduler = paramScheduler;
  }
  
  // Deletes the file if it was last modified before the given cutoff time
  final void delete(File paramFile, long paramLong)
  {
    // Strict comparison keeps a file modified exactly at the cutoff.
    if (paramFile.lastModified() < paramLong)
    {
      // Fails for a non-empty subdirectory; that is only logged.
      if (paramFile.delete()) {
        this.mLogger.d(LOG_TAG, "Deleted expired video file: " + paramFile.getName());
      }
      else {
        this.mLogger.d(LOG_TAG, "Failed to delete expired video file: " + paramFile.getName());
      }
    }
    else {
      this.mLogger.d(LOG_TAG, "Video file not expired: " + paramFile.getName());
    }
  }
  
  public void purge()
  {
    this.mLogger.d(LOG_TAG, "VAST video cache purge requested");
    // Runs on a scheduler worker, so purge() returns before any file is deleted.
    this.mPurgeTaskScheduler.createWorker().schedule(new Action0()
    {
      @Override
      public void call()
      {
        File localFile = new File(VastVideoPurger.this.mContext.getCacheDir(), "fuse_vast_cache");
        // Files last modified more than three days ago are expired
        long l = new Date().getTime() - 259200000L;
        // A missing cache folder deletes nothing but still logs completion.
        if ((localFile.exists()) && (localFile.isDirectory()))
        {
          File[] arrayOfFile = localFile.listFiles();
          int i = arrayOfFile.length;
          for (int j = 0; j < i; j++) {
            VastVideoPurger.this.delete(arrayOfFile[j], l);
          }
        }
        VastVideoPurger.this.mLogger.d(VastVideoPurger.LOG_TAG, "VAST video cache purge completed");
      }
    });
  }
}

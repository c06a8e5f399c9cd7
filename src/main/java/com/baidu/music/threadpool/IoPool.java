/*
 * Lazily created JobScheduler with two core threads, up to eight, a 3-second keep-alive and normal
 * priority. Every Job's constructor makes this pool its default.
 */
package com.baidu.music.threadpool;

public class IoPool extends JobScheduler{
     
     private static IoPool sInstance;
     
     private IoPool() {
          super(2, 8, 3, Thread.NORM_PRIORITY);
     }
     
     public static IoPool getInstance() {
          if (sInstance != null) {
               return sInstance;
          }
          
          synchronized (IoPool.class) {
               if (sInstance == null) {
                    sInstance = new IoPool();
               }
          }
          
          return sInstance;
     }
}

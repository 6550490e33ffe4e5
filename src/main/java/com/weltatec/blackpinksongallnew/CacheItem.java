package com.weltatec.blackpinksongallnew;

/**
 * One entry of an {@link AudioCacheMap}: where the file is kept, whether it is downloaded, and its
 * state, priority and last action.
 */
public class CacheItem {
    public enum State { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String filePath = "";
    public boolean downloaded;
    public State state = State.READY;
    public int priority;
    public int action;

    public static CacheItem empty() {
        return new CacheItem();
    }
}

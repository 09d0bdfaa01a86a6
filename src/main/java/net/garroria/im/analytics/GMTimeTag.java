/*
 * Simple stopwatch: start() records the wall clock, stop() stores and returns elapsed
 * milliseconds, and timeStr() formats that stored value through GMCollector.timeToString.
 */
package net.garroria.im.analytics;

public class GMTimeTag {
    private long oldTime = 0;
    private long timeSpent = 0;
    
    public void start() {
        oldTime = System.currentTimeMillis();
    }
    
    public long stop() {
        timeSpent = System.currentTimeMillis() - oldTime;
        return timeSpent;
    }
    
    public String timeStr() {
        return GMCollector.timeToString(timeSpent);
    }
    
    public long timeSpent() {
        return timeSpent;
    }
}

// Stand-in for the Tencent UGC record parts list (com.tencent.ugc.TXUGCPartsManager): each pause
// closes a part; the parts' total duration decides what the app keeps.
package com.tencent.ugc;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TXUGCPartsManager {
    private final List<String> mPaths = new ArrayList<>();
    private final List<Long> mDurations = new ArrayList<>();

    void addPart(String path, long durationMs) {
        mPaths.add(path);
        mDurations.add(durationMs);
    }

    public List<String> getPartsPathList() {
        return new ArrayList<>(mPaths);
    }

    /** Total duration of all parts in milliseconds. */
    public int getDuration() {
        long total = 0;
        for (Long d : mDurations) {
            total += d;
        }
        return (int) total;
    }

    public void deleteAllParts() {
        for (String path : mPaths) {
            new File(path).delete();
        }
        mPaths.clear();
        mDurations.clear();
    }
}

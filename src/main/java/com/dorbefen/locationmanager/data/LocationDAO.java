/*
 * Declares the storage operations for TSLocation records: reading all or a limited locked batch,
 * persisting JSON with an int lock argument, unlocking, deleting, pruning, counting, clearing and
 * closing.
 */
package com.dorbefen.locationmanager.data;

import java.util.List;

import org.json.JSONObject;

public interface LocationDAO {
    List<TSLocation> all();
    List<TSLocation> allWithLocking(Integer limit);
    TSLocation first();

    boolean unlock(TSLocation tsLocation);
    boolean unlock();
    boolean unlock(List<TSLocation> locations);
    boolean persist(JSONObject location, int lock);

    boolean destroy(TSLocation tsLocation);
    void destroyAll(List<TSLocation> locations);
    void prune(int limit);

    boolean clear();
    int count();
    void close();
}

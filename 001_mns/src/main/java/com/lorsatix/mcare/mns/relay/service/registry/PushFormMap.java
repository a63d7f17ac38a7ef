/*
 * Indexes PushForm objects by form id behind a read-write lock: load replaces the contents under
 * the write lock, while getPushForm lookups share the read lock.
 */
package com.lorsatix.mcare.mns.relay.service.registry;

import com.lorsatix.mcare.mns.relay.types.form.PushForm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class PushFormMap {
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public Map<String, PushForm> dataMap = new HashMap<String, PushForm>();

    public void load(List<PushForm> list) {
        // A null or empty list returns early, so the previous contents are kept rather than
        // cleared.
        if (list == null || list.isEmpty()) {
            return;
        }

        try {
            lock.writeLock().lock();

            dataMap.clear();
            for (PushForm p : list) {
                // A later form with the same id overwrites an earlier one.
                this.dataMap.put(p.getFormId(), p);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    public PushForm getPushForm(String formId) {

        try {
            lock.readLock().lock();
            return this.dataMap.get(formId);
        } finally {
            lock.readLock().unlock();
        }
    }

}

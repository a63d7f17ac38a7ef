/*
 * Contract for a job that looks up and processes due push contents.
 */
package com.lorsatix.mcare.mns.push.task;

public interface TaskManager {
    
    public void findJobContents();
}

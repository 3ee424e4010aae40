/*
 * Runs BLE tasks one at a time on one handler thread, grouped by a key such as a device address.
 * enqueue wraps each task so that it takes a single fair semaphore permit before running and
 * stores the wrapper under its key. The permit is not returned when the task returns; only
 * releaseCurrent returns it, so the next wrapper blocks in acquire until someone calls
 * releaseCurrent. cancel removes a key's pending wrappers and frees the lock if that key is
 * current.
 */
package ble.gatt;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

public class TaskQueue {


    /**
     * Created on the first getInstance call; the instance owns its handler thread for the life of
     * the process.
     */
    public static TaskQueue instance;

    /**
     * When set, the next wrapper to start skips its task and releases the lock, and the flag is
     * then cleared.
     */
    public boolean interrupted = false;
    public boolean running;

    public Map<String, ArrayList<Runnable>> tasksByKey = new ConcurrentHashMap<>();

    public HandlerThread handlerThread;
    public Handler handler;
    public String currentKey = null;
    /**
     * One fair permit lets only one wrapper run its task at a time.
     */
    public Semaphore runLock = new Semaphore(1, true);

    public static int submittedCount = 0;
    public static int completedCount = 0;
    public static int removedCount = 0;

    public TaskQueue(){
        handlerThread = new HandlerThread("ILBLETaskQueue");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Caps the permits at one. Example: a second call with no acquire in between would leave 2
     * permits, so one is taken back.
     */
    public void releaseCurrent(){
        currentKey = null;
        runLock.release();
        int total = runLock.availablePermits();
        if(total > 1){
            try {
                runLock.acquire(total-1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    public static TaskQueue getInstance(){
        if(instance == null){
            instance = new TaskQueue();
        }
        return instance;
    }

    public void cancel(String key){
        synchronized (tasksByKey) {
            ArrayList<Runnable> tasks = tasksByKey.get(key);
            if (tasks != null) {
                for (Runnable task : tasks) {
                    // Only wrappers not yet started are removed; a wrapper already running is not
                    // stopped.
                    handler.removeCallbacks(task);
                }
                tasksByKey.remove(key);
            }
        }
        //If current running task is of selected device, release it immediately.
        if(currentKey != null){
            if(currentKey.equals(key)){
                releaseCurrent();
            }
        }
    }

    public void enqueue(String key, Runnable task){
        submittedCount++;
        Runnable runnable = new Runnable(){
            public void run(){
                try{
                    runLock.acquire();
                    running = true;
                    currentKey = key;
                    if(interrupted){
                        throw new InterruptedException();
                    }
                    task.run();
                    completedCount++;
                    synchronized (tasksByKey) {
                        ArrayList<Runnable> tasks = tasksByKey.get(key);
                        if (tasks != null) {
                            // The wrapper removes itself from its key's list only when its task
                            // returns normally.
                            tasks.remove(this);
                            removedCount++;
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    releaseCurrent();
                }finally{
                    running = false;
                    interrupted = false;
                }
            }
        };

        synchronized (tasksByKey) {
            ArrayList<Runnable> tasks = tasksByKey.get(key);
            if (tasks == null) {
                tasks = new ArrayList<Runnable>();
                tasksByKey.put(key, tasks);
            }

            tasks.add(runnable);
        }
        handler.post(runnable);
    }

}

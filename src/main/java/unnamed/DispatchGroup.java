package unnamed;

/** Counts pending tasks; the task given to whenDone runs once the count is back to zero. */
public class DispatchGroup {
   private int count;
   private Runnable task;

   public synchronized void enter() {
      count++;
   }

   public synchronized void leave() {
      count--;
      runIfDone();
   }

   public synchronized void whenDone(Runnable task) {
      this.task = task;
      runIfDone();
   }

   private void runIfDone() {
      if (count == 0 && task != null) {
         Runnable done = task;
         task = null;
         done.run();
      }
   }
}

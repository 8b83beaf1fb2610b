/*
 * Holds a total and a loaded count, and repaints the loader's canvas at once when the count rises.
 */
package unnamed;

public final class LoadProgress
{

   public int total = 0;

   public int loaded = 0;

   public LoadProgress(ResourceLoader loader, int total, int loaded)
   {
      this.total = total;
      this.loaded = loaded;
   }

   /**
    * The count never goes backward, and serviceRepaints waits for the paint to finish.
    */
   public final void setLoaded(int count)
   {
      if (count > loaded)
      {
         loaded = count;
         if (ResourceLoader.canvas != null)
         {
            ResourceLoader.canvas.repaint();
            ResourceLoader.canvas.serviceRepaints();
         }
      }
   }

}

/*
 * Loads game resources, addressed by type and id, into a per-type cache, fetching each from a
 * record store, a packed .rpk archive in the jar or a plain jar file, as its flag bits say. Flags
 * for all types sit in one array, where a resource's entry is at bases[type] + id and bit 8 marks
 * it loaded. getImage and getBytes load on demand. run, on the thread from start, preloads the
 * entries marked with bit 4, reports through the static LoadProgress, then releases streams and
 * stores and tells the midlet the next state.
 */
package unnamed;

import com.ixvovio.game.GameMIDletZUMA;
import com.ixvovio.game.Strings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class ResourceLoader implements Runnable
{
   /**
    * Indexed by type to build jar file names, so type 1 is read from "/<id>.png".
    */
   private static String[] extensions = new String[]
   {null, ".png", ".mid", ".str", null, ".dat", ".plt", ".gtf", ".mmf",
            ".mp3", ".wav", ".qcp"};

   private Object[][] resources;

   private RecordStore[] recordStores;

   private int[] resourceCounts = Strings.RESOURCE_COUNTS;

   /**
    * Same array as Strings.RESOURCE_FLAGS, so the loaded bits set here show there too.
    */
   private byte[] flags = Strings.RESOURCE_FLAGS;

   /**
    * Read from /1.rpk on the first archive load: per type, start offsets and archive numbers by
    * id.
    */
   private int[][] offsets = null;

   private byte[][] archiveIds = null;

   private int[] bases;

   private int loadedCount = 0;

   private int scanOffset = 0;

   public static LoadProgress progress = null;

   private GameMIDletZUMA midlet;

   private static byte[] zeroRecord = new byte[]
   {0};

   private byte[] buffer = null;

   public static Canvas canvas = null;

   private static Class ownerClass;

   private InputStream archiveStream;

   private DataInputStream archiveData;

   /**
    * The archive number open in archiveStream, and how many bytes have been read from it.
    */
   private int currentArchive = 2;

   private int archivePosition;

   public static Image titleImage = null;

   /**
    * bases[t] is the sum of the counts of types 1 to t - 1, and bases[0] is the sum of all of
    * them, later used as the progress total. Example: counts {0, 3, 2} give bases {5, 0, 3}. A
    * type with count 0 keeps a null cache row.
    */
   public ResourceLoader(GameMIDletZUMA m, Canvas c)
   {
      midlet = m;
      canvas = c;
      ownerClass = getClass();
      int count = resourceCounts.length;
      int currBase = 0;
      resources = new Object[count][];
      recordStores = new RecordStore[count];
      bases = new int[count];
      for (int i = 1; i < count; ++i)
      {
         int size;
         if ((size = resourceCounts[i]) > 0)
         {
            resources[i] = new Object[resourceCounts[i]];
         }
         bases[i] = currBase;
         recordStores[i] = null;
         currBase += size;
      }
      bases[0] = currBase;
   }

   public final void start()
   {
      Thread t = new Thread(this);
      t.start();
   }

   /**
    * Errors closing a store are ignored one by one, and any other error ends the cleanup silently.
    * After this the next archive read reopens its stream, and jar reads allocate their own buffer.
    */
   private void release(OutputStream log)
   {
      try
      {
         if (recordStores != null)
         {
            int cnt = recordStores.length;
            for (int i = 1; i < cnt; ++i)
            {
               RecordStore recordStore;
               if ((recordStore = recordStores[i]) != null)
               {
                  try
                  {
                     recordStore.closeRecordStore();
                  }
                  catch (Exception eee)
                  {
                  }
               }
            }
         }
         recordStores = null;
         buffer = null;
         log.close();
         if (archiveStream != null)
         {
            archiveStream.close();
         }
         archiveStream = null;
         archiveData = null;
      }
      catch (Exception e)
      {
      }
   }

   /**
    * The low 16 bits are the image id and the high bits the palette id: 0x00030005 gives image 5
    * with palette 3.
    */
   public final Image getImage(int compositeId)
   {
      return getImage(compositeId & 0xFFFF, compositeId >> 16);
   }

   public final Image getImage(int id, int pltId)
   {
      Image img = null;
      if (resources[1][id] == null)
      {
         loadResource(1, id);
      }
      // With bit 32 the cache holds encoded bytes, which are decoded into a new Image on each
      // call.
      if ((flags[bases[1] + id] & 0x20) != 0)
      {
         byte[] aData = (byte[]) resources[1][id];
         byte[] aCombined;
         if (pltId == 0)
         {
            aCombined = aData;
         }
         else
         {
            // The palette, a type-6 resource, overwrites a copy from byte 41 on, so it must fit
            // within the image data's length; the cached bytes stay untouched.
            aCombined = new byte[aData.length];
            byte[] aPlt = getBytes(6, pltId);
            System.arraycopy(aData, 0, aCombined, 0, aCombined.length);
            System.arraycopy(aPlt, 0, aCombined, 41, aPlt.length);
         }
         img = Image.createImage(aCombined, 0, aCombined.length);
      }
      else
      {
         img = (Image) resources[1][id];
      }
      return img;
   }

   /**
    * Returns null for a type beyond the cache, or when loading failed, since load errors are
    * swallowed.
    */
   private byte[] getBytes(int type, int id)
   {
      byte[] result = null;
      if (resources.length > type)
      {
         if (resources[type][id] == null)
         {
            loadResource(type, id);
         }
         result = (byte[]) resources[type][id];
      }
      return result;
   }

   public final DataInput getDataInput(int type, int id)
   {
      return new DataInputStream(new ByteArrayInputStream(getBytes(type, id)));
   }

   /**
    * Reads one archive entry into the cache and sets its loaded bit. Any failure is swallowed and
    * leaves the bit clear, so a later call tries again.
    */
   private void loadFromArchive(int type, int id)
   {
      try
      {
         int flagBase = bases[type];
         int cFlags = flags[flagBase + id];
         if ((cFlags & 8) != 0)
         {
            return;
         }
         if ((cFlags & 64) == 0)
         {
            throw new IOException(new StringBuffer("err res:").append(type)
                     .append(",").append(id).toString());
         }
         InputStream ir;
         DataInputStream dis;
         if (offsets == null)
         {
            // the index archive lists offset and archive number of every entry
            ir = ResourceLoader.ownerClass.getResourceAsStream("/1.rpk");
            dis = new DataInputStream(ir);
            int entryCount;
            offsets = new int[resourceCounts.length][];
            archiveIds = new byte[resourceCounts.length][];
            // Per type from 1, the index holds an int count and then that many pairs of an int
            // offset and a byte archive number, stored from index 1.
            for (int t = 1; t < resourceCounts.length; t++)
            {
               entryCount = dis.readInt();
               offsets[t] = new int[entryCount + 1];
               archiveIds[t] = new byte[entryCount + 1];
               for (int entry = 1; entry <= entryCount; entry++)
               {
                  offsets[t][entry] = dis.readInt();
                  archiveIds[t][entry] = dis.readByte();
               }
            }
            ir.close();
         }
         int offset = offsets[type][id];
         int nextOffset = offsets[type][id + 1];
         // A negative offset means the entry starts at byte 0.
         int start = (offset < 0) ? 0 : offset;
         // The open stream only reads forward: it skips on to a later entry, and switching archives
         // or going back to an earlier entry reopens the archive from its start.
         if ((archiveStream == null)
                  || (currentArchive != archiveIds[type][id]) || (start < archivePosition))
         {
            if (archiveStream != null)
            {
               archiveStream.close();
               archiveStream = null;
            }
            archiveStream = ResourceLoader.ownerClass
                     .getResourceAsStream("/" + (archiveIds[type][id])
                              + ".rpk");
            archiveData = new DataInputStream(archiveStream);
            archivePosition = 0;
         }
         currentArchive = (archiveIds[type][id]);
         int size;
         // The size comes from the neighbouring offsets: 100 and 250 give 150, -1 and 80 give 80
         // from byte 0, and a negative next offset such as -60 gives 60 directly.
         if (nextOffset < 0)
         {
            size = -nextOffset;
         }
         else if (offset < 0)
         {
            size = nextOffset;
         }
         else
         {
            size = nextOffset - offset;
         }
         byte[] tmp = new byte[size];
         archiveData.skipBytes(start - archivePosition);
         archiveData.readFully(tmp);
         archivePosition = start + size;
         int oType = type;
         // With bit 32 the switch takes the default branch, so even images are cached as raw bytes
         // for getImage to decode.
         if ((cFlags & 32) != 0)
         {
            type = 0;
         }
         switch (type)
         {
         case 1:
            resources[type][id] = Image.createImage(tmp, 0, tmp.length);
            if (id == 1)
            {
               initAfterLoad(Strings.LOADING);
            }
            break;
         // Type 3 data is read but not cached, though the entry is still marked loaded.
         case 3:
            break;
         default:
            resources[oType][id] = tmp;
            break;
         }
         flags[flagBase + id] |= 8;
      }
      catch (Exception e)
      {
      }
   }

   /**
    * Dispatches on the flag bits, checked in this order, and caches the result. All exceptions are
    * swallowed and leave bit 8 clear, so the resource can be asked for again.
    */
   private void loadResource(int type, int id)
   {
      try
      {
         int flagBase = bases[type];
         int cFlags = flags[flagBase + id];
         if ((cFlags & 8) != 0)
         {
            return;
         }
         // bit 1: record store, bit 64: packed archive, bit 2: file in the jar
         if ((cFlags & 1) != 0)
         {
            Exception failure = null;
            RecordStore r = null;
            int resType = type;
            try
            {
               // The store name is "res" plus the type, e.g. "res5". Record ids start at 1, hence
               // id + 1.
               r = RecordStore.openRecordStore(new StringBuffer("res").append(
                        resType).toString(), false);
               byte[] tmp = r.getRecord(id + 1);
               int oType = resType;
               if ((flags[bases[resType] + id] & 32) != 0)
               {
                  resType = 0;
               }
               switch (resType)
               {
               case 1:
                  resources[resType][id] = Image.createImage(tmp, 0, tmp.length);
                  break;
               case 3:
                  break;
               default:
                  resources[oType][id] = tmp;
                  break;
               }
            }
            catch (Exception e)
            {
               failure = e;
            }
            finally
            {
               // Only a store that opened is closed. A failure is rethrown to the outer catch, so
               // the entry is not marked loaded.
               if (failure == null)
               {
                  r.closeRecordStore();
               }
               else
               {
                  // blank the broken record before giving up
                  if (r != null)
                  {
                     r.setRecord(id + 1, zeroRecord, 0, 1);
                     r.closeRecordStore();
                  }
                  throw failure;
               }
            }
         }
         else if ((cFlags & 64) != 0)
         {
            loadFromArchive(type, id);
         }
         else if ((cFlags & 2) != 0)
         {
            // Jar names are "/" + id + extension, for example "/7.png" for image 7.
            StringBuffer sb = new StringBuffer(8);
            sb.append('/');
            sb.append(id);
            sb.append(extensions[type]);
            int oType = type;
            if ((cFlags & 32) != 0)
            {
               type = 0;
            }
            switch (type)
            {
            case 1:
               resources[1][id] = Image.createImage(sb.toString());
               break;
            case 3:
               break;
            default:
               type = oType;
               byte[] buf;
               // The 8192-byte buffer from run is reused while it exists, and a fresh one is made
               // otherwise; at most 8192 bytes are read either way.
               if ((buf = buffer) == null)
               {
                  buf = new byte[8192];
               }
               int len = ResourceLoader.readResource(sb.toString(), buf);
               byte[] tmp;
               System.arraycopy(buf, 0, tmp = new byte[len], 0, len);
               resources[type][id] = tmp;
               break;
            }
         }
         else
         {
            throw new IOException();
         }
         flags[flagBase + id] |= 8;
         // Loading image 1 by any branch refreshes the title image and the progress object.
         if ((type == 1) && (id == 1))
         {
            initAfterLoad(Strings.LOADING);
         }
      }
      catch (Exception e)
      {
      }
   }

   /**
    * Reads until the end of the stream or until the buffer is full, because a read with no room
    * left returns 0, and returns the byte count.
    */
   private static int readResource(String aName, byte[] aInto) throws IOException
   {
      InputStream ir;
      ir = ResourceLoader.ownerClass.getResourceAsStream(aName);
      DataInputStream dis = new DataInputStream(ir);
      int pos = 0;
      int len = aInto.length;
      int read;
      while ((read = dis.read(aInto, pos, len - pos)) >= 1)
      {
         pos += read;
      }
      ir.close();
      return pos;
   }

   /**
    * Image 1 of type 1 becomes the title image. If it is not cached yet and lives in the jar,
    * getImage loads it, and on success the nested call through loadResource sets titleImage.
    * progress is then replaced with the full total and the current loadedCount.
    */
   private void initAfterLoad(String name)
   {
      ResourceLoader.titleImage = (Image) resources[1][1];
      if ((titleImage == null)
               && ((flags[bases[1] + 1] & 2) != 0))
      {
         getImage(1);
      }
      progress = new LoadProgress(this, bases[0], loadedCount);
   }

   /**
    * Only ids from 0 to 65535 are dropped. Clearing bit 8 lets the next request load the resource
    * again.
    */
   public final void discard(int type, int id)
   {
      if ((id >> 16) == 0)
      {
         int nType = bases[type];
         resources[type][id] = null;
         flags[nType + id] &= ~8;
      }
   }

   /**
    * Preloads every type in order, then releases streams and stores and passes nextState to the
    * midlet: 0 after a normal pass, or 6 if an exception escapes, which the two load methods never
    * let through.
    */
   public final void run()
   {
      int nextState = 0;
      try
      {
         // Creates progress before the loop calls setLoaded on it.
         initAfterLoad(Strings.LOADING);
         ByteArrayOutputStream log = new ByteArrayOutputStream(64);
         try
         {
            int flagBase = 0;
            int count = resourceCounts.length;
            // Shared with loadResource for jar reads during the preload.
            buffer = new byte[8192];
            scanOffset = 0;
            // flagBase follows bases[type] and moves on only after a type finishes.
            for (int type = 1; type < count; ++type)
            {
               int typeCount;
               if ((typeCount = resourceCounts[type]) < 1)
               {
                  continue;
               }
               // rescan the type until no record-store entry is left pending
               while (true)
               {
                  int pendingCount = 0;
                  for (int id = 0; id < typeCount; id++)
                  {
                     int cFlags = flags[flagBase + id];
                     if ((cFlags & 64) != 0)
                     {
                        // Only entries with bit 4 that are not yet loaded are read, and these
                        // skips do not advance progress.
                        if (((cFlags & 4) == 0) || ((cFlags & 8) != 0))
                        {
                           continue;
                        }
                        loadFromArchive(type, id);
                     }
                     else if ((cFlags & 1) != 0)
                     {
                        // Record-store entries without flag 16 are not installed: they are logged,
                        // lose flag 1 and count toward pendingCount, so the type is scanned again
                        // and they load from the archive or the jar, where they have a flag for it.
                        if ((cFlags & 16) == 0)
                        {
                           log.write(0);
                           log.write(type);
                           log.write(id);
                           log.write(id);
                           flags[flagBase + id] &= ~1;
                           ++pendingCount;
                           continue;
                        }
                        if (((cFlags & 4) == 0) || ((cFlags & 8) != 0))
                        {
                           continue;
                        }
                        loadResource(type, id);
                     }
                     else if ((((cFlags & 2) != 0) && ((cFlags & 4) != 0) && ((cFlags & 8) == 0)))
                     {
                        loadResource(type, id);
                     }
                     // Reached by loaded archive and record-store entries and by every other
                     // entry, loaded or not, so loadedCount counts these.
                     progress.setLoaded(++loadedCount);
                     // yield lets other threads run between loads.
                     Thread.yield();
                  }
                  // The log bytes are discarded after each pass.
                  log.reset();
                  if (pendingCount <= 0)
                  {
                     // flagBase advances only after the final pass, which keeps it equal to
                     // bases[type] for the next type.
                     flagBase += typeCount;
                     break;
                  }
               }
            }
         }
         finally
         {
            release(log);
         }
      }
      catch (Exception e)
      {
         nextState = 6;
      }
      midlet.enterState(nextState);
   }
}

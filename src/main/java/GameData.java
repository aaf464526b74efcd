/*
 * Reads text records from a MIDP record store: openStore opens the named store, creating it if
 * absent, and must run first; readRecords copies every record as a String; closeStore closes it.
 * Each failure is printed and swallowed.
 */
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameData
{
  RecordStore recordStore;

  public void openStore(String name)
  {
    try
    {
      recordStore = RecordStore.openRecordStore(name, true);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  public Vector readRecords()
  {
    // Each record's text, in the order the store hands them out
    Vector records = new Vector();
    // Without a prior successful openStore, the null store throws here and an empty Vector is
    // returned.
    try
    {
      RecordEnumeration e = recordStore.enumerateRecords(null, null, false);
      while(e.hasNextElement())
        records.addElement(new String(e.nextRecord()));
      e.destroy();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return records;
  }

  public void closeStore()
  {
    try
    {
      recordStore.closeRecordStore();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }
}

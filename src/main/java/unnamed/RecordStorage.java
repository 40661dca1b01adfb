/*
 * Saves an int array to a named RMS record store, one record per element, each encoded by
 * ValueCodec from a TaggedValue, and reads it back by decoding. Element i maps to record ID i+1,
 * except in appendRecords, which adds new records after any existing ones. Each method returns 0
 * on success, or -1 after any exception, closing a store it had opened.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public final class RecordStorage
{
  public static int saveRecords(int[] dataArray, String storeName)
  {
    int cnt = dataArray.length;
    byte[] binData = null;
    RecordStore rs = null;
    try
    {
      rs = RecordStore.openRecordStore(storeName, true);
      if (rs == null) {
        return -1;
      }
      for (int i = 0; i < cnt; i++)
      {
        new ValueCodec();
        binData = ValueCodec.encode(new TaggedValue(dataArray[i]));
        // setRecord only replaces records that already exist, so saving into a new store fails
        // with -1 until records have been added, for example by appendRecords.
        rs.setRecord(i + 1, binData, 0, binData.length);
      }
      rs.closeRecordStore();
    }
    catch (Exception e)
    {
      e.printStackTrace();

      System.out.println("Set  Error:" + e.toString());
      close(rs);

      return -1;
    }

    rs = null;
    return 0;
  }

  public static int appendRecords(int[] dataArray, String storeName)
  {
    int cnt = dataArray.length;
    byte[] binData = null;
    RecordStore rs = null;
    try
    {
      rs = RecordStore.openRecordStore(storeName, true);
      if (rs == null) {
        return -1;
      }

      for (int i = 0; i < cnt; i++) {
        new ValueCodec();
        binData = ValueCodec.encode(new TaggedValue(dataArray[i]));
        rs.addRecord(binData, 0, binData.length);
      }
      rs.closeRecordStore();
    }
    catch (Exception e)
    {
      e.printStackTrace();

      System.out.println("Set  Error:" + e.toString());
      close(rs);

      return -1;
    }

    rs = null;
    return 0;
  }

  public static int loadRecords(int[] dataArray, String storeName)
  {
    int cnt = dataArray.length;
    RecordStore rs = null;
    try
    {
      // The store is not created here; a missing store throws and returns -1. Elements filled
      // before a failing record keep their new values.
      rs = RecordStore.openRecordStore(storeName, false);
      if (rs == null) {
        return -1;
      }
      for (int i = 0; i < cnt; i++) {
        byte[] binData = rs.getRecord(i + 1);
        new ValueCodec();
        dataArray[i] = ValueCodec.decode(binData, 2).intValue;
      }
      rs.closeRecordStore();
    }
    catch (Exception e) {
      System.out.println("Get  Error:" + e.toString());
      close(rs);
      return -1;
    }
    rs = null;
    return 0;
  }

  /** Closes a store that an error left open; rs is null when opening failed. */
  private static void close(RecordStore rs)
  {
    if (rs != null) {
      try {
        rs.closeRecordStore();
      }
      catch (Exception e) {}
    }
  }
}

/*
 * Holds 18 int settings and score slots in memory and persists them through RecordStorage under
 * storeName. The static initializer allocates the array, and createIfMissing either loads the
 * stored values or writes zeroed defaults. setRecord changes only memory until save writes every
 * slot back, and saveBest combines the two for per-level best scores.
 */
package unnamed;

public final class SaveData
{

    private static int[] records;

    public static byte musicSlot = 0;
    public static byte levelSlot = 1;
    public static byte vibrationSlot = 2;
    public static byte scoreSlot = 3;
    public static byte sendCountSlot = 15;
    public static byte registeredSlot = 16;
    /**
     * Sets the array length, so the valid slot indexes are 0 through 17.
     */
    public static byte recordCount = 18;
    public static String storeName = "MyTd2";

    public static RecordStorage store;

    static
    {
        SaveData.initStore();
    }

    private static void initStore()
    {
        store = new RecordStorage();
        records = new int[recordCount];
        return;
    }

    public static void createIfMissing()
    {
        // When loadRecords returns -1, the slots are zeroed and appended as a new store.
        if (RecordStorage.loadRecords(records, storeName) == -1)
        {
            SaveData.resetRecords();
            RecordStorage.appendRecords(records, storeName);
            System.out.println("\u521d\u59cb\u5316\u8bb0\u5f55\u5e93");
        }
        return;
    }

    /**
     * Clears all 18 slots. scoreSlot through scoreSlot+11 are slots 3 to 14.
     */
    private static void resetRecords()
    {
        records[musicSlot] = 0;
        records[levelSlot] = 0;
        records[vibrationSlot] = 0;
        records[scoreSlot] = 0;
        records[scoreSlot + 1] = 0;
        records[scoreSlot + 2] = 0;
        records[scoreSlot + 3] = 0;
        records[scoreSlot + 4] = 0;
        records[scoreSlot + 5] = 0;
        records[scoreSlot + 6] = 0;
        records[scoreSlot + 7] = 0;
        records[scoreSlot + 8] = 0;
        records[scoreSlot + 9] = 0;
        records[scoreSlot + 10] = 0;
        records[scoreSlot + 11] = 0;
        records[sendCountSlot] = 0;
        records[registeredSlot] = 0;
        // Slot 17 has no named constant but is cleared like the rest.
        records[17] = 0;
        return;
    }

    public static void save()
    {
        RecordStorage.saveRecords(records, storeName);
        return;
    }

    public static void setRecord(int index, int value)
    {
        // Changes memory only. The index must be within 0 to 17, or the array access throws.
        records[index] = value;
        return;
    }

    public static int getRecord(int index)
    {
        return records[index];
    }

    /**
     * level is an offset from scoreSlot, so levels 0 to 11 use slots 3 to 14; level 2, for example,
     * is slot 5. Only a higher score replaces the stored one, but the store is written either way.
     */
    public static void saveBest(int level, int score)
    {
        if (score > SaveData.getRecord(scoreSlot + level))
        {
            SaveData.setRecord(scoreSlot + level, score);
        }
        SaveData.save();
        return;
    }
}

package unnamed;

/**
 * Holds eighteen int slots in memory. setRecord changes only memory until save writes them to the
 * store named storeName.
 */
public final class SaveData
{

    private static int[] records;

    public static byte slotFirst = 0;
    public static byte slotSecond = 1;
    public static byte slotThird = 2;
    public static byte slotBase = 3;
    public static byte slotEnd1 = 15;
    public static byte slotEnd2 = 16;
    public static byte recordCount = 18;
    public static String storeName = "MyTd2";

    public static RecordStorage store;

    /**
     * Ensures the records array exists before any static method runs.
     */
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

    /**
     * Writes a zeroed set of records only when loading reports -1. Any other result leaves the
     * store untouched.
     */
    public static void createIfMissing()
    {
        if (RecordStorage.loadRecords(records, storeName) == -1)
        {
            SaveData.resetRecords();
            RecordStorage.appendRecords(records, storeName);
            System.out.println("\u521d\u59cb\u5316\u8bb0\u5f55\u5e93");
        }
        return;
    }

    /**
     * Clears all 18 slots. slotBase through slotBase+11 are slots 3 to 14.
     */
    private static void resetRecords()
    {
        records[slotFirst] = 0;
        records[slotSecond] = 0;
        records[slotThird] = 0;
        records[slotBase] = 0;
        records[slotBase + 1] = 0;
        records[slotBase + 2] = 0;
        records[slotBase + 3] = 0;
        records[slotBase + 4] = 0;
        records[slotBase + 5] = 0;
        records[slotBase + 6] = 0;
        records[slotBase + 7] = 0;
        records[slotBase + 8] = 0;
        records[slotBase + 9] = 0;
        records[slotBase + 10] = 0;
        records[slotBase + 11] = 0;
        records[slotEnd1] = 0;
        records[slotEnd2] = 0;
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
        records[index] = value;
        return;
    }

    public static int getRecord(int index)
    {
        return records[index];
    }

    /**
     * level is an offset from slotBase, so levels 0 to 11 use slots 3 to 14; level 2, for example,
     * is slot 5. Only a higher score replaces the stored one, but the store is written either way.
     */
    public static void saveBest(int level, int score)
    {
        if (score > SaveData.getRecord(slotBase + level))
        {
            SaveData.setRecord(slotBase + level, score);
        }
        SaveData.save();
        return;
    }
}

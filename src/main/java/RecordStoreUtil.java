/*
 * Saves and loads one byte array per named record store, always in record 1, through a shared
 * static store handle that save and load open and then close around each access.
 */
import javax.microedition.rms.RecordStore;

public class RecordStoreUtil
{
	static RecordStore store;
	
	public static boolean saveRecord(String name, byte buffer[])
	{
		openStore(name);
		
		try
		{
			// A null store means openStore could not open an existing store, so it is created
			// here.
			if (store == null)
			{
				store = RecordStore.openRecordStore(name, true);
				byte emptyBuff[] = new byte[1];
				emptyBuff[0] = 0;
				store.addRecord(emptyBuff, 0, emptyBuff.length); // creates record 1 so it can be overwritten below
			}
			
			store.setRecord(1, buffer, 0, buffer.length);
			
			closeStore();
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			closeStore();
			return false;
		}
	}
	
	public static byte[] loadRecord(String name)
	{
		openStore(name);
		// Returns null when no store with that name exists; a failed read also yields null.
		if (store == null) return null;
		byte buff[] = null;
		try
		{
			buff = store.getRecord(1);
			closeStore();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			closeStore();
		}
		
		return buff;
	}
	
	public static void openStore(String name)
	{
		try
		{
			store = RecordStore.openRecordStore(name, false);
		}
		catch(Exception e)
		{
			store = null;
		}
	}
	
	public static void closeStore()
	{
		if (store == null) return;
		try
		{
			store.closeRecordStore();
			store = null;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}

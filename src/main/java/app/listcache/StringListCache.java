/*
 * Keeps three process-wide string lists in one lazily created instance: addItems appends each
 * batch to both the primary and secondary lists, addExtraItems appends to the tertiary list alone,
 * and the getters return the list objects themselves, so holders see later additions, and clearAll
 * empties what they hold.
 */
package app.listcache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StringListCache
{
	private static volatile StringListCache instance;
	private static final Object lock = new Object();
	private List<String> primary = Collections.synchronizedList(new ArrayList<String>());
	private List<String> secondary = Collections.synchronizedList(new ArrayList<String>());
	private List<String> tertiary = Collections.synchronizedList(new ArrayList<String>());

	public static StringListCache getInstance()
	{
		// The unlocked check skips locking once the instance exists; the second check under the
		// lock keeps two threads that both saw null from building two instances.
		if(instance == null)
		{
			synchronized (lock)
			{
				if(instance == null)
					instance = new StringListCache();
			}
		}
		return instance;
	}

	public void addItems(List<String> list)
	{
		if(list == null || list.size() == 0)
			return;
		synchronized (lock)
		{
			primary.addAll(list);
			secondary.addAll(list);
		}
	}

	public void addExtraItems(List<String> list)
	{
		if(list == null || list.size() == 0)
			return;
		synchronized (lock)
		{
			tertiary.addAll(list);
		}
	}

	public List<String> getSecondary()
	{
		synchronized (lock)
		{
			return secondary;
		}

	}

	public List<String> getPrimary()
	{
		synchronized (lock)
		{
			return primary;
		}

	}

	public List<String> getTertiary()
	{
		synchronized (lock)
		{
			return tertiary;
		}

	}

	public void clearAll()
	{
		if(primary != null)
			primary.clear();
		if(secondary != null)
			secondary.clear();
		if(tertiary!= null)
			tertiary.clear();
	}

}

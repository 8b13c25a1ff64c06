package com.lorvoria.editlive.registry;

import com.lorvoria.editlive.java2.registry.AbstractRegistry;
import com.lorvoria.editlive.java2.registry.RegistryNotLoadedException;
import com.lorvoria.editlive.java2.registry.RegistryReadException;
import com.lorvoria.editlive.java2.registry.RegistryWriteException;

import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Registry extends AbstractRegistry 
{
	public static final Log log = LogFactory.getLog("com.lorvoria.editlive.solaris.registry.Registry");
	private Properties properties;

	/**
	 * The constructor takes one snapshot of the "Lorvoria" node under the system preference root.
	 * Later reads use only this snapshot.
	 */
	public Registry()
	{
		log.trace("enter Registry()");
		try
		{
			Properties test = new Properties();
			Preferences prefs = Preferences.systemRoot().node("Lorvoria");
			String[] keys = null;
			try
			{
				keys = prefs.keys();
			}
		catch (Exception ex)
			{
				System.err.println(
					"An error occurred while trying to read from the registry."
				);
				ex.printStackTrace();
		
				throw new RegistryReadException(
				);
			}
			// keys is non-null here, because a failed read has already thrown.
			int size = Array.getLength(keys);
			for (int i = 0; i < size; i++)
			{
				test.put(keys[i], prefs.get(keys[i], new String()));
			}

			log.trace("exit loadRegistry()");
			properties = test;
			
		}
		catch (RegistryReadException ex)
		{
			// A null snapshot marks the registry as unloaded. Every later read or write then fails
			// through loadProperties.
			properties = null;
		}
		
	}
		

	/**
	 * Keys match case-insensitively. The scan does not stop early, so every key is visited.
	 */
	public boolean containsKey(String key) throws RegistryReadException
	{
		log.trace("enter contains(String key)");
		boolean result = false;
		try
		{
			Enumeration propertiesEnum;
			// An unloaded registry surfaces here as RegistryReadException. A null key throws
			// inside the loop and is wrapped the same way.
			propertiesEnum = (Enumeration) propertyNames2();
			while (propertiesEnum.hasMoreElements())
			{
				if (key.equalsIgnoreCase(
					propertiesEnum.nextElement().toString()))
					result = true;
			}
		}
		catch (Exception ex)
		{
			System.err.println(
				"An error occurred while trying to read from the registry.");
			ex.printStackTrace();
			throw new RegistryReadException();
		}
		return result;
	}
	
	
/**
 * <p>
 * The getProperty(String) method retrieves values from the loaded
 * registry, matching the key without regard to case.
 * </p>
 *
 * @param key a String representation of the key
 * @return a String representation of the value or an empty String if not
 * mapped
 */
	public String getProperty2(String key) throws RegistryReadException
	{
		log.trace("enter getProperty(String key)");
		String result;
		result = new String();
		try
		{
			Enumeration propertiesEnum;
			Object key1;
			propertiesEnum = (Enumeration) propertyNames2();
			// If stored keys differ only in case, the value of the last one enumerated is
			// returned. With no match the result is an empty string.
			while (propertiesEnum.hasMoreElements())
			{
				key1 = propertiesEnum.nextElement();
				if (key.equalsIgnoreCase(key1.toString()))
				{
					result =
						loadProperties().getProperty(key1.toString(),
						new String());
				}
			}
		}
		catch (Exception ex)
		{
			System.err.println(
				"An error occurred while trying to read from the registry.");
			ex.printStackTrace();
			throw new RegistryReadException();
		}
		return result;
	}
	
/**
 * <p>
 * The addProperty(String,String) method adds a key, value pair to the
 * registry and stores it immediately.
 * </p>
 *
 * @param pKey a String representation of the property to add to the
 * registry
 * @param pValue a String representation of the value
 */
	public void setProperty(String pKey, String pValue)
		throws RegistryWriteException
	{
		log.trace("enter addProperty(String key, String value)");
		try
		{
			Properties props;
			// The snapshot is updated in place and then written back, so later reads in this
			// instance see the new value.
			props = loadProperties();
			props.setProperty(pKey, pValue);
			saveProperties(props);
		}
		catch (Exception ex)
		{
			System.err.println(
				"An error occurred while trying to write to the registry.");
			ex.printStackTrace();
			throw new RegistryWriteException();
		}
	}
	
/**
 * Simply stores the given Properties in the system preferences.
 * @param props a Properties to store in the registry
 * @throws BackingStoreException
 */
	private void saveProperties(Properties props)
		throws
			RegistryNotLoadedException,
			RegistryWriteException,
			BackingStoreException
	{
		log.trace("enter storeRegistry(Properties props)");
		Preferences prefs = Preferences.systemRoot().node("Lorvoria");

		Enumeration propertiesEnum;
		propertiesEnum = props.propertyNames();
		// Every entry in the snapshot is written, not only the changed one. flush pushes them to
		// the backing store, and a BackingStoreException reaches the caller, which wraps it.
		while (propertiesEnum.hasMoreElements())
		{
			String key = (String) propertiesEnum.nextElement();
			prefs.put(key, props.getProperty(key));
		}
		prefs.flush();
		log.trace("exit storeRegistry(Properties props)");
	}
	
/**
 * <p>
 * The removeProperty(String) method removes an entry from the registry.
 * </p>
 *
 * @param pKey a String representation of the property to remove from the
 * registry
 * @return 1 on success, 0 on failure
 */
	public int removeProperty2(String pKey)
	{
		// Failures, including an unloaded registry, are reported as 0 and not rethrown.
		log.trace("enter removeProperty(String key)");
		try
		{
			Properties props;
			props = loadProperties();
			props.remove(pKey);
			// saveProperties writes only the keys left, so the removed key is dropped from the
			// backing store here.
			Preferences.systemRoot().node("Lorvoria").remove(pKey);
			saveProperties(props);
		}
		catch (Exception ex)
		{
			System.err.println(
				"An error occurred while trying to remove an entry from the registry.");
			return 0;
		}
		return 1;
	}


/**
 * <p>
 * The propertyNames() method allows public access to
 * java.util.Properties propertyNames() of the loaded registry.
 * </p>
 *
 * <p>
 * Note: Thrown with the <code>RegistryReadException</code> if the
 * registry could not be loaded.
 * </p>
 *
 */
	public Enumeration propertyNames2() throws RegistryReadException
	{
		log.trace("enter propertyNames()");
		Properties props = new Properties();
		try
		{
			props = loadProperties();
		}
		catch (Exception ex)
		{
			throw new RegistryReadException();
		}
		return props.propertyNames();
	}

	/**
* Helper method: returns the loaded registry.
* @return a Properties containing key, value pairs
* @throws RegistryNotLoadedException if the registry was not loaded
*/
	private Properties loadProperties()
		throws RegistryNotLoadedException, RegistryReadException
	{
		log.trace("enter loadRegistry()");
		// The registry is null only when the constructor could not read the preference keys.
		if (properties == null)
			throw new RegistryNotLoadedException();
		
		return properties;
	}
}

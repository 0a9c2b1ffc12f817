/*
 * Loads classes from one jar file before asking the loader that loaded JarClassLoader itself.
 * loadClass maps a class name to its jar entry, reads the bytes through readAll (which grows its
 * buffer with resizeArray), declares the package if not yet known and defines the class. Names
 * missing from the jar, or whose entry fails to read, go to the fallback loader. Every lookup
 * shares the JarFile opened in the constructor.
 */
package de.bramezo.h2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

class JarClassLoader extends ClassLoader
{
	private JarFile jarFile;
	
	public JarClassLoader(File jar) throws IOException
	{
		jarFile = new JarFile(jar);
	}
	
	@Override
	public Class<?> loadClass(String name) throws ClassNotFoundException {
		return loadClass(name, true);
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		Class<?> clazz = findLoadedClass(name);
		// A name such as a.b.C becomes the entry path a/b/C.class.
		String entryName = name.replace('.', '/') + ".class";
		JarEntry en = jarFile.getJarEntry(entryName);
		if(clazz == null && en != null)
		{
			try
			{
				InputStream in = jarFile.getInputStream(en);
				byte buf[] = readAll(in);
				in.close();
				int i = name.lastIndexOf('.');
				if (i != -1) {
					String pack = name.substring(0, i);
					Package pkg = getPackage(pack);
					// definePackage rejects a name that is already defined, so it is only called
					// when getPackage finds nothing.
					if(pkg == null)
					{
						definePackage(pack, null, null, null, null, null, null, null);
					}
				}
				clazz = defineClass(name, buf, 0, buf.length);
			}
			catch (IOException e)
			{
			}
		}
		// Fall back to the loader of this class if the jar doesn't contain it
		if(clazz == null)
		{
			clazz = getClass().getClassLoader().loadClass(name);
		}
		return clazz;
	}
	
	public static byte[] readAll(InputStream in) throws IOException
	{
		// Starts at 100000 bytes and doubles whenever the buffer fills; a 250000-byte stream grows
		// it to 200000, then 400000, and is trimmed to 250000 at the end.
		int length = 100000;
		byte buffer[] = new byte[length];
		int count = in.read(buffer, 0, length);
		int pos = 0;
		while(count != -1)
		{
			pos += count;
			if(pos == length)
			{
				length *= 2;
				buffer = (byte[]) JarClassLoader.resizeArray(buffer, length);
			}
			count = in.read(buffer, pos, length - pos);
		}
		buffer = (byte[]) JarClassLoader.resizeArray(buffer, pos);
		return buffer;
	}
	
	public static Object resizeArray (Object array, int newSize) 
	{
		Class<?> type = array.getClass().getComponentType();
		Object tmp = Array.newInstance(type, newSize);
		// Copies only as many elements as both arrays hold, so this both grows and shrinks.
		int length = Array.getLength(array) < newSize ? Array.getLength(array) : newSize;
		System.arraycopy(array, 0, tmp, 0, length);
		return tmp;
	}

}

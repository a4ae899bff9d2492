/*
 * Names a media property and carries a long flag; equality and hash come from the name alone, and
 * the hash is cached in the package-visible field that PropertyMap and PropertySet read directly.
 */
package com.altarel.IMP.medialibrary;

public final class MediaProperty
{
	private long flag;
	private String name;
	int hash;

	public MediaProperty(String name, long flag)
	{
		this.name = name;
		this.flag = flag;
		hash = name.hashCode();
	}

	public long getFlag()
	{
		return flag;
	}

	public String getName()
	{
		return name;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;

		if (o instanceof MediaProperty)
		{
			return name.equals(((MediaProperty)o).name);
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		return hash;
	}

	@Override
	public String toString()
	{
		return name;
	}
}

package com.brirovan.allbirdsoundsready;

public final class ObjectUtils
{
	private ObjectUtils()
	{
	}

	/**
	 * Equality that takes null: two nulls are equal, a null and a non-null are not.
	 */
	public static boolean equal(Object a, Object b)
	{
		return (a == b) || ((a != null) && a.equals(b));
	}
}

/*
 * Hands out request codes 1, 2, 3 in call order, synchronized across threads.
 */
package com.BrimeVik.Joyce;

public class RequestCodeGenerator
{
	private static int nextCode = 1;

	public static synchronized int nextCode()
	{
		return nextCode++;
	}
}

/*
 * Scans int arguments for the largest or smallest, starting from the first; max(3, 7, 5) gives 7,
 * and zero arguments throw ArrayIndexOutOfBoundsException.
 */
package com.altarel.realtimes.internal;

public class IntMinMax
{
    public static int max(int... args)
    {
        int max = args[0];
        for (int i : args)
        {
            if (i > max)
                max = i;
        }

        return max;
    }

    public static int min(int... args)
    {
        int min = args[0];
        for (int i : args)
        {
            if (i < min)
                min = i;
        }

        return min;
    }
}

package com.altarel.util;

/**
 * A simple pair of int values.
 */
public final class IntPair
{
    /**
     * The fields are public and mutable. Changing them while the pair is a key in a hash-based
     * collection breaks lookups.
     */
    public int first;
    public int second;

    /**
     * Constructor yielding the first and second values
     * 
     * @param first first value
     * @param second second value
     */
    public IntPair(int first, int second)
    {
        this.first = first;
        this.second = second;
    }
    
    @Override
    public boolean equals(Object other)
    {
        boolean result = false;
        if (other instanceof IntPair)
        {
            final IntPair otherIntPair = (IntPair) other;
            result = otherIntPair.first == first && otherIntPair.second == second;
        }
        
        return result;
    }
    
    /**
     * Different pairs can collide. For example, (1, 0) and (0, 256) both hash to 256, which
     * equals() still tells apart.
     */
    @Override
    public int hashCode()
    {
        // Hash code computed from first shifted by 8 bits plus second
        return (first << 8) + second;
    }
    
    @Override
    public String toString()
    {
        return "[" + first + ", " + second + "]";
    }
}

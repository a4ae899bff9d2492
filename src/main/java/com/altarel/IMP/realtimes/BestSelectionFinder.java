/*
 * Picks one item from a list that subclasses fill. The highest primary score wins outright when it
 * exceeds 0.5; otherwise the highest secondary score wins, with the scan starting from that
 * primary winner. getBest computes the choice on first use and caches it, so items must be filled
 * before that call.
 */
package com.altarel.IMP.realtimes;

import java.util.ArrayList;
import java.util.List;

abstract class BestSelectionFinder<T>
{
    private T best = null;
    protected abstract float primaryScore(T item);
    protected abstract float secondaryScore(T item);
    protected List<T> items = new ArrayList<T>();

    private T computeBest()
    {
        T bestPrimary = null;

        if (items.size() == 0)
            return null;
        if (items.size() == 1)
            return items.get(0);

        // Both scans start from the second item and compare it with every other item by identity.
        // Strict greater-than keeps the current holder on ties. For example, primary scores 0.2,
        // 0.9 and 0.4 give the 0.9 item, which is confident.
        bestPrimary = maxByPrimary(items.get(1));
        if (isConfident(bestPrimary))
            return bestPrimary;
        return maxBySecondary(bestPrimary);
    }

    private T maxByPrimary(T seed)
    {
        T result = seed;
        float best = primaryScore(result);
        for (T s : this.items)
        {
            if (s == result)
                continue;
            if (primaryScore(s) > best)
            {
                best = primaryScore(s);
                result = s;
            }
        }
        return result;
    }

    private T maxBySecondary(T seed)
    {
        T result = seed;
        float best = secondaryScore(result);
        for (T s : this.items)
        {
            if (s == result)
                continue;
            if (secondaryScore(s) > best)
            {
                best = secondaryScore(s);
                result = s;
            }
        }
        return result;
    }

    private boolean isConfident(T seed)
    {
        return primaryScore(seed) > 0.5f;
    }

    T getBest()
    {
        // An empty list yields null, which is not cached, so each later call recomputes.
        if (best == null)
            best = computeBest();
        return best;
    }
};

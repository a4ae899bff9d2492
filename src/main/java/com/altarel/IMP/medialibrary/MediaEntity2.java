package com.altarel.IMP.medialibrary;

import com.altarel.IMP.medialibrary.sql.DatabaseSchema;
import com.altarel.util.URL;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * The abstract base entity primitive type.
 * <p>
 * This class includes basic links between Media Library object structures and database records.
 * <blockquote><pre>
 * Entity Name: 			[designation]				[description]
 *
 * Object ID				mObjectID			objectID			64 bit object ID field
 * </pre></blockquote>
 *
 * @see MediaProperty
 * @see PropertyMap
 */
abstract public class MediaEntity2
{
    /**
     * All bits set; updatePropertyChanges stops OR-ing in single flags once the change mask holds
     * this value.
     */
    public static final long DEFAULT_ALL_FLAGS_CHANGE = -1;
    public static final MediaProperty COLUMN_PRIMARY_KEY = DatabaseSchema.idProperty;
    public static final long UNITIALIZED_OBJECT_ID_VALUE = 0;

    private static final Object LOCK = new Object();
    public static final long DEFAULT_CHANGE_FLAG = 1;

    // true while the values not yet prefetched still have to be loaded from the database
    private volatile boolean mIsFault;

    // the object's ID
    private long mObjectID = UNITIALIZED_OBJECT_ID_VALUE;

    // bit flags of the properties changed since beginChanges
    private long mPropertyChanges = 0;

    // map of all values that are valid for this object
    private PropertyMap mValues;

    // properties that were already loaded before the fault fires
    private PropertySet mNamesOfPrefetchedProperties;

    public MediaEntity2()
    {
        // A null map makes the entity start with an empty, owned PropertyMap and no fault.
        this(null, true);
    }

    public MediaEntity2(PropertyMap values)
    {
        this(values, true);
    }

    public MediaEntity2(PropertyMap values, boolean copy)
    {
        if (values != null)
        {
            // With copy false the caller's map becomes the live value store, so later changes
            // through either side are shared.
            mValues = copy ? new PropertyMap(values) : values;
        } else
        {
            mValues = new PropertyMap();
        }
    }

    /**
     * Faulting constructor: when isFault is true, the first read or write of a property outside
     * prefetchedProperties loads the rest from the library.
     */
    public MediaEntity2(long objectId, boolean isFault, PropertyMap values, PropertySet prefetchedProperties)
    {

        mObjectID = objectId;
        // The given map is kept without copying; prefetchedProperties must be non-null whenever
        // isFault is true, since the fault code calls contains on it.
        mValues = (null == values) ? new PropertyMap() : values;
        mNamesOfPrefetchedProperties = prefetchedProperties;
        mIsFault = isFault;
    }

    /**
     * @return a newly allocated map with a copy of all primitive properties and their values.
     */
    public PropertyMap getAllProperties()
    {
        // The copy is made after the fault fires, so it holds the database values as well.
        return new PropertyMap(getPrimitiveValues());
    }

    public final long getObjectID()
    {
        return mObjectID;
    }

    public final PropertyMap getValues()
    {
        // Returns the internal map itself, not a copy, so callers can change the entity's values
        // through it without the change being tracked.
        return getPrimitiveValues();
    }

    public final boolean hasValueForProperty(MediaProperty property)
    {
        // A property whose value was set to null is removed, so null and absent both read as "no
        // value".
        return null != getPrimitiveValueForProperty(property);
    }

    public final void setObjectID(long objectID)
    {
        mObjectID = objectID;
    }

    protected static boolean equal(Object object1, Object object2)
    {
        return (object1 == object2) || ((object1 != null) && object1.equals(object2));
    }

    /**
     * Equality testing routine for media library entities. Two entities are equal if the other one is an instance
     * of this entity's class, their object IDs do not differ (unset IDs are ignored), all their property values are
     * the same and {@link #mediaEntityContainedItemEqual(Object)} agrees.
     *
     * @param o Another entity to compare with.
     * @return {@code true} if both entities are equal.
     * @see List#contains(Object)
     */
    @Override
    public boolean equals(Object o)
    {
        if (o == this)
        {
            return true;
        }
        // Only 0 means equal; any nonzero value is either -1 or a mask of differing property
        // flags.
        long result = mediaEntitieBaseEquals(o, true);
        if (0 != result)
        {
            return false;
        }

        return mediaEntityContainedItemEqual(o);
    }

    public boolean mediaEntityContainedItemEqual(Object o)
    {
        return true;
    }

    /**
     * Returns 0 when equal, -1 for null, wrong class, differing IDs or an early exit, else the OR
     * of the flags of differing properties.
     */
    public final long mediaEntitieBaseEquals(Object o, boolean bEarlyExit)
    {
        //validate
        if (null == o)
        {
            return -1;
        }

        if (o == this)
        {
            return 0;
        }

        //not same class
        if (!getClass().isInstance(o))
        {
            return -1;
        }

        //get a reference to that object
        MediaEntity2 object = (MediaEntity2) o;

        //compare objectIDs
        final long objectID = getObjectID();
        final long otherID = object.getObjectID();
        // An ID of 0 matches any ID, so an unsaved entity can equal a saved one with the same
        // content.
        if ((objectID != UNITIALIZED_OBJECT_ID_VALUE) && (otherID != UNITIALIZED_OBJECT_ID_VALUE)
                && (objectID != otherID))
        {
            //different object IDs
            return -1;
        }

        //compare content values
        return contentValuesEquals(object.getPrimitiveValues(), bEarlyExit);
    }

    // true if both lists are null, or have the same size and contain each other's elements
    protected final <T> boolean comareTwoArrays(List<T> first, List<T> second)
    {
        if (first == null && second == null)
        {
            return true;
        }
        // The size check runs only after both lists are known to be non-null.
        if ((first == null && second != null) || (first != null && second == null) || first.size() != second.size())
        {
            return false;
        }
        // Duplicates are not counted: [a, a, b] and [a, b, b] have the same size and contain each
        // other, so they compare equal.
        return first.containsAll(second) && second.containsAll(first);
    }

    protected long contentValuesEquals(PropertyMap other, boolean earlyExit)
    {
        return contentValuesEquals(other, null, earlyExit);
    }

    protected final long contentValuesEquals(PropertyMap other, Set<MediaProperty> excludedProperties, boolean bEarlyExit)
    {
        PropertyMap thisValues = getPrimitiveValues();
        if (thisValues == other)
        {
            return 0;
        }

        if (other == null)
        {
            return -1;
        }
        long result = 0;
        // Properties of both maps are walked, so a property present in only one map counts as a
        // difference.
        for (MediaProperty property : thisValues)
        {
            if (excludedProperties == null || !excludedProperties.contains(property))
            {
                Object v1 = thisValues.get(property);
                Object v2 = other.get(property);
                if (!equal(v1, v2))
                {
                    if (bEarlyExit)
                    {
                        return -1;
                    }
                    // With early exit off, each mismatch adds its flag, e.g. flags 2 and 8
                    // differing give 10.
                    result = result | property.getFlag();
                }
            }
        }
        for (MediaProperty property : other)
        {
            if ((excludedProperties == null || !excludedProperties.contains(property))
                    && !equal(thisValues.get(property), other.get(property)))
            {
                if (bEarlyExit)
                {
                    return -1;
                }
                result = result | property.getFlag();
            }
        }
        return result;
    }

    // returns null if the stored date of the property is later than the given one
    protected Date doNotMoveBackDate(Date lastModified, MediaProperty lastModifiedProperty)
    {
        if (lastModified != null)
        {
            Date currentLastModified = getValueForDateProperty(lastModifiedProperty);
            // An equal date is passed through; only a strictly later stored date blocks the
            // update.
            if ((currentLastModified != null) && (currentLastModified.getTime() > lastModified.getTime()))
            {
                return null;
            }
        }
        return lastModified;
    }

    public void prepareForSave()
    {
    }

    final public long mediaEntitieBaseEquals(Object o, Set<MediaProperty> excludedProperties, boolean bEarlyExit)
    {
        //validate
        if (null == o)
        {
            return -1;
        }

        //not same class
        if (!getClass().isInstance(o))
        {
            return -1;
        }

        //get a reference to that object
        MediaEntity2 object = (MediaEntity2) o;

        //compare objectIDs
        final long objectID = getObjectID();
        final long otherID = object.getObjectID();
        if ((objectID != UNITIALIZED_OBJECT_ID_VALUE) && (otherID != UNITIALIZED_OBJECT_ID_VALUE)
                && (objectID != otherID))
        {
            //different object IDs
            return -1;
        }

        //compare content values
        return contentValuesEquals(object.getPrimitiveValues(), excludedProperties, bEarlyExit);
    }

    /**
     * Computes the hash code for this object: the DB ID if it is set, otherwise the identity hash code.
     *
     * @return The hash code for this entity.
     */
    public final int hashCode()
    {
        // DB hash
        if (mObjectID != UNITIALIZED_OBJECT_ID_VALUE)
        {
            return (int) mObjectID;
        }

        // object hash
        return super.hashCode();
    }

    /**
     * A string representation of this object.
     *
     * @return A string representation of this object.
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder(256);
        PropertyMap values = getValues();

        // hashCode() changes once an ID is assigned, so printed values differ before and after
        // saving.
        sb.append("\n" + getClass().getName() + ": " + hashCode() + " = {");
        for (MediaProperty property : values)
        {
            Object value = values.get(property);
            sb.append("\n  \t");
            sb.append(property);
            sb.append(": ");
            sb.append(value);
        }

        sb.append("}\n");

        return sb.toString();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Implementation

    /**
     * Returns the map of primitive property values. NOTE: This is a direct reference to the actual internal map of
     * values and should not be handed out to clients of this class.
     *
     * @return the map of primitive property values.
     */
    private PropertyMap getPrimitiveValues()
    {
        // A null property always fires a pending fault, because the whole map is needed.
        fireFaultIfNeeded(null);
        return mValues;
    }

    /**
     * Returns the value for the named primitive property.
     *
     * @param property The property to return the value of.
     * @return the value for the given property, or {@code null} if no such property was added to this object or if
     * the property value is {@code null} by itself.
     */
    protected final Object getPrimitiveValueForProperty(MediaProperty property)
    {
        // Properties listed as prefetched are read without touching the database.
        fireFaultIfNeeded(property);
        return mValues.get(property);
    }

    /**
     * Returns the long value for the given property.
     *
     * @param property The property to return the value of.
     * @return the long value for the given property, or zero if no such property was added to this object or if the
     * property value is {@code null} by itself.
     */
    public long getValueForLongProperty(MediaProperty property)
    {
        // The stored value must be a Long; any other type throws ClassCastException rather than
        // converting.
        Long value = (Long) getPrimitiveValueForProperty(property);
        return null != value ? value : 0;
    }

    /**
     * Returns the integer value for the given property.
     *
     * @param property The property to return the value of.
     * @return the integer value for the given property, or zero if no such property was added to this object or if
     * the property value is {@code null} by itself.
     */
    public int getValueForIntProperty(MediaProperty property)
    {
        Integer value = (Integer) getPrimitiveValueForProperty(property);
        return null != value ? value : 0;
    }

    /**
     * Returns the double value for the given property.
     *
     * @param property The property to return the value of.
     * @return the double value for the given property, or zero if no such property was added to this object or if
     * the property value is {@code null} by itself.
     */
    protected double getValueForDoubleProperty(MediaProperty property)
    {
        Double value = (Double) getPrimitiveValueForProperty(property);
        return null != value ? value : 0;
    }

    /**
     * Returns the float value for the given property.
     *
     * @param property The property to return the value of.
     * @return the float value for the given property, or zero if no such property was added to this object or if
     * the property value is {@code null} by itself.
     */
    public float getValueForFloatProperty(MediaProperty property)
    {
        Float value = (Float) getPrimitiveValueForProperty(property);
        return null != value ? value : 0;
    }

    /**
     * Returns the string value for the given property.
     *
     * @param property The property to return the value of.
     * @return the string value for the given property, or {@code null} if no such property was added to this object
     * or if the property value is {@code null} by itself.
     */
    public String getValueForStringProperty(MediaProperty property)
    {
        return (String) getPrimitiveValueForProperty(property);
    }

    /**
     * Returns the date value for the given property.
     *
     * @param property The property to return the value of.
     * @return the date value for the given property, or {@code null} if no such property was added to this object
     * or if the property value is {@code null} by itself.
     */
    public Date getValueForDateProperty(MediaProperty property)
    {
        return (Date) getPrimitiveValueForProperty(property);
    }

    /**
     * Returns the blob value for the given property.
     *
     * @param property The property to return the value of.
     * @return the blob value for the given property, or {@code null} if no such property was added to this object
     * or if the property value is {@code null} by itself.
     */
    public byte[] getValueForBlobProperty(MediaProperty property)
    {
        return (byte[]) getPrimitiveValueForProperty(property);
    }

    /**
     * Returns the URL value for the given property.
     *
     * @param property The property to return the value of.
     * @return the URL value for the given property, or {@code null} if no such property was added to this object or
     * if the property value is {@code null} by itself.
     */
    public URL getValueForURLProperty(MediaProperty property)
    {
        return (URL) getPrimitiveValueForProperty(property);
    }

    /**
     * Returns the value for the named primitive property.
     *
     * @param property The property to return the value of.
     * @return the value for the given property, or {@code null} if no such property was added to this object or if
     * the property value is {@code null} by itself.
     */
    public Object getValueForProperty(MediaProperty property)
    {
        return getPrimitiveValueForProperty(property);
    }

    /**
     * Sets the date value for the given property.
     *
     * @param property The property to set the value for.
     * @param value    The date value to set for the given property. If {@code null}, the value is removed.
     */
    protected void setValueForDateProperty(MediaProperty property, Date value)
    {
        setPrimitiveValueForProperty(property, value);
    }

    /**
     * Sets the blob value for the given property.
     *
     * @param property The property to set the value for.
     * @param value    The byte array value to set. If {@code null}, the value is removed.
     */
    protected void setValueForBlobProperty(MediaProperty property, byte[] value)
    {
        setPrimitiveValueForProperty(property, value);
    }

    /**
     * Sets the URL value for the given property.
     *
     * @param property The property to set the value for.
     * @param value    The URL value to set. If {@code null}, the value is removed.
     */
    protected void setValueForURLProperty(MediaProperty property, URL value)
    {
        setPrimitiveValueForProperty(property, value);
    }

    /**
     * Sets the long value for the given property.
     *
     * @param property The property to set the value for.
     * @param value    The long value to set for the given property.
     */
    protected void setValueForLongProperty(MediaProperty property, long value)
    {
        setPrimitiveValueForProperty(property, value);
    }

    /**
     * Sets the integer value for the given property.
     *
     * @param property The property to set the value for.
     * @param value    The integer value to set for the given property.
     */
    protected void setValueForIntProperty(MediaProperty property, int value)
    {
        setPrimitiveValueForProperty(property, value);
    }

    /**
     * Sets the double value for the given property.
     *
     * @param property The property to set the value for.
     * @param value    The double value to set for the given property.
     */
    protected void setValueForDoubleProperty(MediaProperty property, double value)
    {
        setPrimitiveValueForProperty(property, value);
    }

    /**
     * Sets the float value for the given property.
     *
     * @param property The property to set the value for.
     * @param value    The float value to set for the given property.
     */
    protected void setValueForFloatProperty(MediaProperty property, float value)
    {
        setPrimitiveValueForProperty(property, value);
    }

    /**
     * Sets the string value for the given property.
     *
     * @param property The property to set the value for.
     * @param value    The string value to set for the given property.
     */
    protected void setValueForStringProperty(MediaProperty property, String value)
    {
        setPrimitiveValueForProperty(property, value);
    }

    /**
     * Sets the value for the named primitive property.
     *
     * @param value    The new value to set for the given property. If {@code null}, the value is removed.
     * @param property The property to set the value of.
     */
    public void setValueForProperty(Object value, MediaProperty property)
    {
        setPrimitiveValueForProperty(property, value);
    }

    /**
     * Sets the value for the named primitive property and records the property as changed.
     *
     * @param property The property to set the value of.
     * @param value    The new value to set for the given property. If {@code null}, the value is removed.
     */
    private void setPrimitiveValueForProperty(MediaProperty property, Object value)
    {
        // The fault must fire before writing, or the later database merge would overwrite this new
        // value.
        fireFaultIfNeeded(property);

        // update the set of changed properties
        updatePropertyChanges(property);

        // update the value
        if (null != value)
        {
            mValues.put(property, value);
        } else
        {
            mValues.remove2(property);
        }
    }

    // adds the property's flag to the changes, unless all flags are already marked as changed
    protected void updatePropertyChanges(MediaProperty property)
    {
        // Once the mask is all bits set, OR-ing in a flag could not change it, so the check only
        // skips redundant work.
        if (mPropertyChanges != DEFAULT_ALL_FLAGS_CHANGE)
        {
            mPropertyChanges = mPropertyChanges | property.getFlag();
        }
    }

    // test entry point for all data
    final PropertyMap getPrimitiveValues_UNIT_TEST()
    {
        return mValues;
    }

    //test entry point for prefetched properties
    final PropertySet getNamesOfPrefetchedProperties_UNIT_TEST()
    {
        return mNamesOfPrefetchedProperties;
    }

    //test entry point for getting the fault state
    final boolean isFault_UNIT_TEST()
    {
        return mIsFault;
    }

    // starts tracking property changes
    public void beginChanges()
    {
        // Clears the mask; changes made before this call are not reported by endChanges.
        mPropertyChanges = 0;
    }

    //fires the fault state
    protected final void fireFaultIfNeeded(MediaProperty property)
    {
        // The unlocked read of the volatile flag keeps already-loaded entities off the shared
        // lock.
        if (mIsFault)
        {
            // One static lock serialises fault loading for every entity instance.
            synchronized (LOCK)
            {
                // The flag is checked again under the lock so two threads cannot both load and
                // merge.
                if (mIsFault && (property != null ? !mNamesOfPrefetchedProperties.contains(property) : true))
                {
                    onFireFault();
                }
            }
        }
    }

    //reads data from the DB and merges it with the in-memory data. Prefetched properties keep their in-memory values
    private void onFireFault()
    {

        // merge data
        PropertyMap valuesFromDDB = MediaLibrary.getInstance().getValues(this);
        PropertySet fetchedProperties = mNamesOfPrefetchedProperties;
        for (MediaProperty property : valuesFromDDB)
        {
            // Prefetched properties are skipped so the in-memory values win over the database.
            if (!fetchedProperties.contains(property))
            {
                Object value = valuesFromDDB.get(property);
                // Null database values never erase existing in-memory entries.
                if (value != null)
                {
                    mValues.put(property, value);
                }
            }
        }

        // reset the state of the faulting object
        mNamesOfPrefetchedProperties = null;
        // The flag is cleared only after the merge, so other threads keep waiting on the lock
        // until the values are complete.
        mIsFault = false;

        // The second argument holds the prefetched names, not the names read from the database.
        onDidFireFault(mValues, fetchedProperties);
    }

    void onDidFireFault(PropertyMap neverValuesFromDB, PropertySet propertiesFromDB)
    {

    }

    public long getPropertyChanges()
    {
        return mPropertyChanges;
    }

    void setPropertyChanges(long propertyChanges)
    {
        mPropertyChanges = propertyChanges;
    }

    //end of CRUD operation
    public void endChanges()
    {
        // Only entities with at least one recorded change since beginChanges send a notification.
        if (mPropertyChanges != 0)
        {
            // notify about the changed entity
            MediaLibraryNotification.notifyEntity(this, this, null);
        }
    }

}

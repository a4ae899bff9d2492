/*
 * Holds the placement of one collage overlay, which is a position, a scale per axis and a
 * rotation, and lets subclasses react to changes. The position and scale setters store the new
 * value first and then call an empty protected hook, so a subclass sees the updated getters inside
 * the hook. Subclasses supply the type and the two bounds checks. The state serializes as five
 * floats, and the package-private constructor must read them in exactly the order writeState
 * writes them.
 */
package com.altarel.IMP.activity.photocollageeditor;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public abstract class PhotoCollageOverlay
{
    public enum Type
    {
        STICKER;

        public static Type fromName(String name)
        {
            // Any name other than "sticker" gives null; a null name throws NullPointerException
            // from equals.
            if(name.equals("sticker")) {
                return STICKER;
            }

            return null;
        }

        @Override
        public String toString()
        {
            switch(this) {
            case STICKER:
                return "sticker";
            }

            // Reached only if a constant is added without a matching case above.
            throw new AssertionError();
        }
    }

    /**
     * A new overlay starts at unit scale on both axes, with position and rotation at zero.
     */
    private float scaleX = 1.0f;
    private float scaleY = 1.0f;
    private float positionX;
    private float positionY;
    private float rotation;

    public PhotoCollageOverlay()
    {
    }

    public abstract Type getType();
    
    public final float getPositionX()
    {
        return this.positionX;
    }
    
    public final float getPositionY()
    {
        return this.positionY;
    }
    
    public final float getScaleX()
    {
        return this.scaleX;
    }
    
    public final float getScaleY()
    {
        return this.scaleY;
    }
    
    public final float getRotation()
    {
        return this.rotation;
    }
    
    public final void setPositionX(float value)
    {
        this.positionX = value;
        this.onPositionXChanged(value);
    }
    
    public final void setPositionY(float value)
    {
        this.positionY = value;
        this.onPositionYChanged(value);
    }
    
    /**
     * Both axes are set before the hook runs, so onScaleChanged fires once and sees the new values
     * on both axes.
     */
    public final void setScale(float scaleX_y)
    {
        this.scaleX = scaleX_y;
        this.scaleY = scaleX_y;
        this.onScaleChanged(this.scaleX, this.scaleY);
    }
    
    public final void setScaleX(float value)
    {
        this.scaleX = value;
        this.onScaleChanged(this.scaleX, this.scaleY);
    }
    
    public final void setScaleY(float value)
    {
        this.scaleY = value;
        this.onScaleChanged(this.scaleX, this.scaleY);
    }
    
    public final void setRotation(float value)
    {
        // Unlike the other setters, a rotation change calls no hook.
        this.rotation = value;
    }
    
    protected void onPositionXChanged(float positionX)
    {
    }
    
    protected void onPositionYChanged(float positionY)
    {
    }
    
    protected void onScaleChanged(float scaleX, float scaleY)
    {
    }
    
    public abstract boolean isInBoundsY();
    
    public abstract boolean isInBounds();

    /**
     * Field order here must mirror writeState, or values land in the wrong fields when read back.
     */
    PhotoCollageOverlay(ObjectInput input) throws IOException
    {
        this.positionX = input.readFloat();
        this.positionY = input.readFloat();
        this.scaleX = input.readFloat();
        this.scaleY = input.readFloat();
        this.rotation = input.readFloat();
    }
    
    void writeState(ObjectOutput output) throws IOException
    {
        output.writeFloat(this.positionX);
        output.writeFloat(this.positionY);
        output.writeFloat(this.scaleX);
        output.writeFloat(this.scaleY);
        output.writeFloat(this.rotation);
    }
}

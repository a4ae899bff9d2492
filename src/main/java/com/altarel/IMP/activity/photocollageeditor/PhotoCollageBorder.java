/*
 * Holds a collage border's kind (plain colour or texture), width, colour (opaque white by default)
 * and texture pattern, with a copy constructor and a compact stream form that is embedded in
 * serialized collage data. The stream form is a one-letter type tag, the width float, the colour
 * int and the pattern name, read back in that order.
 */
package com.altarel.IMP.activity.photocollageeditor;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class PhotoCollageBorder {
    public static enum Type {
        COLOR,
        TEXTURE
    }

    private Type type;

    // border width
    private float width = 0.01f;

    // border color
    private int color = 0xffffffff;

    // texture pattern applied to the border
    private AbstractPattern style;

    public PhotoCollageBorder() {
        style = AbstractPattern.getFirst();
        type = Type.COLOR;
    }

    public PhotoCollageBorder(PhotoCollageBorder b) {
        width = b.width;
        color = b.color;
        // The pattern is shared by reference, not copied.
        style = b.style;
        type = b.type;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        // Negative widths are clamped to 0, so -0.5 becomes 0.
        this.width = Math.max(width, 0);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public AbstractPattern getStyle() {
        return style;
    }

    public void setStyle(AbstractPattern style) {
        this.style = style;
    }

    void write(ObjectOutput os) throws IOException {
        switch (type) {
            case COLOR:
                os.writeUTF("c");
                break;
            case TEXTURE:
                os.writeUTF("t");
                break;
            default:
                throw new IllegalStateException();
        }

        os.writeFloat(width);
        os.writeInt(color);

        os.writeUTF(style.getName());
    }

    /**
     * An unrecognized type tag falls back to COLOR and an unknown pattern name to the first
     * pattern, so the border still loads.
     */
    PhotoCollageBorder(ObjectInput is) throws IOException {
        String typeName = is.readUTF();
        if (typeName.equals("c")) {
            type = Type.COLOR;
        } else if (typeName.equals("t")) {
            type = Type.TEXTURE;
        } else {
            type = Type.COLOR;
        }

        width = is.readFloat();
        color = is.readInt();

        style = AbstractPattern.findByName(is.readUTF());
        if (style == null) {
            style = AbstractPattern.getFirst();
        }
    }
}

/*
 * Round-trips a story through Java serialization in memory and checks that its title, template
 * name and template title come back unchanged.
 */
package com.altarel.realtimes;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A story written out and read back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StoryTest {

    /** The chosen template comes back with the story. */
    @Test
    public void templateSurvivesSerialization() throws Exception {
        // As the asserts show, Beach is the template name, Days at the beach the template title
        // and Holiday the title; the distinct strings make any swapped field visible.
        Story story = new Story(StoryType.AD_HOC, StoryGenerationType.STANDARD, "Beach", "Days at the beach",
                new ArrayList<MediaItem>(), "Holiday");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream flushes it before its bytes are read back.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(story);
        }
        Story read;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            read = (Story) in.readObject();
        }

        assertEquals("Holiday", read.getTitle());
        assertEquals("Beach", read.getTemplateName());
        assertEquals("Days at the beach", read.getTemplateTitle());
    }
}

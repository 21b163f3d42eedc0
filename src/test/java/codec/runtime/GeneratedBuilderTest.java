/*
 * Checks the runtime pieces that generated message code relies on: builders that share a default
 * message until their first change, the shared empty list for repeated fields, and copying a
 * FrozenMap's keys into an array. The field helper reads private message fields by reflection, so
 * the assertions can look at the built message's state directly.
 */
package codec.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;

public class GeneratedBuilderTest {

    @Test
    public void buildersCopyTheSharedDefaultBeforeTheirFirstChange() throws Exception {
        ProtoBuilderData defaults = GeneratedMessageBase.defaultInstanceOf(ProtoBuilderData.class);
        // defaultInstanceOf, looking up by class, returns the same object as the class's own
        // getDefaultInstance.
        assertSame(ProtoBuilderData.getDefaultInstance(), defaults);

        ProtoBuilder builder = new ProtoBuilder();
        // A new builder points at the shared default; setLabel copies it first, so the default
        // keeps its empty label, and the second setter reuses that copy instead of copying again.
        assertSame(defaults, builder.instance);
        builder.setLabel("Tagus Lights");
        GeneratedMessageBase message = builder.instance;
        assertNotSame(defaults, message);
        builder.setDescription("LP");
        assertSame(message, builder.instance);
        assertEquals("Tagus Lights", field(message, "label"));
        assertEquals("LP", field(message, "description"));
        assertEquals("", field(defaults, "label"));
        try {
            new ProtoBuilder().setLabel(null);
            fail("a null label was set");
        } catch (NullPointerException expected) {
        }

        // repeated fields start on the shared empty list, which never changes
        ListBuilder list = new ListBuilder().addAllItems(Arrays.asList("a", "b")).addAllItems(Arrays.asList("c"));
        assertEquals(Arrays.asList("a", "b", "c"), field(list.instance, "items"));
        assertTrue(GeneratedMessageBase.emptyFieldList().isEmpty());
        assertFalse(GeneratedMessageBase.emptyFieldList().isModifiable());
        try {
            new ListBuilder().addAllKeys(Arrays.asList("k", null));
            fail("a null key was added");
        } catch (NullPointerException expected) {
        }
    }

    private static Object field(Object message, String name) throws Exception {
        Field field = message.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(message);
    }

    @Test
    public void aFrozenMapsKeysAreCopiedFromTheGivenOffset() {
        Object[] dst = {"kept", null, null};
        // The array alternates keys and values; copying the keys "a" and "b" from offset 1 fills
        // slots 1 and 2, leaves "kept" in slot 0, and returns 3, the index after the last key.
        assertEquals(3, ((IndexedSet) new FrozenMap(new Object[] {"a", 1, "b", 2}, 2).keySet()).copyIntoArray(dst, 1));
        assertEquals(Arrays.asList("kept", "a", "b"), Arrays.asList(dst));
    }
}

/*
 * Checks the reflection helpers on a small class hierarchy: Pump extends the generic Tank with
 * Double, Tank extends DigitalTwinBase, and Silo reaches Tank through the generic Vessel with
 * Integer. The helpers must therefore walk superclasses and resolve type variables such as V
 * through each level to an actual argument. AiMetadataParser reads the module and property
 * annotations, the two field mappers name each field's type for CSV and for widgets, and
 * Util.hydrateObjectInstance fills an object from a map of values.
 */
package com.gallenia.modules.common;

import com.gallenia.digitaltwin.abstractions.DigitalTwinBase;
import com.gallenia.modules.abstractions.ModuleAiMetadata;
import com.gallenia.modules.abstractions.PropertyAiMetadata;
import com.google.gson.Gson;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReflectionHelpersTest {

    enum State { Off, On, Broken }

    public static class Valve {
        int pressure;
    }

    /**
     * level's type is the variable V, bound to Double by Pump and to Integer by Silo through
     * Vessel's L.
     */
    public static class Tank<V> extends DigitalTwinBase<Pump> {
        @PropertyAiMetadata(type = "double")
        V level;
        boolean open;
    }

    @ModuleAiMetadata(description = "A pump", keyProperties = {"temp"})
    public static class Pump extends Tank<Double> {
        @PropertyAiMetadata(type = "double", units = "C", minValue = "0", maxValue = "120")
        double temp;
        String label;
        State state;
        char grade;
        Valve valve;
        ArrayList<String> tags;
    }

    public static class Vessel<L> extends Tank<L> { }

    public static class Silo extends Vessel<Integer> { }

    @Test
    void aiMetadataComesFromTheClassAnnotations() {
        AiMetadata metadata = AiMetadataParser.parseAiMetadata("pumps", Pump.class);
        assertEquals("pumps", metadata.getName());
        assertEquals("A pump", metadata.getDescription());
        assertArrayEquals(new String[]{"temp"}, metadata.getKeyProperties());
        // Only temp is collected, though Tank's level is annotated too, so the parser takes
        // annotated fields of the given class only.
        assertEquals(1, metadata.getProperties().size());
        // Attributes left unset in the annotation come out as empty strings, such as description
        // here.
        assertEquals("{\"name\":\"temp\",\"type\":\"double\",\"description\":\"\",\"units\":\"C\",\"minValue\":\"0\",\"maxValue\":\"120\"}",
                new Gson().toJson(metadata.getProperties().get(0)));

        AiMetadata plain = AiMetadataParser.parseAiMetadata("valves", Valve.class);
        assertEquals("", plain.getDescription());
        // Without ModuleAiMetadata the description is an empty string but the key properties are
        // null.
        assertNull(plain.getKeyProperties());
    }

    @Test
    void fieldMappersWalkSuperclassesAndResolveTypeArguments() {
        // The CSV mapper names an enum "integer" and char or class-typed fields "unsupported", and
        // leaves out the ArrayList tags; of DigitalTwinBase's fields only Model and Id appear.
        assertEquals(Map.of("temp", "double", "label", "string", "state", "integer", "grade", "unsupported", "valve", "unsupported",
                        "level", "double", "open", "boolean", "Model", "string", "Id", "string"),
                CsvInfoFieldMapper.getClassFieldsForCsvInfo(Pump.class));
        // The widget mapper leaves out the fields the CSV mapper calls unsupported and names
        // numeric and enum fields "number".
        assertEquals(Map.of("temp", "number", "label", "string", "state", "number",
                        "level", "number", "open", "boolean", "Model", "string", "Id", "string"),
                WidgetFieldMapper.getClassFieldsForWidgets(Pump.class));
        // For Silo, level resolves through Vessel to Integer, and the expected names are still
        // "double" and "number".
        assertEquals("double", CsvInfoFieldMapper.getClassFieldsForCsvInfo(Silo.class).get("level"));
        assertEquals("number", WidgetFieldMapper.getClassFieldsForWidgets(Silo.class).get("level"));
    }

    @Test
    void hydrateFillsFieldsOfTheClassAndItsBases() throws Exception {
        Map<String, Object> values = new HashMap<>();
        values.put("temp", 21.5);
        values.put("label", "p1");
        // The string "2" selects the enum constant by ordinal: Off is 0, On 1, Broken 2. String
        // values are converted to the field type, as "true" is for open.
        values.put("state", "2");
        // A nested map is hydrated into a new Valve, and a map keyed by index strings such as "0"
        // becomes the list ["a"].
        values.put("valve", new HashMap<>(Map.of("pressure", 3)));
        values.put("tags", new HashMap<>(Map.of("0", "a")));
        values.put("open", "true");
        values.put("Id", "pump-7");
        values.put("NextSimulationTimeUnixMsec", 99L);
        // Keys that match no field are ignored without an error.
        values.put("unknown", "ignored");
        Pump pump = new Pump();

        // The instance passed in is filled and returned, not a copy.
        assertSame(pump, Util.hydrateObjectInstance(values, pump, Pump.class));
        assertEquals(21.5, pump.temp);
        assertEquals("p1", pump.label);
        assertEquals(State.Broken, pump.state);
        assertEquals(3, pump.valve.pressure);
        assertEquals(List.of("a"), pump.tags);
        assertTrue(pump.open);
        assertEquals("pump-7", pump.Id);
        assertEquals(99L, pump.NextSimulationTimeUnixMsec);
        // With a null instance and Duration as the class, the number 1500 is read as milliseconds.
        assertEquals(Duration.ofMillis(1500), Util.hydrateObjectInstance(1500, null, Duration.class));
    }
}

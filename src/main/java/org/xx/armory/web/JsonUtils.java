package org.xx.armory.web;

import java.io.IOException;
import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;
import org.xx.armory.commons.ValueEnum;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

/**
 * Class {@code JsonUtils} writes objects as JSON text.
 * <p>
 * Objects are read through their getters, keys are sorted and printed with two spaces of indent.
 * A getter {@code getPId()} gives the key {@code pId}. {@link BigDecimal} is written as a string
 * keeping its scale, a {@link ValueEnum} as its value, a date as epoch milliseconds and an
 * {@link java.util.Optional} as its content.
 */
public final class JsonUtils {
    private static final ObjectWriter WRITER = createWriter();

    /**
     * Prohibit construct instance.
     */
    private JsonUtils() {
    }

    @SuppressWarnings("deprecation")
    private static ObjectWriter createWriter() {
        final SimpleModule module = new SimpleModule();
        module.addSerializer(BigDecimal.class, ToStringSerializer.instance);
        module.addSerializer(ValueEnum.class, new StdSerializer<ValueEnum>(ValueEnum.class) {
            @Override
            public void serialize(ValueEnum value, JsonGenerator gen, SerializerProvider provider)
                    throws IOException {
                gen.writeNumber(value.value());
            }
        });

        // Standard bean naming keeps "PId" for getPId(), and lower-casing its first letter then
        // gives "pId".
        final ObjectMapper mapper = JsonMapper.builder().addModule(new Jdk8Module()).addModule(module)
                .enable(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY, MapperFeature.USE_STD_BEAN_NAMING)
                .propertyNamingStrategy(new PropertyNamingStrategies.NamingBase() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public String translate(String name) {
                        return StringUtils.uncapitalize(name);
                    }
                }).build();

        return mapper.writer(new DefaultPrettyPrinter().withObjectIndenter(new DefaultIndenter("  ", "\n")));
    }

    /**
     * Write an object as JSON text.
     *
     * @param obj
     *            The object, may be {@code null}.
     * @return The JSON text, {@code "null"} for {@code null}.
     *
     * @throws IOException
     *             If the object cannot be written.
     */
    public static String toJson(Object obj) throws IOException {
        return WRITER.writeValueAsString(obj);
    }
}

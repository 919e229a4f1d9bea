/*
 * Binds a map of property paths and raw values onto one target bean through Commons BeanUtils.
 * Values that fail type conversion are recorded as faults instead of being thrown. All instances
 * start on one static BeanUtilsBean whose converter registry is built by createConvertUtilsBean.
 * The first registerEditor call gives an instance its own copy, so editor-backed converters stay
 * private to that binder. bind checks each name with accessesClassProperty before setting it, and
 * most scalar converters are wrapped so blank strings become null. Field-scoped editor
 * registration and lookup are not supported.
 */
package evvotix.commons.bind;

import java.beans.PropertyEditor;
import java.io.File;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.ConvertUtilsBean;
import org.apache.commons.beanutils.Converter;
import org.apache.commons.beanutils.PropertyUtilsBean;
import org.apache.commons.beanutils.converters.ArrayConverter;
import org.apache.commons.beanutils.converters.BigDecimalConverter;
import org.apache.commons.beanutils.converters.BigIntegerConverter;
import org.apache.commons.beanutils.converters.BooleanConverter;
import org.apache.commons.beanutils.converters.ByteConverter;
import org.apache.commons.beanutils.converters.CalendarConverter;
import org.apache.commons.beanutils.converters.CharacterConverter;
import org.apache.commons.beanutils.converters.ClassConverter;
import org.apache.commons.beanutils.converters.DateConverter;
import org.apache.commons.beanutils.converters.DoubleConverter;
import org.apache.commons.beanutils.converters.FileConverter;
import org.apache.commons.beanutils.converters.FloatConverter;
import org.apache.commons.beanutils.converters.IntegerConverter;
import org.apache.commons.beanutils.converters.LongConverter;
import org.apache.commons.beanutils.converters.ShortConverter;
import org.apache.commons.beanutils.converters.SqlDateConverter;
import org.apache.commons.beanutils.converters.SqlTimeConverter;
import org.apache.commons.beanutils.converters.SqlTimestampConverter;
import org.apache.commons.beanutils.converters.StringConverter;
import org.apache.commons.beanutils.converters.URLConverter;
import org.apache.commons.beanutils.expression.Resolver;
import org.apache.commons.lang.StringUtils;

/**
 * CommonsBeanUtilsDataBinderImpl is a DataBinder implementation utilizing Apache Commons BeanUtils
 */
public class CommonsBeanUtilsDataBinderImpl extends DataBinder {

    /**
     * Built once when the class loads and reused by every binder that has not registered an
     * editor; this class never registers anything on it after construction.
     */
    private static final BeanUtilsBean sharedBeanUtils = new BeanUtilsBean(createConvertUtilsBean(), new PropertyUtilsBean());

    /**
     * Points to sharedBeanUtils until registerEditor swaps in a private instance; every conversion
     * in bind goes through this field.
     */
    private BeanUtilsBean beanUtils;

    // custom java.beans.PropertyEditor(s)
    private Map<Class<?>, PropertyEditor> editors = new HashMap<>();

    public CommonsBeanUtilsDataBinderImpl(Object target) {
        super(target);
        // Starts on the shared instance, so creating a binder allocates no BeanUtils objects.
        beanUtils = sharedBeanUtils;
    }

    @Override
    public Object bind(Map<String, Object> parameters) {
        // A null target or a null map makes bind return null without touching the binding result.
        if (getTarget() != null && parameters != null) {
            // Created lazily on the first conversion fault, so a bind in which every value
            // converts allocates no result.
            BindingResult bindingResult = null;
            for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                String name = entry.getKey();
                // skip null names
                if (name == null) {
                    continue;
                }
                // skip paths reaching into the class property
                if (accessesClassProperty(name)) {
                    continue;
                }
                try {
                    // setProperty resolves nested and indexed paths such as "a.b[0]" and converts
                    // the value to the property's type with the converters registered in
                    // beanUtils.
                    beanUtils.setProperty(getTarget(), name, entry.getValue());
                } catch (ConversionException ex) {
                    // A ConversionException is treated as input the user can correct, so it
                    // becomes a fault and the loop continues with the next entry.
                    if (bindingResult == null) {
                        bindingResult = new BindingResult(getTarget());
                    }
                    bindingResult.addFault(new BindingFault(name, entry.getValue(), BindingFault.FAULT_TYPE_CONVERSION, ex));
                } catch (Exception ex) {
                    // Any other failure aborts the loop; properties set by earlier entries remain
                    // set on the target.
                    throw new BindingException(ex);
                }
            }
            // When no conversion fails, any result the binder already held is left unchanged.
            if (bindingResult != null)
                setBindingResult(bindingResult);
            return getTarget();
        }
        return null;
    }

    /**
     * Walks the path one segment at a time. For "person.class.loader", next gives "person", which
     * is not "class"; remove leaves "class.loader", whose first segment matches, so the result is
     * true. Indexed or mapped segments such as "class[0]" are reduced to their property name
     * before the comparison.
     */
    private boolean accessesClassProperty(String name) {
        Resolver resolver = beanUtils.getPropertyUtils().getResolver();
        String expression = name;
        while (expression != null && expression.length() > 0) {
            if ("class".equals(resolver.getProperty(resolver.next(expression)))) {
                return true;
            }
            expression = resolver.remove(expression);
        }
        return false;
    }

    @Override
    public void registerEditor(Class<?> propertyClass, String field, PropertyEditor propertyEditor) {
        // Per-field editors are not supported by this binder.
        throw new UnsupportedOperationException();
    }

    @Override
    public void registerEditor(Class<?> propertyClass, PropertyEditor propertyEditor) {
        // custom java.beans.PropertyEditor
        editors.put(propertyClass, propertyEditor);

        // creates own beanUtils instead of modifying the shared one
        if (beanUtils == sharedBeanUtils) {
            // Copy on write: the new bean gets a complete default registry, so this registration
            // leaves other binders untouched, and later calls reuse this private instance.
            beanUtils = new BeanUtilsBean(createConvertUtilsBean(), new PropertyUtilsBean());
        }

        // Registering replaces any converter for propertyClass in this binder's registry. Array
        // converters keep the component converters they were built with, so an editor for Date
        // does not change how Date[] is converted.
        beanUtils.getConvertUtils().register(new org.apache.commons.beanutils.Converter() {
            @Override
            public Object convert(Class type, Object value) {
                // A null value becomes a ConversionException, which bind records as a fault
                // instead of setting null.
                if (value == null) {
                    throw new ConversionException("No value specified for " + type);
                }
                try {
                    // The single editor instance holds state between setAsText and getValue, so
                    // its value is read back straight after parsing.
                    propertyEditor.setAsText(value.toString());
                } catch (IllegalArgumentException ex) {
                    throw new ConversionException(ex);
                }
                return propertyEditor.getValue();
            }
        },
        propertyClass);
    }

    @Override
    public PropertyEditor lookupEditor(Class<?> propertyClass) {
        return editors.get(propertyClass);
    }

    @Override
    public PropertyEditor lookupEditor(Class<?> propertyClass, String field) {
        // Field-scoped lookup is not supported, matching registerEditor with a field.
        throw new UnsupportedOperationException();
    }

    private static ConvertUtilsBean createConvertUtilsBean() {
        // The no-argument converter constructors used below have no default value, so unparsable
        // input throws ConversionException, which bind records as a fault.
        ConvertUtilsBean convertUtils = new ConvertUtilsBean();

        // scalar converters

        convertUtils.register(new TrimToNullConverterDecorator(new BooleanConverter()), Boolean.TYPE);
        // Primitive and wrapper types get the same decorated converters: "  7 " converts to 7, and
        // a blank string yields null before the wrapped converter sees it.
        convertUtils.register(new TrimToNullConverterDecorator(new ByteConverter()), Byte.TYPE);
        convertUtils.register(new TrimToNullConverterDecorator(new CharacterConverter()), Character.TYPE);
        convertUtils.register(new TrimToNullConverterDecorator(new DoubleConverter()), Double.TYPE);
        convertUtils.register(new TrimToNullConverterDecorator(new FloatConverter()), Float.TYPE);
        convertUtils.register(new TrimToNullConverterDecorator(new IntegerConverter()), Integer.TYPE);
        convertUtils.register(new TrimToNullConverterDecorator(new LongConverter()), Long.TYPE);
        convertUtils.register(new TrimToNullConverterDecorator(new ShortConverter()), Short.TYPE);

        convertUtils.register(new TrimToNullConverterDecorator(new BigDecimalConverter()), BigDecimal.class);
        convertUtils.register(new TrimToNullConverterDecorator(new BigIntegerConverter()), BigInteger.class);

        // java primitive wrappers
        convertUtils.register(new TrimToNullConverterDecorator(new BooleanConverter()), Boolean.class);
        convertUtils.register(new TrimToNullConverterDecorator(new ByteConverter()), Byte.class);
        convertUtils.register(new TrimToNullConverterDecorator(new CharacterConverter()), Character.class);
        convertUtils.register(new TrimToNullConverterDecorator(new DoubleConverter()), Double.class);
        convertUtils.register(new TrimToNullConverterDecorator(new FloatConverter()), Float.class);
        convertUtils.register(new TrimToNullConverterDecorator(new IntegerConverter()), Integer.class);
        convertUtils.register(new TrimToNullConverterDecorator(new LongConverter()), Long.class);
        convertUtils.register(new TrimToNullConverterDecorator(new ShortConverter()), Short.class);

        // other common converter types

        convertUtils.register(new StringConverter(), String.class);
        // These converters are registered without the trim decorator, so whitespace-only input
        // reaches them unchanged.
        convertUtils.register(new ClassConverter(), Class.class);
        convertUtils.register(new DateConverter(), Date.class);
        convertUtils.register(new CalendarConverter(), Calendar.class);
        convertUtils.register(new FileConverter(), File.class);
        convertUtils.register(new SqlDateConverter(), java.sql.Date.class);
        convertUtils.register(new SqlTimeConverter(), Time.class);
        convertUtils.register(new SqlTimestampConverter(), Timestamp.class);
        convertUtils.register(new URLConverter(), URL.class);

        // array converters

        registerArrayConverter(convertUtils, new TrimToNullConverterDecorator(new BooleanConverter()), Boolean.TYPE);
        // Each component converter is a separate instance from the scalar ones above, so array and
        // scalar registrations share no converter objects.
        registerArrayConverter(convertUtils, new TrimToNullConverterDecorator(new ByteConverter()), Byte.TYPE);
        registerArrayConverter(convertUtils, new TrimToNullConverterDecorator(new CharacterConverter()), Character.TYPE);
        registerArrayConverter(convertUtils, new TrimToNullConverterDecorator(new DoubleConverter()), Double.TYPE);
        registerArrayConverter(convertUtils, new TrimToNullConverterDecorator(new FloatConverter()), Float.TYPE);
        registerArrayConverter(convertUtils, new TrimToNullConverterDecorator(new IntegerConverter()), Integer.TYPE);
        registerArrayConverter(convertUtils, new TrimToNullConverterDecorator(new LongConverter()), Long.TYPE);
        registerArrayConverter(convertUtils, new TrimToNullConverterDecorator(new ShortConverter()), Short.TYPE);

        registerArrayConverter(convertUtils, new TrimToNullConverterDecorator(new BigDecimalConverter()), BigDecimal.class);
        registerArrayConverter(convertUtils, new TrimToNullConverterDecorator(new BigIntegerConverter()), BigInteger.class);

        // java primitive wrappers
        registerArrayConverter(convertUtils, new TrimToNullConverterDecorator(new BooleanConverter()), Boolean.class);
        registerArrayConverter(convertUtils, new TrimToNullConverterDecorator(new ByteConverter()), Byte.class);
        registerArrayConverter(convertUtils, new TrimToNullConverterDecorator(new CharacterConverter()), Character.class);
        registerArrayConverter(convertUtils, new TrimToNullConverterDecorator(new DoubleConverter()), Double.class);
        registerArrayConverter(convertUtils, new TrimToNullConverterDecorator(new FloatConverter()), Float.class);
        registerArrayConverter(convertUtils, new TrimToNullConverterDecorator(new IntegerConverter()), Integer.class);
        registerArrayConverter(convertUtils, new TrimToNullConverterDecorator(new LongConverter()), Long.class);
        registerArrayConverter(convertUtils, new TrimToNullConverterDecorator(new ShortConverter()), Short.class);

        // other common component types
        registerArrayConverter(convertUtils, new StringConverter(), String.class);
        registerArrayConverter(convertUtils, new ClassConverter(), Class.class);
        registerArrayConverter(convertUtils, new DateConverter(), Date.class);
        registerArrayConverter(convertUtils, new CalendarConverter(), Calendar.class);
        registerArrayConverter(convertUtils, new FileConverter(), File.class);
        registerArrayConverter(convertUtils, new SqlDateConverter(), java.sql.Date.class);
        registerArrayConverter(convertUtils, new SqlTimeConverter(), Time.class);
        registerArrayConverter(convertUtils, new SqlTimestampConverter(), Timestamp.class);
        registerArrayConverter(convertUtils, new URLConverter(), URL.class);

        return convertUtils;
    }

    private static void registerArrayConverter(ConvertUtilsBean convertUtils, Converter componentConverter, Class<?> componentType) {
        // A zero-length array is created only to obtain the array class; for example, int.class
        // gives int[].class.
        Class<?> arrayType = Array.newInstance(componentType, 0).getClass();
        // ArrayConverter converts each element with componentConverter, and for String input it
        // splits a delimited list such as "1,2,3" into elements.
        Converter arrayConverter = new ArrayConverter(arrayType, componentConverter);
        convertUtils.register(arrayConverter, arrayType);
    }

    /**
     * Normalises String input before delegating: strings are trimmed, blank ones become null, null
     * stays null, and other objects pass to the wrapped converter untouched.
     */
    public static class TrimToNullConverterDecorator implements Converter {

        private Converter converter;

        public TrimToNullConverterDecorator(Converter converter) {
            this.converter = converter;
        }

        @Override
        public Object convert(Class type, Object value) {
            if (value instanceof String) {
                String trimmedValue = StringUtils.trimToNull(value.toString());
                if (trimmedValue == null) {
                    return null;
                } else {
                    // The trimmed text is passed on, so " 42 " reaches an IntegerConverter as
                    // "42".
                    return converter.convert(type, trimmedValue);
                }
            } else if (value == null) {
                // convert null to null
                return null;
            } else {
                // Non-string values, for example a Long given for an int property, are delegated
                // without trimming.
                return converter.convert(type, value);
            }
        }
    }
}

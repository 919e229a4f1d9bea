/*
 * Copies values between Java bean objects and Palio parameters or maps using reflection, and
 * registers itself as the "beans" module when the class loads. get and set each build one
 * PropertyDescriptor per call, and toMap reads every non-static declared field through get.
 * toParams and fromParams introspect the whole bean and skip the "class" property. toParams pushes
 * readable properties out as parameters, while fromParams pulls parameters in, converting them by
 * property type before calling the setter. Every introspection or invocation failure is rethrown
 * as PalioException with the class name and message.
 */
package palio.modules;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang.StringUtils;

import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.modules.beans.TestClass;
import palio.modules.core.Module;

/**
 * Modu³ do obs³ugi Java Beans.
 */
public class Beans extends Module {

    /**
     * Wersja modu³u.
     */
    private static final String VERSION = "1.3.3";

    static {
        // Runs once, when the class is first loaded, so the module is registered before any
        // instance exists.
        ModuleManager.registerModule("beans", Beans.class, 2);
    }

    public Beans(Instance i, Properties modProp) {
        super(i, modProp);
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    /**
     * Tworzy mapê, w której kluczem jest nazwa pola obiektu, a wartoœci¹
     * wartoœæ tego pola.
     * @param bean obiekt Java Bean
     */
    public static HashMap<String, Object> toMap(Object bean) throws PalioException {
        // Uses getDeclaredFields, so only fields of the bean's own class are included, not
        // inherited ones. Each field must have a matching read method, or get throws and the whole
        // map is abandoned. For example, fields prop1 and prop2 give the keys "prop1" and "prop2".
        HashMap<String, Object> hm = new HashMap<String, Object>();
            Field[] fields = bean.getClass().getDeclaredFields();
            for (Field f : fields) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    hm.put(f.getName(), get(bean, f.getName()));
                }
            }
            return hm;
    }

    /**
     * P³ytka wrapper na PropertyDescriptor.
     * @param bean obiekt Java Beans.
     * @param propertyName nazwa pola (nie property).
     * @return wartoœæ wybranego pola.
     */
    public static Object get(Object bean, String propertyName) throws PalioException {
        PropertyDescriptor prop;
        try {
            // The read method is looked up by the name "is" plus the capitalized name, so "prop1"
            // becomes "isProp1". The write method name is null, so no setter is required here.
            prop = new PropertyDescriptor(propertyName, bean.getClass(), "is" + StringUtils.capitalize(propertyName), null);
        } catch (IntrospectionException e) {
            // Only the message is kept; the IntrospectionException is not attached as a cause.
            throw new PalioException(new StringBuffer(512).append(
                    "B\u0142\u0105d introspekcji na klasie ").append(
                    bean.getClass().getName()).append(":\n").append(
                    e.getMessage()).toString());
        }
        Method readMethod = prop.getReadMethod();
        try {
            // A null argument array means a no-argument call; exceptions thrown by the getter
            // reach this catch wrapped by reflection.
            return readMethod.invoke(bean, (Object[]) null);
        } catch (Exception e) {
            throw new PalioException(new StringBuffer(512).append(
                    "B\u0142\u0105d wywo\u0142ania metody ")
                    .append(readMethod.getName()).append(
                            " na obiekcie klasy ")
                    .append(bean.getClass().getName()).append(":\n").append(
                            e.getMessage()).toString(), e);
        }
    }

    /**
     * Setter dla pól obiektu. Rzuca wyj¹tkiem jeœli cokolwiek jest nie
     * tak.
     * @param bean obiekt beana.
     * @param propertyName nazwa pola (nie property).
     * @param value wartoœæ do ustawienia.
     */
    public static void set(Object bean, String propertyName, Object value)
            throws PalioException {
        PropertyDescriptor prop;
        try {
            // This constructor follows the standard getFoo/isFoo plus setFoo convention, so a
            // property without a getter fails here even though only the setter is used.
            prop = new PropertyDescriptor(propertyName, bean.getClass());
        } catch (IntrospectionException e) {
            throw new PalioException("B\u0142\u0105d introspekcji na klasie "
                    + bean.getClass().getName() + ":\n" + e.getMessage());
        }
        Method writeMethod = prop.getWriteMethod();
        try {
            // The value is passed without conversion, and a type mismatch makes invoke throw,
            // which is wrapped below.
            writeMethod.invoke(bean, value);
        } catch (Exception e) {
            throw new PalioException(new StringBuffer(512).append(
                    "B\u0142\u0105d wywo\u0142ania metody ").append(
                    writeMethod.getName()).append(" na obiekcie klasy ").append(
                    bean.getClass().getName()).append(":\n").append(
                    e.getMessage()).toString(), e);
        }
    }

    /**
     * Dla ka¿dego pola obiektu zostanie ustawiony parametr o nazwie takiej
     * samej plus prefix.
     * @param prefix prefix parametru; dopuszczalna wartoœæ null.
     * @param bean obiekt Java Beans.
     */
    public static void toParams(String prefix, Object bean)
            throws PalioException {
        PropertyDescriptor[] pdTab = null;
        try {
            // getBeanInfo also reports inherited properties, including "class" from getClass,
            // which is skipped below.
            BeanInfo beanInfo = Introspector.getBeanInfo(bean.getClass());
            pdTab = beanInfo.getPropertyDescriptors();
        } catch (IntrospectionException e) {
            throw new PalioException(new StringBuffer(512).append(
                    "B\u0142\u0105d introspekcji na klasie ") //$NON-NLS-1$
                    .append(bean.getClass().getName()).append(":\n").append(
                            e.getMessage()).toString());
        }
        for (int i = 0; i < pdTab.length; i++) {
            PropertyDescriptor pd = pdTab[i];
            Method readMethod = pd.getReadMethod();
            // Write-only properties are ignored.
            if (readMethod != null) {
                String propertyName = pd.getName();
                if ("class".equals(propertyName)) { //$NON-NLS-1$
                    continue;
                }
                Object beanGetVal = null;
                try {
                    beanGetVal = readMethod.invoke(bean, (Object[]) null);
                } catch (Exception e) {
                    throw new PalioException(new StringBuffer(512).append(
                            "B\u0142\u0105d wywo\u0142ania metody ") //$NON-NLS-1$
                            .append(readMethod.getName()).append(
                                    " na obiekcie klasy ") //$NON-NLS-1$
                            .append(bean.getClass().getName()).append(":\n") //$NON-NLS-1$
                            .append(e.getMessage()).toString(), e);
                }
                // A null prefix means no prefix; for example, prefix "user_" and property "name"
                // give "user_name". The value is passed unconverted and may be null.
                Palio.setParam(
                        ((prefix == null) ? "" : prefix) + propertyName, //$NON-NLS-1$
                        beanGetVal);
            }
        }
    }

    /**
     * To samo co fromParams(prefix, bean, dateFormat, null).
     */
    public static void fromParams(String prefix, Object bean, String dateFormat)
            throws PalioException {
        // A null nullIfEmptyString is treated as false by the String branch.
        fromParams(prefix, bean, dateFormat, null);
    }

    /**
     * Obsadza obiekt w³asnoœciami (setUs), uzytujac odpowiednie parametry.
     *
     * @param prefix prefiks dla kluczy parametrów
     * @param bean wypelniany obiekt
     * @param dateFormat na postawie tego formatu tworzone sa daty ze stringów;
     *            jesli nullem to nie jest uzywany
     * @param nullIfEmptyString jeœli tak, to w przypadku patametrów typu String o wartoœci
     *            pustej ustawiana jest wartoœæ null
     * @throws PalioException
     */
    public static void fromParams(String prefix, Object bean, String dateFormat,
            Boolean nullIfEmptyString) throws PalioException {
        PropertyDescriptor[] pdTab = null;
        Object paramValue;
        Method writeMethod;
        BeanInfo beanInfo;
        PropertyDescriptor pd;
        String propertyName;
        String paramName;
        Class<?> propertyType;

        try {
            beanInfo = Introspector.getBeanInfo(bean.getClass());
            pdTab = beanInfo.getPropertyDescriptors();
        } catch (IntrospectionException e) {
            throw new PalioException(new StringBuffer(512).append(
                    "B\u0142\u0105d introspekcji na klasie ")
                    .append(bean.getClass().getName()).append(":\n").append(
                            e.getMessage()).toString());
        }
        for (int i = 0; i < pdTab.length; i++) {
            pd = pdTab[i];
            writeMethod = pd.getWriteMethod();

            if (writeMethod != null) {
                propertyName = pd.getName();
                if ("class".equals(propertyName)) {
                    continue;
                }
                // Built the same way as in toParams, so a bean written out with a prefix can be
                // read back with the same prefix.
                paramName = ((prefix == null) ? "" : prefix) + propertyName;
                paramValue = null;
                propertyType = pd.getPropertyType();
                // Matches arrays of reference types such as String[] but not primitive arrays such
                // as int[]. The table value is written without conversion.
                if (Object[].class.isAssignableFrom(propertyType)) {
                    paramValue = Palio.getParamTable(paramName);
                } else {
                    // A missing parameter leaves paramValue null; it is then written as null, or
                    // skipped for a primitive property.
                    paramValue = Palio.getParam(paramName);
                    if (paramValue != null) {
                        if (propertyType == Date.class) {
                            // Parses the string form, using dateFormat only when it is given.
                            paramValue = dateFormat == null ? Palio
                                    .toDate(paramValue.toString()) : Palio
                                    .toDate(paramValue.toString(), dateFormat);
                        } else if (propertyType == Long.class) {
                            // Matches only the Long wrapper; a primitive long property falls
                            // through to the ConvertUtils branch.
                            paramValue =  Palio.toLong(paramValue.toString());
                        } else if (propertyType == BigDecimal.class) {
                            paramValue = Palio.toBigDecimal(paramValue.toString());
                        }else if (propertyType == String.class &&
                                nullIfEmptyString != null && nullIfEmptyString &&
                                ((String)paramValue).isEmpty()){
                            // Applies only when nullIfEmptyString is TRUE, so an empty string
                            // clears the property instead of setting "".
                            paramValue = null;
                        } else if (propertyType != String.class && !propertyType.isInstance(paramValue)
                                && ConvertUtils.lookup(propertyType) != null) {
                            // Runs only when ConvertUtils has a converter registered for the type.
                            // For a primitive int, isInstance is always false, so the value "42"
                            // is converted to 42. An empty string becomes null, so such a
                            // primitive property is skipped below.
                            paramValue = paramValue.toString().isEmpty() ? null
                                    : ConvertUtils.convert(paramValue.toString(), propertyType);
                        }
                    }
                }
                // Reflection cannot pass null to a primitive parameter, so the property keeps its
                // current value instead.
                if (paramValue == null && propertyType.isPrimitive()) {
                    continue;
                }
                try {
                    // Values of any other type are written as they are; a mismatch fails in invoke
                    // and is wrapped below.
                    writeMethod.invoke(bean, paramValue);
                } catch (Exception e) {
                    throw new PalioException(new StringBuffer(512).append(
                            "B\u0142\u0105d wywo\u0142ania metody ")
                            .append(writeMethod.getName()).append(
                                    " na obiekcie klasy ")
                            .append(bean.getClass().getName()).append(":\n")
                            .append(e.getMessage()).toString(), e);
                }
            }
        }
    }

    public TestClass getTestClass() {
        // Each call returns a new instance.
        return new TestClass();
    }

    public static void main(String[] args) throws PalioException {
        // The instance is created only to call toMap below; it is built with null constructor
        // arguments.
        palio.modules.Beans b = new palio.modules.Beans(null,null);
        TestClass tc = new TestClass();
        set(tc,"prop1",new String[] {"Ham","Chili"});
        String[] str1 = (String[]) get(tc,"prop1");
        String str2 = (String) get(tc,"prop2");
        System.out.println(str1[0] + " with " + str2);
        // toMap is static, so calling it through b does not use b's state.
        HashMap<String,Object> hh = b.toMap(tc);
        for (String key : hh.keySet()) {
            System.out.println(key + ": " + hh.get(key));
        }
    }
}

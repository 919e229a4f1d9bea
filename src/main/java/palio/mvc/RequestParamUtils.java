/*
 * Turns parameters of the current request into typed values, or into maps of the parameters that
 * share a name prefix. getParamValue picks a Palio getter by the requested class.
 * getParamsWithPrefix takes the request from Instance.getCurrent() and chooses a plain or a
 * multipart path. The multipart path first copies the plain parameters and then merges in the
 * uploaded form items, so it needs the current object to be set and its upload items to be
 * available.
 */
package palio.mvc;

import html.ValidParameterReader;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.servlet.ServletRequestContext;
import org.apache.commons.io.FilenameUtils;

import palio.Current;
import palio.Instance;
import palio.PalioException;
import palio.config.PalioConfig;
import palio.modules.Palio;

public class RequestParamUtils {


    /**
     * The class is matched by identity, so primitive classes such as long.class, and subclasses of
     * the listed types, reach the unsupported-type exception.
     */
    public static <T> T getParamValue(Class<T> paramClass, String paramName, String format)
    {
        if (paramClass == String.class){
            Object value = Palio.getParam(paramName);
            return Palio.isNotNull(value) ? (T) value.toString() : null;
        } else
        if (paramClass == Long.class){
            return (T) Palio.getLongParam(paramName);
        } else
        if (paramClass == Boolean.class){
            return (T) Palio.getBooleanParam(paramName);
        } else
        if (paramClass == Date.class){
            return (T) Palio.getDateParam(paramName, format);
        } else
        if (paramClass == Object.class){
            return (T) Palio.getParam(paramName);
        } else
        if (paramClass == Object[].class){
            return (T) Palio.getParamTable(paramName);
        } else
        if (paramClass == byte[].class){
            return (T) Palio.getBinaryParam(paramName);
        } else
        if (paramClass.isEnum()){
            String paramValue = (String) Palio.getParam(paramName);
            if (Palio.isNull(paramValue)){
                return null;
            }

            Object[] enumConstants = paramClass.getEnumConstants();

            // Each constant is compared through its toString, so a value "RED" matches a constant
            // whose toString returns "RED". If nothing matches, an IllegalArgumentException is
            // thrown instead of returning null.
            for (Object enumConstant : enumConstants) {
                if (paramValue.equals(enumConstant.toString())) return (T) enumConstant;
            }

            throw new IllegalArgumentException("invalid value for enum " + paramClass.getCanonicalName() + ": " + paramValue);
        } else
        {
            throw new IllegalArgumentException("param type: " + paramClass.getName() + " is not supported");
        }
    }

    public static Map<String, Object> getParamsWithPrefix(String prefix)
            throws PalioException
    {
        try {
            Current current = Instance.getCurrent();
            // Checked first because the request is read from the current object on the next steps.
            if (current == null) {
                throw new IllegalStateException("Current is not set");
            }

            HttpServletRequest request = Instance.getCurrent().getRequest();
            if (ServletFileUpload.isMultipartContent(new ServletRequestContext(request))) {
                return getParamsWithPrefixFromMultipartContent(current, prefix);
            } else {
                return getParamsWithPrefixFromPlainContent(request, prefix);
            }
        } catch (Exception ex) {
            // Every failure, including a missing current object, reaches the caller wrapped in a
            // PalioException.
            throw new PalioException(ex);
        }
    }

    private static Map<String, Object> getParamsWithPrefixFromPlainContent(HttpServletRequest request, String prefix)
    {
        // With no prefix, the request's own parameter map is returned as is, with no filtering and
        // no key change.
        if (Palio.isNull(prefix)) {
            return (Map) request.getParameterMap();
        }

        Map<String, Object> params = new HashMap<>();
        for (Map.Entry<String, Object> param : ((Map<String, Object>) (Map) request.getParameterMap()).entrySet()) {
            String validParamKey = ValidParameterReader.getParameterName(param.getKey());
            // A key needs the prefix, a separator that is not a letter or digit, and at least one
            // more character. For prefix "user", "user.name" is stored as "name", while "username"
            // and "user." are skipped.
            if (validParamKey.startsWith(prefix) && validParamKey.length() > prefix.length() + 1
                    && !Character.isLetterOrDigit(validParamKey.charAt(prefix.length()))) {
                // strip the prefix together with the following separator character
                params.put(validParamKey.substring(prefix.length() + 1), param.getValue());
            }
        }
        return params;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> getParamsWithPrefixFromMultipartContent(Current current, String prefix)
            throws UnsupportedEncodingException
    {
        // A raw map, because its values mix Strings, String arrays and Object arrays.
        Map params = new HashMap();
        params.putAll(getParamsWithPrefixFromPlainContent(current.getRequest(), prefix));

        for (FileItem item : current.getUploadFormItems()) {
            final String itemFieldName = ValidParameterReader.getParameterName(item.getFieldName());
            // Uses the same prefix rule as the plain path, negated so that non-matching items are
            // skipped.
            if (!Palio.isNull(prefix) && (!itemFieldName.startsWith(prefix) || itemFieldName.length() <= prefix.length() + 1
                    || Character.isLetterOrDigit(itemFieldName.charAt(prefix.length())))) {
                continue;
            }
            final String paramName = Palio.isNull(prefix) ? itemFieldName : itemFieldName.substring(prefix.length() + 1);
            if (item.isFormField()) {
                // Repeated field names build up their values. The first is stored as a String, the
                // second turns the entry into a two-element array, and any later one is appended
                // by expandArray.
                Object previousValue = params.get(paramName);
                // Decoded with the charset from the configuration.
                final String itemValue = item.getString(PalioConfig.getCharset());
                if (previousValue == null) {
                    params.put(paramName, itemValue);
                } else if (previousValue instanceof String[]) {
                    params.put(paramName, expandArray((String[]) previousValue, itemValue));
                } else {
                    params.put(paramName, new String[]{(String) previousValue, itemValue});
                }
            } else {
                // uploaded file: content, file name, size and content type
                params.put(paramName, new Object[]
                        {
                                item.get(),
                                FilenameUtils.getName(item.getName()),
                                item.getSize(),
                                item.getContentType()
                        });
            }
        }
        return params;
    }

    private static String[] expandArray(String[] array, String value)
    {
        // Builds an array one element longer and puts the value at the end, so ["a","b"] plus "c"
        // gives ["a","b","c"]. The input array is left unchanged.
        final int l = array.length;
        String[] newArray = new String[l + 1];
        System.arraycopy(array, 0, newArray, 0, l);
        newArray[l] = value;
        return newArray;
    }
}

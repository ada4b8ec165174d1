package cn.seldato.tron.util;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

    /**
     * Sets each field of bean whose name is a key of json. Keys without a field, and null values,
     * are skipped; String fields take the value as text.
     */
    public static void toJavaBean(Object bean, String json) throws JSONException, IllegalAccessException {
        JSONObject jsonObject = new JSONObject(json);
        for (Field field : bean.getClass().getDeclaredFields()) {
            String key = field.getName();
            if (jsonObject.has(key) && !jsonObject.isNull(key)) {
                field.setAccessible(true);
                field.set(bean, field.getType() == String.class ? jsonObject.getString(key) : jsonObject.get(key));
            }
        }
    }
}

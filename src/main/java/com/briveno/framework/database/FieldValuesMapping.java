/*
 * Collects the non-null values of an object's public @DatabaseField fields, including inherited
 * ones such as _id, into a map from field name to value; SimpleDao turns that map into equality
 * conditions.
 */
package com.briveno.framework.database;

import com.j256.ormlite.field.DatabaseField;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class FieldValuesMapping {

	private Object mObject;

	public FieldValuesMapping(Object object) {
		mObject = object;
	}

	public Map<String, Object> getFieldValues() {
		Map<String, Object> mapping = new HashMap<String, Object>();
		Field[] fields = mObject.getClass().getFields();
		for (Field field : fields) {
			try {
				if (field.getAnnotation(DatabaseField.class) != null) {
					String name = field.getName();
					Object object = field.get(mObject);
					// Primitive fields box to non-null values, so they always take part; a field
					// that cannot be read is printed and skipped.
					if (object != null) {
						mapping.put(name, object);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return mapping;
	}
}

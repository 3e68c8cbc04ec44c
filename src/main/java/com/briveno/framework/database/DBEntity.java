/*
 * Entity base class whose _id column is an ORMLite-generated Integer key.
 */
package com.briveno.framework.database;

import com.j256.ormlite.field.DatabaseField;

public abstract class DBEntity {
	@DatabaseField(generatedId = true)
	public Integer _id;
}

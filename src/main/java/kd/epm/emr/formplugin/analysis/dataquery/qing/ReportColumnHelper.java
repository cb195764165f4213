/*
 * Converts query column descriptions into two field models: `kd.bos.algo` fields and Qing fields.
 * Both conversions map the type text "decimal" to a numeric type and any other text to string.
 */
package kd.epm.emr.formplugin.analysis.dataquery.qing;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.qing.QingFieldType;
import kd.epm.emr.business.analysis.dto.DataQueryColumnInfo;

public final class ReportColumnHelper {

	/**
	 * A Java switch on a null string throws `NullPointerException`, so columns must carry a
	 * non-null type.
	 */
	public static DataType getDataType(String type) {
		switch (type) {
		case "decimal":
			return DataType.BigDecimalType;
			
		case "string":
		default:{
			return DataType.StringType;
		}
		}
	}
	
	public static List<Field> convertToAlgoFields(List<DataQueryColumnInfo> columns) {
		List<Field> fields = new ArrayList<>(columns.size());
		for (DataQueryColumnInfo col : columns) {
			// The number becomes the field key and the name the display label, with the type from
			// `getDataType`.
			Field field =new Field(col.getNumber(), col.getName(), getDataType(col.getType()),false);
			fields.add(field);
		}
		return fields;
		
	}
	
	public static List<kd.bos.entity.qing.Field> convertToQingFields(List<DataQueryColumnInfo> columns) {
		List<kd.bos.entity.qing.Field> fields = new ArrayList<>(columns.size());
		for (DataQueryColumnInfo col : columns) {
			fields.add(convertToQingField(col));
		}
		return fields;
	}
	
	
	public static kd.bos.entity.qing.Field convertToQingField(DataQueryColumnInfo column) {
		kd.bos.entity.qing.Field field = new kd.bos.entity.qing.Field();
		field.setKey(column.getNumber());
		field.setName(new LocaleString(column.getName()));
		field.setFieldType(getQingType(column));
		// Entity and reference entity are set to null, so the Qing field carries no entity
		// binding.
		field.setEntity(null);
		field.setRefEntity(null);
		return field;
	}

	
	/**
	 * Follows the same type rule as `getDataType`, but returns Qing's numeric type codes.
	 */
	public static int getQingType(DataQueryColumnInfo column) {

		switch (column.getType()) {
		case "decimal":{ 
			return QingFieldType.Number.toNumber();
		}
		case "string":
		default:{
			return QingFieldType.String.toNumber();
		}
		}
	}
	
}
